package com.braberia.speedkeyboard.settings

import com.braberia.speedkeyboard.core.config.Configuration
import com.braberia.speedkeyboard.core.config.Profile

/**
 * Like EntrySelected but for a plain string list; the selected position goes to selectFromList
 * unchanged.
 */
class EntryListSelected(
    private val entries: List<String>,
    private val activity: SettingsActivity,
    private val title: String,
    private val subtitle: String,
    private val hint: String?,
    private val index: Int,
    private val profile: Profile,
    private val label: String,
    private val configuration: Configuration
) : (Int) -> Any {
    override fun invoke(selected: Int): Any {
        return SettingsActivity.selectFromList(entries, activity, title, subtitle, hint, index, profile, label, configuration, selected)
    }
}
