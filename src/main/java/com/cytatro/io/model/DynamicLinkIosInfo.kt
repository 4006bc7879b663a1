/*
 * Mutable holder of nullable iOS target fields, with separate bundle and fallback fields for iPad.
 */
package com.cytatro.io.model

class DynamicLinkIosInfo {

    var iosBundleId: String? = null
    var iosAppStoreId: String? = null
    var iosCustomScheme: String? = null
    var iosFallbackLink: String? = null
    var iosIpadFallbackLink: String? = null
    var iosIpadBundleId: String? = null

}
