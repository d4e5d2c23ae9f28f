/*
 * Holds a fixed lookup table that turns exact English interface text about AI model routing,
 * fallback backups, cloud voice permission and model choice into French. The table is built once,
 * the first time the object is used, and is only read after that. A lookup returns the French text
 * when the English text matches a key character for character, and null from get otherwise.
 * Nothing here formats, joins or picks strings; it only stores pairs.
 */
package com.braberia.speedkeyboard.core

/**
 * A Kotlin object has a single instance, and its map is created in the object's initializer on
 * first access; internal keeps it visible only inside this module. The same English key can also
 * appear in another French table: "Choose a model" is present here and in the settings table, both
 * with the value "Choisir un modèle". Which table answers a lookup depends on how the tables are
 * consulted, so a changed value should be kept in step wherever the key repeats.
 */
internal object FrenchAiRoutingTranslations {
    /**
     * mapOf keeps entries in the order written, and a key repeated inside this one call is not
     * rejected: the later pair silently replaces the earlier one. Matching is exact, with no
     * trimming or case folding. Case, the final period, the middle dot in "Key saved · Fetch
     * models" and every space all count, so get("Primary") gives "Principal" while get("primary")
     * gives null. Several keys, such as "Models for", "Use this model for" and "After Stop, upload
     * up to five minutes of recorded audio to", stop mid-sentence. Their French values also end
     * open and add no trailing space. A pair split over two lines, with to at the end of the
     * first, is still a single entry. The trailing comma after the last pair is legal Kotlin, so a
     * new entry can be appended without editing the one before it.
     */
    val values: Map<String, String> = mapOf(
        "The selected primary is not approved for audio uploads. Tap Use this primary for cloud voice to review permission, or use offline voice." to
            "Le modèle principal sélectionné n’est pas autorisé pour l’envoi audio. Appuyez sur Utiliser ce modèle principal pour la voix en ligne afin de vérifier l’autorisation, ou utilisez la voix hors ligne.",
        "Enable text AI" to "Activer l’IA textuelle",
        "Add a key, fetch models, then choose what each model handles." to
            "Ajoutez une clé, récupérez les modèles, puis choisissez leurs tâches.",
        "Models for" to "Modèles pour",
        "Text AI" to "IA textuelle",
        "Voice transcription" to "Transcription vocale",
        "Offline active" to "Mode hors ligne actif",
        "Text and voice are separate" to "Le texte et la voix sont séparés",
        "Text AI handles writing, translation and chat. Voice transcription handles recorded audio. Choosing models does not enable uploads; voice needs separate permission." to
            "L’IA textuelle gère la rédaction, la traduction et le chat. La transcription vocale traite les enregistrements audio. Le choix de modèles n’active aucun envoi ; la voix nécessite une autorisation distincte.",
        "Voice and transcript cleanup" to "Voix et correction des transcriptions",
        "Offline, cloud voice and cleanup permissions" to
            "Autorisations hors ligne, voix en ligne et correction",
        "Advanced and privacy" to "Options avancées et confidentialité",
        "Typing and predictions remain on this device. Private, password and no-learning fields block AI. Model lists describe availability, not guaranteed compatibility. Fallback is off until you explicitly enable it for the listed models." to
            "La saisie et les prédictions restent sur cet appareil. Les champs privés, de mot de passe et sans apprentissage bloquent l’IA. Les listes indiquent la disponibilité, sans garantir la compatibilité. Les modèles de secours restent désactivés sans votre autorisation explicite.",
        "Key saved · Fetch models" to
            "Clé enregistrée · Récupérer les modèles",
        "Choose models" to "Choisir des modèles",
        "backups enabled" to "modèles de secours activés",
        "backups off" to "modèles de secours désactivés",
        "Choose a provider, add its key and fetch available models." to
            "Choisissez un fournisseur, ajoutez sa clé et récupérez les modèles disponibles.",
        "Keys and privacy" to "Clés et confidentialité",
        "Keys are encrypted on this device and excluded from backups. Fetch sends only an authenticated model-list request, never editor text or audio. A returned model list does not prove a model works for every task." to
            "Les clés sont chiffrées sur cet appareil et exclues des sauvegardes. La récupération envoie uniquement une demande authentifiée de liste, jamais le texte ou l’audio. Une liste reçue ne garantit pas la compatibilité avec chaque tâche.",
        "Advanced: enter a model ID" to "Avancé : saisir un identifiant de modèle",
        "Model choices changed or could not be saved. Reload and try again." to
            "Les choix ont changé ou n’ont pas pu être enregistrés. Rechargez et réessayez.",
        "Model choices could not be saved." to "Impossible d’enregistrer les choix de modèles.",
        "This model is not supported for text or voice in this app." to
            "Ce modèle n’est pas pris en charge pour le texte ou la voix dans cette application.",
        "Text AI: writing, translation and chat" to "IA textuelle : rédaction, traduction et chat",
        "Selections add the model to a list. They do not enable uploads or fallback." to
            "Les choix ajoutent le modèle à une liste. Ils n’activent aucun envoi ni recours aux modèles de secours.",
        "Use this model for" to "Utiliser ce modèle pour",
        "Save choices" to "Enregistrer les choix",
        "Use one primary model and up to two backups." to
            "Utilisez un modèle principal et jusqu’à deux modèles de secours.",
        "Save one task assignment at a time." to
            "Enregistrez une affectation de tâche à la fois.",
        "Text AI models" to "Modèles d’IA textuelle",
        "Voice models" to "Modèles vocaux",
        "Used for writing, translation and chat." to
            "Utilisés pour la rédaction, la traduction et le chat.",
        "Only compatible speech-to-text models appear here." to
            "Seuls les modèles de transcription compatibles apparaissent ici.",
        "Primary" to "Principal",
        "Backup" to "Secours",
        "Move up" to "Monter",
        "Move down" to "Descendre",
        "Remove model" to "Retirer le modèle",
        "Model order" to "Ordre des modèles",
        "No model selected yet." to "Aucun modèle sélectionné.",
        "Add model" to "Ajouter un modèle",
        "Enable fallback" to "Activer les modèles de secours",
        "Choose a model" to "Choisir un modèle",
        "Search models" to "Rechercher des modèles",
        "the same complete request, including instructions and chat history" to
            "la même demande complète, y compris les instructions et l’historique du chat",
        "the same stopped audio recording" to "le même enregistrement audio terminé",
        "If the primary is unavailable, allow these models in order to receive" to
            "Si le modèle principal est indisponible, autoriser ces modèles, dans l’ordre, à recevoir",
        "Each attempt may incur provider charges and retention. Up to two backups; no automatic retry after an uncertain timeout. Cancel stops further attempts but cannot recall sent data. Changing this list turns fallback off." to
            "Chaque tentative peut entraîner des frais et une conservation des données par le fournisseur. Jusqu’à deux modèles de secours ; aucune nouvelle tentative après un délai d’attente incertain. Annuler arrête les tentatives suivantes, sans rappeler les données envoyées. Modifier cette liste désactive les modèles de secours.",
        "Offline voice is active. Saved cloud models are not enabled." to
            "La voix hors ligne est active. Les modèles en ligne enregistrés ne sont pas activés.",
        "Cloud voice is enabled with its separately approved primary model." to
            "La voix en ligne est activée avec son modèle principal autorisé séparément.",
        "Use this primary for cloud voice" to "Utiliser ce modèle principal pour la voix en ligne",
        "After Stop, upload up to five minutes of recorded audio to" to
            "Après Arrêter, envoyer jusqu’à cinq minutes d’audio enregistré à",
        "Provider charges and retention apply. This enables audio upload, not transcript cleanup. Cancel cannot recall sent audio. Continue?" to
            "Les frais et la conservation du fournisseur s’appliquent. Ceci active l’envoi audio, pas la correction de transcription. Annuler ne peut pas rappeler l’audio envoyé. Continuer ?",
        "Voice choice changed or could not be saved." to
            "Le choix vocal a changé ou n’a pas pu être enregistré.",
        "Voice choice could not be saved." to "Impossible d’enregistrer le choix vocal.",
        "Use offline voice" to "Utiliser la voix hors ligne",
        "Fallback and privacy" to "Modèles de secours et confidentialité",
        "Fallback only uses the approved models in this list. It does not run on safety refusals or after uncertain network errors. Typing prediction remains local and is not routed to these models." to
            "Seuls les modèles de secours autorisés dans cette liste sont utilisés. Aucun recours en cas de refus de sécurité ou d’erreur réseau incertaine. Les prédictions restent locales et ne sont pas envoyées à ces modèles.",
        "Backups apply to manual text requests; Live Translate and transcript cleanup keep their separate permissions." to
            "Les modèles de secours s’appliquent aux demandes textuelles manuelles ; Traduction en direct et correction des transcriptions conservent leurs autorisations distinctes.",
        "Choose a primary voice model and optional backups" to
            "Choisir un modèle vocal principal et des modèles de secours facultatifs",
    )
}
