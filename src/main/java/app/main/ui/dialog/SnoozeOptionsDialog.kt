package app.main.ui.dialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.date.DateUtils
import com.app.util.Resource
import com.cytatro.io.model.Bzzz

/**
 * The snooze options offered for ringing reminders ([RemindersDialog], [DateTimePickerDialog]).
 * The chosen one reaches the ringing screen through [SharedViewModel], which the screen and its
 * dialogs share.
 */
object SnoozeOptionsDialog {

    class DateSnooze(val reminders: List<Bzzz>, val date: DateUtils.TimeWrapper)

    class SharedViewModel : ViewModel() {
        val snooze15 = MutableLiveData<Resource<List<Bzzz>>>()
        val snooze30 = MutableLiveData<Resource<List<Bzzz>>>()
        val snooze45 = MutableLiveData<Resource<List<Bzzz>>>()
        val snooze60 = MutableLiveData<Resource<List<Bzzz>>>()
        val morningSnooze = MutableLiveData<Resource<List<Bzzz>>>()
        val lunchSnooze = MutableLiveData<Resource<List<Bzzz>>>()
        val eveningSnooze = MutableLiveData<Resource<List<Bzzz>>>()
        val customTimeSnooze = MutableLiveData<Resource<List<Bzzz>>>()
        val pickDateSnooze = MutableLiveData<Resource<List<Bzzz>>>()
        val dateSnooze = MutableLiveData<Resource<DateSnooze>>()
        val snoozeSettings = MutableLiveData<Resource<Unit>>()
    }
}
