package com.cytatro.io

/**
 * A failed server call. The message is a numeric error code ("500", "888", Int.MIN_VALUE for a
 * missing or unreadable reply) or the error text the server sent.
 */
class HandlerException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
