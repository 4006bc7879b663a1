/*
 * User record with required id, email, token and privilege flag; the no-argument constructor fills
 * -1, blanks and false.
 */
package com.cytatro.io.model

class User(
    var userId: Long,
    var email: String,
    var token: String,
    var isPrivileged: Boolean,
    )
{
    var name: String? = null
    var icon: String? = null

    constructor() : this(-1, "", "", false)
}
