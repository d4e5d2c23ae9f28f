/*
 * Single-argument callback that holds a picker's context: enum entries, texts, row index, profile,
 * label and configuration. Given the chosen position, it hands all of these to
 * SettingsActivity.selectEntry and returns that call's result.
 */
package com.braberia.speedkeyboard.settings

import com.braberia.speedkeyboard.core.config.Configuration
import com.braberia.speedkeyboard.core.config.Profile
import kotlin.enums.EnumEntries

class EntrySelected(
    private val entries: EnumEntries<*>,
    private val activity: SettingsActivity,
    private val title: String,
    private val subtitle: String,
    private val hint: String?,
    private val index: Int,
    private val profile: Profile,
    private val label: String,
    private val configuration: Configuration
) : (Int) -> Any {
    /**
     * The position goes through unchanged, with no range check here.
     */
    override fun invoke(selected: Int): Any {
        return SettingsActivity.selectEntry(entries, activity, title, subtitle, hint, index, profile, label, configuration, selected)
    }
}
