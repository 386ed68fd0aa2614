package com.oplus.aiunit.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.downloadmanager.data.AIFile
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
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

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    .joinToString("") { "%02x".format(it) }

/** A unit package: a zip holding the model file and the hash.json that the install checks. */
fun unitPackage(seed: Int): ByteArray {
    val model = ByteArray(200 * 1024).also { Random(seed).nextBytes(it) }
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use {
        it.putNextEntry(ZipEntry("model.bin")); it.write(model)
        it.putNextEntry(ZipEntry("hash.json")); it.write("{\"model.bin\": \"${sha256(model)}\"}".toByteArray())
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
            """{"unitName":"${detect}_model","unitId":$unitId,"detectName":"$detect","unitType":"Model","unitVersion":0$extra}"""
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
