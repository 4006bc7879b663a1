package com.app.util

/**
 * One event handed on through LiveData. Its content is given out once, so an observer that is
 * attached again (after a rotation) does not act on an event it already handled.
 */
open class Resource<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
