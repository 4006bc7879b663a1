/*
 * Nullable Android settings for a dynamic link; version code kept as string.
 */
package com.cytatro.io.model

class DynamicLinkAndroidInfo {
    var androidMinPackageVersionCode: String? = null
    var androidPackageName: String? = null
    var androidLink: String? = null
    var androidFallbackLink: String? = null
}
