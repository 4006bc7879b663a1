package com.cytatro.service

/**
 * Told by LocalService when a save it was handed has been written.
 */
interface MessageBox {
    fun onSaved(requestCode: Int)
}
