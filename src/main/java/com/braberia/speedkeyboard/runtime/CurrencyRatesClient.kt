package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.util.JsonReader
import com.braberia.speedkeyboard.core.converter.CurrencyRates
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.IOException
import java.io.StringReader
import java.math.BigDecimal
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/**
 * Daily USD rate table from ExchangeRate-API's open endpoint. It goes to the network only from
 * [fetch], which blocks and runs on a worker thread. The last verified table is cached in private
 * preferences and checked again with [CurrencyRates.validate] whenever it is loaded.
 */
internal class CurrencyRatesClient(context: Context) {
    /** [message] is an English key of FrenchCurrencyTranslations, or null when the rates were updated. */
    class FetchResult(val snapshot: CurrencyRates.Snapshot?, val message: String?)

    private val prefs = context.applicationContext.getSharedPreferences("currency_rates", Context.MODE_PRIVATE)
    private val active = AtomicReference<HttpsURLConnection?>()
    @Volatile private var closed = false

    /** The cached snapshot, or null when none is saved or it no longer validates. Never fetches. */
    fun load(now: Long): CurrencyRates.Snapshot? =
        prefs.getString(BODY, null)?.let { body -> runCatching { parse(body, now) }.getOrNull() }

    /** Epoch seconds before which [fetch] does not go to the network. */
    fun nextAttemptSeconds(): Long = maxOf(
        prefs.getLong(RETRY_AFTER, 0),
        load(System.currentTimeMillis() / 1000)?.nextUpdateEpochSec ?: 0,
    )

    fun fetch(now: Long): FetchResult {
        if (closed) return FetchResult(null, CANCELED)
        if (now < nextAttemptSeconds()) return FetchResult(null, NOT_DUE)
        val saved = load(now)
        val body = try {
            download()
        } catch (failure: HttpStatus) {
            if (closed) return FetchResult(null, CANCELED)
            backOff(now)
            return FetchResult(null, if (failure.code == 429) BUSY else UNAVAILABLE)
        } catch (_: IllegalArgumentException) {
            // The body was larger than any rate table.
            backOff(now)
            return FetchResult(null, UNVERIFIED)
        } catch (_: Exception) {
            return FetchResult(null, if (closed) CANCELED else CONNECT_FAILED)
        }
        if (closed) return FetchResult(null, CANCELED)
        val fetched = try {
            if (result(body) != "success") {
                backOff(now)
                return FetchResult(null, UNAVAILABLE)
            }
            parse(body, now)
        } catch (_: Exception) {
            null
        }
        if (fetched == null) {
            backOff(now)
            return FetchResult(null, UNVERIFIED)
        }
        if (saved != null && fetched.lastUpdateEpochSec < saved.lastUpdateEpochSec) {
            backOff(now)
            return FetchResult(null, OLDER)
        }
        return synchronized(lock) {
            // Another client may have saved a newer table while this one was downloading.
            val current = load(now)
            when {
                closed -> FetchResult(null, CANCELED)
                current != null && current.lastUpdateEpochSec > fetched.lastUpdateEpochSec -> FetchResult(current, NEWER_SAVED)
                prefs.edit().putString(BODY, body).remove(RETRY_AFTER).commit() -> FetchResult(fetched, null)
                else -> FetchResult(null, NOT_SAVED)
            }
        }
    }

    /** Stops a fetch in progress; called from the UI thread. */
    fun close() {
        closed = true
        runCatching { active.getAndSet(null)?.disconnect() }
    }

    private fun backOff(now: Long) {
        prefs.edit().putLong(RETRY_AFTER, now + BACKOFF_SECONDS).apply()
    }

    private fun download(): String {
        val connection = URL(URL_TEXT).openConnection() as HttpsURLConnection
        active.set(connection)
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (closed) throw IOException("closed")
            val status = connection.responseCode
            if (status !in 200..299) throw HttpStatus(status)
            return connection.inputStream.use { String(it.readBytesBounded(MAX_BODY), Charsets.UTF_8) }
        } finally {
            active.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    private class HttpStatus(val code: Int) : IOException("HTTP $code")

    private companion object {
        const val URL_TEXT = "https://open.er-api.com/v6/latest/USD"
        const val MAX_BODY = 65_536
        /** Wait after an answer that could not be used, before the service is asked again. */
        const val BACKOFF_SECONDS = 20 * 60L
        const val BODY = "body"
        const val RETRY_AFTER = "retry_after"
        const val CANCELED = "Rate update canceled."
        const val NOT_DUE = "Daily rates are not due for another update yet."
        const val BUSY = "Rate service is busy. Try again later; saved rates were not changed."
        const val UNAVAILABLE = "Rate update unavailable. Saved rates were not changed."
        const val UNVERIFIED = "Rate response could not be verified. Saved rates were not changed."
        const val OLDER = "The service returned older rates. Saved rates were not changed."
        const val CONNECT_FAILED = "Could not connect to the rate service. Saved rates were not changed."
        const val NEWER_SAVED = "A newer saved rate is already available."
        const val NOT_SAVED = "Rates could not be saved. Previous rates were kept."
        val lock = Any()

        fun result(body: String): String? = JsonReader(StringReader(body)).use { reader ->
            var value: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "result") value = reader.nextString() else reader.skipValue()
            }
            value
        }

        /** The response's update times and rates through [CurrencyRates.validate]; rates are read as decimal text. */
        fun parse(body: String, now: Long): CurrencyRates.Snapshot? {
            var last: Long? = null
            var next: Long? = null
            val rates = LinkedHashMap<String, BigDecimal>()
            JsonReader(StringReader(body)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "time_last_update_unix" -> last = reader.nextLong()
                        "time_next_update_unix" -> next = reader.nextLong()
                        "rates" -> {
                            reader.beginObject()
                            while (reader.hasNext()) rates[reader.nextName()] = BigDecimal(reader.nextString())
                            reader.endObject()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            return CurrencyRates.validate(last ?: return null, next ?: return null, rates, now)
        }
    }
}
