/*
 * Decides whether a typed token may become a learned personal word: null on any refusal, otherwise
 * a validated PersonalWord.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.SessionPolicy
import com.braberia.speedkeyboard.core.config.PersonalWord

object PersonalLearning {
    /**
     * Opt-in, policy, rejection and field-hint checks all run before the vocabulary check on the
     * token.
     */
    fun eligible(token: String, language: String, optedIn: Boolean, policy: SessionPolicy, hints: PredictionFieldHints, rejected: Boolean = false): PersonalWord? =
        if (!optedIn || !policy.learningAllowed || policy.sensitive || rejected || !hints.ordinaryText || hints.email || hints.url || hints.code || hints.noSuggestions) null else if (!AdaptiveVocabulary.validWord(token)) null else PersonalWord(token, language).also { it.validate() }
}
