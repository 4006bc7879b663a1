package app.core.common.billing

/**
 * Values for the licence check in MainActivity. SALT feeds the AESObfuscator; KEY_PARTS are the
 * three characters put back into the stored public key (at indices 11, 5 and 3). No real key is
 * kept here: these are placeholders, so the rebuilt key is not the store's key.
 */
object LicenseKeys {
    val SALT = byteArrayOf(-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89)
    val KEY_PARTS = arrayOf("A", "A", "A")
}
