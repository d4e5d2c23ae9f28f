/*
 * Maps exact English strings from the provider, API key, cached model list, voice engine and Live
 * Translate settings to French. Some keys are templates with positional %s slots, and each French
 * value keeps the same number of slots in the same order, so one argument sequence fills both.
 * Other keys are short fragments that start with a space, a semicolon or a middle dot. They match
 * only with that leading text intact, and the French values keep the same leading characters.
 */
package com.braberia.speedkeyboard.core

/**
 * Like the other French tables, this is a single object whose read-only map is built on first
 * access and can be used only within the module. Keys that differ by one character are separate
 * entries: "Checking saved keys…" and "Checking saved key…" each have their own translation. Both
 * end in the single ellipsis character, so text ending in three typed periods would not match
 * either one.
 */
internal object FrenchAiSettingsTranslations {
    /**
     * Worked example for a template: "%s keys saved · %s active" filled in order with 3 and 2
     * reads "3 clés enregistrées · 2 actif". "Cached list: %s models, fetched %s%s." filled with
     * 12, a fetch time and an empty string gives "Liste enregistrée : 12 modèles, récupérée le "
     * followed by the time and a closing period. If these values were passed to String.format, a
     * translation with more %s slots than arguments would throw MissingFormatArgumentException.
     * Extra arguments would be ignored, and swapping two slots would swap the inserted values. So
     * an edited value must keep the key's slot count and order.
     */
    val values: Map<String, String> = mapOf(
        "Save key" to "Enregistrer la clé",
        "API key" to "Clé API",
        "Saving key…" to "Enregistrement de la clé…",
        "Not configured" to "Non configuré",
        "Loading locally cached model metadata…" to
            "Chargement des métadonnées des modèles enregistrées sur cet appareil…",
        "No cached list. Enter a model manually or explicitly fetch below." to
            "Aucune liste enregistrée. Saisissez un modèle ou demandez la liste ci-dessous.",
        "No cached model list; manual model entry remains available." to
            "Aucune liste de modèles enregistrée ; la saisie manuelle reste disponible.",
        "Fetching model metadata…" to
            "Récupération des métadonnées des modèles…",
        "Fetch canceled. Already sent metadata requests cannot be recalled." to
            "Récupération annulée. Les requêtes de métadonnées déjà envoyées ne peuvent pas être rappelées.",
        "Cached list cleared." to "Liste enregistrée effacée.",
        "Cached list could not be cleared." to "Impossible d’effacer la liste enregistrée.",
        "Offline English / French (default). No audio upload." to
            "Anglais / français hors ligne (par défaut). Aucun envoi audio.",
        " · Renew audio consent below for five-minute recording." to
            " · Renouvelez ci-dessous l’autorisation audio pour enregistrer cinq minutes.",
        "Off (default). Separate opt-in with either speech engine." to
            "Désactivé (par défaut). Autorisation distincte pour chaque moteur de dictée.",
        "Cloud audio: %s · %s" to "Audio dans le cloud : %s · %s",
        "Enabled: %s · %s · %s" to "Activé : %s · %s · %s",
        "; incomplete list" to "; liste incomplète",
        " (incomplete)" to " (incomplète)",
        "Cached provider list fetched %s. %s models%s. Listing is not proof of compatibility or continued access." to
            "Liste du fournisseur récupérée le %s. %s modèles%s. Cette liste ne garantit ni la compatibilité ni le maintien de l’accès.",
        "Cached list: %s models, fetched %s%s. Not a compatibility guarantee." to
            "Liste enregistrée : %s modèles, récupérée le %s%s. La compatibilité n’est pas garantie.",
        "Model fetch did not succeed (%s). Your manual model and cached list were not replaced by this failure." to
            "Échec de récupération des modèles (%s). Votre modèle saisi et la liste enregistrée n’ont pas été remplacés.",
        "Providers & keys" to "Fournisseurs et clés",
        "Provider & key" to "Fournisseur et clé",
        "Add API key" to "Ajouter une clé API",
        "Text model" to "Modèle de texte",
        "AI privacy & data" to "IA : confidentialité et données",
        "Live Translate" to "Traduction en direct",
        "Connection" to "Connexion",
        "Preferences" to "Préférences",
        "Your providers" to "Vos fournisseurs",
        "Choose a model" to "Choisir un modèle",
        "Checking saved keys…" to "Vérification des clés enregistrées…",
        "Checking saved key…" to "Vérification de la clé enregistrée…",
        "Saved key status unavailable" to "État de la clé indisponible",
        "%s keys saved · %s active" to "%s clés enregistrées · %s actif",
        "Key saved · Not tested" to "Clé enregistrée · Non testée",
        "No key added" to "Aucune clé ajoutée",
        "Active" to "Actif",
        "Active text provider" to "Fournisseur actif pour le texte",
        "Not active for text AI" to "Inactif pour le texte IA",
        "Add or replace key" to "Ajouter ou remplacer la clé",
        "Use for text AI" to "Utiliser pour le texte IA",
        "Privacy & data" to "Confidentialité et données",
        "What is sent and what stays local" to "Données envoyées et données locales",
        "Audio and transcript permissions are separate" to
            "Autorisations distinctes pour l’audio et la transcription",
        "Off when the Translate panel opens" to
            "Désactivé à l’ouverture du panneau Traduire",
        "AI sends only text you review and choose to send. Provider charges may apply." to
            "L’IA envoie uniquement le texte que vous vérifiez et choisissez d’envoyer. Le fournisseur peut facturer ce service.",
        "Typing and predictions stay on this device. AI is blocked in private and password fields." to
            "La saisie et les suggestions restent sur cet appareil. L’IA est bloquée dans les champs privés et les mots de passe.",
        "Save keys for more than one provider. Choose one active provider for text AI." to
            "Enregistrez les clés de plusieurs fournisseurs. Choisissez un fournisseur actif pour le texte IA.",
        "Keys stay saved when you switch providers. Adding a key does not activate it or send any text." to
            "Les clés restent enregistrées quand vous changez de fournisseur. Ajouter une clé ne l’active pas et n’envoie aucun texte.",
        "One key per provider. Voice processing has its own settings and permissions." to
            "Une clé par fournisseur. La dictée dispose de ses propres réglages et autorisations.",
        "Create a key in your provider account, then paste it here." to
            "Créez une clé dans votre compte fournisseur, puis collez-la ici.",
        "The key is encrypted on this device and excluded from backups. Saving it does not send text or test access." to
            "La clé est chiffrée sur cet appareil et exclue des sauvegardes. L’enregistrer n’envoie aucun texte et ne teste pas l’accès.",
        "Keys and backups" to "Clés et sauvegardes",
        "Saved lists are not proof of compatibility or current access. Refresh requires permission." to
            "Les listes enregistrées ne garantissent ni la compatibilité ni l’accès actuel. Leur actualisation demande votre autorisation.",
        "Search saved models" to "Rechercher dans les modèles enregistrés",
        "No matching models" to "Aucun modèle correspondant",
        "After a pause in typing, Live can send the text in the Translate source box to your selected provider." to
            "Après une pause dans la saisie, le mode Direct peut envoyer le texte de la zone source de Traduire au fournisseur choisi.",
        "Costs and permissions" to "Coûts et autorisations",
        "This can make repeated requests and incur provider charges. It does not read or send surrounding editor text. Enable Live only after reviewing its separate permission in the Translate panel. Clear, Close, errors or session changes stop Live. Already transmitted text cannot be recalled." to
            "Ce mode peut effectuer des requêtes répétées et entraîner des frais. Il ne lit ni n’envoie le texte environnant de l’éditeur. Activez le mode Direct uniquement après avoir vérifié son autorisation distincte dans Traduire. Effacer, Fermer, les erreurs ou un changement de session l’arrêtent. Un texte déjà transmis ne peut pas être rappelé.",
    )
}
