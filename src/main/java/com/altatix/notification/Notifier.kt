/*
 * Callers open a Notice with begin for each Work item and end it with done, cancelled or failed.
 * NONE ignores every call, so work code can report progress whether or not anything displays it.
 */
package com.altatix.notification

/** Shows the progress of work; the program hands one in. */
interface Notifier {
    fun begin(work: Work): Notice

    /** The notice of one piece of work; exactly one of its calls ends it. */
    interface Notice {
        fun done(message: String)
        fun cancelled()
        fun failed(reason: FailureReason)
    }

    companion object {
        /** Shows nothing. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Notice = object : Notice {
                override fun done(message: String) = Unit
                override fun cancelled() = Unit
                override fun failed(reason: FailureReason) = Unit
            }
        }
    }
}
