/*
 * Checks a signature with a remote endpoint and validates the reply with an MD5 digest built
 * around a shared secret. checkSignature posts the signature and timestamp and parses the returned
 * JSON into a BZResponse. It then passes that response to verifyResponse, which stores the
 * verified flag and the check time on a matching hash. Only a verified reply schedules the weekly
 * re-check through WorkManager. Code 0 means the hash matched. Code 1 means a mismatch, a missing
 * field or a "206" handler error. Code 2 means any other handler failure.
 */
package app.date

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import app.http.FormParams
import app.remote.BzzzHttpClient
import app.remote.RemoteExecutor
import app.sync.handler.BaseBundleHandler

import com.google.gson.GsonBuilder

import com.turbomanage.httpclient.HttpPost

import com.cytatro.io.HandlerException
import com.cytatro.io.model.BZResponse
import com.cytatro.service.SigWorker

import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

object SignatureHelper {

    fun checkSignature(context: Context, preferences: Prefs.Settings2, secret: String, sig: String, sigTimestamp: String): Int {
        val client = BzzzHttpClient(context, "com.cytatro.pro/android/2.7.2 (363) (gzip)")
        client.setConnectionTimeout(30 * 1000)
        client.setReadTimeout(30 * 1000)
        val executor = RemoteExecutor(client)

        val params = FormParams()
        params.map["sig"] = sig
        params.map["timestamp"] = sigTimestamp
        val request = HttpPost("https://api.example/v1/sig", params, "application/json", null)

        try {
            // The response comes back as a bundle, and its JSON text is read below under the
            // RETURN_RESULT key.
            val result = executor.executeBundle(request, BaseBundleHandler())
            val builder = GsonBuilder()
            builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            builder.setPrettyPrinting()
            // Gson matches registered types exactly, so both the declared Calendar type and the
            // concrete GregorianCalendar type need the adapter.
            builder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
            builder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
            val gson = builder.create()
            val parsedResult = gson.fromJson<BZResponse>(result.getString("android.intent.extra.RETURN_RESULT"), BZResponse::class.java)
            val signatureVerified = verifyResponse(secret, preferences, parsedResult) 
            // A rejected reply returns 1 without scheduling anything.
            if (signatureVerified == 0) {
                scheduleSignatureSync(context)
            }
            return signatureVerified
        } catch (e: HandlerException) {
            // A message of exactly "206" maps to 1, the same as a rejected reply. Any other
            // message, including null, maps to 2.
            return if (e.message == "206") 1 else 2
        }
    }

    fun verifyResponse(secret: String, preferences: Prefs.Settings2, response: BZResponse): Int {
        // A missing verified, timestamp or hash counts as a rejection, and these checks guard the
        // !! uses below.
        if (response.verified == null) {
            return 1
        }
        if (response.timestamp == null) {
            return 1
        }
        if (response.hash == null) {
            return 1
        }
        // The timestamp is wrapped in the secret on both sides: secret "k" and timestamp "123"
        // give "k123k".
        val verifiedInfo = secret + response.timestamp!! + secret

        var md5OfVerifiedInfo: String? = null
        try {
            val digest = MessageDigest.getInstance("MD5")
            val hash = digest.digest(verifiedInfo.toByteArray(charset("UTF-8")))
            val hexString = StringBuffer()

            for (i in hash.indices) {
                // OR-ing in 0x100 forces three hex digits, so substring(1, 3) keeps exactly two:
                // byte 0x0a gives "10a", which yields "0a".
                val hex = Integer.toHexString(0xFF and hash[i].toInt() or 0x100)
                hexString.append(hex.substring(1, 3))
            }

            md5OfVerifiedInfo = hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
        } catch (ex: UnsupportedEncodingException) {
        }

        // If hashing failed, md5OfVerifiedInfo is still null and cannot equal the non-null hash.
        // The comparison is also case-sensitive against lowercase hex.
        if (response.hash == md5OfVerifiedInfo) {
            // "v" stores the server's verified value, which may be false even when the hash
            // matches. "vt" stores the local time of this check in epoch milliseconds.
            preferences.prefs.edit().putBoolean("v", response.verified!!).apply()
            preferences.prefs.edit().putLong("vt", System.currentTimeMillis()).apply()
            return 0
        }
        return 1
    }

    fun scheduleSignatureSync(context: Context) {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        // Runs every 604800 seconds (7 days) on a connected network, retrying with exponential
        // backoff that starts at 259200 seconds (3 days).
        val request = PeriodicWorkRequest.Builder(SigWorker::class.java, 604800L, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 259200L, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build()
        // The unique name with REPLACE makes each successful check swap out the existing schedule,
        // so only one such job is queued.
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(SigWorker::class.java.simpleName, ExistingPeriodicWorkPolicy.REPLACE, request)
    }
}
