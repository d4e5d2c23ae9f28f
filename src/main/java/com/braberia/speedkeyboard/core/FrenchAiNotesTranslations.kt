/*
 * Holds French wording for English messages about saving results to Notes and about clipboard
 * copy, cut and paste, as a map keyed by the exact English text.
 */
package com.braberia.speedkeyboard.core

object FrenchAiNotesTranslations {
    /**
     * Keys must match exactly, so an English string that differs by one character, such as three
     * dots in place of the single … character, has no French entry. The French side follows French
     * typography: ’ as the apostrophe, a space before the semicolon, and a space as the thousands
     * separator in 20 000.
     */
    val values = mapOf(
        "Save to Notes" to "Enregistrer dans Notes",
        "Saving to Notes…" to "Enregistrement dans Notes…",
        "Saved to Notes on this device. Notes can be included in manual backups." to
            "Enregistré dans Notes sur cet appareil. Les notes peuvent être incluses dans les sauvegardes manuelles.",
        "This result is already saved to Notes." to "Ce résultat est déjà enregistré dans Notes.",
        "There is no result to save." to "Aucun résultat à enregistrer.",
        "This result exceeds the 20,000-character Notes limit. Nothing was saved." to
            "Ce résultat dépasse la limite de 20 000 caractères de Notes. Rien n’a été enregistré.",
        "This result contains invalid text. Nothing was saved." to
            "Ce résultat contient du texte invalide. Rien n’a été enregistré.",
        "Notes save was not confirmed. Check Notes before retrying; your result is unchanged." to
            "L’enregistrement dans Notes n’est pas confirmé. Vérifiez Notes avant de réessayer ; votre résultat est inchangé.",
        "Notes save interrupted. Check Notes before retrying." to
            "Enregistrement dans Notes interrompu. Vérifiez Notes avant de réessayer.",
        "Select text first, or tap Select all." to "Sélectionnez du texte ou appuyez sur Tout sélectionner.",
        "Clipboard copy could not be confirmed. Your note is unchanged." to
            "La copie dans le presse-papiers n’a pas pu être confirmée. Votre note est inchangée.",
        "Selected text cut to clipboard." to "Texte sélectionné coupé dans le presse-papiers.",
        "Selected text copied to clipboard." to "Texte sélectionné copié dans le presse-papiers.",
        "Android did not allow clipboard access. Your note is unchanged." to
            "Android n’a pas autorisé l’accès au presse-papiers. Votre note est inchangée.",
        "Sensitive clipboard text cannot be saved in Notes." to
            "Le texte sensible du presse-papiers ne peut pas être enregistré dans Notes.",
        "Clipboard has no text to paste." to "Le presse-papiers ne contient aucun texte à coller.",
    )
}
