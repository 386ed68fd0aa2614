/*
 * Pairs a detect name with its unit info list and carries mutable flags and indexes that equality
 * and hashing ignore, so wrappers with the same name and list are equal whatever their flags.
 */
package com.oplus.rensalia.configuration.data.base

import com.oplus.aiunit.configuration.data.base.UnitInfoWrapper
import java.util.ArrayList

data class DetectWrapper(val detectName: String,
    val infoList: ArrayList<UnitInfoWrapper>) {


    // 是否是LLM方案, 默认false
    var isLLM: Boolean = false
    // 是否存在强制置顶优先级, 默认false
    var isForceTopPriority: Boolean = false
    // 第一个支持的下标，默认是-1
    var firstSupportIndex: Int = -1
    // 第一个可用的下标，默认是-1
    var firstAvailableIndex: Int = -1

    // 定义 equals 方法，只比较构造参数
    override fun equals(other: Any?): Boolean {
        if (this === other) return true // 引用相等
        if (other !is DetectWrapper) return false // 类型不匹配

        return when {
            detectName != other.detectName -> false
            // ArrayList equality compares elements in order, so the same items in another order
            // are not equal.
            infoList != other.infoList -> false
            else -> true
        }
    }

    // 定义 hashCode 方法
    override fun hashCode(): Int {
        var result: Int = detectName.hashCode()
        // Hashes only the two fields that equals compares, so equal wrappers get the same hash.
        result = 31 * result + infoList.hashCode()
        return result
    }

    // 定义 toString 方法
    override fun toString(): String {
        // Also prints the mutable fields, so two equal wrappers can print differently.
        return "DetectWrapper(${detectName}, ${isLLM}, ${isForceTopPriority}, ${firstSupportIndex}, ${firstAvailableIndex}, $infoList)"
    }
}
