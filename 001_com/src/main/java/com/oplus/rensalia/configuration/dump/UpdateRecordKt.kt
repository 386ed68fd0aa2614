/*
 * Converts an UpdateEvent into an UpdateRecord for dumping, turning each piece of event data into
 * an optional string. Values that count as empty for their type become null so that
 * UpdateRecord.dump leaves them out. Empty here means blank strings, empty bundles or tag
 * collections, zero numbers, and flags that are not true. The JvmName annotation fixes the
 * Java-facing class name of these top-level functions.
 */
@file:JvmName("UpdateRecordKt")

package com.oplus.rensalia.configuration.dump

import dratelin.event.UpdateEvent

/**
 * Fields from bindEvent and appEvent are read through safe calls, so when either sub-event is null
 * all of the slots it would fill stay null.
 */
internal fun UpdateEvent.toDumpRecord(): UpdateRecord {
    // timeStamp has no blank-to-null mapping: whatever timestamp.toString() yields is kept.
    // activity is passed through unchecked, which leaves filtering of a blank value to dump.
    return UpdateRecord(
        eventId = eventId.toString().ifBlank { null },
        timeStamp = timestamp.toString(),
        message = bundle.let { if (it.isEmpty()) null else it.toString() },
        publisher = publisher.ifBlank { null },
        appCaller = appCaller.ifBlank { null },
        sceneName = sceneName.ifBlank { null },
        filter = queryFilter?.toString(),
        service = bindEvent?.bindPackage?.let { if (it.isBlank()) null else it },
        appName = bindEvent?.bindAction?.let { if (it.isBlank()) null else it },
        appVersion = bindEvent?.bindEventTime?.let { if (it == 0L) null else it.toString() },
        unitName = bindEvent?.bindExtra?.let { if (it.isBlank()) null else it },
        sdkVersion = bindEvent?.bindType?.let { if (it == 0) null else it.toString() },
        apiLevel = bindEvent?.bindEventType?.let { if (it == 0) null else it.toString() },
        appFront = appEvent?.appFront?.let { if (it == false) null else it.toString() },
        appPackage = appEvent?.appPackage?.let { if (it.isBlank()) null else it },
        appTags = appEvent?.appTags?.let { if (it.isEmpty()) null else it.toString() },
        activityFront = appEvent?.activityFront?.let {
            // Only a true activityFront is kept, and false and null both leave the field null.
            // This matches the appFront mapping above, which drops false.
            if (it == true) {
                it.toString()
            } else null
        },
        activity = appEvent?.activity,
        activityTags = appEvent?.activityTags?.let { if (it.isEmpty()) null else it.toString() }
    )
}
