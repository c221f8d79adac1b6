package com.alnedex.app

/**
 * The financial apps whose notifications are captured, matched by a fragment of their package name.
 */
object BankPackageRegistry {

    // Checked in order, so ALAT (a Wema Bank app) is named before Wema Bank
    private val bankNames = linkedMapOf(
        "opay" to "OPay",
        "pocket" to "Pocket",
        "abeg" to "Abeg",
        "piggy" to "PiggyVest",
        "kuda" to "Kuda",
        "palmpay" to "PalmPay",
        "moniepoint" to "Moniepoint",
        "gtbank" to "GTBank",
        "sterling" to "Sterling Bank",
        "providus" to "Providus Bank",
        "zenith" to "Zenith Bank",
        "access" to "Access Bank",
        "uba" to "UBA",
        "fcmb" to "FCMB",
        "firstbank" to "First Bank",
        "alat" to "ALAT",
        "wema" to "Wema Bank",
        // Package of a notification posted by hand with `cmd notification post`
        "shell" to "Shell"
    )

    // An amount, or a word that tells of money moving
    private val transactionPattern =
        "(?:\\bngn\\s*|₦\\s*|\\b[Nn]\\s*)\\d|\\b(?:debit|credit|transfer|sent|received|paid)".toRegex(RegexOption.IGNORE_CASE)

    private fun knownFragment(packageName: String): String? {
        val lowerPackage = packageName.lowercase()
        return bankNames.keys.firstOrNull { lowerPackage.contains(it) }
    }

    fun isBankNotification(packageName: String, title: String, body: String): Boolean {
        return knownFragment(packageName) != null && transactionPattern.containsMatchIn("$title $body")
    }

    fun getBankName(packageName: String): String {
        return bankNames[knownFragment(packageName)] ?: "Bank"
    }
}
