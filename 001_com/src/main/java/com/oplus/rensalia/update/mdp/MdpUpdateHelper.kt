/*
 * Runs a remote config update and applies its results to local storage. updateConfigIfNeeded
 * decides whether to run, updateConfigInner loads the publish table from the batch processor and
 * waits for it, and updateConfigFromList hands each fetched record to a per-type updater that
 * writes into updateStore and localStore. The result comes back as a Pair of success flag and
 * code: 404 means the table load returned null, 401 a failure with no network, 403 a failure with
 * network, and 402 that there was nothing new to apply. After a successful run,
 * dealWithUpdateSuccess writes the success time, region and OTA values to CommonUnitStore, and the
 * next run's checks read them back.
 */
package com.oplus.rensalia.update.mdp

import android.util.Log
import app.cloud.CloudConfig
import app.cloud.UnitPublishRecord
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.remote.RemoteUnitConfig
import com.oplus.rensalia.configuration.dump.ConfigChangeLogRecorder
import com.oplus.rensalia.configuration.dump.toDumpRecord
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.third.dcs.data.UnitConfigFetchTrack
import com.oplus.rensalia.third.dcs.data.UnitConfigUpgradeTrack
import com.oplus.aiunit.third.mdp.data.UnitPublish
import com.oplus.aiunit.update.IConfigUpdateCallback
import com.oplus.aiunit.update.mdp.AbstractUpdateHelper
import com.oplus.rensalia.update.RegionChangeUtils
import com.oplus.rensalia.update.UpdateHelperDependencies
import com.oplus.rensalia.update.WholePackAdapter
import download.DownloadManagerService
import rensalia.orange.api.InstallManager
import dratelin.event.FreezeEvent
import dratelin.event.UpdateEvent
import tracking.TrackDataSink
import app.updater.BatchProcessor
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MdpUpdateHelper(
  private val updateCallback: IConfigUpdateCallback,
  dependencies: UpdateHelperDependencies
) : AbstractUpdateHelper(dependencies), KoinComponent {
  companion object {
    private const val TAG = "MdpUpdateHelper"
    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    private const val CHECK_INTERVAL = 1000 * 60 * 10L
    private const val MAX_UPDATE_RETRY_TIMES = 5
    /**
     * Pause after the batch wait, in milliseconds, so config observers can receive their callbacks
     * before the result is reported.
     */
    private const val WAIT_CONFIG_OBSERVE_CALLBACK = 1500L
  }

  private val unitConfigMdpClient: BatchProcessor by inject()
  private val downloadService: DownloadManagerService by inject()
  private val orange: InstallManager by inject()
  private val dcsTrackManager: TrackDataSink by inject()

  /**
   * The call is allowed through either of two branches. The first needs any network (or
   * filterInternet) and at least CHECK_INTERVAL since the last success. The second needs validated
   * wifi (or filterInternet), the auto-download switch on and an idle downloadManager. Example:
   * the last success was 5 minutes ago and the device is on wifi with auto download on and the
   * manager idle. The first branch fails because 300000 < 600000, but the second branch allows the
   * call.
   */
  override fun isAutoUpdateOrDownloadAllow(filterInternet: Boolean): Boolean {
    val intervalOk = System.currentTimeMillis() - CommonUnitStore.getConfigUpdateSuccessTime() >= CHECK_INTERVAL
    val isNetworkValidated = (NetworkUtil.isNetworkAvailable(context) || filterInternet) && intervalOk
    // the wifi branch does not depend on the check interval
    val isWifiNetworkValidated = NetworkUtil.isWifiValidated(context) || filterInternet
    val isAllow = (isNetworkValidated || (isWifiNetworkValidated && SwitchCompat.isAutoDownloadEnabled(context) && downloadManager.isIdle()))
    LogUtil.debug(TAG, "isAutoUpdateOrDownloadAllow:${isAllow}")
    return isAllow
  }

  override fun reset() {
    unitConfigMdpClient.reset()
  }

  override suspend fun updateConfigIfNeeded(event: UpdateEvent) {
    val isRegionChanged = CommonUnitStore.isRegionChange()
    val isOtaChanged = isRegionChanged || CommonUnitStore.isOtaTypeChange() ||
      CommonUnitStore.isOtaVersionChange()
    val isAutoUpdateAllow = updateStore.checkAutoUpdateInterval(CommonUnitStore.isAppProtocolChanged())
    // The update runs (true) when OTA or region changed, when the auto-update interval allows it,
    // or when some pending event is not skippable. A false value returns early below.
    val isSkipUpdate = isOtaChanged || isAutoUpdateAllow || !shouldSkipUpdateInner()
    LogUtil.info(TAG, "updateUnitConfig notSkipConfigUpdate:${isSkipUpdate}, overwrite:${isOtaChanged}")
    val lastTime = CommonUnitStore.getConfigUpdateSuccessTime()
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.ENGLISH)
    val time = format.format(Date(lastTime))
    if (LogUtil.logLevel <= Log.DEBUG) {
      // A last time of 0 or less means no recorded success, so the formatted date is left out.
      Log.d("RensaLia-MdpUpdateHelper", "The time of the last execution success：$lastTime -- ${if (lastTime <= 0) "" else time}")
    }
    // track
    val updateResultFail = UnitConfigFetchTrack(0)
    updateResultFail.eventType = event.eventId.ordinal.toString()
    val updateResult = UnitConfigUpgradeTrack(0)
    updateResult.eventType = event.eventId.ordinal.toString()
    if (!isSkipUpdate) {
      LogUtil.debug(TAG, "updateUnitConfig skip config auto update")
      return
    }
    // fetch old local configs when region change
    val oldLocalConfigs = if (isRegionChanged) RegionChangeUtils.fetchOldConfigs(localStore) else null
    // update config for local unit by RemoteConfig mdp
    val result = updateConfigInner(event, isOtaChanged, isRegionChanged)
    if (result.first) {
      dealWithUpdateSuccess()
      if (isRegionChanged) {
        // The download service is released only after a successful update that followed a region
        // change.
        downloadService.release()
      }
      if (!oldLocalConfigs.isNullOrEmpty()) {
        RegionChangeUtils.handleRegionChangeAsync(context, oldLocalConfigs)
      }
      updateResult.time()
      dcsTrackManager.trackUnitConfigUpgrade(updateResult)
    } else {
      LogUtil.warn(TAG, "updateUnitConfig: update failed:${result.second}")
      // Code 402 means no update was available, so it is not reported as a fetch failure. Codes
      // 401, 403 and 404 are tracked.
      if (result.second != 402) {
        updateResultFail.time()
        updateResultFail.success = 0
        updateResultFail.code = result.second
        dcsTrackManager.trackUnitConfigFetch(updateResultFail)
      }
    }
  }

  private fun dealWithUpdateSuccess() {
    LogUtil.debug(TAG, "dealWithUpdateSuccess")
    // 更新成功后，刷新强制更新时间
    updateStore.refreshForceTime()
    // 更新时间戳
    CommonUnitStore.commonRW.putLong("config_update_success_time", System.currentTimeMillis())
    // 更新APP地区
    CommonUnitStore.commonRW.putString("last_config_update_region", Utils.getCachedRegion())
    // 地区OTA类型
    CommonUnitStore.commonRW.checkKey(SystemPropertiesCompat.getEnvironment(), "last_config_update_ota_type")
    // 地区OTA版本号
    CommonUnitStore.commonRW.putString("last_config_update_ota_version", SystemPropertiesCompat.getOtaVersion())
    // cancel MDP
    unitConfigMdpClient.cancel()

    orange.updatePluginDependency()
  }

  private suspend fun updateConfigInner(
    event: UpdateEvent,
    overwrite: Boolean,
    isRegionChanged: Boolean = false
  ): Pair<Boolean, Int> {
    val startTime = System.currentTimeMillis()
    // Forced updates pause the processor before the table is loaded. It is unpaused only in the
    // hasUpdate branch.
    if (shouldEnforceUpdate(event)) {
      unitConfigMdpClient.setPaused(true)
    }
    LogUtil.info(TAG, "updateConfigInner start for $event overwrite $overwrite")
    // The freeze event with true marks the update as started. Each of the three return paths below
    // dispatches the matching false event.
    this.monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, true, false))
    // Busy state is read before loadPending, so it reflects the processor before this load.
    val isBusy = unitConfigMdpClient.isBusy()
    val publishTable = unitConfigMdpClient.loadPending()
    if (publishTable == null) {
      LogUtil.warn(TAG, "updateConfigInner" + " fetch remote publish table timeout")
      this.monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, false, false))
      return Pair(false, 404)
    }
    // If loading the table took 500 ms or more, progress 1 is reported so the caller sees
    // activity.
    if (System.currentTimeMillis() - startTime >= 500L) {
      updateCallback.onProgress(1)
    }
    LogUtil.info(TAG, "updateConfigInner" + " remote publish table size ${publishTable.size}")
    val items = publishTable.map {
      it.configCode
    }
    unitConfigMdpClient.setItems(items)
    // The listener forwards batch progress to the callback. The returned flag tells whether the
    // processor has something to update.
    val hasUpdate = unitConfigMdpClient.setProgressListener {
      updateCallback.onProgress(it)
    }
    if (hasUpdate) {
      unitConfigMdpClient.setPaused(false)
      val needUpdateList = updateConfigFromList(publishTable, event, overwrite, isRegionChanged)
      // Waits up to 20000 ms for the batch to finish. A false result counts as failure below.
      val success = unitConfigMdpClient.waitFor(20000)
      if (LogUtil.logLevel <= Log.INFO) {
        Log.i("RensaLia-MdpUpdateHelper", "updateConfigInner" + ", check update and fetch elapse ${System.currentTimeMillis() - startTime}ms success ${success}")
      }
      // wait config to callback observer
      delay(WAIT_CONFIG_OBSERVE_CALLBACK)
      if (LogUtil.logLevel <= Log.INFO) {
        Log.i("RensaLia-MdpUpdateHelper", "updateConfigInner" + ", update expect ${publishTable.size} actual ${needUpdateList.size} elapse ${System.currentTimeMillis() - startTime}" + "ms")
      }
      this.monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, false, false))
      // A region change needs every record applied. Example: a table of 10 that yields 8 processed
      // records counts as failure even if waitFor succeeded.
      if (!success || (isRegionChanged && needUpdateList.size < publishTable.size)) {
        return if (!NetworkUtil.isNetworkAvailable(context)) {
          updateCallback.onFail(401)
          // A retry is scheduled only when at least one pending event is a non-call event.
          val autoUpdate = eventList.find { it.isNotCallEvent() }
          if (autoUpdate != null) {
            scheduleIfAutoUpdateFail()
          }
          Pair(false, 401)
        } else {
          Pair(false, 403)
        }
      } else {
        return Pair(true, 0)
      }
    } else if (isBusy) {
      if (LogUtil.logLevel <= Log.INFO) {
        Log.i("RensaLia-MdpUpdateHelper", "updateConfigInner" + ", globalTableChange, try to fetch config from mdp cache")
      }
      updateConfigFromList(publishTable, event, overwrite, isRegionChanged)
    }
    updateCallback.onProgress(100)
    this.monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, false, false))
    return Pair(false, 402)
  }

  /**
   * Each check below alone forces the update: no success ever recorded (time 0), the "ai_settings"
   * scene, an APP_CHECK_UPDATE from this app's own package, an OPUSH event, or an OTA version
   * change.
   */
  private fun shouldEnforceUpdate(event: UpdateEvent): Boolean {
    if (CommonUnitStore.getConfigUpdateSuccessTime() == 0L) {
      return true
    }
    if (event.sceneName == "ai_settings") {
      return true
    }
    if (event.eventId == EventId.APP_CHECK_UPDATE && event.appCaller == context.packageName) {
      return true
    }
    if (event.eventId == EventId.OPUSH) {
      return true
    }
    // ota version change
    if (CommonUnitStore.isOtaVersionChange()) {
      return true
    }

    return false
  }

  // skip only when every pending event is a non-call event that is not forced
  private fun shouldSkipUpdateInner(): Boolean {
    // With an empty eventList, all() returns true, so an empty list counts as skippable.
    return eventList.all { it.isNotCallEvent() && !it.isInitOrPrivacyEvent() }
  }

  private suspend fun updateConfigFromList(
    listToUpdate: List<UnitPublishRecord>,
    event: UpdateEvent,
    overwrite: Boolean,
    waitForAllCallbacks: Boolean = true
  ): List<UnitPublishRecord> {
    // The snapshot is cloned before processing so the diff logged after the batch compares against
    // the state before any updater ran.
    val oldConfigs = getConfigByPublishRecordList(listToUpdate).map { it.clone() }.toSet()
    val result = unitConfigMdpClient.processBatch(listToUpdate, waitForAllCallbacks) { record, localFile, throwable ->
      val forceOverwrite = overwrite || RegionChangeUtils.checkOverwrite(localStore, record)
      when {
        localFile != null -> {
          // Types 1 to 5 select the updater. Any other type value is ignored without writing
          // anything.
          when (localFile.type) {
            1 -> updateRemoteEngineConfig(localFile, forceOverwrite)
            2 -> updateRemoteOaaConfig(localFile, forceOverwrite)
            3 -> updateRemoteOapConfig(localFile, forceOverwrite)
            4 -> updateRemoteGroupConfig(localFile, forceOverwrite)
            5 -> updateRemoteUnitConfig(localFile, forceOverwrite)
          }
        }

        else -> {
          // A null local file means the fetch failed for this record. A fresh track object is
          // filled per record by the failure handler.
          val updateResult = UnitConfigFetchTrack(0)
          updateResult.eventType = event.eventId.ordinal.toString()
          updateLocalPublishOnFailure(record, forceOverwrite, throwable, updateResult)
        }
      }
    }
    // Only the records the processor returned are read back, so the logged diff covers only what
    // it processed.
    val newConfigs = getConfigByPublishRecordList(result)
    ConfigChangeLogRecorder.recordConfigsDiff(oldConfigs, newConfigs, event.toDumpRecord())
    return result
  }

  private fun updateLocalPublishOnFailure(
    unitPublishRecord: UnitPublishRecord,
    overwrite: Boolean,
    throwable: Throwable?,
    updateResult: UnitConfigFetchTrack
  ) {
    // The failure publish keeps the remote id, type and version but is marked as having no config,
    // so the stored entry shows the version without content.
    val localPublish = UnitPublish(
      unitPublishRecord.unitId,
      unitPublishRecord.unitType,
      unitPublishRecord.publishVersion
    )
    localPublish.isConfigExist = false
    val unitId = unitPublishRecord.unitId
    // An IllegalStateException counts as a successful query that returned nothing. Each such
    // failure increments retryTimes, starting at 1 when no local publish exists. Example: a stored
    // 3 becomes 4. The increment is capped at Int.MAX_VALUE - 1 so it cannot overflow.
    if (throwable is IllegalStateException) {
      val oldLocalPublish = localStore.getPublish(unitId)
      localPublish.querySuccess = true
      localPublish.retryTimes = if (oldLocalPublish != null) {
        if (oldLocalPublish.retryTimes >= Int.MAX_VALUE - 1) Int.MAX_VALUE - 1 else oldLocalPublish.retryTimes + 1
      } else {
        1
      }
    } else {
      // Any other throwable, or none, marks the query as failed and is tracked. With a null
      // throwable the message becomes the text "null".
      localPublish.querySuccess = false
      updateResult.time()
      updateResult.success = 0
      updateResult.config = unitId.toString()
      updateResult.version = unitPublishRecord.publishVersion
      updateResult.msg = throwable?.message.toString()
      dcsTrackManager.trackUnitConfigFetch(updateResult)
    }
    localStore.updatePublish(localPublish, overwrite)
  }

  private fun updateRemoteEngineConfig(localFile: CloudConfig, overwrite: Boolean) {
    // The publish entry is recorded only when the file was stored, so a failed write leaves the
    // old publish version in place.
    if (updateStore.setFile(localFile.file)) {
      localStore.updatePublish(localFile.unitPublish, overwrite)
    } else {
      LogUtil.error(TAG, "updateRemoteEngineConfig empty $localFile")
    }
  }

  private fun updateRemoteGroupConfig(localFile: CloudConfig, overwrite: Boolean) {
    // An unparseable group file stops here without touching either store.
    val remoteGroup = updateStore.parseGroupFromRemoteFile(localFile.filepath) ?: return
    val replacedGroup = remoteGroup.toUnitConfig()
    // The group config is stored and merged first, then each of its member units goes through the
    // same path as a single unit file.
    updateStore.setUnitConfig(replacedGroup)
    localStore.mergeConfigShallow(replacedGroup, overwrite, overwrite)
    remoteGroup.unitList?.forEach { unit ->
      updateRemoteUnit(unit, overwrite)
    }
  }

  private fun updateRemoteOaaConfig(localFile: CloudConfig, overwrite: Boolean) {
    if (updateStore.setFile(localFile.file)) {
      localStore.updatePublish(localFile.unitPublish, overwrite)
    } else {
      LogUtil.error(TAG, "updateRemoteOaaConfig empty $localFile")
    }
  }

  private fun updateRemoteOapConfig(filePath: CloudConfig, overwrite: Boolean) {
    val remoteConfig = updateStore.parseOapConfigFromRemoteFile(filePath.filepath)
    if (remoteConfig == null) {
      return
    }
    // A whole pack is adapted first, so the file list and the transformed unit below both come
    // from the adapted config.
    if (remoteConfig.isWholePack) {
      WholePackAdapter.adapt(remoteConfig)
    }
    val remoteFileList = remoteConfig.getAIFiles()
    val remoteUnit = remoteConfig.remoteTransformToLocal()
    // The unit config is stored and shallow-merged into localStore before its files are written.
    // The overwrite flag is passed to both merge options.
    updateStore.setUnitConfig(remoteUnit)
    localStore.mergeConfigShallow(remoteUnit, overwrite, overwrite)

    remoteFileList?.forEach {
      updateStore.setFile(it)
    }
  }

  private fun updateRemoteUnit(remoteUnitConfig: RemoteUnitConfig, overwrite: Boolean) {
    // The files are read from the remote form before it is transformed. A null file list writes no
    // files.
    val remoteFileList = remoteUnitConfig.getAIFiles()
    val localUnitConfig = remoteUnitConfig.remoteTransformToLocal()
    updateStore.setUnitConfig(localUnitConfig)
    localStore.mergeConfigShallow(localUnitConfig, overwrite, overwrite)

    remoteFileList?.forEach {
      updateStore.setFile(it)
    }
  }
  private fun updateRemoteUnitConfig(file: CloudConfig, overwrite: Boolean) {
    // An unparseable file stops here with nothing stored.
    val remoteUnitConfig = updateStore.parseConfigFromRemoteFile(file.filepath) ?: return
    updateRemoteUnit(remoteUnitConfig, overwrite)
  }

  private fun getConfigByPublishRecordList(publishRecords: List<UnitPublishRecord>?): Set<UnitConfig> {
    if (!publishRecords.isNullOrEmpty()) {
      // Ids are collected into a set, so duplicate records query each unit once. A null or empty
      // list returns an empty set.
      val ids = publishRecords.map { it.unitId }.toSet()
      return unitRouter.getUnitByIdBatch(ids)
    } else {
      if (LogUtil.logLevel <= Log.DEBUG) {
        Log.d("RensaLia-MdpUpdateHelper", "getConfigByPublishRecordList, empty publish record")
      }
    }
    return emptySet()
  }

  private fun getNeedUpdateRecords(
    remoteTable: List<UnitPublishRecord>,
    localTable: Map<Int, UnitPublish>,
    overwrite: Boolean
  ): List<UnitPublishRecord> {
    LogUtil.info(
      TAG, "getNeedUpdateList: remoteTable = " +
        "${remoteTable.size}, localTable = ${localTable.size}, overwrite = $overwrite"
    )
    return remoteTable.filter { unitPublishRecord ->
      val localPublish = localTable[unitPublishRecord.unitId]
      val unitType = unitPublishRecord.unitType
      val unitId = unitPublishRecord.unitId
      if (localPublish == null) {
        LogUtil.info(
          TAG, "getNeedUpdateList, $unitType, $unitId, local not found," +
            " meaning new record, add to update list"
        )
        return@filter true
      }

      if (localPublish.publishVersion < unitPublishRecord.publishVersion) {
        LogUtil.info(
          TAG, "getNeedUpdateList, $unitType, $unitId," +
            " local version: ${localPublish.publishVersion}" +
            " < remote version: ${unitPublishRecord.publishVersion}, add to update list"
        )
        localPublish.retryTimes = 0
        // the remote publish version is newer than local, update it
        return@filter true
      }

      // overwrite is passed in by caller, if true, update all configs, otherwise only update new config
      if (overwrite) {
        LogUtil.info(
          TAG,
          "getNeedUpdateList, $unitType, $unitId, overwrite, add to update list"
        )
        localPublish.retryTimes = 0
        return@filter true
      }

      if (RegionChangeUtils.checkConfigNeedUpdate(localPublish)) {
        LogUtil.info(TAG, "getNeedUpdateList, $unitType, $unitId check pass, add to update list")
        return@filter true
      }

      // atom local units with download type 1 are retried up to MAX_UPDATE_RETRY_TIMES
      val downloadType = unitRouter.queryUnitInfoByIdWithTypeSerious(unitId).downloadType
      if (UnitType.isAtomLocalUnit(unitType) && downloadType == 1 && localPublish.retryTimes < MAX_UPDATE_RETRY_TIMES) {
        LogUtil.info(TAG, "getNeedUpdateList, $unitType, $unitId, atom unit, add to update list")
        return@filter true
      }

      // last time querying failed, by network or something else, need to be updated.
      val localConfig = unitRouter.getUnitById(unitId)
      if (!localPublish.querySuccess && localConfig == null) {
        LogUtil.info(TAG, "getNeedUpdateList, $unitType, $unitId, query failed last time," +
          " add to update list")
        return@filter true
      }

      // last time querying returned no config, retry.
      if (localPublish.querySuccess && localConfig == null && localPublish.retryTimes < MAX_UPDATE_RETRY_TIMES) {
        LogUtil.info(TAG, "getNeedUpdateList, $unitType, $unitId, " +
          "query config empty last time, need to retry, time=${localPublish.retryTimes}")
        return@filter true
      }

      LogUtil.info(
        TAG, "getNeedUpdateList, $unitType, $unitId, " +
          "local:${localPublish.publishVersion}, remote:${unitPublishRecord.publishVersion}, no update"
      )
      return@filter false
    }
  }

}
