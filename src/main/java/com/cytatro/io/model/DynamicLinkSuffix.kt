/*
 * Holds one suffix option string; the companion constants supply the two named values.
 */
package com.cytatro.io.model

class DynamicLinkSuffix {
    var option: String? = null

    companion object {
        const val UNGUESSABLE = "UNGUESSABLE"
        const val SHORT = "SHORT"
    }
}
