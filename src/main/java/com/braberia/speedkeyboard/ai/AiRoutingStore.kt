/*
 * Keeps the text and voice AI routing in a JSON file under the app's no-backup directory. It holds
 * one in-memory State per absolute path, and every store built for that path uses it. The first
 * store for a path loads the file. If neither the file nor its backup exists, it builds a routing
 * from the older settings and voice preferences and writes that instead. Changes go through
 * update, under the State's lock: it checks an optional expected revision, applies the transform,
 * raises the revision, validates, writes atomically and then calls the listeners. Readers take the
 * volatile value without locking.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.ai.AiModelCapabilities
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiModelUse
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiRoute
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.ai.AiRoutingCodec
import com.braberia.speedkeyboard.core.speech.VoiceEngine
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.settings.readBytesBounded
import com.braberia.speedkeyboard.speech.VoicePreferences
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/** Persists the text and voice AI model routing in no-backup storage, shared per file path. */
class AiRoutingStore(context: Context) {
    /**
     * The lookup and State construction both run inside the lock on the shared map. Loading or
     * migration therefore happens once per path, even when several stores are created at the same
     * time.
     */
    private val state: State =
        synchronized(states) {
            val app = context.applicationContext
            val file = File(app.noBackupFilesDir, "ai-routing-v1.json")
            states.getOrPut(file.absolutePath) { State(AtomicFile(file)) { migrate(app, this) } }
        }

    /**
     * This read takes no lock. While a write is in progress it can return an empty routing that
     * already carries the new revision.
     */
    fun snapshot(): AiRouting = state.value

    fun matches(snapshot: AiRouting): Boolean = state.value == snapshot

    /**
     * Listeners belong to the shared State, so they fire for updates made through any store on the
     * same path. Close the returned handle to unregister.
     */
    fun addListener(listener: () -> Unit): AutoCloseable = state.listen(listener)

    /**
     * Returns false without calling transform when expectedRevision is set and stale; for example,
     * an expected 3 against a current 4 fails. It also returns false when the transform or
     * validation throws, or when the write fails. A null expectedRevision always applies.
     */
    fun update(
        expectedRevision: Long? = null,
        transform: (AiRouting) -> AiRouting,
    ): Boolean = state.update(expectedRevision, transform)

    /**
     * This skips the revision check. The stored result is an empty routing whose revision is one
     * above the current one.
     */
    fun clear(): Boolean = update { AiRouting() }

    private class State(
        private val file: AtomicFile,
        migrate: () -> AiRouting,
    ) {
        @Volatile var value: AiRouting = load(migrate)
        private val listeners = LinkedHashSet<() -> Unit>()

        // Any failure while reading, migrating or writing falls back to an empty routing.
        private fun load(migrate: () -> AiRouting): AiRouting =
            try {
                // The backup file is included because AtomicFile's openRead can recover from it
                // when the base file is missing.
                if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) {
                    file.openRead().use { AiRoutingCodec.decode(String(it.readBytesBounded(32_768))) }
                } else {
                    // Migration runs only when no file exists. Its result is written so later
                    // loads read the file. If that write throws, the catch below returns an empty
                    // routing instead.
                    migrate().also(::write)
                }
            } catch (error: Exception) {
                AiRouting()
            }

        @Synchronized
        fun listen(listener: () -> Unit): AutoCloseable {
            // The set ignores a second registration of the same listener instance.
            listeners.add(listener)
            // Removal locks the same State, so it cannot run while update is copying the listener
            // list.
            return AutoCloseable { synchronized(this) { listeners.remove(listener) } }
        }

        @Synchronized
        fun update(
            expectedRevision: Long?,
            transform: (AiRouting) -> AiRouting,
        ): Boolean {
            val current = value
            if (expectedRevision != null && expectedRevision != current.revision) {
                return false
            }
            val next =
                try {
                    // The transform runs while the State lock is held, so other updates and
                    // registrations wait for it.
                    val requested = transform(current)
                    // A changed model list clears fallback. An unchanged one keeps whatever
                    // fallback the transform set.
                    val text =
                        if (requested.text.models !=
                            current.text.models
                        ) {
                            // Only fallbackEnabled changes here. For example, if current models
                            // are [A] and the requested ones are [A, B] with fallback on, they are
                            // stored with fallback off.
                            requested.text.copy(
                                models =
                                    requested.text
                                        .models,
                                fallbackEnabled =
                                    false,
                            )
                        } else {
                            requested.text
                        }
                    val voice =
                        if (requested.voice.models !=
                            current.voice.models
                        ) {
                            requested.voice.copy(
                                models =
                                    requested.voice
                                        .models,
                                fallbackEnabled =
                                    false,
                            )
                        } else {
                            requested.voice
                        }
                    // Any revision the transform returned is replaced by current + 1. At
                    // Long.MAX_VALUE, addExact throws and the update returns false with nothing
                    // changed.
                    requested.copy(
                            revision = Math.addExact(current.revision, 1L),
                            text = text,
                            voice = voice,
                        )
                        .also { it.validate() }
                } catch (error: Exception) {
                    return false
                }
            // Readers see an empty routing with the new revision until the write succeeds.
            value = AiRouting(next.revision)
            val saved = try {
                write(next)
                value = next
                true
            } catch (error: Exception) {
                // After a failed write, memory keeps the empty routing with the new revision, and
                // the same empty routing is written as a best effort; a failure there is ignored.
                runCatching { write(value) }
                false
            }
            // Callbacks run after the write, under the lock on a copy, so a listener sees the
            // stored value and can close its own registration. Their exceptions are ignored.
            listeners.toList().forEach { runCatching { it() } }
            return saved
        }

        @Throws(IOException::class)
        private fun write(next: AiRouting) {
            // startWrite, finishWrite and failWrite replace the file as one unit. failWrite throws
            // away the partial data and leaves the earlier content in place.
            val stream = file.startWrite()
            try {
                stream.write(AiRoutingCodec.encode(next).toByteArray())
                file.finishWrite(stream)
            } catch (error: Exception) {
                file.failWrite(stream)
                throw error
            }
        }
    }

    companion object {
        /**
         * Keyed by absolute file path and guarded by synchronized(states). Entries are only ever
         * added.
         */
        private val states = LinkedHashMap<String, State>()

        private fun migrate(
            context: Context,
            store: AiRoutingStore,
        ): AiRouting {
            // The legacy text choice is dropped when the provider name is not an AiProvider entry
            // or the model does not support TEXT.
            val ai = SettingsStore(context).load().ai
            val text =
                runCatching { AiModelChoice(AiProvider.valueOf(ai.provider), ai.model) }
                    .getOrNull()
                    ?.takeIf { AiModelCapabilities.supports(it, AiModelUse.TEXT) }
            val voice = VoicePreferences(context).snapshot()
            val provider = voice.audioProvider
            val model = voice.audioModel
            // A voice model is carried over only for the CLOUD engine with both provider and model
            // set, so each route starts with zero or one model.
            val audio =
                if (voice.engine == VoiceEngine.CLOUD && provider != null && model != null) {
                    AiModelChoice(provider, model)
                } else null
            return AiRouting(
                    text =
                        AiRoute(
                            models = listOfNotNull(text),
                        ),
                    voice =
                        AiRoute(
                            models = listOfNotNull(audio),
                        ),
                )
        }
    }
}
