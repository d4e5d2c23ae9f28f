/*
 * Converts a typed amount between units of one category offline, using exact decimal arithmetic.
 * Each unit is defined against its category's base unit by a numerator, denominator and offset.
 * convert parses locale-formatted text with parseAmount, maps it to the base and then to the
 * target unit, rounds to four decimal places, and writes the digits back in the locale's symbols.
 * The Result records whether rounding lost anything, and search filters the unit table within one
 * category.
 */
package com.braberia.speedkeyboard.core.converter

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Local, offline unit converter. Every category converts through a base-unit rational. */
object UnitConverter {
    enum class Category(val label: String) {
        LENGTH("Length"),
        MASS("Mass"),
        TEMPERATURE("Temperature"),
        VOLUME("Volume"),
        AREA("Area"),
        DATA("Data size"),
    }

    /**
     * The base value of an amount is (amount × numerator + offset) / denominator, with each factor
     * held as a decimal string. For Fahrenheit that is (F × 5 − 160) / 9, which yields Celsius, so
     * Celsius is the temperature base.
     */
    data class Unit(
        val id: String,
        val name: String,
        val symbol: String,
        val category: Category,
        val numerator: String,
        val denominator: String = "1",
        val offset: String = "0",
    )

    data class Result(val number: String, val symbol: String, val approximate: Boolean) {
        /**
         * Gives, for example, "≈ 3.2808 ft" when rounding changed the value, or "100 °C" when the
         * result is exact.
         */
        val insertion: String get() = (if (approximate) "≈ " else "") + number + " " + symbol
    }

    val units: List<Unit> = listOf(
        Unit("m", "Metres", "m", Category.LENGTH, "1"),
        Unit("km", "Kilometres", "km", Category.LENGTH, "1000"),
        Unit("cm", "Centimetres", "cm", Category.LENGTH, "0.01"),
        Unit("mm", "Millimetres", "mm", Category.LENGTH, "0.001"),
        Unit("in", "Inches", "in", Category.LENGTH, "0.0254"),
        Unit("ft", "Feet", "ft", Category.LENGTH, "0.3048"),
        Unit("yd", "Yards", "yd", Category.LENGTH, "0.9144"),
        Unit("mi", "Miles (international)", "mi", Category.LENGTH, "1609.344"),
        Unit("kg", "Kilograms", "kg", Category.MASS, "1"),
        Unit("g", "Grams", "g", Category.MASS, "0.001"),
        Unit("mg", "Milligrams", "mg", Category.MASS, "0.000001"),
        Unit("lb", "Pounds (avoirdupois)", "lb", Category.MASS, "0.45359237"),
        Unit("oz", "Ounces (avoirdupois)", "oz", Category.MASS, "0.028349523125"),
        Unit("t", "Tonnes (metric)", "t", Category.MASS, "1000"),
        Unit("c", "Celsius", "°C", Category.TEMPERATURE, "1"),
        Unit("f", "Fahrenheit", "°F", Category.TEMPERATURE, "5", "9", "-160"),
        Unit("k", "Kelvin", "K", Category.TEMPERATURE, "1", "1", "-273.15"),
        Unit("l", "Litres", "L", Category.VOLUME, "1"),
        Unit("ml", "Millilitres", "mL", Category.VOLUME, "0.001"),
        Unit("m3", "Cubic metres", "m³", Category.VOLUME, "1000"),
        Unit("usgal", "Gallons (US liquid)", "US gal", Category.VOLUME, "3.785411784"),
        Unit("impgal", "Gallons (imperial)", "imp gal", Category.VOLUME, "4.54609"),
        Unit("usfloz", "Fluid ounces (US)", "US fl oz", Category.VOLUME, "0.0295735295625"),
        Unit("impfloz", "Fluid ounces (imperial)", "imp fl oz", Category.VOLUME, "0.0284130625"),
        Unit("m2", "Square metres", "m²", Category.AREA, "1"),
        Unit("km2", "Square kilometres", "km²", Category.AREA, "1000000"),
        Unit("ha", "Hectares", "ha", Category.AREA, "10000"),
        Unit("ft2", "Square feet", "ft²", Category.AREA, "0.09290304"),
        Unit("acre", "Acres (international)", "acre", Category.AREA, "4046.8564224"),
        Unit("byte", "Bytes", "B", Category.DATA, "1"),
        Unit("bit", "Bits", "bit", Category.DATA, "0.125"),
        Unit("kb", "Kilobytes (decimal, 1000 B)", "kB", Category.DATA, "1000"),
        Unit("mb", "Megabytes (decimal)", "MB", Category.DATA, "1000000"),
        Unit("gb", "Gigabytes (decimal)", "GB", Category.DATA, "1000000000"),
        Unit("kib", "Kibibytes (binary, 1024 B)", "KiB", Category.DATA, "1024"),
        Unit("mib", "Mebibytes (binary)", "MiB", Category.DATA, "1048576"),
        Unit("gib", "Gibibytes (binary)", "GiB", Category.DATA, "1073741824"),
    )

    /**
     * Returns null for text longer than 80 characters, for any character that is not a digit, a
     * sign or the locale's decimal separator (so grouping separators and inner spaces are
     * rejected), for malformed shapes, and for values beyond 30 significant digits or 20 decimal
     * places. Any Unicode decimal digit is mapped to ASCII.
     */
    fun parseAmount(text: String, locale: Locale): BigDecimal? {
        if (text.length > 80) return null
        val symbols = DecimalFormatSymbols.getInstance(locale)
        val normalized = buildString {
            for (char in text.trim()) {
                when {
                    char == symbols.decimalSeparator -> append('.')
                    char == symbols.minusSign || char == '−' -> append('-')
                    char in '0'..'9' -> append(char)
                    Character.digit(char, 10) >= 0 -> append(Character.digit(char, 10))
                    char == '+' || char == '-' -> append(char)
                    else -> return null
                }
            }
        }
        // Accepts shapes such as "-1", "1." and ".5", and rejects ".", "1.2.3" and repeated signs.
        if (!normalized.matches(Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"))) return null
        return normalized.toBigDecimalOrNull()
            ?.takeIf { it.precision() <= 30 && it.scale() <= 20 }
    }

    /**
     * Returns null for units not in the table (compared by data-class equality), for mixed
     * categories, for unparsable text, and for temperatures below -273.15 °C.
     */
    fun convert(text: String, from: Unit, to: Unit, locale: Locale = Locale.getDefault()): Result? {
        if (from !in units || to !in units || from.category != to.category) return null
        val amount = parseAmount(text, locale) ?: return null
        // value = ((amount × fromNum + fromOffset) × toDen − toOffset × fromDen) / (fromDen × toNum)
        val baseNumerator = amount.multiply(BigDecimal(from.numerator))
            .add(BigDecimal(from.offset))
        val baseDenominator = BigDecimal(from.denominator)
        // The check stays in the scaled space, so no division is needed: 212 °F gives
        // baseNumerator 900, which is compared against -273.15 × 9.
        if (from.category == Category.TEMPERATURE &&
            baseNumerator < BigDecimal("-273.15").multiply(baseDenominator)
        ) return null
        val target = baseNumerator.multiply(BigDecimal(to.denominator))
            .subtract(BigDecimal(to.offset).multiply(baseDenominator))
        // Rounds to four places, half up. 212 °F → °C is 900 / 9 = 100.0000, and 1 m → ft is 1 /
        // 0.3048 = 3.2808.
        val rational = target.divide(
            baseDenominator.multiply(BigDecimal(to.numerator)),
            4,
            RoundingMode.HALF_UP,
        )
        val dec = DecimalFormatSymbols.getInstance(locale)
        // stripTrailingZeros turns 100.0000 into 1E+2, so toPlainString is needed to produce
        // "100".
        val plain = rational.stripTrailingZeros().toPlainString()
        val number = plain.map {
            when {
                it == '.' -> dec.decimalSeparator
                it == '-' -> dec.minusSign
                // Shifts each ASCII digit onto the locale's zero digit, so locales with other
                // digit sets get their own digits.
                it in '0'..'9' -> dec.zeroDigit + (it - '0')
                else -> it
            }
        }.joinToString("")
        // Multiplies back to test whether rounding lost anything. For metres to feet, 3.2808 ×
        // 0.3048 = 0.99998784 ≠ 1, so the result is approximate. For 212 °F, 100 × 9 = 900, so the
        // result is exact.
        val exact = rational.multiply(
            baseDenominator.multiply(BigDecimal(to.numerator)),
        ).compareTo(target) == 0
        return Result(number, to.symbol, !exact)
    }

    /**
     * Matches the name or symbol by case-insensitive substring. A blank query matches every unit
     * in the category, returned in table order.
     */
    fun search(category: Category, query: String): List<Unit> {
        val needle = query.trim()
        return units.filter {
            it.category == category &&
                (it.name.contains(needle, true) || it.symbol.contains(needle, true))
        }
    }
}
