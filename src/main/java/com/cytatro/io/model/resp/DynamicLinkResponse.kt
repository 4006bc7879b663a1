/*
 * Response carrying short and preview link strings or an error object, all nullable.
 */
package com.cytatro.io.model.resp

import com.cytatro.io.model.dlink.DynamicLinkError

class DynamicLinkResponse {

    var shortLink: String? = null
    var previewLink: String? = null
    var error: DynamicLinkError? = null

}
