/*
 * Holds only a deprecated, nullable companion recorder slot that starts null.
 */
package com.calnotec

class AuthApiRegistry {
    companion object {
        @Deprecated("")
        var recorder: ApiTraceRecorder? = null
    }
}
