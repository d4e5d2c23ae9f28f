/*
 * Wipes saved game runs, learning progress and practice records in that order, throwing
 * IllegalStateException and stopping if either clearAll returns false.
 */
package com.braberia.speedkeyboard.training

import android.content.Context

object PracticePrivacyReset {
    fun clear(context: Context) {
        check(PracticeRunStore(context).clearAll()) { "Saved Games runs could not be cleared" }
        check(LearnProgressStore(context).clearAll()) { "Learning progress could not be cleared" }
        PracticeRecords(context).clear()
    }
}
