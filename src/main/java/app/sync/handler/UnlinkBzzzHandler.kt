package app.sync.handler

import android.content.ContentProviderOperation
import android.content.ContentResolver
import app.provider.BzzzContract
import app.remote.BzzzSyncHandler

class UnlinkBzzzHandler(authority: String, private val bzzzId: String) : BzzzSyncHandler(authority) {
    /**
     * called to build a list of batched operations (ContentProviderOperations) to sync with the [android.content.ContentProvider]
     * @return the list of operation to sync with the [android.content.ContentProvider]
     */
    override fun buildOperations(source: String, resolver: ContentResolver): ArrayList<ContentProviderOperation> {
        val operations = ArrayList<ContentProviderOperation>()
        // Rows are matched by server id (BZZZID), not local ID; every matching row is updated.
        val builder = ContentProviderOperation.newUpdate(BzzzContract.bzzzUri)
        builder.withSelection("${BzzzContract.Bzzz.BZZZID}=?", arrayOf(bzzzId))
        // Clearing the server id and setting SYNCED false keeps the row locally but marks it as no
        // longer linked to the server.
        builder.withValue(BzzzContract.Bzzz.BZZZID, null)
        builder.withValue(BzzzContract.Bzzz.SYNCED, false)
        operations.add(builder.build())
        return operations
    }
}
