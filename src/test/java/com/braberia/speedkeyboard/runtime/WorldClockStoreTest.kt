/*
 * Checks adding and removing world clocks in the calendar panel's time zones tab, and that
 * WorldClockStore keeps the list. A search for Tokyo adds Asia/Tokyo as the third clock. A freshly
 * built panel shows it as card 2, and removing it through its edit view leaves two clocks and
 * drops the card from the open panel.
 */
package com.braberia.speedkeyboard.runtime

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorldClockStoreTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val store = WorldClockStore(RuntimeEnvironment.getApplication())

    /** The calendar panel as the keyboard opens it, on its time zones tab. */
    private fun calendar() = CalendarPanel(activity, { true }, {}).also {
        activity.setContentView(it)
        it.findViewWithTag<View>("calendar-time-zones-tab").performClick()
    }

    /**
     * Joins the text of every TextView in the subtree with spaces, so a card can be checked for a
     * city name wherever that name sits.
     */
    private fun texts(view: View): String = when (view) {
        is ViewGroup -> (0 until view.childCount).joinToString(" ") { texts(view.getChildAt(it)) }
        is TextView -> view.text.toString()
        else -> ""
    }

    @Test
    fun clocksAreAddedShownAndRemoved() {
        var panel = calendar()
        panel.findViewWithTag<View>("time-zone-add").performClick()
        panel.findViewWithTag<EditText>("time-zone-search").setText("Tokyo")
        // Picks the first search result, row 0, with no view.
        panel.findViewWithTag<ListView>("time-zone-search-results").performItemClick(null, 0, 0)
        assertEquals("Asia/Tokyo", store.load(emptyList()).last().zoneId)
        assertEquals(3, store.load(emptyList()).size)

        // A new panel reads the saved list, which shows the clock was stored and not only added to
        // the old view.
        panel = calendar()
        // Cards are numbered from 0, so the third clock is card 2.
        assertTrue(texts(panel.findViewWithTag("time-zone-card-2")).contains("Tokyo"))
        panel.findViewWithTag<View>("time-zone-edit-2").performClick()
        panel.findViewWithTag<View>("time-zone-remove").performClick()
        assertEquals(2, store.load(emptyList()).size)
        // The open panel drops the card at once, without being rebuilt.
        assertNull(panel.findViewWithTag<View>("time-zone-card-2"))
    }
}
