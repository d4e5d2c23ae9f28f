/*
 * Checks a provider's rate table, where each rate is units of that currency per USD, and converts
 * amounts or quotes cross rates from it. validate turns raw data into a Snapshot. convert and rate
 * look up both codes and compute target rate over source rate. localized then swaps the ASCII
 * digits, point and minus sign for the locale's symbols. Neither convert nor rate calls isStale.
 */
package com.braberia.speedkeyboard.core.converter

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.util.Collections
import java.util.Currency
import java.util.LinkedHashMap
import java.util.Locale

/** Validates currency rate snapshots and converts amounts between currencies. */
object CurrencyRates {

    class Snapshot(
        val lastUpdateEpochSec: Long,
        val nextUpdateEpochSec: Long,
        rates: Map<String, BigDecimal>
    ) {
        // code -> units of that currency per USD
        val rates: Map<String, BigDecimal> = Collections.unmodifiableMap(LinkedHashMap(rates))

        val baseCode: String get() = "USD"
        /**
         * The snapshot counts as stale if the clock is before the last update or at or after the
         * next scheduled one.
         */
        fun isStale(now: Long): Boolean = now < lastUpdateEpochSec || now >= nextUpdateEpochSec
    }

    data class Result(val displayNumber: String, val code: String) {
        val number: String get() = displayNumber
        val insertion: String get() = "≈ $displayNumber $code"
    }

    private fun currency(code: String): Currency? {
        val c = runCatching { Currency.getInstance(code) }.getOrNull() ?: return null
        val digits = c.defaultFractionDigits
        // Pseudo-currencies such as XAU report -1 fraction digits, so they count as unknown here.
        return c.takeIf { digits in 0..4 }
    }

    /** Returns a complete, validated provider snapshot, or null if any value is unsafe/stale. */
    fun validate(
        last: Long,
        next: Long,
        rates: Map<String, BigDecimal>,
        now: Long
    ): Snapshot? {
        // The last update may be at most 300 s ahead of now, the update window at most three days
        // long, and the table must hold 3 to 256 entries.
        if (now < 0 ||
            last < 1_262_304_000 || // 2010-01-01: reject invalid/1970 clocks
            last > now + 300 ||
            next <= last ||
            next - last > 3 * 24 * 60 * 60 ||
            rates.size !in 3..256) return null
        // One malformed or out-of-range value rejects the whole snapshot, while well-formed codes
        // that Currency does not know are only dropped below.
        val validRates = rates.all { (rawCode, value) ->
            Regex("[A-Z]{3}").matches(rawCode) &&
                value.precision() <= 28 &&
                value.scale() in -12..20 &&
                value > BigDecimal.ZERO &&
                value >= BigDecimal("0.000000000001") &&
                value <= BigDecimal("1000000000000")
        }
        if (!validRates) return null
        val filtered = rates.filterKeys { currency(it) != null }
        // compareTo ignores scale, so a USD rate of "1.00" passes. EUR and XAF must survive the
        // filtering.
        if (filtered["USD"]?.compareTo(BigDecimal.ONE) != 0 ||
            !filtered.containsKey("EUR") ||
            !filtered.containsKey("XAF")) return null
        return Snapshot(last, next, filtered)
    }

    fun supportedCodes(snapshot: Snapshot): List<String> = snapshot.rates.keys.sorted()

    fun currencyName(code: String, locale: Locale = Locale.getDefault()): String = when (code) {
        "XAF" -> if (locale.language == "fr") "Franc CFA d’Afrique centrale" else "Central African CFA franc"
        "XOF" -> if (locale.language == "fr") "Franc CFA d’Afrique de l’Ouest" else "West African CFA franc"
        else -> currency(code)?.getDisplayName(locale) ?: code
    }

    /** Converts using the snapshot only. */
    fun convert(
        text: String,
        from: String,
        to: String,
        snapshot: Snapshot,
        locale: Locale = Locale.getDefault()
    ): Result? {
        val amount = UnitConverter.parseAmount(text, locale) ?: return null
        val sourceRate = snapshot.rates[from] ?: return null
        val targetRate = snapshot.rates[to] ?: return null
        val target = currency(to) ?: return null
        val scale = target.defaultFractionDigits
        val converted = runCatching {
            // The multiply comes before the divide so that only one rounding happens. For 100 EUR
            // at 0.92 to XAF at 603.5: 60350 / 0.92 = 65597.83, which rounds to 65598 because XAF
            // has 0 fraction digits.
            amount.multiply(targetRate).divide(sourceRate, scale, RoundingMode.HALF_UP)
        }.getOrNull() ?: return null
        if (converted.precision() > 60) return null
        return Result(localized(converted, locale), to)
    }

    fun rate(from: String, to: String, snapshot: Snapshot, locale: Locale = Locale.getDefault()): String? {
        val sourceRate = snapshot.rates[from] ?: return null
        val targetRate = snapshot.rates[to] ?: return null
        // The rate is rounded to 12 significant digits, not to a fixed scale.
        return localized(targetRate.divide(sourceRate, MathContext(12, RoundingMode.HALF_UP)), locale)
    }

    /** Plain decimal string → locale numerals and separators. */
    private fun localized(value: BigDecimal, locale: Locale): String {
        val symbols = DecimalFormatSymbols.getInstance(locale)
        // toPlainString keeps stripped values like 1E+2 as "100" rather than exponent notation.
        val plain = value.stripTrailingZeros().toPlainString()
        return plain.map { c ->
            when {
                c == '.' -> symbols.decimalSeparator
                c == '-' -> symbols.minusSign
                // The offset from the locale's zero digit maps each digit into native numerals,
                // such as Arabic-Indic.
                c in '0'..'9' -> symbols.zeroDigit + (c - '0')
                else -> c
            }
        }.joinToString("")
    }
}
