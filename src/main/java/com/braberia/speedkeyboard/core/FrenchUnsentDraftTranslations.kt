/*
 * Supplies French text for the unsent AI draft strings: the draft status line, the restore and
 * save-unconfirmed notices, the settings entry and confirmation for clearing drafts, the full
 * keyboard reset warning, and the AI chat history and privacy notes. Like the pack table, it is a
 * read-only English-to-French map looked up by exact key, kept in its own object.
 */
package com.braberia.speedkeyboard.core

/**
 * This object is internal and created once on first access, so the map is built a single time and
 * then shared.
 */
internal object FrenchUnsentDraftTranslations {
    /**
     * Keys must match the English text in full. Editing one sentence of a long English message,
     * such as the reset warning, stops that entry from matching until its key here is changed the
     * same way. The history key holds two \n line breaks, and its French value keeps both in the
     * same places, so the text still shows as three lines. The status keys use a middle dot
     * between two phrases, and the values keep it. Both the history key and the chat privacy key
     * state a limit of 100 conversations, and each French value repeats that number, so changing
     * the limit means updating keys and values together.
     */
    val values = mapOf(
        "Completed translation · Saved to history on close" to "Traduction terminée · Enregistrement dans l’historique à la fermeture",
        "Unsent draft · Kept outside translation history" to "Brouillon non envoyé · Conservé hors de l’historique de traduction",
        "Reset keyboard settings and permanently erase profiles, macros, phrases, words, saved clips, translation history, unsent AI drafts, unfinished Games runs, practice records, learning progress, learned prediction data, emoji preferences, background photos, cached AI model lists and locally saved API keys? Voice and Live Translate preferences and consent will also reset. Saved Notes, reminders, pinned unit-conversion pairs and exported files are kept. Provider keys are not revoked; provider-held records are not deleted." to "Réinitialiser les paramètres du clavier et effacer définitivement les profils, macros, phrases, mots, éléments enregistrés du presse-papiers, historique de traduction, brouillons IA non envoyés, parties de jeux inachevées, exercices, progression d’apprentissage, données de suggestion apprises, préférences emoji, photos d’arrière-plan, listes de modèles IA en cache et clés API enregistrées localement ? Les préférences et consentements de dictée et de traduction en direct seront aussi réinitialisés. Les notes, rappels, paires de conversion épinglées et fichiers exportés sont conservés. Les clés ne sont pas révoquées auprès des fournisseurs ; leurs données ne sont pas supprimées.",
        "Local draft restored. Review the tool and languages before sending. Nothing was sent." to "Brouillon local restauré. Vérifiez l’outil et les langues avant l’envoi. Rien n’a été envoyé.",
        "Local draft save is not confirmed. Keep this panel open or copy your text before leaving." to "L’enregistrement local du brouillon n’est pas confirmé. Gardez ce panneau ouvert ou copiez votre texte avant de partir.",
        "Unsent AI drafts" to "Brouillons IA non envoyés",
        "AI Write and Translate keep separate encrypted local drafts outside backups. Nothing is sent on reopening. A successful response clears only its unchanged draft; failures and canceled requests keep it. Clear drafts here to remove both saved inputs." to "Rédaction IA et Traduction conservent des brouillons locaux distincts et chiffrés, exclus des sauvegardes. Rien n’est envoyé à la réouverture. Une réponse reçue efface uniquement son brouillon inchangé ; les échecs et les annulations le conservent. Effacez les brouillons ici pour supprimer les deux saisies enregistrées.",
        "Clear unsent AI drafts" to "Effacer les brouillons IA non envoyés",
        "Delete both unsent AI Write and Translate drafts from this device? Completed history and provider-held records are unchanged." to "Supprimer les brouillons non envoyés de Rédaction IA et Traduction sur cet appareil ? L’historique terminé et les données détenues par les fournisseurs restent inchangés.",
        "Unsent AI drafts cleared" to "Brouillons IA non envoyés effacés",
        "Draft deletion was not confirmed. Try again after unlocking the device." to "La suppression des brouillons n’est pas confirmée. Réessayez après avoir déverrouillé l’appareil.",
        "Last 100 completed conversations, encrypted on this device and excluded from backups.\nUnsent prompts stay in separate encrypted drafts, not chat history.\nOpening a chat sends nothing." to "Les 100 dernières conversations terminées, chiffrées sur cet appareil et exclues des sauvegardes.\nLes messages non envoyés restent dans des brouillons chiffrés distincts, pas dans l’historique du chat.\nOuvrir un chat n’envoie rien.",
        "Chat sends only the conversation you see and your prompt. Other tools send their reviewed source only. Provider fees and retention policies apply. No browsing, sending or scheduling. Up to 100 completed conversations are encrypted on this device, outside backups. History is optional; open it to switch saving off or delete chats. Unsent prompts are kept separately as encrypted local drafts, outside backups, until a successful response or explicit clear. Opening history sends nothing. Only the chat you explicitly open can become follow-up context when you press Send." to "Le chat envoie uniquement la conversation visible et votre message. Les autres outils envoient seulement le texte vérifié. Les frais et règles de conservation du fournisseur s’appliquent. Aucune navigation, messagerie ni planification externe. Jusqu’à 100 conversations terminées sont chiffrées sur cet appareil, hors sauvegardes. L’historique est facultatif ; ouvrez-le pour désactiver l’enregistrement ou supprimer des chats. Les messages non envoyés sont conservés séparément comme brouillons locaux chiffrés, hors sauvegardes, jusqu’à une réponse reçue ou un effacement explicite. Ouvrir l’historique n’envoie rien. Seul le chat explicitement ouvert peut servir de contexte lorsque vous appuyez sur Envoyer."
    )
}
