/*
 * Provides a SHA-256 hex digest of a string, and a Gson adapter that converts Calendar values to
 * and from strings in the DateUtils.createIsoFormat format. Hashing encodes the input as UTF-8.
 * The adapter builds a fresh format instance on every call.
 */
package app.date

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.security.MessageDigest
import java.text.ParseException
import java.util.Calendar

object HashUtils {

    fun sha256Hex(base: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(base.toByteArray(charset("UTF-8")))
            val hexString = StringBuffer()

            for (i in hash.indices) {
                // Masking with 0xff turns a negative byte into 0..255. toHexString drops leading
                // zeros, so byte 0x0a becomes "a" and gets a '0' prepended. That keeps each byte
                // at two characters and the result at 64.
                val hex = Integer.toHexString(0xff and hash[i].toInt())
                if (hex.length == 1) {
                    hexString.append('0')
                }
                hexString.append(hex)
            }

            return hexString.toString()
        } catch (ex: Exception) {
            // Checked exceptions from the digest lookup or the encoding are rethrown unchecked, so
            // callers need not declare them.
            throw RuntimeException(ex)
        }

    }

    class CalendarAdapter : JsonSerializer<Calendar>, JsonDeserializer<Calendar> {
        override fun serialize(calendar: Calendar, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
            return JsonPrimitive(DateUtils.createIsoFormat().format(calendar.time))
        }

        override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): Calendar? {
            val calendar = Calendar.getInstance()
            try {
                calendar.time = DateUtils.createIsoFormat().parse(jsonElement.asString)
            } catch (e: ParseException) {
                // An unparsable string yields a null Calendar instead of an exception.
                return null
            }

            return calendar
        }
    }
}
