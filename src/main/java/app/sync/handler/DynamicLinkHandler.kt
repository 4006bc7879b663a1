/*
 * Parses a dynamic-link JSON response and returns a Bundle that holds only its short link. Null
 * parses and error responses are reported as HandlerException.
 */
package app.sync.handler

import android.content.Intent
import android.os.Bundle
import app.remote.JsonBundleHandler
import com.cytatro.io.HandlerException
import com.cytatro.io.model.resp.DynamicLinkResponse

class DynamicLinkHandler : JsonBundleHandler() {
    @Throws(HandlerException::class)
    override fun toBundle(source: String): Bundle {
        var bundle = Bundle()

        var response = gson.fromJson(source, DynamicLinkResponse::class.java)

        if (response == null || response.error != null) {
            if (response == null) {
                throw(HandlerException(Int.MIN_VALUE.toString()))
            }
            // The error object's message becomes the exception text. If the message is null, the
            // string form of Int.MIN_VALUE is used instead.
            throw(HandlerException(if (response.error!!.message != null) response.error!!.message!! else Int.MIN_VALUE.toString()))
        }

        // A success with no short link still yields a bundle, holding an empty string.
        bundle.putString(Intent.EXTRA_RETURN_RESULT, if (response.shortLink != null) response.shortLink else "")

        return bundle
    }
}
