/*
 * Turns a CalendarPanel's zoneStamp into a plain function value over ZonedDateTime.
 */
package com.braberia.speedkeyboard.runtime

import java.time.ZonedDateTime

private class ZoneStampReference(
    private val receiver: CalendarPanel,
) : (ZonedDateTime) -> String {
    override fun invoke(time: ZonedDateTime): String = receiver.zoneStamp(time)
}
