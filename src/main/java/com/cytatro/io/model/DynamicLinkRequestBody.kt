/*
 * Request payload holding link info, a long link string and a suffix choice, all nullable.
 */
package com.cytatro.io.model

class DynamicLinkRequestBody {

    var dynamicLinkInfo: DynamicLinkInfo? = null
    var longDynamicLink: String? = null
    var suffix: DynamicLinkSuffix? = null

}
