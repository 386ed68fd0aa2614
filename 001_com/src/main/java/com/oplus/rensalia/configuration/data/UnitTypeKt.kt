/*
 * Holds the per-type storage directory names used by UnitType.getStorageDir, plus integer type
 * codes, exposed to Java through UnitTypeKt.
 */
@file:JvmName("UnitTypeKt")

package com.oplus.rensalia.configuration.data

const val PLUGIN_SAVE_DIR = "Plugin"
const val DETECTOR_SAVE_DIR = "Detector"
const val ENGINE_SAVE_DIR = "Engine"
const val MODEL_SAVE_DIR = "Model"
const val OAP_SAVE_DIR = "OAP"
const val OAA_SAVE_DIR = "OAA"

const val PLUGIN_SAVE_DIR_OLD = "Eva"

const val UNIT_TYPE_CLOUD = 2
const val UNIT_TYPE_ENGINE = 1
