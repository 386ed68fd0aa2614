package com.oplus.rensalia.configuration.data

//describe how to query after receiving ota info.
data class QueryInfo(
    //enable true means to query ota and installation info about this unit.
    var enable: Boolean = false,
    //download type
    var downloadType: Int = 0,
    //full download size, recomputed by computeTotalDownloadSize.
    var fullDownloadSize: Long = 0
) {
    //query info of this unit and of the units it depends on.
    var unitQueries = ArrayList<UnitQueryInfo>()

    //ids of all files to download, including files this unit depends on.
    var downloadFileIds = HashSet<Int>()

    // adds each query whose unit id and unit name are both not yet present
    fun add(queries: List<UnitQueryInfo>) {
        queries.forEach { item ->
            val find = unitQueries.find { item.unitId == it.unitId || item.unitName == it.unitName }
            if (find == null) {
                unitQueries.add(item)
            }
        }
    }

    /**
     * sums the full sizes of files in enabled queries, counting each file id once: two units
     * sharing files 5 (100) and 6 (50) give 150, not 300. Overwrites both fields.
     */
    fun computeTotalDownloadSize(): Pair<HashSet<Int>, Long> {
        var totalFullSize = 0L
        val set = hashSetOf<Int>()
        unitQueries.forEach {
            if (it.enable) {
                it.fileWrapper.totalMap.forEach { info ->
                    //each file is counted only once
                    if (!set.contains(info.key)) {
                        totalFullSize += info.value.fullDownloadSize
                        set.add(info.key)
                    }
                }
            }
        }

        fullDownloadSize = totalFullSize
        downloadFileIds = set
        return Pair(set, totalFullSize)
    }

    /**
     * only the constructor fields are compared; unitQueries and downloadFileIds are ignored, the
     * same as in hashCode.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other !is QueryInfo) return false

        if (enable != other.enable) return false
        if (downloadType != other.downloadType) return false
        if (fullDownloadSize != other.fullDownloadSize) return false

        return true
    }

    override fun hashCode(): Int {
        var result = enable.hashCode()
        result = 31 * result + downloadType
        result = 31 * result + fullDownloadSize.hashCode()
        return result
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("{ <<").append(enable).append(", ")
            .append(downloadType)
            .append(", ").append(fullDownloadSize).append(">>\n")

        builder.append("}")

        return builder.toString()
    }
}
