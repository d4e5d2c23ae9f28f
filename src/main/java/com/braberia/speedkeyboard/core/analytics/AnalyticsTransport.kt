/*
 * Sends JSON either for a daily report or for deleting an installation, and returns an
 * AnalyticsReply.
 */
package com.braberia.speedkeyboard.core.analytics

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

interface AnalyticsTransport {
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun postDaily(json: String): AnalyticsReply

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun deleteInstallation(json: String): AnalyticsReply
}
