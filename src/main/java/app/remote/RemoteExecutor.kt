/*
 * Sends a request through BzzzHttpClient, screens the response, then passes the body to a handler:
 * executeBatch to a BzzzSyncHandler that writes to the provider, executeBundle to a
 * JsonBundleHandler that returns a Bundle. Both fail with HandlerException code "500" for any 5xx
 * status, and with a code made from Integer.MIN_VALUE for no response or a body that isn't a JSON
 * object.
 */
package app.remote

import com.turbomanage.httpclient.HttpRequest
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.os.Bundle
import com.cytatro.io.HandlerException

class RemoteExecutor {

    @JvmField
    val httpClient: BzzzHttpClient
    @JvmField
    val resolver: ContentResolver?
    constructor(httpClient: BzzzHttpClient, resolver: ContentResolver) {
        this.httpClient = httpClient
        this.resolver = resolver
    }
    /**
     * Without a resolver only executeBundle works; executeBatch reaches resolver!! and throws
     * NullPointerException.
     */
    constructor(httpClient: BzzzHttpClient) {
        this.httpClient = httpClient
        this.resolver = null
    }

    fun executeBatch(request: HttpRequest, handler: BzzzSyncHandler): Array<ContentProviderResult> {
        val response = httpClient.execute(request)
            ?: throw HandlerException(Integer.MIN_VALUE.toString())
        // Handle any server-side issues
        if (response.status in 500..599)
            throw HandlerException(500.toString())
        // The server returned data, so try parsing as normal
        var body: String? = response.bodyAsString ?: ""
        body = body!!.trim { it <= ' ' }
        // Trimming first strips spaces and control characters; an array, an HTML page or an empty
        // body then fails here. Other statuses, such as 404 with a JSON object body, still reach
        // the handler.
        if (!body.startsWith("{") || !body.endsWith("}"))
            throw HandlerException(Integer.MIN_VALUE.toString())

        return handler.applyBatch(body, resolver!!)
    }

    fun executeBundle(request: HttpRequest, handler: JsonBundleHandler): Bundle {
        val response = httpClient.execute(request)
            ?: throw HandlerException(Integer.MIN_VALUE.toString())
        // Handle any server-side issues
        if (response.status in 500..599)
            throw HandlerException(500.toString())

        // The server returned data, so try parsing as normal
        var body: String? = response.bodyAsString
        if (body == null) {
            body = ""
        }

        body = body.trim { it <= ' ' }
        if (!body.startsWith("{") || !body.endsWith("}"))
            throw HandlerException(Integer.MIN_VALUE.toString())

        return handler.toBundle(body)
    }

    companion object {
        private val TAG = RemoteExecutor::class.java.simpleName
    }
}
