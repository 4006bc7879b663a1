/*
 * Nullable campaign tracking fields: five utm-prefixed values plus gclid, all unset by default.
 */
package com.cytatro.io.model

class GooglePlayAnalytics {

    var utmSource: String? = null
    var utmMedium: String? = null
    var utmTerm: String? = null
    var utmContent: String? = null
    var utmCampaign: String? = null
    var gclid: String? = null


}
