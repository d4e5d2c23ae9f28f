/*
 * Tests UnitConverter.convert between units looked up by id; single fails if an id is missing or
 * repeated. Exact results are inserted plain, rounded ones are prefixed with ≈, and impossible
 * requests give null.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.converter.UnitConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Locale

class UnitConverterTest {
    private fun unit(id: String) = UnitConverter.units.single { it.id == id }

    @Test
    fun convertsExactlyOrMarksApproximateResults() {
        assertEquals("100 °C", UnitConverter.convert("212", unit("f"), unit("c"), Locale.US)!!.insertion)
        assertEquals("≈ 3.2808 ft", UnitConverter.convert("1", unit("m"), unit("ft"), Locale.US)!!.insertion)
        // The locale's decimal separator is read and written.
        assertEquals("1500", UnitConverter.convert("1,5", unit("km"), unit("m"), Locale.FRANCE)!!.number)
    }

    @Test
    fun refusesImpossibleConversions() {
        // -300 °C is below absolute zero. Metres cannot become kilograms. In the US locale "1,000"
        // is refused, so grouping separators are not accepted.
        assertNull(UnitConverter.convert("-300", unit("c"), unit("k"), Locale.US))
        assertNull(UnitConverter.convert("1", unit("m"), unit("kg"), Locale.US))
        assertNull(UnitConverter.convert("1,000", unit("m"), unit("ft"), Locale.US))
    }
}
