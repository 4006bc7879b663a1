package app.sync.handler

import android.os.Bundle
import com.cytatro.io.HandlerException
import com.cytatro.io.model.BZResponse
import com.google.gson.JsonSyntaxException

class DeleteBzzzHandler : BaseBundleHandler() {
    @Throws(HandlerException::class)
    override fun toBundle(body: String): Bundle {
        if (body.isEmpty()) {
            // An empty body counts as a successful delete.
            return Bundle.EMPTY
        }
        var response: BZResponse? = null
        try {
            response = gson.fromJson(body, BZResponse::class.java)
        } catch (e: JsonSyntaxException) {
            // a malformed body is treated like an empty one
        }

        if (response == null) return Bundle.EMPTY
        // A "404" error is not thrown, so deleting a bzzz already gone from the server still
        // counts as success.
        if (response.error != null && response.error != "404") {
            throw HandlerException(response.error!!)
        }

        return Bundle.EMPTY
    }


}
