package com.app.util

import androidx.lifecycle.Observer

/**
 * Hands the content of each [Resource] not yet handled to [onEvent].
 */
class EventObserver<T>(private val onEvent: (T) -> Unit) : Observer<Resource<T>> {

    override fun onChanged(event: Resource<T>?) {
        event?.getContentIfNotHandled()?.let(onEvent)
    }
}
