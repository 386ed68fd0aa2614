/*
 * Dump categories, from worker state to metrics and debug, as DumpTag constants.
 */
package com.oplus.rensalia.dump

import dump.registry.DumpTag

enum class DumpTags : DumpTag {
    WORKER, WORKER_CONFIG, CONFIGURATION, METRICS, DEBUG
}
