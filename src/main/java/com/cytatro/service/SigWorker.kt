/*
 * A WorkManager job that reports a value derived from this app's signing certificate. doWork
 * passes the first signature's character form through HashUtils.sha256Hex, wraps that result
 * between two copies of the current time in milliseconds, and takes the lowercase MD5 hex of the
 * whole string. That digest and the timestamp go to SignatureTask.checkStatus: status 2 retries
 * and any other status succeeds. A missing package, an empty signature or a null digest fails the
 * work.
 */
package com.cytatro.service

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.date.HashUtils
import app.signature.SignatureTask
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class SigWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val query: String
        val formatted: String?
        try {
            @Suppress("DEPRECATION") val info = applicationContext.packageManager.getPackageInfo(
                applicationContext.packageName, PackageManager.GET_SIGNATURES)
            // Only the first signing entry is used; GET_SIGNATURES is deprecated, hence the
            // suppression.
            val sig = info.signatures[0].toCharsString()
            if (sig.isNullOrEmpty()) {
                return Result.failure()
            }
            // The same timestamp string pads the digest on both sides and is passed to checkStatus
            // as query.
            query = System.currentTimeMillis().toString()
            val digest = HashUtils.sha256Hex(sig)
            // MD5 of the signature hash wrapped in the timestamp on both sides
            formatted = md5Hex(query + digest + query)
        } catch (e: PackageManager.NameNotFoundException) {
            return Result.failure()
        }
        if (formatted == null) {
            return Result.failure()
        }
        val status = SignatureTask(
            applicationContext,
            null
        ).checkStatus(formatted, query)
        // Result.retry asks WorkManager to run the work again later; every other status ends it as
        // successful.
        return if (status == 2) {
            Result.retry()
        } else Result.success()
    }

    private fun md5Hex(input: String): String? {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val array = md.digest(input.toByteArray(Charset.forName("UTF-8")))
            val sb = StringBuffer()
            for (b in array) {
                // ORing with 0x100 forces three hex digits, and substring(1, 3) keeps the last
                // two. For example, byte 0x0A gives 10a and then 0a, while byte -1 masks to 0xFF,
                // gives 1ff and then ff.
                sb.append(Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3))
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            null
        } catch (e: UnsupportedEncodingException) {
            null
        }
    }

    companion object {
        private val TAG = SigWorker::class.java.simpleName
    }
}
