/*
 * Builds content URIs for the bzzz collection and its single rows, and reads the id back out of a
 * row URI.
 */
package app.provider

import android.net.Uri

object BzzzContract {

    val authorityUri = Uri.parse("content://com.cytatro.pro")

    val bzzzUri: Uri = authorityUri.buildUpon()
            .appendPath("bzzz")
            .build()

    fun buildBzzzUri(id: String): Uri = bzzzUri.buildUpon()
            .appendPath(id)
            .build()

    /**
     * Segment 0 is "bzzz", and a URI without an id segment throws IndexOutOfBoundsException.
     */
    fun getBzzzId(uri: Uri): String = uri.pathSegments[1]

    /** The columns that the sync handlers select and write. */
    object Bzzz {
        const val ID = "_id"
        const val BZZZID = "bzzz_id"
        const val SYNCED = "synced"
    }

}
