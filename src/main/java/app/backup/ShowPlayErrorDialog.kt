package app.backup

import com.cytatro.ux.imprt.GCalImportFragment

class ShowPlayErrorDialog(val fragment: GCalImportFragment, internal val errorCode: Int) : Runnable {
    override fun run() {
        // 1002 is the request code of the Play Services error dialog
        val dialog = fragment.googleApiAvailability.getErrorDialog(fragment.activity, errorCode, 1002, null)
        // Kept on the fragment, replacing any earlier dialog; show goes through that field.
        fragment.errorDialog = dialog
        fragment.errorDialog?.show()
    }
}
