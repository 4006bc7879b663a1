/*
 * Exercises the app's content provider through the application's ContentResolver. It inserts
 * reminder rows and reads back only their desc column. Every query sorts by _id, so lists come
 * back in insertion order. An id URI from buildBzzzUri addresses one row, and a caller's selection
 * narrows that row further rather than replacing the id.
 */
package com.cytatro.provider

import android.content.ContentValues
import app.provider.BzzzContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BzzzProviderTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * A complete row; only bzzz_id and desc differ between rows in these tests.
     */
    private fun values(desc: String, bzzzId: Long) = ContentValues().apply {
        put("bzzz_id", bzzzId)
        put("desc", desc)
        put("status", "ACTIVE")
        put("date_created", "2026-12-16T09:00:00")
        put("date_bzzz", "2026-12-17T10:00:00")
        put("alarm", "ONCE")
        put("synced", 0)
        put("local", 1)
    }

    /**
     * The generator stops at the first moveToNext that returns false, and use closes the cursor
     * even when an assertion fails.
     */
    private fun descs(uri: android.net.Uri = BzzzContract.bzzzUri, selection: String? = null, args: Array<String>? = null) =
        resolver.query(uri, arrayOf("desc"), selection, args, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun insertQueryUpdateDelete() {
        resolver.insert(BzzzContract.bzzzUri, values("Buy milk", 1))
        resolver.insert(BzzzContract.bzzzUri, values("Call mum", 2))
        assertEquals(listOf("Buy milk", "Call mum"), descs())

        // "2" is the _id of the second insert, which the single-row result confirms.
        val second = BzzzContract.buildBzzzUri("2")
        assertEquals(listOf("Call mum"), descs(second))

        val changed = ContentValues().apply { put("desc", "Call dad") }
        assertEquals(1, resolver.update(second, changed, null, null))
        assertEquals(listOf("Buy milk", "Call dad"), descs())

        assertEquals(1, resolver.delete(BzzzContract.buildBzzzUri("1"), null, null))
        assertEquals(listOf("Call dad"), descs())
    }

    @Test
    fun idAndCallerSelectionBothApply() {
        resolver.insert(BzzzContract.bzzzUri, values("Buy milk", 1))
        val first = BzzzContract.buildBzzzUri("1")
        assertEquals(listOf("Buy milk"), descs(first, "desc=?", arrayOf("Buy milk")))
        assertEquals(emptyList<String>(), descs(first, "desc=?", arrayOf("Call mum")))
        // The id matches but the selection doesn't, so update reports 0 rows changed.
        assertEquals(0, resolver.update(first, ContentValues().apply { put("desc", "x") }, "desc=?", arrayOf("Other")))
    }
}
