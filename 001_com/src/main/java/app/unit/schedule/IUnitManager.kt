package app.unit.schedule

import android.os.Bundle

import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.unit.data.IRensaLia

import java.io.File

/**
 * Covers unit lookup, installation and state, plus dump output through IDumpInfo.
 */
interface IUnitManager: IDumpInfo {
    fun initialize()

    /**
     * Check if unit manager is ready to be used
     *
     * @return true if ready
     */
    fun isReady(): Boolean

    fun setDebugMode(isDebugMode: Boolean)

    /**
     * Returns unit
     *
     * @param unitId unit id
     * @return unit
     */
    fun getUnit(unitId: Int): IRensaLia?

    /**
     * Get the unit associated with the given OAP task configuration.
     *
     * @param taskConfig The OAP task configuration object.
     * @return The associated unit as an [IRensaLia] instance, or `null` if no unit is found.
     */
    fun getUnitForTask(taskConfig: OapTaskConfig): IRensaLia?

    /**
     * Returns unit id
     *
     * @param unitName unit id
     * @return unit id
     */
    fun queryUnitInfo(unitName: String): Bundle?

    /**
     * Install unit
     *
     * @param unitName unit name
     * @param version unit version
     * @param path unit local path
     * @return error index
     */
    fun installUnit(unitName: String, version: Int, path: File, type: String): Int

    /**
     * Get unit config from cloud
     *
     * @param extra unit id and packName
     */
    fun getUnitConfig(extra: String): Bundle?

    fun getUnitStatus(unitId: Int): Bundle

    /**
     * Nullable, unlike getUnitStatus, which always returns a Bundle.
     */
    fun getUnitInfo(unitId: Int): Bundle?

    fun clearUnits()

    fun isInstalled(unitId: Int): Boolean

    /**
     * Check unit installing
     *
     * @param unitName
     */
    fun isUnitInstalled(unitName: Int): Boolean

    /**
     * Check if unit is running
     *
     * @param unitId unit id
     * @return If unit is running
     */
    fun isUnitRunning(unitId: Int): Boolean

    /**
     * Set cloud unit installing state
     *
     * @param unitId
     */
    fun setUnitState(unitId: Int, state: Int)

    /**
     * Takes the TaskCallback, the receiver of task readiness and failure events.
     */
    fun registerCallback(callback: TaskCallback)

    /**
     * The first element is the check's Boolean result, then the error code and the nullable message.
     */
    fun checkInstall(unitConfig: IUnitInstallConfig): Triple<Boolean, ErrorCode, String?>

    fun setClientManager(clientManager: ClientManager)

    /**
     * Takes a unit name, whereas most other members here take a unit id.
     */
    fun destroy(unitName: String)
}
