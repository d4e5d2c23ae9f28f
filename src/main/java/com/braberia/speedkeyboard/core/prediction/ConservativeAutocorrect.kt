/*
 * Decides whether a just-finished word should be replaced when a delimiter is typed, returning a
 * CorrectionPlan or null. Checks run in order: field and policy gates, personal words, orthography
 * fixes, then one dictionary candidate a single edit away.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.SessionPolicy
import java.util.Locale

object ConservativeAutocorrect {
    fun plan(token:String,delimiter:String,candidates:List<DictionaryIndex.Candidate>,knownWord:Boolean,enabled:Boolean,policy:SessionPolicy,hints:PredictionFieldHints,language:String,personal:List<String> = emptyList()):CorrectionPlan?{
        // Only English or French base tags qualify, so a regional tag such as "en-GB" passes
        // through substringBefore('-').
        if(!enabled||policy.sensitive||!policy.suggestionsAllowed||!hints.ordinaryText||hints.email||hints.url||hints.code||hints.noSuggestions||language.substringBefore('-') !in setOf("en","fr")||delimiter !in setOf(" ",".",",","!","?",";",":"))return null
        if(personal.any{it.equals(token,true)})return null
        // Orthography fixes apply even to known words, because this runs before the knownWord
        // check.
        EnglishOrthography.corrected(token,language)?.let{return CorrectionPlan(token,it,delimiter)}
        if(knownWord)return null
        // Length counts code points, so a five-letter accented word still falls inside 5..32.
        val locale=Locale.forLanguageTag(language); val cps=token.codePoints().toArray(); if(cps.size !in 5..32||token!=token.lowercase(locale)||!cps.all{Character.isLetter(it)})return null
        val ranked=candidates.asSequence().filter{it.editDistance==1&&it.text.lowercase(locale)!=token}.sortedByDescending{it.score}.toList(); val best=ranked.firstOrNull()?:return null
        // Only correct when the top candidate clearly outscores the runner-up (at least 8x).
        if(best.score<0.00001||(ranked.getOrNull(1)?.let{best.score<it.score*8}==true))return null
        if(!best.text.codePoints().allMatch{Character.isLetter(it)})return null
        return CorrectionPlan(token,best.text,delimiter)
    }
}
