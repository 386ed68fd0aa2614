package com.oplus.aiunit.download

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.aiunit.download.service.RensaLiaDownloadService
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.downloadmanager.data.AIFile
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** The device the download tests run on: validated Wi-Fi and free storage. */
fun validatedWifiAndStorage(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
}

private fun hexDigest(bytes: ByteArray, algorithm: String) = MessageDigest.getInstance(algorithm).digest(bytes)
    .joinToString("") { "%02x".format(it) }

/** A unit file's SHA-256, as the unit's file entry and its package's hash.json give it. */
fun sha256(bytes: ByteArray) = hexDigest(bytes, "SHA-256")

/** A config body's MD5, as the config server's ETag gives it. */
fun md5(text: String) = hexDigest(text.toByteArray(), "MD5")

/**
 * A unit package: a zip holding the model file and the hash.json that the install checks, which
 * names the SHA-256 of [hashOf] when given (a package that fails its check).
 */
fun unitPackage(seed: Int, hashOf: ByteArray? = null): ByteArray {
    val model = ByteArray(200 * 1024).also { Random(seed).nextBytes(it) }
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use {
        it.putNextEntry(ZipEntry("model.bin")); it.write(model)
        it.putNextEntry(ZipEntry("hash.json")); it.write("{\"model.bin\": \"${sha256(hashOf ?: model)}\"}".toByteArray())
    }
    return out.toByteArray()
}

/**
 * A unit's config (with [extra] fields) and its newer file at [url], written through the program's
 * config stores off the main thread, as a config update writes them.
 */
fun publishUnit(context: Context, unitId: Int, detect: String, url: String, size: Int, hash: String,
                version: Long = 2, extra: String = "") {
    val router = UnitRouter.getInstance(context)
    Thread {
        router.localStore.mergeConfigShallow(ConfigParser.createFromJsonStr(
            """{"unitName":"${detect}_model","unitId":$unitId,"detectName":"$detect","unitType":"Model","unitVersion":$version$extra}"""
        )!!)
        router.updateStore.setFile(AIFile().apply {
            this.unitId = unitId
            unitVersion = version
            unitType = "Model"
            fileName = "$detect.zip"
            fileUrl = url
            fileSize = size.toLong()
            fileHash = hash
        })
    }.apply { start(); join() }
}

/**
 * A client app bound to the running program's download service, as the client SDK binds it: its
 * requests go over the service's Messenger and the program's replies collect in [replies].
 */
class TestDownloadClient(context: Context, private val name: String = "com.example.client") {
    private val replyThread = HandlerThread("client-replies").apply { start() }
    val replies = LinkedBlockingQueue<Bundle>()
    private val replyTo = Messenger(Handler(replyThread.looper) { replies.add(Bundle(it.data)); true })
    private val service: Messenger

    init {
        val intent = Intent(context, RensaLiaDownloadService::class.java).putExtra("package::package_name", name)
        val bound = Robolectric.buildService(RensaLiaDownloadService::class.java, intent).create().get()
        service = Messenger(bound.onBind(intent)!!)
    }

    /** Asks for [unit] with [command]; [extras] adds the request's other keys. */
    fun send(command: String, unit: String, extras: Bundle.() -> Unit = {}) = service.send(Message.obtain().apply {
        data = Bundle().apply {
            putString("package::package_name", name)
            putString("ai::download::key::request_command", command)
            putString("package::unit_name", unit)
            extras()
        }
        replyTo = this@TestDownloadClient.replyTo
    })

    /** Collects replies into [got] until [done] holds for one, or 30 s pass; returns [got]. */
    fun awaitReplies(got: MutableList<Bundle> = mutableListOf(), done: (Bundle) -> Boolean): MutableList<Bundle> {
        var found = false
        waitFor(30) { found = found || generateSequence { replies.poll() }.any { got += it; done(it) }; found }
        return got
    }

    fun close() = replyThread.quitSafely()
}

/** The key of a reply's command: 2 prepare, 3 start, 4 progress, 6 success, 7 failure, 8 cancelled, 9 query. */
const val KEY_COMMAND = "ai::key::download::response_command"

/**
 * Waits for the next activity the program starts and opens it as Android would: the intent must
 * resolve to an activity the manifest declares, which is created with the manifest's theme.
 */
fun openNextStartedActivity(context: Application): Activity {
    var intent: Intent? = null
    check(waitFor(30) { intent = intent ?: shadowOf(context).nextStartedActivity; intent != null }) { "no activity started" }
    val info = context.packageManager.resolveActivity(intent!!, 0)
    checkNotNull(info) { "not declared in the manifest: ${intent!!.component}" }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.activityInfo.name) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
}
