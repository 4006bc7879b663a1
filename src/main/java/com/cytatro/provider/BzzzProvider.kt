/*
 * Serves one SQLite table, bzzz, through a content provider under the authority com.cytatro.pro,
 * matching either the whole table or a single row by numeric id. Update, query and delete each
 * first call buildQuery, which picks the table and may add an id filter. They then merge the
 * caller's selection into the same QueryBuilder and call prepare before reaching the database.
 * Update and delete notify the resolver of the changed uri, but insert and query do not. Batches
 * run inside one database transaction.
 */
package com.cytatro.provider

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import app.core.date.QueryBuilder
import app.provider.BzzzContract
import app.provider.BzzzDatabaseHelper

class BzzzProvider : ContentProvider() {

    /**
     * Set in onCreate; any method reaching it earlier fails with an uninitialized lateinit
     * exception.
     */
    lateinit var bzzzDatabase: BzzzDatabaseHelper

    /**
     * Maps the uri to table and base filter: bzzz selects the table, while bzzz/42 also adds _id=?
     * bound to the value BzzzContract.getBzzzId returns for that uri. Any other uri throws
     * UnsupportedOperationException.
     */
    fun buildQuery(uri: Uri): QueryBuilder {
        val qb = QueryBuilder()
        when (uriMatcher.match(uri)) {
            BZZZ_ALL -> qb.table = "bzzz"
            BZZZ_ID -> {
                qb.table = "bzzz"
                qb.addSelection(
                    "_id=?",
                    arrayOf(BzzzContract.getBzzzId(uri))
                )
            }
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }

        return qb
    }

    override fun onCreate(): Boolean {
        // The !! throws if context is null; returning true reports a successful load.
        bzzzDatabase = BzzzDatabaseHelper(context!!)
        return true
    }

    /**
     * Only the table uri is accepted, so a row uri throws. The row id from db.insert is not used,
     * the incoming uri is returned as is, and no change notification is sent.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val match = uriMatcher.match(uri)
        val db = bzzzDatabase.writableDatabase
        when (match) {
            BZZZ_ALL ->
                db.insert("bzzz", null, values)
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
        return uri
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ):Int
     {
        val db = bzzzDatabase.writableDatabase
        val qb = buildQuery(uri)

        qb.addSelection(selection, selectionArgs)
        // Runs after every addSelection call and before qb.selection and qb.selectionArgs are
        // read; query and delete keep the same order.
        qb.prepare()

        // The !! on values throws before any row changes if ContentValues is null; the result is
        // the number of rows updated.
        val affected = db.update(qb.table, values!!, qb.selection, qb.selectionArgs)
        // The safe calls skip notification when context is null; the null observer and false flag
        // still reach every registered observer of uri.
        context?.contentResolver?.notifyChange(uri, null, false)
        return affected
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor
     {
        val db = bzzzDatabase.writableDatabase
        val qb = buildQuery(uri)

        qb.addSelection(selection, selectionArgs)
        qb.prepare()

        // Replace requested column names with their mapped table columns
        if (projection != null)
            for (i in projection.indices) {
                // A name with no entry in columnMap keeps its original text, and the caller's own
                // projection array is overwritten.
                val col = qb.columnMap[projection[i]]
                if (col != null)
                    projection[i] = col
            }

        // The nulls are groupBy, having and limit; a null projection returns all columns.
        return db.query(
            qb.table,
            projection,
            qb.selection,
            qb.selectionArgs,
            null, null,
            sortOrder,
            null
        )
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int
     {
        val db = bzzzDatabase.writableDatabase
        val qb = buildQuery(uri)

        qb.addSelection(selection, selectionArgs)
        qb.prepare()

        // The deleted-row count is returned only after observers of uri are notified.
        val count = db.delete(qb.table, qb.selection, qb.selectionArgs)
        context?.contentResolver?.notifyChange(uri, null, false)
        return count
    }

    /**
     * Table and row uris both report the same type string; anything else throws.
     */
    override fun getType(uri: Uri): String? {
        val match = uriMatcher.match(uri)
        when (match) {
            BZZZ_ALL, BZZZ_ID ->
                return "bzzz"
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
    }

    /**
     * A throw from any operation skips setTransactionSuccessful, so endTransaction in finally
     * rolls back every earlier operation in the batch.
     */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        val db = bzzzDatabase.writableDatabase
        db.beginTransaction()
        try {
            val results =
                ArrayList<ContentProviderResult>()
            val numOperations = operations.size
            for (opNum in 0 until numOperations) {
                val operation = operations[opNum]
                // Each operation gets an array of the results collected so far, which is rebuilt
                // on every loop pass.
                results.add(
                    operation.apply(
                        this, results.toTypedArray(),
                        -1
                    )
                )
            }
            db.setTransactionSuccessful()
            return results.toTypedArray()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * # matches one numeric segment, so bzzz/abc yields NO_MATCH and the callers throw.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.cytatro.pro", "bzzz", BZZZ_ALL)
            addURI("com.cytatro.pro", "bzzz/#", BZZZ_ID)
        }

        /**
         * These codes only need to differ from each other and from NO_MATCH.
         */
        private const val BZZZ_ALL = 101
        private const val BZZZ_ID = 102
    }
}
