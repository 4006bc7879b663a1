package app.http

import com.turbomanage.httpclient.ParameterMap

/**
 * The request parameters of the HTTP client, read and written through [map].
 */
class FormParams : ParameterMap() {
    val map: MutableMap<String, String>
        get() = this
}
