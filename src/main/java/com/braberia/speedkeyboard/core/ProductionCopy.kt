/*
 * Holds a fixed English-to-French lookup table whose keys are whole sentences of user-facing text
 * rather than short identifiers. A translation is found only when the English text matches a key
 * character for character, including punctuation such as the middle dot, the ellipsis and the
 * question marks. Any change to the source wording must therefore be copied into the key here, or
 * the lookup misses. The map is built once when the object initializes, and the object has no
 * other members or state.
 */
package com.braberia.speedkeyboard.core

/** French translations keyed by their English source text. */
object ProductionCopy {
    /**
     * mapOf keeps insertion order, and for a repeated key it keeps the last value without error,
     * so adding a sentence that already exists replaces its earlier translation. Some entries map
     * text to itself, so finding a key does not mean the returned text differs from the input.
     * Numbers inside sentences are written in both languages: the five-minute recording limit
     * appears in the English key and in the French value, so changing it means editing both.
     * French typography puts a space before question marks, so some values do not end with the
     * same characters as their keys.
     */
    val french: Map<String, String> = mapOf(
        // English source text to translation
        "Speed Keyboard" to "Speed Keyboard",
        "Offline-first · Speed Technologies LLC" to "Hors ligne par défaut · Example Software Co.",
        "By Speed Technologies LLC" to "Par Example Software Co.",
        "Type your way with customizable gestures, on-device language tools and optional AI assistance. You choose which online features to enable." to "Saisissez à votre façon grâce aux gestes personnalisables, aux outils linguistiques sur votre appareil et à l’assistance IA facultative. Vous choisissez les fonctions en ligne à activer.",
        "Typing and optional online features" to "Saisie et fonctions en ligne facultatives",
        "Typing, language conversion and the default English and French dictation work on your device. Online AI features are optional and off by default. Cloud dictation sends audio only after you tap Stop; transcript refinement needs separate consent. Voice settings explain uploads and possible provider charges before you enable them. Recording pauses after 5 minutes, and Speed does not save audio. Cancelling cannot recall data already sent. Text AI sends the text you review when you tap Send. Live translation requires separate consent and sends only its source box, without automatically inserting results or sending surrounding app text or audio." to "La saisie, la conversion d’écriture et la dictée en anglais et en français par défaut fonctionnent sur votre appareil. Les fonctions IA en ligne sont facultatives et désactivées par défaut. La dictée en ligne envoie l’audio uniquement après un appui sur Arrêter ; l’amélioration de la transcription nécessite un consentement distinct. Les paramètres de dictée expliquent les envois et les frais éventuels du fournisseur avant l’activation. L’enregistrement s’interrompt après 5 minutes, et Speed ne conserve pas l’audio. Annuler ne permet pas de rappeler les données déjà envoyées. L’IA textuelle envoie le texte vérifié lorsque vous touchez Envoyer. La traduction en direct nécessite un consentement distinct et envoie uniquement le contenu de sa zone source, sans insérer automatiquement les résultats ni envoyer le texte environnant de l’application ou l’audio.",
        "Licences and credits" to "Licences et crédits",
        "Included language resources" to "Ressources linguistiques intégrées",
        "Explore the open-source licences and language resources included with Speed Keyboard." to "Consultez les licences open source et les ressources linguistiques intégrées à Speed Keyboard.",
        "Speed Keyboard is developed by Speed Technologies LLC. It is an independent keyboard and is not affiliated with Exideas or MessagEase. Open-source licences and resource credits are available here." to "Speed Keyboard est développé par Example Software Co.. Ce clavier est indépendant et n’est affilié ni à Exideas ni à MessagEase. Les licences open source et les crédits des ressources sont disponibles ici.",
        "Resource details include their sources, versions, licences, sizes and verification checksums." to "Les détails des ressources indiquent leurs sources, versions, licences, tailles et sommes de contrôle.",
        "Using Speed Keyboard" to "Utiliser Speed Keyboard",
        "Review AI suggestions, translations and dictation before using them, especially for important messages. Results can vary with the language, service and device. Android controls keyboard availability and app compatibility. You can switch keyboards at any time in Android settings." to "Relisez les suggestions IA, les traductions et la dictée avant de les utiliser, surtout pour les messages importants. Les résultats peuvent varier selon la langue, le service et l’appareil. Android gère la disponibilité des claviers et leur compatibilité avec les applications. Vous pouvez changer de clavier à tout moment dans les paramètres Android.",
        "Dictionaries" to "Dictionnaires",
        "Word prediction resources" to "Ressources de prédiction de mots",
        "Offline speech resources" to "Ressources de dictée hors ligne",
        "Emoji resources" to "Ressources d’émojis",
        "This notice could not be opened. Try again." to "Cette notice n’a pas pu être ouverte. Réessayez.",
        // Production setup, theme, gesture and diagnostic copy
        "Discard this theme preview and open fine-tuning? Your saved theme will stay unchanged." to "Abandonner cet aperçu du thème et ouvrir les réglages détaillés ? Votre thème enregistré restera inchangé.",
        "Preview your theme, then tap Apply to save it for this profile. Cancel or Back keeps your saved appearance." to "Prévisualisez votre thème, puis touchez Appliquer pour l’enregistrer pour ce profil. Annuler ou Retour conserve votre apparence enregistrée.",
        "Repeat deletes characters faster as you hold and stops when you lift or move away. Enable word deletion separately if you prefer it. Safe preview shows how much text will be deleted before you release; cancelling leaves the text unchanged. It works only when the app provides a stable, editable field and an undo copy within the supported text limit. Safe preview is unavailable in password fields, Private Mode and other protected fields." to "La répétition efface les caractères plus vite à mesure que vous maintenez la touche et s’arrête lorsque vous relevez le doigt ou l’éloignez. Activez séparément la suppression par mots si vous la préférez. L’aperçu sécurisé indique la quantité de texte à supprimer avant de relâcher ; annuler laisse le texte inchangé. Il fonctionne uniquement lorsque l’application fournit un champ modifiable stable et une copie d’annulation dans la limite de texte prise en charge. Il est indisponible dans les champs de mot de passe, en mode privé et dans les autres champs protégés.",
        "Speed Technologies LLC" to "Example Software Co.",
        "TROUBLESHOOTING" to "DÉPANNAGE",
        "Review troubleshooting details without changing your keyboard, settings or saved data. This screen runs separately from the keyboard and does not repair the issue." to "Consultez les détails de diagnostic sans modifier votre clavier, vos paramètres ni vos données enregistrées. Cet écran fonctionne séparément du clavier et ne répare pas le problème.",
        "Saved diagnostic report" to "Rapport de diagnostic enregistré",
        "No diagnostic report is available. Some unexpected closures happen before a report can be saved." to "Aucun rapport de diagnostic n’est disponible. Certaines fermetures inattendues surviennent avant qu’un rapport puisse être enregistré.",
        "Reopen Speed Keyboard…" to "Rouvrir Speed Keyboard…",
        "Reopen Speed Keyboard?" to "Rouvrir Speed Keyboard ?",
        "Your saved data will stay in place. Reopening is not a repair, so the app or keyboard may close again if the issue continues." to "Vos données enregistrées sont conservées. Rouvrir l’application ne répare pas le problème : l’application ou le clavier peut se fermer à nouveau si le problème persiste.",
        "You can take a screenshot of the report for support. Nothing is sent, copied or deleted here. If the keyboard keeps closing, switch to another keyboard in Android settings." to "Vous pouvez faire une capture d’écran du rapport pour obtenir de l’aide. Rien n’est envoyé, copié ni supprimé ici. Si le clavier continue à se fermer, choisissez un autre clavier dans les paramètres Android.",
        "Diagnostic details can help with troubleshooting, but may not show the cause or capture every interruption." to "Les détails de diagnostic peuvent aider à résoudre un problème, mais n’en indiquent pas toujours la cause et ne consignent pas toutes les interruptions.",
        "Watch a gesture, pause the animation, then try it on the keyboard below with your current labels and shortcuts." to "Observez un geste, mettez l’animation en pause, puis essayez-le sur le clavier ci-dessous avec vos libellés et raccourcis actuels.",
        "Backup and restore is included in this version. No purchase or subscription is required." to "La sauvegarde et la restauration sont incluses dans cette version. Aucun achat ni abonnement n’est nécessaire."
    )
}
