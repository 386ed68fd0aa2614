/*
 * Lists the kinds of value that the configuration database handles, each tied to a fixed numeric
 * id from 0 to 12.
 */
package com.oplus.rensalia.configuration.database

/**
 * Ids come from explicit constants rather than from ordinal, so reordering or inserting entries
 * leaves existing ids unchanged; a new entry needs its own unique constant.
 */
enum class ValueType(val unchangeableId: Int) {
    NULL(NULL_ID),
    STRING(STRING_ID),
    BOOLEAN(BOOLEAN_ID),
    INT(INT_ID),
    LONG(LONG_ID),
    FLOAT(FLOAT_ID),
    DOUBLE(DOUBLE_ID),
    LIST(LIST_ID),
    JSON_OBJECT(JSON_OBJECT_ID),
    RUNNING_INFO(RUNNING_INFO_ID),
    AI_FILE(AI_FILE_ID),
    UPDATE_BROADCAST_INFO(UPDATE_BROADCAST_INFO_ID),
    UNKNOWN(UNKNOWN_ID)
}

private const val NULL_ID = 0

private const val STRING_ID = 1

private const val BOOLEAN_ID = 2

private const val INT_ID = 3

private const val LONG_ID = 4

private const val FLOAT_ID = 5

private const val DOUBLE_ID = 6

private const val LIST_ID = 7

private const val JSON_OBJECT_ID = 8

private const val RUNNING_INFO_ID = 9

private const val AI_FILE_ID = 10

private const val UPDATE_BROADCAST_INFO_ID = 11

private const val UNKNOWN_ID = 12
