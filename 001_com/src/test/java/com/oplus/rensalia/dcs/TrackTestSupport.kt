package com.oplus.rensalia.dcs

import com.oplus.aiunit.waitFor
import java.util.concurrent.LinkedBlockingQueue
import l5.TrackSdk
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowSystemProperties

/** One tracked event as the statistics upload server receives it. */
class TrackedRecord(val logTag: String, val eventId: String, val data: List<Map<String, String>>)

private var uploadServer: MockWebServer? = null

/**
 * The records of [eventIds] that reach the statistics upload server (a local one the upload
 * property now names), once the started program's DCS module has switched tracking on (from its
 * start-up coroutine).
 */
fun trackedRecords(vararg eventIds: String): LinkedBlockingQueue<TrackedRecord> {
    val tracker = GlobalContext.get().get<DcsTrackManager>()
    waitFor(20) { tracker.ready }
    val records = LinkedBlockingQueue<TrackedRecord>()
    uploadServer?.shutdown()
    uploadServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val batch = JSONArray(request.body.readUtf8())
                for (r in (0 until batch.length()).map { batch.getJSONObject(it) }) {
                    if (r.getString("eventID") !in eventIds) continue
                    val maps = if (r.has("logMap")) JSONArray().put(JSONObject(r.getString("logMap"))) else JSONArray(r.getString("mapList"))
                    val data = (0 until maps.length()).map { maps.getJSONObject(it) }
                        .map { m -> m.keys().asSequence().associateWith { m.getString(it) } }
                    records.add(TrackedRecord(r.getString("logTag"), r.getString("eventID"), data))
                }
                return MockResponse()
            }
        }
    }
    ShadowSystemProperties.override(TrackSdk.UPLOAD_URL_PROPERTY, uploadServer!!.url("/upload").toString())
    return records
}
