/*
 * Works out whether the interface is shown in French or English, and translates interface strings
 * for that choice. A stored preference string is first normalized to one of four known values.
 * resolve then combines it with the phone language and, in the profile-following mode, with a
 * language that profileLanguage derives from the typing profile; the result is always "fr" or
 * "en". That code is passed to text, which looks up an English string in one merged French table.
 * The table is built lazily on the first French lookup and shared by all later calls. acceptsOffer
 * and shouldOfferFrench control a prompt offering the French interface to phone-language users who
 * type in French.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.Profile
import java.util.Locale

/**
 * Singleton with no mutable state of its own. The only shared value is the lazily merged
 * translation table, so every method can be called from anywhere without setup, and the table is
 * built at most once per loaded object.
 */
internal object InterfaceLanguage {
    /**
     * The stored values the interface-language preference may take. normalize checks membership by
     * exact, case-sensitive comparison, so "FR" or "English" do not count as choices. "profile"
     * follows the typing profile, "system" follows the phone, and "en" and "fr" pin the language
     * regardless of either.
     */
    val choices = listOf("profile", "system", "en", "fr")

    /**
     * Turns null, empty, unknown or differently cased values into "profile", so resolve,
     * acceptsOffer and shouldOfferFrench only ever branch on one of the four choices. A stored
     * value that is not one of them does not throw; it falls back to following the typing profile.
     * Example: normalize("system") stays "system", while normalize("FR") and normalize("") both
     * become "profile".
     */
    fun normalize(value: String?): String = value?.takeIf { it in choices } ?: "profile"
    /**
     * Takes the first prediction dictionary tag, or the layout tag when the profile has no
     * dictionaries, and reduces it to its language subtag through Locale.forLanguageTag, which
     * also lowercases it. Example: dictionaryTags ["fr-CA", "en-US"] give "fr" even with an
     * English layout, and later dictionaries never affect the result; an empty list with layoutTag
     * "en-GB" gives "en". An empty tag gives an empty language, which resolve then handles like
     * any language other than French or English.
     */
    fun profileLanguage(profile: Profile): String = Locale.forLanguageTag(profile.dictionaryTags.firstOrNull() ?: profile.layoutTag)
        .language

    /**
     * Returns only "fr" or "en". The fixed choices win outright. "profile" uses the profile
     * language when it is French or English and otherwise falls back to the phone language, just
     * as "system" does. profileLanguage is parsed again with Locale.forLanguageTag, so a full tag
     * or a code in either case works, and null becomes an empty tag. phoneLanguage must be a bare
     * code, because it is only compared case-insensitively with "fr", so "fr-FR" yields "en".
     * Examples: ("profile", "de", "fr-CA") gives "fr"; (null, "FR") gives "fr" through the phone
     * fallback; ("system", "es") gives "en".
     */
    fun resolve(value: String?, phoneLanguage: String, profileLanguage: String? = null): String = when (normalize(value)) {
        "profile" -> when (Locale.forLanguageTag(profileLanguage.orEmpty()).language) {
            "fr" -> "fr"
            "en" -> "en"
            else -> if (phoneLanguage.equals("fr", ignoreCase = true)) "fr" else "en"
        }
        "fr" -> "fr"
        "en" -> "en"
        else -> if (phoneLanguage.equals("fr", ignoreCase = true)) "fr" else "en"
    }
    /**
     * Accepts an offer only while the stored choice still normalizes to "system" and the revision
     * the offer was made against equals the current one. Any other stored choice refuses it,
     * including null, which normalizes to "profile". Example: an offer made at revision 4 while
     * the current revision is 5 returns false even when the choice is "system"; the same offer at
     * revision 5 returns true.
     */
    fun acceptsOffer(choice: String?, offeredRevision: Long, currentRevision: Long): Boolean =
        normalize(choice) == "system" && offeredRevision == currentRevision

    /**
     * Decides whether the French-interface offer should appear. It is true only when the person
     * types in French, the interface follows the phone, the phone does not resolve to French, and
     * the offer has not already been shown. Profile-following and fixed choices never get the
     * offer, even when typing in French.
     */
    fun shouldOfferFrench(
        choice: String?,
        phoneLanguage: String,
        typingLanguage: String,
        shown: Boolean,
    ): Boolean {
        // typingLanguage must be exactly "fr": this comparison is case-sensitive, unlike the phone
        // check in resolve. Because the second condition already requires "system", the resolve
        // call always takes its phone-language branch. No profile language is passed, and the
        // check reduces to the phone language not being "fr" in any letter case. The && chain
        // stops at the first false condition. Examples: ("system", "en", "fr", false) gives true;
        // ("system", "Fr", "fr", false) gives false; ("system", "en", "FR", false) gives false.
        return typingLanguage == "fr" &&
            normalize(choice) == "system" &&
            resolve(choice, phoneLanguage) != "fr" &&
            !shown
    }

    /**
     * English strings serve as the lookup keys. Only the exact code "fr" consults the merged
     * table; any other value, including "FR", returns fallback at once and never triggers the lazy
     * merge. A French lookup with no matching entry also returns fallback. Because fallback
     * defaults to the key, callers usually get the English text back. A caller passing a different
     * fallback gets that value in English as well, not the key. Examples: text("fr", "Paste")
     * gives "Coller"; text("en", "Paste") gives "Paste"; text("fr", "Not listed", "Other") gives
     * "Other".
     */
    fun text(language: String, key: String, fallback: String = key): String =
        if (language == "fr") allFrench[key] ?: fallback else fallback

    // Incrementally translated strings. Missing entries fall back to the given text.
    private val french: Map<String, String> = mapOf(
        "Gentle chime" to "Carillon doux",
        "Soft bells · 3s" to "Cloches douces · 3 s",
        "Warm marimba · 4s" to "Marimba chaleureux · 4 s",
        "Calm rise · 5s" to "Éveil calme · 5 s",
        "Choose a sound first." to "Choisissez d’abord un son.",
        "Drafts could not load. Existing data was left untouched. Tap here to retry." to "Les brouillons n’ont pas pu être chargés. Les données existantes restent intactes. Touchez ici pour réessayer.",
        "Enter a valid number using your decimal separator." to "Saisissez un nombre valide avec votre séparateur décimal.",
        "Temperature cannot be below absolute zero." to "La température ne peut pas être inférieure au zéro absolu.",
        "Daily estimate" to "Estimation quotidienne",
        "Refresh rates before copying this estimate." to "Actualisez les taux avant de copier cette estimation.",
        "Save conversions you use often." to "Enregistrez les conversions fréquentes.",
        "Amount" to "Montant",
        "Touch dots use the same colour and opacity as the finger trail." to "Les points de contact utilisent la même couleur et la même opacité que la trace du doigt.",
        "Usage reports contain no raw IP address. If sending becomes available, the server and CDN may observe your connection and IP address. The proposed keyed network rate-limit bucket expires after 2 hours; deployment must verify this. Hosting and CDN log retention and redaction must be checked before production deployment; this does not make your connection anonymous or unobservable." to "Les rapports d’utilisation ne contiennent aucune adresse IP brute. Si l’envoi devient disponible, le serveur et le CDN peuvent observer votre connexion et votre adresse IP. Le compartiment prévu de limitation du débit réseau fondé sur une clé expire après 2 heures ; le déploiement doit le vérifier. La conservation et la suppression des données sensibles dans les journaux d’hébergement et du CDN doivent être vérifiées avant le déploiement en production ; cela ne rend pas votre connexion anonyme ou invisible.",
        // Usage statistics controls.
        "Finish pending deletion requests before enabling usage statistics again." to "Terminez les demandes de suppression en attente avant de réactiver les statistiques d’utilisation.",
        "Pending usage-data deletion requests: " to "Demandes de suppression des données d’utilisation en attente : ",
        "Some deletion requests need a manual retry. They have not been confirmed erased." to "Certaines demandes de suppression nécessitent une nouvelle tentative manuelle. Leur suppression n’est pas confirmée.",
        "Sending is disabled in this build. Deletion requests remain saved on this device; server deletion is not confirmed." to "L’envoi est désactivé dans cette version. Les demandes restent enregistrées sur cet appareil ; la suppression sur le serveur n’est pas confirmée.",
        "Retry usage-data deletion" to "Réessayer la suppression des données d’utilisation",
        "Deletion retry could not be saved. Requests remain pending. Please try again." to "La nouvelle tentative n’a pas pu être enregistrée. Les demandes restent en attente. Réessayez.",
        "Deletion retry queued. Server deletion is not yet confirmed." to "Nouvelle tentative de suppression mise en attente. La suppression sur le serveur n’est pas encore confirmée.",
        "Retry saved, but sending is disabled in this build. Server deletion is not confirmed." to "Nouvelle tentative enregistrée, mais l’envoi est désactivé dans cette version. La suppression sur le serveur n’est pas confirmée.",
        "Saved usage state could not be read. Capture and sending are blocked. Retry recovery before changing this preference." to "Les données d’utilisation enregistrées sont illisibles. La collecte et l’envoi sont bloqués. Réessayez la récupération avant de modifier ce choix.",
        "Saved usage state could not be read. Capture and sending are blocked. Existing deletion requests may remain; their count is unknown. The saved file is preserved." to "Les données d’utilisation enregistrées sont illisibles. La collecte et l’envoi sont bloqués. Des demandes de suppression peuvent subsister ; leur nombre est inconnu. Le fichier est conservé.",
        "Retry usage-state recovery" to "Réessayer la récupération des données d’utilisation",
        "Usage-state recovery failed. The original file is still preserved. Please try again." to "La récupération des données d’utilisation a échoué. Le fichier d’origine est conservé. Réessayez.",
        "Keep usage statistics off" to "Maintenir les statistiques d’utilisation désactivées",
        "Usage statistics will stay off. Saved deletion data is preserved; server deletion is not confirmed." to "Les statistiques d’utilisation resteront désactivées. Les données de suppression sont conservées ; la suppression sur le serveur n’est pas confirmée.",
        "Could not keep usage statistics off durably. Capture remains blocked. Please try again." to "La désactivation durable des statistiques d’utilisation a échoué. La collecte reste bloquée. Réessayez.",
        "Usage statistics" to "Statistiques d’utilisation",
        "Share usage statistics" to "Partager les statistiques d’utilisation",
        "Usage statistics preference could not be saved. Please try again." to "Le choix concernant les statistiques d’utilisation n’a pas pu être enregistré. Veuillez réessayer.",
        "Optional and off by default. The free keyboard needs no sign-in. This choice is not included in backups or exports." to "Facultatif et désactivé par défaut. Le clavier gratuit ne nécessite aucune connexion. Ce choix n’est inclus ni dans les sauvegardes ni dans les exportations.",
        "Records only whether the app was opened, the keyboard enabled or active, plans viewed, an upgrade selected, or AI Write, Translate or voice used, once per UTC day. Includes app version, build channel, consent version and a random ID created after you opt in. No typing, clipboard, audio, other-app context, account or hardware identifiers are collected." to "Enregistre uniquement si l’application a été ouverte, le clavier activé ou utilisé, les forfaits consultés, une offre sélectionnée, ou la rédaction IA, la traduction ou la voix utilisées, une fois par jour UTC. Inclut la version de l’application, le canal de distribution, la version du consentement et un identifiant aléatoire créé après votre accord. Aucun texte saisi, presse-papiers, audio, contexte d’autres applications ni identifiant de compte ou de matériel n’est collecté.",
        "Stored only on this device for now. Sending is disabled until a verified service is available. Turning this off stops capture and clears queued statistics." to "Stocké uniquement sur cet appareil pour le moment. L’envoi reste désactivé jusqu’à la disponibilité d’un service vérifié. Désactiver cette option arrête la collecte et efface les statistiques en attente.",
        "Free tools" to "Outils gratuits",
        "Clipboard, quick phrases & macros" to "Presse-papiers, phrases rapides et macros",
        "Symbol hints changed for this session but could not be saved." to "Les symboles visibles ont été modifiés pour cette session, mais ce choix n’a pas pu être enregistré.",
        "Hide symbols" to "Masquer les symboles",
        "Show symbols" to "Afficher les symboles",
        "Show Symbols" to "Afficher les symboles",
        "On" to "Activé",
        "Off" to "Désactivé",
        "Your keyboard. Your rhythm." to "Votre clavier. Votre rythme.",
        "Get ready to type with simple gestures.\nYour everyday keyboard is free." to "Commencez à saisir avec des gestes simples.\nVotre clavier au quotidien est gratuit.",
        "Save place and return" to "Enregistrer et revenir",
        "Target" to "Objectif",
        "Your text" to "Votre texte",
        "Watch demo" to "Voir le geste",
        "Hint" to "Indice",
        "Directions" to "Directions",
        "‹ Learn Speed" to "‹ Learn Speed",
        "Clear practice" to "Effacer",
        "Typing practice" to "Saisie libre",
        "Try your keys freely. Nothing is saved or sent. Up to 256 characters." to "Testez vos touches librement. Rien n’est enregistré ni envoyé. 256 caractères maximum.",
        "This action is unavailable here, or the practice area is full." to "Cette action est indisponible ici ou la zone de saisie est pleine.",
        "Free typing · No score · Nothing saved" to "Saisie libre · Sans score · Rien enregistré",
        "Guided lessons & typing practice" to "Leçons guidées et saisie libre",
        "Open Learn Speed  →" to "Ouvrir Learn Speed  →",
        // Typing profiles.
        "Follow typing profile" to "Suivre le profil de saisie",
        "Follows the profile’s first prediction language, or its layout if no dictionary is selected. Other languages use the phone language. You can choose a fixed interface language above." to "Suit la première langue de prédiction du profil, ou sa disposition si aucun dictionnaire n’est sélectionné. Pour les autres langues, la langue du téléphone est utilisée. Vous pouvez choisir une langue d’interface fixe ci-dessus.",
        "Edit profile" to "Modifier le profil",
        "Use profile" to "Utiliser le profil",
        "Active profile" to "Profil actif",
        "More options for %s" to "Plus d’options pour %s",
        "Conversion off" to "Conversion désactivée",
        "Save different ways to type." to "Enregistrez différentes façons de saisir du texte.",
        "＋  Add profile" to "＋  Ajouter un profil",
        "Start a profile" to "Créer un profil",
        "Start with English or French, then customize." to "Commencez en anglais ou en français, puis personnalisez le profil.",
        "Profile name" to "Nom du profil",
        "Character layout" to "Disposition des caractères",
        "Prediction dictionaries" to "Dictionnaires de prédiction",
        "Script conversion" to "Conversion d’écriture",
        "Duplicate profile" to "Dupliquer le profil",
        "Delete profile" to "Supprimer le profil",
        "Rename" to "Renommer",
        "Duplicate" to "Dupliquer",
        "Move earlier" to "Déplacer vers le haut",
        "Your layout, suggestions and typing preferences." to "Votre disposition, vos suggestions et vos préférences de saisie.",
        "Layout and prediction languages are independent." to "La disposition et les langues de prédiction sont indépendantes.",
        "At least one profile is kept." to "Au moins un profil doit être conservé.",
        "ⓘ  Changes save automatically." to "ⓘ  Les modifications sont enregistrées automatiquement.",
        "1 hour" to "1 heure",
        "24 hours" to "24 heures",
        "3 days" to "3 jours",
        "7 days" to "7 jours",
        "Until manually cleared" to "Jusqu’à l’effacement manuel",
        "Ordinary unpinned retention" to "Conservation des éléments ordinaires non épinglés",
        "Retention could not be saved. Reopen Clipboard settings to check the current choice." to "La durée n’a pas pu être enregistrée. Rouvrez les paramètres du presse-papiers pour vérifier le choix actuel.",
        "Shortening retention removes ordinary unpinned clips older than the new limit. Continue?" to "Réduire la durée supprime les éléments ordinaires non épinglés plus anciens que la nouvelle limite. Continuer ?",
        "Applies to saved ordinary text and images. The default is 3 days. Source-marked sensitive text always expires after one hour. Pinned ordinary clips stay until removed. Capacity and storage limits can remove older unpinned clips, even with no expiry. Changing retention cannot recover deleted clips." to "S’applique aux textes et images ordinaires enregistrés. La durée par défaut est de 3 jours. Les textes marqués sensibles expirent toujours après une heure. Les éléments ordinaires épinglés restent jusqu’à leur suppression. Les limites de capacité et de stockage peuvent supprimer les anciens éléments non épinglés, même sans expiration. Changer la durée ne récupère pas les éléments supprimés.",
        "Retention is adjustable above; pins stay until removed" to "Durée réglable ci-dessus ; les éléments épinglés restent jusqu’à leur suppression",
        "No saved clips. Retention is adjustable in Settings > Clipboard. Pin a clip to keep it." to "Aucun élément enregistré. La durée est réglable dans Paramètres > Presse-papiers. Épinglez un élément pour le conserver.",
        "Pinned ordinary clips stay until removed. Capacity and image storage limits still apply, even with no expiry. Clear saved clips does not clear Android’s current clipboard." to "Les éléments ordinaires épinglés restent jusqu’à leur suppression. Les limites de capacité et de stockage des images s’appliquent même sans expiration. Effacer l’historique n’efface pas le presse-papiers actuel d’Android.",
        "Source date & time" to "Date et heure de départ",
        "Choose date" to "Choisir la date",
        "Enter time" to "Saisir l’heure",
        "Use date & time" to "Utiliser la date et l’heure",
        "Tap either value to change it." to "Touchez une valeur pour la modifier.",
        "24-hour time" to "Format 24 heures",
        "12-hour time" to "Format 12 heures",
        "Choose month and year" to "Choisir le mois et l’année",
        "Delete digit" to "Effacer un chiffre",
        "Enter an hour from 00 to 23 and minutes from 00 to 59." to "Saisissez une heure de 00 à 23 et des minutes de 00 à 59.",
        "Enter an hour from 01 to 12 and minutes from 00 to 59." to "Saisissez une heure de 01 à 12 et des minutes de 00 à 59.",
        "Pin" to "Épingler",
        "Unpin" to "Désépingler",
        "Paste" to "Coller",
        "Close clipboard" to "Fermer le presse-papiers",
        "Insert image" to "Insérer l’image",
        "Text clip" to "Extrait de texte",
        "Sensitive text clip" to "Extrait de texte sensible",
        "Back to clipboard" to "Retour au presse-papiers",
        "Saved clip" to "Extrait enregistré",
        "Saved image" to "Image enregistrée",
        "Saved image preview" to "Aperçu de l’image enregistrée",
        "Inserts the original image, including any location/camera metadata, into compatible apps only." to "Insère l’image originale, y compris ses métadonnées de localisation ou d’appareil photo, uniquement dans les applications compatibles.",
        "Clipboard protection could not be confirmed. History is blocked. Retry or clear saved history in Clipboard settings." to "La protection du presse-papiers n’a pas pu être confirmée. L’historique est bloqué. Réessayez ou effacez l’historique dans les paramètres du presse-papiers.",
        "Paste sensitive clipboard text" to "Coller le texte sensible du presse-papiers",
        "Paste sensitive saved clip" to "Coller l’extrait sensible enregistré",
        "Manage sensitive saved clip: delete" to "Gérer l’extrait sensible : supprimer",
        "Sensitive text is encrypted on this device, expires after one hour and is excluded from backups. It cannot be pinned or edited." to "Le texte sensible est chiffré sur cet appareil, expire après une heure et est exclu des sauvegardes. Il ne peut être épinglé ni modifié.",
        "History includes permitted copies while the keyboard is hidden. Turn it off in Clipboard settings." to "L’historique inclut les copies autorisées lorsque le clavier est masqué. Désactivez-le dans les paramètres du presse-papiers.",
        "Sensitive text was not pasted. Reopen Clipboard in the unchanged app field; automatic AI editors are not supported." to "Le texte sensible n’a pas été collé. Rouvrez le presse-papiers dans le champ inchangé de l’application ; les éditeurs IA automatiques ne sont pas pris en charge.",
        "History is on by default; an existing OFF choice is preserved. As the default keyboard, Speed can save permitted text copies from other apps even while hidden. Capture pauses while locked, in Private Mode or in a known password or no-learning field. Android may deny events or stop the service; overwritten copies cannot be recovered. Unmarked text remains ordinary local history. Source-marked sensitive text is encrypted, masked, expires after one hour and is excluded from backups; sensitive images are not saved. Apps do not mark every private copy. Ordinary retained clips can be included explicitly in a manual backup." to "L’historique est activé par défaut ; un choix Désactivé existant est conservé. En tant que clavier par défaut, Speed peut enregistrer les copies de texte autorisées, même masqué. La capture est suspendue lorsque l’appareil est verrouillé, en mode privé ou dans un champ connu de mot de passe ou sans apprentissage. Android peut refuser des événements ou arrêter le service ; les copies remplacées ne peuvent pas être récupérées. Le texte non signalé reste dans l’historique local ordinaire. Le texte signalé comme sensible est chiffré, masqué, expire après une heure et est exclu des sauvegardes ; les images sensibles ne sont pas enregistrées. Les applications ne signalent pas toutes les copies privées. Les extraits ordinaires peuvent être inclus explicitement dans une sauvegarde manuelle.",
        "With history on, Speed saves permitted text copies from other apps while it is your default keyboard, including when hidden. Capture pauses when locked, in Private Mode or in a known password or no-learning field. Android may stop the service or deny events; overwritten past copies cannot be recovered." to "Speed enregistre les copies autorisées lorsqu’il est le clavier par défaut, même masqué. La capture est suspendue au verrouillage, en mode privé et dans les champs connus protégés. Android peut arrêter le service ou refuser des événements ; les copies remplacées ne peuvent pas être récupérées.",
        "Source-marked sensitive text appears as fixed dots, is encrypted locally and can be pasted only by tapping it. Sensitive text expires after one hour and is excluded from backups. Other apps do not reliably mark every private copy; Speed does not guess which unmarked text is sensitive." to "Le texte signalé comme sensible est représenté par des points fixes, chiffré localement et collé uniquement sur demande. Il expire après une heure et est exclu des sauvegardes. Les applications ne signalent pas toutes les copies privées ; Speed ne devine pas la sensibilité du texte non signalé.",
        "Use the French interface?" to "Passer l’interface en français ?",
        "Use French interface" to "Utiliser l’interface en français",
        "Keep current interface" to "Garder la langue actuelle",
        "French interface enabled. Typing and voice settings are unchanged." to "Interface en français activée. Les réglages de saisie et de dictée restent inchangés.",
        "Could not save interface language. Try again in Settings." to "Impossible d’enregistrer la langue de l’interface. Réessayez dans les paramètres.",
        // Settings navigation.
        "Settings" to "Paramètres",
        "Menu" to "Menu",
        "Space" to "Espace",
        "Symbols" to "Symboles",
        "Translate" to "Traduire",
        "Translation" to "Traduction",
        "AI Write" to "Rédaction IA",
        "Voice to text" to "Dictée hors ligne",
        "AI Upgrade" to "Forfait IA",
        "AI Credits" to "Crédits IA",
        "AI Upgrade ↗" to "Forfait IA ↗",
        "AI Credits ↗" to "Crédits IA ↗",
        "Reminders" to "Rappels",
        "Notepad" to "Bloc-notes",
        "Copy all" to "Tout copier",
        "Cut all" to "Tout couper",
        "Choose keyboard" to "Choisir le clavier",
        "Case edit was not confirmed. Check the text before trying again; no automatic retry was made." to "La modification de casse n’a pas été confirmée. Vérifiez le texte avant de réessayer ; aucune nouvelle tentative automatique n’a été effectuée.",
        "Hide keyboard" to "Masquer le clavier",
        "Hide Keyboard" to "Masquer le clavier",
        "Language" to "Langue",
        "Save all to Notepad" to "Tout enregistrer dans le bloc-notes",
        "Undo" to "Annuler",
        "Redo" to "Rétablir",
        "Hide" to "Masquer",
        "Switch" to "Changer",
        "Switch keyboard" to "Changer de clavier",
        "Profiles" to "Profils",
        "Edit profile" to "Modifier le profil",
        "English" to "Anglais",
        "Français" to "Français",
        "Calculator" to "Calculatrice",
        "Calendar" to "Calendrier",
        "Games" to "Jeux",
        "Clipboard" to "Presse-papiers",
        "Clipboard history" to "Historique du presse-papiers",
        "Macros" to "Macros",
        "After Space" to "Après Espace",
        "Recommended · type the shortcut, then Space" to "Recommandé · saisir le raccourci, puis Espace",
        "No automatic replacement" to "Aucun remplacement automatique",
        "Choose this macro to insert it. Automatic replacement is off." to "Choisissez cette macro pour l’insérer. Le remplacement automatique est désactivé.",
        "Phrases" to "Phrases",
        "Quick phrases" to "Phrases rapides",
        "Backup" to "Sauvegarde",
        "Backup and restore" to "Sauvegarde et restauration",
        "Learn Speed" to "Apprendre Speed",
        // Keyboard header labels.
        "Keyboard actions" to "Actions du clavier",
        "Close" to "Fermer",
        "Scroll for more actions" to "Défilez pour plus d’actions",
        "Edit and recover" to "Modifier et rétablir",
        "Tools and games" to "Outils et jeux",
        "Write and insert" to "Écrire et insérer",
        "Keyboard" to "Clavier",
        "Setup and practice" to "Configuration et exercices",
        "INSERT" to "INSÉRER",
        "Other actions" to "Autres actions",
        "More actions" to "Plus d’actions",
        "Edit text" to "Modifier le texte",
        "Keyboard and privacy" to "Clavier et confidentialité",
        "Setup" to "Configuration",
        "Actions" to "Actions",
        // Settings categories.
        "Languages and profiles" to "Langues et profils",
        "Appearance" to "Apparence",
        "Layout and gestures" to "Disposition et gestes",
        "Prediction" to "Suggestions",
        "Personal words" to "Mots personnels",
        "Voice" to "Dictée",
        "Optional AI" to "IA facultative",
        "Privacy" to "Confidentialité",
        "About and licences" to "À propos et licences",
        "Open keyboard setup" to "Configurer le clavier",
        "Interface language" to "Langue de l’interface",
        "Phone language" to "Langue du téléphone",
        "Typing, prediction and voice languages stay unchanged." to "Les langues de saisie, de suggestion et de dictée restent inchangées.",
        "Done" to "Terminé",
        "Theme, labels and feedback" to "Thème, libellés et retour tactile",
        "Size, position and key actions" to "Taille, position et actions des touches",
        "Offline and optional cloud speech" to "Dictée hors ligne et en ligne facultative",
        "Create, restore or move your data" to "Créer, restaurer ou transférer vos données",
        "Private Mode and clear-data controls" to "Mode privé et suppression des données",
        "Save different ways to type." to "Enregistrez différentes façons de saisir.",
        "Start with English or French, then customize." to "Commencez en anglais ou en français, puis personnalisez.",
    )

    // All French tables merged; later tables override earlier ones for the same key.
    private val allFrench: Map<String, String> by lazy {
        // Each + builds a new map, and the right operand's entries replace equal keys from the
        // left. So ProductionCopy.french outranks everything, and this object's own french table
        // outranks every table listed before it. Reordering this chain changes which wording
        // appears for a key that several tables share. The lazy delegate runs the whole merge
        // once, on the first French lookup in text, and synchronizes that first access across
        // threads by default. Later calls reuse the same map, so changes to the source tables
        // after that point are not picked up.
        FrenchSettingsTranslations.values +
            FrenchToolsTranslations.values +
            FrenchOtherTranslations.values +
            FrenchAiSettingsTranslations.values +
            FrenchAiRoutingTranslations.values +
            FrenchChatResultTranslations.values +
            FrenchAiNotesTranslations.values +
            FrenchUnsentDraftTranslations.values +
            FrenchCurrencyTranslations.values +
            FrenchPackTranslations.values +
            FrenchConversionPackTranslations.values +
            FrenchServiceTranslations.values +
            french +
            ProductionCopy.french
    }
}
