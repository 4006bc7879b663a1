/*
 * Handles the server's answer to a put. A success with a bzzz yields one insert of that bzzz. An
 * error whose text contains "404" yields one update that clears BZZZID on the local row. Any other
 * error throws HandlerException, and a null parse throws the string form of Int.MIN_VALUE.
 */
package app.sync.handler

import android.content.ContentProviderOperation
import android.content.ContentResolver
import app.provider.BzzzContract
import app.remote.BzzzSyncHandler
import com.cytatro.io.HandlerException
import com.cytatro.io.model.Bzzz
import com.cytatro.io.model.BZResponse

class PutBzzzHandler(authority: String,
                     private val localBzzz: Bzzz) : BzzzSyncHandler(authority) {
    @Throws(HandlerException::class)
    override fun buildOperations(source: String, resolver: ContentResolver): ArrayList<ContentProviderOperation> {
        val operations = ArrayList<ContentProviderOperation>()
        val response = gson.fromJson(source, BZResponse::class.java)
        if (response == null) {
            throw(HandlerException(Int.MIN_VALUE.toString()))
        }

        if (response.error == null) {
            // A success with no bzzz is reported as "500".
            if (response.bzzz == null) throw (HandlerException(500.toString()))

            // Unlike the post handler, the returned bzzz is inserted as a new row, not merged into
            // the local one.
            val builder = ContentProviderOperation.newInsert(BzzzContract.bzzzUri)
            addBzzzValues(builder, response.bzzz!!)
            operations.add(builder.build())
            return operations
        } else if (response.error != null && response.error!!.contains(404.toString(), true)) {
            //in case of a not found response, remove the bzzz id from the local bzzz

            val builder = ContentProviderOperation.newUpdate(BzzzContract.bzzzUri)
            // The not-found update matches on the local ID column, so localBzzz.id must be
            // non-null.
            builder.withSelection("${BzzzContract.Bzzz.ID}=?", arrayOf(localBzzz.id!!.toString()))

            // Setting BZZZID to null detaches the local row from its server record. The 404 test
            // is a case-insensitive substring match, so an error such as "E404x" also takes this
            // path.
            builder.withValue(BzzzContract.Bzzz.BZZZID, null)
            operations.add(builder.build())
            return operations
        }

        // Reached only with a non-404 error, whose text becomes the exception message.
        if (response.error != null) {
            // in case of error
            throw (HandlerException(response.error!!))
        }
        // return operations anyway
        return operations
    }
}
