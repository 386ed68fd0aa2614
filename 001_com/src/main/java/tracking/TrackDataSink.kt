/*
 * Declares the sink for tracking records. It has one method per track data type, a generic onTrack
 * for any ITrackData, and a free-form trackEvent. It also has onLazyTrack, which takes a producer
 * that may yield null.
 */
package tracking

import com.oplus.rensalia.third.dcs.data.AppRunningDurationTrack
import com.oplus.rensalia.third.dcs.data.AutoUpdateSwitchTrack
import com.oplus.rensalia.third.dcs.data.CallerBindDurationTrack
import com.oplus.rensalia.third.dcs.data.ITrackData
import com.oplus.rensalia.third.dcs.data.ProcErrorTrack
import com.oplus.rensalia.third.dcs.data.UnitCheckTrack
import com.oplus.rensalia.third.dcs.data.UnitConfigFetchTrack
import com.oplus.rensalia.third.dcs.data.UnitConfigUpgradeTrack
import com.oplus.rensalia.third.dcs.data.UnitFileDownloadTrack
import com.oplus.rensalia.third.dcs.data.UnitInferFlowTrack
import com.oplus.rensalia.third.dcs.data.UnitLoadTrack
import com.oplus.rensalia.third.dcs.data.UnitProcHighTrack
import com.oplus.rensalia.third.dcs.data.UnitRunningDurationTrack
import com.oplus.rensalia.third.dcs.data.UnitStorageTrack
import track.quality.ScheduleTrackData

interface TrackDataSink {

    fun trackUnitStorage(data: UnitStorageTrack)

    fun trackProcError(data: ProcErrorTrack)

    fun trackUnitRunningDuration(data: UnitRunningDurationTrack)

    fun trackCallerBindDuration(data: CallerBindDurationTrack)

    fun trackUnitProcHigh(data: UnitProcHighTrack)

    fun trackAppRunningDuration(data: AppRunningDurationTrack)

    /**
     * Unlike the typed methods, this takes raw strings, so the caller chooses the event name,
     * content and extra keys.
     */
    fun trackEvent(event: String, content: String, extra: Map<String, String>)

    fun trackUnitInferFlow(data: UnitInferFlowTrack)

    /**
     * This is the only typed method with a second parameter, the boolean birdGate, which is passed
     * along with the download record.
     */
    fun trackUnitFileDownload(data: UnitFileDownloadTrack, birdGate: Boolean)

    fun trackUnitConfigFetch(data: UnitConfigFetchTrack)

    fun trackAutoUpdateSwitch(data: AutoUpdateSwitchTrack)

    fun onTrack(data: ITrackData)

    fun trackUnitCheck(data: UnitCheckTrack)

    /**
     * It takes a ScheduleTrackData from the track.quality package, while the other typed methods
     * take types from the dcs data package.
     */
    fun trackSchedule(trackData: ScheduleTrackData)

    fun trackUnitConfigUpgrade(trackData: UnitConfigUpgradeTrack)

    /**
     * 传入生成 ITrackData 的函数
     * */
    fun onLazyTrack(dataProducer: () -> ITrackData?)

    fun trackUnitLoad(trackData: UnitLoadTrack)

}
