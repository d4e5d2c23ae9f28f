/*
 * Checks the currency converter's rate handling through a live ConverterContent view. The view is
 * switched to currency mode with an amount of 10. A first refresh, with every connection routed to
 * a closed local port, must show an error status, keep "No saved rates" and cache nothing. A
 * second refresh with normal networking must cache a table holding the XAF rate and show an
 * approximate result. New converters then reuse the cached table and keep refresh disabled.
 */
package com.braberia.speedkeyboard.runtime

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.math.BigDecimal

/** The converter's currency rates come from the stand-in of open.er-api.com (stubs/start). */
@RunWith(RobolectricTestRunner::class)
class CurrencyRatesClientTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls up to 400 times, running ready main-looper tasks and sleeping 25 ms between tries,
     * about 10 s in all, so the fetch thread can post back.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        error("timed out")
    }

    /**
     * Builds a converter in a fresh activity with a callback that does nothing. It clicks the
     * first TextView reading "Currency" and types 10 as the amount.
     */
    private fun converter(): ConverterContent {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val converter = ConverterContent(activity) { _, _ -> }
        activity.setContentView(converter)
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == "Currency" -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(converter)!!.performClick()
        converter.findViewWithTag<EditText>("converter-amount").setText("10")
        return converter
    }

    private fun ConverterContent.result() = findViewWithTag<TextView>("converter-result").text.toString()

    /** Every connection goes through a proxy on a closed port, as with no network. */
    private fun <T> offline(action: () -> T): T {
        // The proxy selector is process-wide, so the previous default is restored in finally, even
        // when the action throws.
        val default = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, address: SocketAddress, failure: IOException) = Unit
        })
        return try { action() } finally { ProxySelector.setDefault(default) }
    }

    @Test
    fun ratesAreFetchedCachedAndUsedOrReportedUnavailable() {
        val converter = converter()
        assertEquals("No saved rates", converter.result())
        offline {
            converter.findViewWithTag<View>("currency-refresh").performClick()
            // Waits for any non-empty status inside the offline block, then compares the text once
            // the proxy has been restored.
            await { converter.findViewWithTag<TextView>("converter-status").text.toString().takeIf { it.isNotEmpty() } }
        }.let { assertEquals("Could not connect to the rate service. Saved rates were not changed.", it) }
        assertEquals("No saved rates", converter.result())
        // load takes the current time in seconds and returns null here, so the failed fetch wrote
        // nothing to the cache.
        assertNull(CurrencyRatesClient(app).load(System.currentTimeMillis() / 1000))

        converter.findViewWithTag<View>("currency-refresh").performClick()
        val converted = await { converter.result().takeIf { it.startsWith("≈") } }
        // Rates are kept as BigDecimal, so the value compares exactly.
        assertEquals(BigDecimal("603.5"), CurrencyRatesClient(app).load(System.currentTimeMillis() / 1000)!!.rates["XAF"])
        // A new converter uses the cached table without fetching, and the next fetch is not due yet.
        assertEquals(converted, converter().result())
        assertTrue(!converter().findViewWithTag<View>("currency-refresh").isEnabled)
    }
}
