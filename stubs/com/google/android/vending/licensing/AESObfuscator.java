// Stands in for Google Play Licensing (LVL): the AES obfuscator; this policy stand-in keeps its
// answer in memory only, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
