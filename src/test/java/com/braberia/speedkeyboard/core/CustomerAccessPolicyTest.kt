/*
 * Tests that CustomerAccessPolicy.canUse refuses every listed AI feature id and an unrecognised
 * id, allows the listed free tool ids, and that requiresPro is true for an AI feature.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.commerce.CustomerAccessPolicy
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomerAccessPolicyTest {
    @Test
    fun refusesAiAndUnknownFeaturesAndAllowsFreeTools() {
        // Each id is passed as the assertion message, so a failure names it.
        listOf("ai_write", "ai_translate", "ai_voice_to_text", "ai_chat", "anything").forEach {
            assertFalse(it, CustomerAccessPolicy.canUse(it))
        }
        listOf("core_typing", "calculator_productivity", "notes_organization", "quick_phrases_macros", "configuration_backup").forEach {
            assertTrue(it, CustomerAccessPolicy.canUse(it))
        }
        assertTrue(CustomerAccessPolicy.requiresPro("ai_write"))
    }
}
