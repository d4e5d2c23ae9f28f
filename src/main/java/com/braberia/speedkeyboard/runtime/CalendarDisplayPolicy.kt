/*
 * Picks calendar row heights in dp from the font scale and formats a date as the locale's long
 * form or as ISO yyyy-MM-dd.
 */
package com.braberia.speedkeyboard.runtime

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Pure display decisions for calendar layout and date text. */
internal object CalendarDisplayPolicy {
  const val DEFAULT_LOCAL_FORMAT = true

  /**
   * Strictly greater, so scale 1.35 still gets heights 34 and 22 and only larger scales get 48 and
   * 28.
   */
  fun largeText(fontScale: Float): Boolean = fontScale > 1.35f
  fun dayHeightDp(fontScale: Float): Int = if (largeText(fontScale)) 48 else 34
  fun weekdayMinHeightDp(fontScale: Float): Int = if (largeText(fontScale)) 28 else 22

  fun dateText(date: LocalDate, locale: Locale, localized: Boolean = true): String = date.format(
    if (localized) DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)
    else DateTimeFormatter.ISO_LOCAL_DATE
  )
}
