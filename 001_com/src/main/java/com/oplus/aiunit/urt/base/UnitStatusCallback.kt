package com.oplus.aiunit.urt.base

/**
 * Interface to update current unit managed status.
 */
interface UnitStatusCallback {

    /**
     * Unit status update
     * @param unitIndex unit index of unit
     * @param status updated status
     */
    fun onStatusChanged(unitIndex: Int, status: Int)

    /**
     * Unit's check if it's available for busy status.
     * @param unitIndex unit index of unit
     * @return true if it's available, otherwise false
     */
    fun isUnitAvailable(unitIndex: Int): Boolean = false

    /**
     * Execution result is reported.
     * @param unitIndex unit index of unit
     * @param errorCode error code of updated status
     */
    fun reportResult(unitIndex: Int, errorCode: Int) {
    }

    /**
     * Try apply for concurrency.
     *
     * @param unitIndex unit index of unit
     * @param concurrency requested concurrency
     * @return true if need for update them
     */
    fun tryAcquire(unitIndex: Int, concurrency: Int = 1): Boolean = true
}
