package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.prediction.AdaptiveVocabulary
import com.braberia.speedkeyboard.core.prediction.CorrectionContext
import com.braberia.speedkeyboard.core.prediction.DictionaryIndex
import com.braberia.speedkeyboard.core.prediction.PredictionEngine
import com.braberia.speedkeyboard.core.prediction.PredictionIdentity
import com.braberia.speedkeyboard.core.prediction.PredictionQueryKey
import com.braberia.speedkeyboard.core.prediction.PredictionQueryState
import java.util.concurrent.Executors

/**
 * Word candidates for the suggestion strip: the profile's personal words, its learned words and,
 * for each prediction language with a bundled dictionary (asset dictionaries/<tag>.tsv.gz,
 * "word<TAB>count" lines), the dictionary's completions and near matches. Dictionaries are read
 * once, on the worker that answers the queries; a language without one adds no dictionary
 * candidates. Only the newest query is delivered, on the main thread.
 */
internal class PredictionController(context: Context) {
    private val assets = context.applicationContext.assets
    private val learned = AdaptiveLearningStore(context)
    private val state = PredictionQueryState()
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Touched by the worker only. A null value records a language without a readable dictionary.
    private val dictionaries = HashMap<String, DictionaryIndex?>()
    @Volatile private var closed = false

    /** Called on the main thread; an unchanged query is not run again, and then answers false. */
    fun query(
        session: Long,
        profileId: String,
        token: String,
        previousWord: String?,
        languages: List<String>,
        personal: List<PersonalWord>,
        learning: Boolean,
        context: CorrectionContext?,
        deliver: (RuntimePrediction) -> Unit,
    ): Boolean {
        if (closed || languages.isEmpty()) return false
        val key = PredictionQueryKey(session, profileId, token, languages, personal.map { it.word }, previousWord, false, 1, context, learning)
        val generation = state.begin(key) ?: return false
        worker.execute {
            val prediction = runCatching {
                predict(session, profileId, generation, token, previousWord, languages, personal, learning, context)
            }.getOrNull() ?: return@execute
            main.post { if (!closed && state.generation == generation) deliver(prediction) }
        }
        return true
    }

    /** Drops the query in progress, so its result is never delivered. */
    fun cancel() = state.cancel()

    fun close() {
        closed = true
        state.cancel()
        worker.shutdownNow()
    }

    private fun predict(
        session: Long,
        profileId: String,
        generation: Long,
        token: String,
        previousWord: String?,
        languages: List<String>,
        personal: List<PersonalWord>,
        learning: Boolean,
        context: CorrectionContext?,
    ): RuntimePrediction {
        val indexes = languages.mapNotNull(::dictionary)
        // PredictionEngine takes one dictionary or an English/French pair.
        val engine = if (indexes.isEmpty()) null else runCatching { PredictionEngine(indexes) }.getOrElse { PredictionEngine(indexes.take(1)) }
        val fromDictionary = engine?.query(PredictionIdentity(session, profileId, generation, token), limit = 12)?.candidates.orEmpty()
        val day = AdaptiveLearningStore.today()
        val rows = if (learning) learned.snapshot() else emptyList()
        val fromLearning = if (learning) {
            AdaptiveVocabulary.suggest(rows, token, previousWord, languages, false, day).map { DictionaryIndex.Candidate(it, languages.first(), 1.0) }
        } else emptyList()
        val fromPersonal = if (token.isEmpty()) emptyList() else personal
            .filter { it.language in languages && it.word.startsWith(token, ignoreCase = true) }
            .map { DictionaryIndex.Candidate(it.word, it.language, 1.0) }
        // Closest spelling first, then the higher score, the earlier language and the text.
        val ranking = TextTieBreaker(LanguageTagTieBreaker(ScoreDescendingTieBreaker(EditDistanceComparator()), languages))
        val candidates = (fromPersonal + fromLearning + fromDictionary).sortedWith(ranking).distinctBy { it.text }.take(12)
        val known = token.isNotEmpty() && (indexes.any { it.contains(token) } ||
            personal.any { it.word.equals(token, ignoreCase = true) } ||
            (learning && AdaptiveVocabulary.knows(rows, token, languages, day)))
        return RuntimePrediction(session, profileId, token, previousWord, candidates, known, languages.first(), false, context)
    }

    private fun dictionary(tag: String): DictionaryIndex? = if (tag in dictionaries) dictionaries[tag] else
        runCatching { assets.open("dictionaries/$tag.tsv.gz").use { DictionaryIndex.readGzip(it, tag) } }.getOrNull().also { dictionaries[tag] = it }
}
