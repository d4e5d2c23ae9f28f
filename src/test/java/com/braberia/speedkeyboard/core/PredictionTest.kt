/*
 * Tests the prediction pieces against a five-word gzipped dictionary of word-tab-frequency lines.
 * It covers prefix completion through PredictionEngine, ConservativeAutocorrect plans, and how a
 * rejected correction stops EnglishOrthography from offering it again. prose is a session that is
 * not sensitive and allows learning and suggestions; copies of it flip one flag per case.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.prediction.ConservativeAutocorrect
import com.braberia.speedkeyboard.core.prediction.CorrectionPlan
import com.braberia.speedkeyboard.core.prediction.CorrectionPreferences
import com.braberia.speedkeyboard.core.prediction.DictionaryIndex
import com.braberia.speedkeyboard.core.prediction.EnglishOrthography
import com.braberia.speedkeyboard.core.prediction.PredictionEngine
import com.braberia.speedkeyboard.core.prediction.PredictionFieldHints
import com.braberia.speedkeyboard.core.prediction.PredictionIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

class PredictionTest {
    /**
     * hello at 1000 outranks help at 500. "became" at 10 is a close but rare rival to "because"
     * for the typo below.
     */
    private val dictionary = DictionaryIndex.readGzip(gzip("hello\t1000\nhelp\t500\nworld\t800\nbecause\t900\nbecame\t10\n"), "en")
    private val prose = SessionPolicy(sensitive = false, learningAllowed = true, suggestionsAllowed = true)

    private fun gzip(text: String) = ByteArrayInputStream(ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { it.write(text.toByteArray()) }
    }.toByteArray())

    @Test
    fun completesPrefixesInTheTypedCase() {
        // "Hel" gives Hello then Help, in frequency order and capitalised to match the typed case,
        // while literal keeps the text as typed.
        val result = PredictionEngine(listOf(dictionary)).query(PredictionIdentity(1, "p", 1, "Hel"))
        assertEquals(listOf("Hello", "Help"), result.candidates.map { it.text })
        assertEquals("Hel", result.literal)
    }

    @Test
    fun correctsOnlyClearTyposOutsideSensitiveFields() {
        val candidates = dictionary.suggest("becuase")
        // The typo is replaced, and the typed space is kept as the separator.
        assertEquals(CorrectionPlan("becuase", "because", " "),
            ConservativeAutocorrect.plan("becuase", " ", candidates, false, true, prose, PredictionFieldHints(), "en"))
        // There are no dictionary candidates here and the fourth argument is true, yet the
        // apostrophe form is expected.
        assertEquals(CorrectionPlan("dont", "don't", " "),
            ConservativeAutocorrect.plan("dont", " ", emptyList(), true, true, prose, PredictionFieldHints(), "en"))
        // The same plan that succeeded above is expected to be null in a sensitive session and in
        // an email field.
        assertNull(ConservativeAutocorrect.plan("becuase", " ", candidates, false, true, prose.copy(sensitive = true), PredictionFieldHints(), "en"))
        assertNull(ConservativeAutocorrect.plan("becuase", " ", candidates, false, true, prose, PredictionFieldHints(email = true), "en"))
    }

    @Test
    fun anUndoneCorrectionIsNotOfferedAgain() {
        // A plain day count; only the difference between days matters for expiry.
        val day = 20_000L
        // Returns the new rejection list built from an empty one.
        val rejected = CorrectionPreferences.reject(emptyList(), "becuase", "because", "en", day)
        val offered = EnglishOrthography.personalizedCandidates("becuase", emptyList(), dictionary.suggest("becuase"), "en", emptyList(), day)
        val afterUndo = EnglishOrthography.personalizedCandidates("becuase", emptyList(), dictionary.suggest("becuase"), "en", rejected, day)
        assertTrue(offered.any { it.text == "because" })
        assertFalse(afterUndo.any { it.text == "because" })
        // The rejection expires after 90 days.
        assertFalse(CorrectionPreferences.blocks(rejected, "becuase", "because", "en", day + 91))
    }
}
