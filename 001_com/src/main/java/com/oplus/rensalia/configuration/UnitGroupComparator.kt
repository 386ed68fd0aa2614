package com.oplus.rensalia.configuration

import com.oplus.aiunit.configuration.data.base.UnitConfig

/**
 * Unit group comparator for sorting execution priority of unit groups
 *
 * Sorting rules:
 * 1. Groups with forceTopPriority come first
 * 2. With priorityLocal, isLocalExactly groups come before isCloudExactly groups;
 *    with priorityCloud, isCloudExactly groups come before isLocalExactly groups
 * 3. Otherwise sort by priority, larger number = higher priority
 */
internal class UnitGroupComparator(
    val priorityLocal: Boolean,
    val priorityCloud: Boolean,
) : (UnitConfig, UnitConfig) -> Int {

    /**
     * A negative result puts config1 first. Rules run in order, and the first non-zero result
     * decides.
     */
    override fun invoke(config1: UnitConfig, config2: UnitConfig): Int {
        // 1. Compare forceTopPriority attribute first
        // forceTopPriority=true has higher priority than forceTopPriority=false
        val forceTopPriorityResult = when {
            config1.forceTopPriority && !config2.forceTopPriority -> -1 // config1 wins
            !config1.forceTopPriority && config2.forceTopPriority -> 1  // config2 wins
            else -> 0 // Continue to next rule if equal
        }

        // Two forced groups, or two unforced ones, fall through to the environment and priority
        // rules.
        if (forceTopPriorityResult != 0) {
            return forceTopPriorityResult
        }

        // 2. Then decide by environment priority: isLocalExactly vs isCloudExactly
        return when {
            // If config1 is localExactly with priority, prioritize config1
            config1.isLocalExactly() && config2.isCloudExactly() && priorityLocal -> -1

            // If config2 is localExactly with priority, prioritize config2
            config2.isLocalExactly() && config1.isCloudExactly() && priorityLocal -> 1

            // If config1 is cloudExactly with priority, prioritize config1
            config1.isCloudExactly() && config2.isLocalExactly() && priorityCloud -> -1

            // If config2 is cloudExactly with priority, prioritize config2
            config2.isCloudExactly() && config1.isLocalExactly() && priorityCloud -> 1
            // 3. Default compare priority, larger number means higher priority
            else -> {
                // With both flags set, the local checks run first, so local wins. For example,
                // priorities 5 and 3 give 3.compareTo(5) = -1, so config1 goes first.
                config2.priority.compareTo(config1.priority)
            }
        }
    }

}
