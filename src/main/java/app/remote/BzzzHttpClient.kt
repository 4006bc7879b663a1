package app.remote

import a.j.a.a_2
import a.j.a.b_2
import a.j.a.c_2
import a.j.a.f_2
import a.j.a.i
import a.j.a.j
import a.j.a.m
import com.cytatro.io.HandlerException
import com.turbomanage.httpclient.HttpRequestException
import java.net.HttpURLConnection
import javax.net.ssl.SSLHandshakeException

class BzzzHttpClient(
        userAgent: String
) : a_2(
        "",
        object : b_2() {
            override fun a(urlConnection: HttpURLConnection, httpMethod: f_2, contentType: String?) {
                super.a(urlConnection, httpMethod, contentType)
                // Every request carries the user agent given to the client
                urlConnection.setRequestProperty("User-agent", userAgent)
            }
        }
) {

    @JvmField
    var responseHandler: m = ConnectionHandler()

    init {
        b = responseHandler
    }

    fun execute(httpRequest: i): j? {
        try {
            return a(httpRequest.a_5, httpRequest.b, httpRequest.c, httpRequest.d)
        } catch (e: HttpRequestException) {
            // An SSL handshake failure is rethrown as HandlerException code "888" rather than
            // passed to c.a, so callers can tell it apart from other request failures.
            if (e.cause is SSLHandshakeException) {
                throw HandlerException("888")
            }
            c.a(e)
        } catch (e: Exception) {
            // Any other exception is wrapped in HttpRequestException before reaching c.a.
            c.a(HttpRequestException(e, null))
        }

        // Null means the request failed; RemoteExecutor turns this into code MIN_VALUE.
        return null
    }

    class ConnectionHandler : c_2() {

        override fun a(uc: HttpURLConnection, data: Any?) {}

        override fun a(response: j?) {}
    }

}
