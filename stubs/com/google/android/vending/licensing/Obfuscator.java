// Stands in for Google Play Licensing (LVL): what a policy uses to keep its answers unreadable.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
