/*
 * Lists event kinds as constants: device state, app lifecycle and call paths, system changes and
 * sensing sources.
 */
package com.oplus.rensalia.dratelin.data

/**
 * Declaration order fixes each constant's ordinal.
 */
enum class EventId {
    MEMORY,
    TEMPERATURE,
    BATTERY,
    APP_SWITCH,
    GAME_MODE,
    NETWORK,
    APP_INIT,
    APP_START,
    APP_CALL,
    APP_BIND,
    SETTINGS_CALL,
    APP_AUTO_CALL,
    PRIVACY_CONFIRM,
    APP_CHECK_UPDATE,
    SCHEDULE,
    SCREEN,
    BOOT,
    OTHER_APP_START,
    FREEZE,
    SYS_CHANGE,
    OPUSH,
    DOZE_MODE,
    SLEEP_STATE,
    OSENSE_CPU,
    OSENSE_CAMERA,
    OSENSE_GAME
}
