/*
 * Reconciles the provider with the server's bzzz list. Each returned bzzz becomes an insert, and
 * its id is removed from the caller-supplied syncedLocalIds list. Every id left in that list then
 * gets a delete. The insert loop must run first, because it shrinks the list the delete loop
 * reads, and the caller's list is changed in place.
 */
package app.sync.handler

import android.content.ContentProviderOperation
import android.content.ContentResolver
import app.provider.BzzzContract
import app.remote.BzzzSyncHandler
import com.cytatro.io.HandlerException
import com.cytatro.io.model.BZResponse

class MergeBzzzHandler(authority: String, private val syncedLocalIds: MutableList<Long>) : BzzzSyncHandler(authority) {

    /**
     * called to build a list of batched operations (ContentProviderOperations) to sync with the [android.content.ContentProvider]
     * @return the list of operation to sync with the [android.content.ContentProvider]
     */
    override fun buildOperations(source: String, resolver: ContentResolver): ArrayList<ContentProviderOperation> {
        val response = gson.fromJson(source, BZResponse::class.java)
        val operations = ArrayList<ContentProviderOperation>()
        // An error response throws its error text. A null parse throws the string form of
        // Int.MIN_VALUE.
        if (response == null || response.error != null) {
            if (response == null || response.error == null) {
                throw (HandlerException(Int.MIN_VALUE.toString()))
            }
            throw(HandlerException(response.error!!))
        }
        for (bzzz in response.bzzzs!!) {

            val builder = ContentProviderOperation.newInsert(BzzzContract.bzzzUri)
            addBzzzValues(builder, bzzz)
            // MutableList.remove drops one matching entry. For example, with syncedLocalIds [1, 2,
            // 3] and returned ids 1 and 3, only 2 is left to delete.
            bzzz.bzzzId?.let { syncedLocalIds.remove(it) }
            operations.add(builder.build())
        }

        for (id in syncedLocalIds) {
            val builder = ContentProviderOperation.newDelete(BzzzContract.bzzzUri)
            // Deletes match on the server-side BZZZID column, not the local row ID.
            builder.withSelection("${BzzzContract.Bzzz.BZZZID}=?", arrayOf(id.toString()))
            operations.add(builder.build())
        }

        return operations
    }

}
