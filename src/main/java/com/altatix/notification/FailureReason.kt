/*
 * Turns a throwable into a user-facing reason, falling back to the class's simple name when the
 * error has no message.
 */
package com.altatix.notification

/** Why a piece of work failed, as shown to the user. */
data class FailureReason(val message: String) {
    companion object {
        fun of(error: Throwable): FailureReason = FailureReason(error.message ?: error.javaClass.simpleName)
    }
}
