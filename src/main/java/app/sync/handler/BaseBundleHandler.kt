/*
 * Turns a JSON response body into a Bundle. Parse failures and server errors become
 * HandlerException, and a successful response is handed on as JSON under the return-result extra.
 */
package app.sync.handler

import android.content.Intent
import android.os.Bundle
import app.remote.JsonBundleHandler
import com.cytatro.io.HandlerException
import com.cytatro.io.model.BZResponse

open class BaseBundleHandler : JsonBundleHandler() {
    @Throws(HandlerException::class)
    override fun toBundle(body: String): Bundle {

        var bundle = Bundle()
        var response = gson.fromJson(body, BZResponse::class.java)

        // A null parse and a non-null error both stop here. The inner null-error branch is reached
        // only when the response itself is null, so it then throws the string form of
        // Int.MIN_VALUE.
        if (response == null || response.error != null) {
            if (response == null || response.error == null) {
                throw(HandlerException(Int.MIN_VALUE.toString()))

            } else {
                throw(HandlerException(response.error!!))
            }
        }

        // The stored string is the parsed BZResponse serialized again by gson, not the raw body.
        bundle.putString(Intent.EXTRA_RETURN_RESULT, gson.toJson(response))

        return bundle
    }

}
