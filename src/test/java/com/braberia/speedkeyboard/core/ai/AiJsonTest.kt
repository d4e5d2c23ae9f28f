/*
 * Tests that AiJson.parse maps objects to Map, arrays to List and numbers to BigDecimal, keeps
 * keys whose value is null, decodes escapes, and that write then parse gives an equal value.
 */
package com.braberia.speedkeyboard.core.ai

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiJsonTest {
    @Test
    fun parsesProviderRepliesWithNumbersAsBigDecimalAndKeepsNulls() {
        val root = AiJson.parse("""{"a":1,"b":-2.5e3,"c":null,"d":[true,"\u00e9\n"]}""") as Map<*, *>
        assertEquals(BigDecimal("1"), root["a"])
        assertEquals(BigDecimal("-2.5e3"), root["b"])
        assertTrue(root.containsKey("c"))
        assertEquals(listOf(true, "é\n"), root["d"])
        assertEquals(root, AiJson.parse(AiJson.write(root)))
    }

    @Test
    fun rejectsMalformedInput() {
        // Each is expected to fail: a duplicate key, trailing text, a lone high surrogate, the
        // unknown escape \q, a leading zero, and a trailing comma.
        listOf("""{"a":1,"a":2}""", """{"a":1} x""", """"\ud800"""", """"\q"""", "01", "[1,]").forEach {
            assertTrue(it, runCatching { AiJson.parse(it) }.isFailure)
        }
    }
}
