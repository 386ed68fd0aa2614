/*
 * Wraps the shared database's DAO for callers, including Java callers through JvmStatic, and logs
 * each read or write with its size and contents. Every call runs on the caller's thread. The
 * builder does not enable main-thread queries, so Room rejects these calls on the main thread.
 */
package com.oplus.rensalia.update.acdp.configUrl.model

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.update.acdp.data.PushKey

object PushKeyUtils {
    private const val TAG = "PushKeyUtils"

    @JvmStatic
    private fun getDatabase(context: Context): DataBase {
        return DataBase.getInstance(context)
    }

    /**
     * Returns every stored key ordered by id, whatever its status.
     */
    @JvmStatic
    fun getAllPushKeys(context: Context): List<PushKey> {
        val list = getDatabase(context).pushKeyDao().getAllPushKeys()
        LogUtil.debug(TAG, "getAllPushKeys size: ${list.size} keys: ${list.toString()} from database")
        return list
    }

    @JvmStatic
    fun getPushKeysByStatusZero(context: Context): List<PushKey> {
        val list = getDatabase(context).pushKeyDao().getPushKeysByStatusZero()
        LogUtil.debug(TAG, "getPushKeysByStatusZero size: ${list.size} keys: ${list.toString()} from database")
        return list
    }

    @JvmStatic
    fun replaceAllPushKeys(context: Context, keysList: List<PushKey>) {
        // Logged before the write, so the entry appears even if the transaction throws.
        LogUtil.debug(TAG, "replaceAllPushKeys size:${keysList.size} keys:${keysList.toString()} to database")
        getDatabase(context).pushKeyDao().replaceAllPushKeys(keysList)
    }

    @JvmStatic
    fun replacePartialKeys(context: Context, keysList: List<PushKey>) {
        LogUtil.debug(TAG, "replacePartialKeys size:${keysList.size} keys:${keysList.toString()} to database")
        // Only the given ids are replaced; other stored keys keep their status.
        getDatabase(context).pushKeyDao().replacePartialKeys(keysList)
    }

    @JvmStatic
    fun updateStatusOneByIds(context: Context, idList: List<String>) {
        LogUtil.debug(TAG, "updateStatusOneByIds size:${idList.size} ids:${idList.toString()} to database")
        // The DAO's count of updated rows is dropped, so callers cannot tell whether any id
        // matched.
        getDatabase(context).pushKeyDao().updateStatusOneByIds(idList)
    }
}
