package app.remote

import android.content.Context
import app.date.Prefs
import com.turbomanage.httpclient.AbstractHttpClient
import com.turbomanage.httpclient.BasicRequestHandler
import com.turbomanage.httpclient.ConsoleRequestLogger
import com.turbomanage.httpclient.HttpMethod
import com.turbomanage.httpclient.HttpRequest
import com.turbomanage.httpclient.HttpResponse
import com.turbomanage.httpclient.RequestLogger
import com.cytatro.io.HandlerException
import com.turbomanage.httpclient.HttpRequestException
import java.net.HttpURLConnection
import javax.net.ssl.SSLHandshakeException

/**
 * The server URLs are written with their hosts in the code. When the Settings2 key "server_url"
 * holds a base URL (scheme://host:port), it takes the place of that host in every request, so the
 * app talks to another server, such as a local one.
 */
class BzzzHttpClient(
        context: Context,
        userAgent: String
) : AbstractHttpClient(
        "",
        object : BasicRequestHandler() {
            override fun prepareConnection(urlConnection: HttpURLConnection, httpMethod: HttpMethod, contentType: String?) {
                super.prepareConnection(urlConnection, httpMethod, contentType)
                // Every request carries the user agent given to the client
                urlConnection.setRequestProperty("User-agent", userAgent)
            }
        }
) {

    @JvmField
    var silentLogger: RequestLogger = SilentRequestLogger()

    private val serverBase = Prefs.Settings2(context).getString("server_url", "")

    init {
        requestLogger = silentLogger
    }

    override fun execute(httpRequest: HttpRequest): HttpResponse? {
        try {
            val path = if (serverBase.isNullOrEmpty()) httpRequest.path
                    else httpRequest.path.replaceFirst(Regex("^https?://[^/]+"), serverBase.trimEnd('/'))
            return doHttpMethod(path, httpRequest.httpMethod, httpRequest.contentType, httpRequest.content)
        } catch (e: HttpRequestException) {
            // An SSL handshake failure is rethrown as HandlerException code "888" rather than
            // passed to onError, so callers can tell it apart from other request failures.
            if (e.cause is SSLHandshakeException) {
                throw HandlerException("888")
            }
            requestHandler.onError(e)
        } catch (e: Exception) {
            // Any other exception is wrapped in HttpRequestException before reaching onError.
            requestHandler.onError(HttpRequestException(e, null))
        }

        // Null means the request failed; RemoteExecutor turns this into code MIN_VALUE.
        return null
    }

    class SilentRequestLogger : ConsoleRequestLogger() {

        override fun logRequest(urlConnection: HttpURLConnection, data: Any?) {}

        override fun logResponse(response: HttpResponse?) {}
    }
}
