/*
 * Nullable id and version plus an optional array of Bzzz entries, all initially unset.
 */
package com.cytatro.io.model

class NdefTransport {

    var id: Long? = null
    var version: Long? = null
    var bzzzs: Array<Bzzz>? = null

}
