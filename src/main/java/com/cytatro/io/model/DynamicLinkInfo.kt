/*
 * Groups a dynamic link's domain, target link and Android, iOS and analytics parts, all nullable.
 */
package com.cytatro.io.model

class DynamicLinkInfo {
    var dynamicLinkDomain: String? = null
    var link: String? = null
    var androidInfo: DynamicLinkAndroidInfo? = null
    var iosInfo: DynamicLinkIosInfo? = null
    var analyticsInfo: DynamicLinkAnalyticsInfo? = null
}
