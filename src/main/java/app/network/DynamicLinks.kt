/*
 * Builds the HTTP requests used for network calls. One function builds a JSON POST that asks a
 * link-shortening endpoint for a short link to a reminder share URL. A nested builder collects
 * form parameters, can add a token and a timestamped signature, and turns them into a GET, POST,
 * PUT or DELETE request. Call the builder in order (construct, add parameters, sign, then build),
 * because build passes whatever params holds at that moment.
 */
package app.network

import app.http.FormParams
import com.turbomanage.httpclient.HttpDelete
import com.turbomanage.httpclient.HttpGet
import com.turbomanage.httpclient.HttpMethod
import com.turbomanage.httpclient.HttpPost
import com.turbomanage.httpclient.HttpPut
import com.turbomanage.httpclient.HttpRequest
import app.date.HashUtils
import app.date.HashUtils.CalendarAdapter
import android.content.Context
import android.content.pm.PackageManager
import com.cytatro.io.model.DynamicLinkRequestBody
import com.cytatro.io.model.DynamicLinkSuffix
import com.google.gson.GsonBuilder
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.GregorianCalendar

object DynamicLinks {
    // Builds the request that asks Firebase to shorten a dynamic link sharing a reminder
    fun createDynamicLinkRequest(context: Context,
                                 reminderText: String, reminderTime: String): HttpPost {
        // The body is filled in below with the long link and the suffix option before it is
        // serialized.
        val requestBody = DynamicLinkRequestBody()

        // The share URL is filled in first, with the reminder text encoded as its tx= value so
        // that its own "&", "=" or "#" stay in it, and then encoded as a whole, so its "&" and "="
        // stay inside the outer link= value instead of becoming separate parameters of the outer
        // URL.
        val url ="https://share.example/send?tx=%1\$s&tm=%2\$s"
                .let { String.format(it, URLEncoder.encode(reminderText, "utf-8"), reminderTime) }
                .let {
                    // If utf-8 encoding fails, the fallback is a bare share URL with no tx or tm,
                    // so the reminder text and time are dropped from the link.
                    try {
                        URLEncoder.encode(it, "utf-8")
                    } catch (e: UnsupportedEncodingException) {
                        "https://share.example/send"
                    }
                }
                .let { String.format("https://link.example/?link=%1\$s&apn=%2\$s&amv=234&ibi=%3\$s&isi=%4\$s",
                        it, context.packageName, if("pro" in context.packageName) "com.cytatro.full.pro" else context.packageName + ".full", if("pro" in context.packageName) "APP_STORE_ID_PRO" else "APP_STORE_ID") }

        // The long link carries link, apn, amv, ibi and isi. Packages whose name contains "pro"
        // get a fixed ibi and their own isi value. Other packages get ibi set to the package name
        // plus ".full"; for example, package a.b gives apn=a.b and ibi=a.b.full.
        requestBody.longDynamicLink = url
        val dynamicLinkSuffix = DynamicLinkSuffix()
        // The SHORT option is sent inside the suffix object of the request body.
        dynamicLinkSuffix.option = DynamicLinkSuffix.SHORT
        requestBody.suffix = dynamicLinkSuffix
        // The date format and the Calendar adapters only matter if the body holds date or Calendar
        // fields. Pretty printing only adds whitespace to the JSON.
        val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .setPrettyPrinting()
                .registerTypeAdapter(Calendar::class.java, CalendarAdapter())
                .registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
                .create()

        // The payload is null if serialization throws, and the POST is then built with that null
        // body.
        val payload = try {
            gson.toJson(requestBody).toByteArray(Charset.forName("utf-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            null
        }

        // The second argument is null, so the request carries no form params; the body is the JSON
        // payload with a JSON content type.
        return HttpPost("https://firebasedynamiclinks.googleapis.com/v1/shortLinks?key=YOUR_API_KEY", null, "application/json", payload)
    }

    /**
     * Holds the method and URL fixed at construction; params collects the form fields that build
     * hands to the request class.
     */
    class Builder(val method: HttpMethod, val url: String) {
        val params = FormParams()
        /**
         * This constructor puts the token into params before any other field is added.
         */
        constructor(method: HttpMethod, url: String, token: String) : this(method, url) {
            params.map.put("token", token)
        }

        // Adds an MD5 signature built from the timestamp and the hashed app signing certificate
        fun sign(context: Context): Builder {
            // The same timestamp goes into the salt and into the timestamp parameter, so the
            // receiver can rebuild the salt from the request.
            val timeStamp = System.currentTimeMillis().toString()
            val packageName = context.packageName
            var salt = timeStamp
            // The salt is timestamp + SHA-256 hex of the first signing certificate + timestamp.
            // For example, timestamp 1000 and certificate hash H give "1000H1000".
            salt += HashUtils.sha256Hex(context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures[0].toCharsString())
            salt += timeStamp
            var hashtext: String? = null
            try {
                val md = MessageDigest.getInstance("MD5")
                val messageDigest = md.digest(salt.toByteArray(Charset.forName("UTF-8")))

                val hexString = StringBuffer()
                for (aMessageDigest in messageDigest) {
                    // Turns each byte into two lowercase hex digits. The mask 0xFF makes the byte
                    // unsigned, OR 0x100 forces three digits, and substring(1, 3) drops the
                    // leading 1. For example, byte -1 gives 0x1ff, so "1ff" becomes "ff"; byte 5
                    // gives "105", which becomes "05".
                    hexString.append(Integer.toHexString(0xFF and aMessageDigest.toInt() or 0x100).substring(1, 3))
                }
                hashtext = hexString.toString()
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: UnsupportedEncodingException) {
            }

            // If hashing threw, neither sig nor timestamp is added, and the request is built
            // unsigned.
            if (hashtext != null) {
                params.map.put("sig", hashtext)
                params.map.put("timestamp", timeStamp)
            }
            return this
        }

        /**
         * Only these four methods are mapped; any other HttpMethod throws.
         */
        fun build(): HttpRequest = when (method) {
            HttpMethod.GET -> HttpGet(url, params)
            HttpMethod.POST -> HttpPost(url, params)
            HttpMethod.PUT -> HttpPut(url, params)
            HttpMethod.DELETE -> HttpDelete(url, params)
            else -> throw UnsupportedOperationException("method unsupported")
        }

        companion object {

            private val LOG_TAG = Builder::class.java.simpleName
        }
    }
}
