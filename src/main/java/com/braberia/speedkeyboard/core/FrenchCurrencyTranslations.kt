/*
 * Supplies French wording for the currency and unit conversion screens, including the long notice
 * about how rates are downloaded. It is one fixed table from exact English strings to French
 * strings. The object builds a single read-only map on first access and shares it. Nothing here
 * fetches rates or converts amounts; it only holds text. Because lookups go by exact key, an
 * English string edited elsewhere stops finding its French entry until the matching key here is
 * updated too.
 */
package com.braberia.speedkeyboard.core

/**
 * Has the same shape as the conversion pack table: a singleton whose only member is the values
 * map, read directly with no setup.
 */
object FrenchCurrencyTranslations {
    /**
     * Keys are case sensitive, which is why "Rate date" and "rate date" are separate entries whose
     * French forms differ only in the capital letter. Special characters count too: "Updating
     * rates…" uses one ellipsis character, so a key typed with three dots would miss. Several
     * French values are shorter than a literal rendering, e.g. "Updating rates…" becomes
     * "Actualisation…", so text length differs between languages. The data-use notice repeats the
     * provider address in both key and value, so changing any word of it means replacing the whole
     * key. Figures stay unchanged, as 4 in "4 décimales".
     */
    val values: Map<String, String> = mapOf(
        "Currency conversion and data use" to
            "Conversion de devises et utilisation des données",
        "Currency rates are downloaded only when you tap Download rates or Refresh rates. Your device connects directly to ExchangeRate-API at https://open.er-api.com/v6/latest/USD, not through Speed Keyboard servers. The provider receives your IP address and ordinary connection metadata; amounts, currency choices and editor text are not sent. A public USD rate table is cached privately on this device and conversions are calculated locally. Daily reference rates are not live transaction quotes. The rate date and source are shown; older saved estimates require review before insertion. Rates By Exchange Rate API: https://www.exchangerate-api.com. No account or managed AI credits are required or enabled." to
            "Les taux sont téléchargés uniquement lorsque vous touchez Télécharger les taux ou Actualiser les taux. Votre appareil se connecte directement à ExchangeRate-API à https://open.er-api.com/v6/latest/USD, sans passer par les serveurs de Speed Keyboard. Le fournisseur reçoit votre adresse IP et les métadonnées habituelles de connexion ; les montants, les devises choisies et le texte de saisie ne sont pas envoyés. Une table publique de taux en USD est conservée dans le stockage privé de l’application et les conversions sont calculées localement. Les taux de référence quotidiens ne sont pas des cotations en direct. La date et la source sont affichées ; les estimations anciennes doivent être vérifiées avant insertion. Taux fournis par Exchange Rate API : https://www.exchangerate-api.com. Aucun compte ni crédit IA géré n’est requis ou activé.",
        "Units" to "Unités",
        "Currency" to "Devises",
        "Amount" to "Montant",
        "Result" to "Résultat",
        "Saved conversion pairs" to "Conversions enregistrées",
        "Download rates" to "Télécharger les taux",
        "Refresh rates" to "Actualiser les taux",
        "Updating rates…" to "Actualisation…",
        "Rate source and details" to "Source et détails des taux",
        "Download daily public rates. Your amount stays on this device." to
            "Téléchargez les taux publics quotidiens. Votre montant reste sur cet appareil.",
        "No saved rates" to "Aucun taux enregistré",
        "Check amount or currencies" to "Vérifiez le montant ou les devises",
        "A rate download is required before conversion." to
            "Téléchargez les taux avant de convertir.",
        "Rate date" to "Date du taux",
        "rate date" to "date du taux",
        "Daily reference estimate · fees may differ." to
            "Estimation quotidienne · frais variables.",
        "Saved rate may be outdated. Review before inserting." to
            "Le taux enregistré peut être ancien. Vérifiez avant insertion.",
        "Use saved rate…" to "Utiliser le taux enregistré…",
        "Insert result + currency" to "Insérer le résultat + devise",
        "Use this older saved estimate?" to "Utiliser cette ancienne estimation ?",
        "Review saved estimate" to "Vérifier l’estimation",
        "Insert saved estimate" to "Insérer l’estimation",
        "Rounded · 4 decimal places" to "Arrondi · 4 décimales",
        "Works offline" to "Fonctionne hors connexion",
        "Enter a valid number. Temperatures cannot be below absolute zero." to
            "Saisissez un nombre valide. La température ne peut être inférieure au zéro absolu.",
        "Choose category" to "Choisir une catégorie",
        "Search currencies" to "Rechercher une devise",
        "Next provider update" to "Prochaine actualisation du fournisseur",
        "Daily reference rates, not live transaction quotes. Bank and mobile-money rates and fees may differ." to
            "Taux de référence quotidiens, pas des cotations en direct. Les taux et frais bancaires ou de mobile money peuvent différer.",
        "Only a public USD rate table is downloaded. Amounts and app text stay on your device. No account is needed." to
            "Seule une table publique de taux en USD est téléchargée. Montants et texte restent sur votre appareil. Aucun compte requis.",
        "Could not open the source link." to "Impossible d’ouvrir le lien de la source.",
        "Rate update canceled." to "Actualisation annulée.",
        "Daily rates are not due for another update yet." to
            "Les taux quotidiens ne sont pas encore à renouveler.",
        "Rate service is busy. Try again later; saved rates were not changed." to
            "Service occupé. Réessayez plus tard ; les taux enregistrés sont inchangés.",
        "Rate update unavailable. Saved rates were not changed." to
            "Actualisation indisponible. Les taux enregistrés sont inchangés.",
        "Rate response could not be verified. Saved rates were not changed." to
            "Réponse non vérifiable. Les taux enregistrés sont inchangés.",
        "The service returned older rates. Saved rates were not changed." to
            "Le service a renvoyé des taux plus anciens. Les taux enregistrés sont inchangés.",
        "Could not connect to the rate service. Saved rates were not changed." to
            "Connexion au service impossible. Les taux enregistrés sont inchangés.",
        "A newer saved rate is already available." to
            "Un taux enregistré plus récent est déjà disponible.",
        "Rates could not be saved. Previous rates were kept." to
            "Impossible d’enregistrer les taux. Les précédents ont été conservés."
    )
}
