/*
 * Captures the List<Long> generic type that erasure would otherwise lose.
 */
package app.date

import com.google.gson.reflect.TypeToken

class RemovedIdsToken : TypeToken<List<Long>>()
