/*
 * Four nullable string fields, each null until a caller assigns it.
 */
package com.cytatro.io.model

class ItunesConnectAnalytics {

    var at: String? = null
    var ct: String? = null
    var mt: String? = null
    var pt: String? = null

}
