package com.oplus.aiunit.core.protocol.common;

/**
 * Result codes of the AI service protocol. Calls answer with {@link #value()}; a code read back
 * from a package is turned into its constant by {@link #valueOf(int)}.
 * <p>
 * The system-state codes (9xx) are the same numbers the unit configuration reports as unit
 * states, so a state of that range maps to its code one to one.
 */
public enum ErrorCode {
    UNKNOWN(-1),
    kErrorNone(0),

    // request
    kErrorInvalidParam(1),
    kErrorNotInit(2),
    kErrorTimeOut(3),
    kErrorBusy(4),
    kErrorProtocol(5),
    kErrorStop(6),
    kErrorProcessFail(7),
    kErrorSdkVersionNotSupported(8),
    kErrorRequestLimit(9),
    kErrorScheduleApi(10),

    // caller and route
    kErrorAuthorizeFail(101),
    kErrorRouteNotFound(102),
    kErrorConfigInvalid(103),
    kErrorAttachFail(104),
    kErrorNoAccount(105),

    // unit, engine and plugin
    kErrorUnitNotFound(201),
    kErrorDetectNotInstalled(202),
    kErrorDetectorNotFound(203),
    kErrorEngineNotFound(204),
    kErrorPluginNotFound(205),
    kErrorPluginLoadFailed(206),
    kErrorPluginNotUsable(207),
    kErrorSwitchClose(208),

    // scheduling
    kErrorGetRuntime(271),
    kErrorInvalidTask(272),
    kErrorNewTask(273),
    kErrorRepeatedTask(274),
    kErrorRepeatedLlmTask(275),
    kErrorLlmOapAlive(276),

    // system state
    kErrorLowBattery(901),
    kErrorLowPowerSaveModel(902),
    kErrorOverload(903),
    kErrorHighTemperature(904),
    kErrorNoInternet(906),
    kErrorLowMemory(907);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * The constant whose value is {@code code}, or {@link #UNKNOWN} when no constant has it.
     */
    public static ErrorCode valueOf(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.value == code) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }
}
