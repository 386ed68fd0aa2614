/*
 * Holds one update event flattened into optional text fields and writes it out as a readable dump.
 * Every field except timeStamp is nullable, and dump writes one "label: value" line for each field
 * that is non-null and not blank, in a fixed order starting with the time. Absent data therefore
 * gives no line rather than an empty label. The timestamp is kept as a string of epoch
 * milliseconds and is turned into a local date-time in the system default zone only when dumped.
 */
package com.oplus.rensalia.configuration.dump

import com.oplus.rensalia.base.utils.IndentingPrintWriter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Values arrive already turned into strings, and the defaults let a record be built with only the
 * fields that a given event carries.
 */
data class UpdateRecord(
    val eventId: String? = null,
    val timeStamp: String = "",
    val message: String? = null,
    val publisher: String? = null,
    val appCaller: String? = null,
    val sceneName: String? = null,
    val filter: String? = null,
    val service: String? = null,
    val appName: String? = null,
    val appVersion: String? = null,
    val unitName: String? = null,
    val sdkVersion: String? = null,
    val apiLevel: String? = null,
    val appFront: String? = null,
    val appPackage: String? = null,
    val appTags: String? = null,
    val activityFront: String? = null,
    val activity: String? = null,
    val activityTags: String? = null
) {

    /**
     * An all-default record prints nothing, because timeStamp defaults to blank and every other
     * field defaults to null.
     */
    fun dump(writer: IndentingPrintWriter) {
        // The conversion runs before the blank check. A blank or non-numeric stamp parses as 0L
        // and gives the epoch instant in the system zone, while "1700000000000" gives the local
        // time of that millisecond instant.
        val dateAndTime = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(timeStamp.toLongOrNull() ?: 0L),
            ZoneId.systemDefault()
        )

        // Blank stamps are skipped, so their epoch fallback is never printed. A non-blank but
        // non-numeric stamp still passes this check and prints the epoch time.
        if (timeStamp.isNotBlank()) {
            writer.println("time: ${dateAndTime}")
        }
        // Each remaining field follows the same rule: null and whitespace-only values both give no
        // line, so in the dump a missing field and an empty one look the same.
        if (eventId != null && eventId.isNotBlank()) {
            writer.println("event: ${eventId}")
        }
        if (message != null && message.isNotBlank()) {
            writer.println("message: ${message}")
        }
        if (publisher != null && publisher.isNotBlank()) {
            writer.println("publisher: ${publisher}")
        }
        if (appCaller != null && appCaller.isNotBlank()) {
            writer.println("appCaller: ${appCaller}")
        }
        if (sceneName != null && sceneName.isNotBlank()) {
            writer.println("sceneName: ${sceneName}")
        }
        if (filter != null && filter.isNotBlank()) {
            writer.println("filter: ${filter}")
        }
        if (service != null && service.isNotBlank()) {
            writer.println("service: ${service}")
        }
        if (appName != null && appName.isNotBlank()) {
            writer.println("appName: ${appName}")
        }
        if (appVersion != null && appVersion.isNotBlank()) {
            writer.println("appVersion: ${appVersion}")
        }
        if (unitName != null && unitName.isNotBlank()) {
            writer.println("unitName: ${unitName}")
        }
        if (sdkVersion != null && sdkVersion.isNotBlank()) {
            writer.println("sdkVersion: ${sdkVersion}")
        }
        if (apiLevel != null && apiLevel.isNotBlank()) {
            writer.println("apiLevel: ${apiLevel}")
        }
        if (appFront != null && appFront.isNotBlank()) {
            writer.println("appFront: ${appFront}")
        }
        if (appPackage != null && appPackage.isNotBlank()) {
            writer.println("appPackage: ${appPackage}")
        }
        if (appTags != null && appTags.isNotBlank()) {
            writer.println("appTags: ${appTags}")
        }
        if (activityFront != null && activityFront.isNotBlank()) {
            writer.println("activityFront: ${activityFront}, ")
        }
        if (activity != null && activity.isNotBlank()) {
            writer.println("activity: ${activity}, ")
        }
        if (activityTags != null && activityTags.isNotBlank()) {
            writer.println("activityTags: ${activityTags}, ")
        }
    }
}
