/*
 * Shared constants: time units in milliseconds, storage folder names, record ids, unit type codes
 * and debug property keys.
 */
package com.oplus.rensalia.base

const val SECOND = 1000
const val MINUTE = SECOND * 60
const val HOUR = MINUTE * 60
/**
 * DAY is 86,400,000 ms, which still fits in an Int.
 */
const val DAY = HOUR * 24
const val PLUGIN_SAVE_DIR = "Plugin"
const val PLUGIN_SAVE_DIR_OLD = "Eva"
const val DETECTOR_SAVE_DIR = "Detector"
const val ENGINE_SAVE_DIR = "Engine"
const val ROUTE_TABLE_ASSETS_NAME = "unit_route_table.json"
const val DOWNLOAD_ID = "UpdatingTable"
const val LATEST_UNIT_ITEM_ID = "UpdateUnitTable"
const val UNIT_ITEM_ID = "LocalUnitTable"
const val ROUTE_TABLE_ID = "RouteRecord"
const val COMMON_ID = "common"
/**
 * Unit type codes; -1 marks a unit that is neither a plugin nor an engine.
 */
const val UNIT_TYPE_UNKNOWN = -1
const val UNIT_TYPE_PLUGIN = 0
const val UNIT_TYPE_ENGINE = 1

// debug properties
const val DEBUG_PROPERTIES_AUTHORITY_DISABLED = "debug.rensalia.authority.disabled"
const val DEBUG_PROPERTIES_ROUTE_OPTION_DISABLED = "debug.rensalia.route.option.disabled"
