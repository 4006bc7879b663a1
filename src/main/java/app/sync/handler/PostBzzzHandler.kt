/*
 * After a post, writes the server's copy of a bzzz over the local row it came from. A null parse
 * or error response throws, and so does a success with no bzzz. Otherwise the result is a single
 * update matched on the local row ID.
 */
package app.sync.handler

import android.content.ContentProviderOperation
import android.content.ContentResolver
import app.provider.BzzzContract
import app.remote.BzzzSyncHandler
import com.cytatro.io.HandlerException
import com.cytatro.io.model.Bzzz
import com.cytatro.io.model.BZResponse

class PostBzzzHandler(authority: String,
                      private val localBzzz: Bzzz) : BzzzSyncHandler(authority) {
    override fun buildOperations(source: String, resolver: ContentResolver): ArrayList<ContentProviderOperation> {
        val operations = ArrayList<ContentProviderOperation>()

        val response = gson.fromJson(source, BZResponse::class.java)

        if (response == null || response.error != null) {
            if (response == null || response.error == null) {
                throw(HandlerException(Int.MIN_VALUE.toString()))
            }
            throw(HandlerException(response.error!!))
        }

        // A success that carries no bzzz is reported with the code "500".
        if (response.bzzz == null) {
            throw(HandlerException("500"))
        }
        val builder = ContentProviderOperation.newUpdate(BzzzContract.bzzzUri)
        // localBzzz.id must be non-null here, or the `!!` throws before any operation is built.
        builder.withSelection("${BzzzContract.Bzzz.ID}=?", arrayOf(localBzzz.id!!.toString()))
        // The server's field values are applied to the existing local row rather than added as a
        // new row.
        addBzzzValues(builder, response.bzzz!!)
        operations.add(builder.build())

        return operations
    }
}
