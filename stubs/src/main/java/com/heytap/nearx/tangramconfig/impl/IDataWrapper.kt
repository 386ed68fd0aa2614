/*
 * Stand-in for the cloud config SDK's result shaper com.heytap.nearx.tangramconfig.impl.IDataWrapper,
 * which no registry serves: shapes a query's entries into what the query returns. The default gives
 * all entries to a list query and the first to any other; with no entry there is no result (null).
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.bean.EntityQueryParams

interface IDataWrapper {
    fun <ResultT, ReturnT> wrap(queryParams: EntityQueryParams, queryList: List<ResultT>?): ReturnT?

    companion object {
        val default: IDataWrapper = object : IDataWrapper {
            @Suppress("UNCHECKED_CAST")
            override fun <ResultT, ReturnT> wrap(queryParams: EntityQueryParams, queryList: List<ResultT>?): ReturnT? =
                (if (queryList.isNullOrEmpty()) null else if (queryParams.isList) queryList else queryList.first()) as ReturnT?
        }
    }
}
