/*
 * Holds a dynamic link's optional app-store analytics parts, both nullable.
 */
package com.cytatro.io.model

class DynamicLinkAnalyticsInfo {
    var googlePlayAnalytics: GooglePlayAnalytics? = null
    var itunesConnectAnalytics: ItunesConnectAnalytics? = null
}
