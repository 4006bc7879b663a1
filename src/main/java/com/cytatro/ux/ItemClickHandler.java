/*
 * Handles four kinds of integer events from CompletedActivity, with the mode fixed at
 * construction. Mode 0 saves a chosen auto-delete period. Mode 1 starts delete-all when the
 * dialog's confirmed request code is 2. Mode 2 opens details for a tapped list position. Mode 3
 * opens a confirmation dialog for a swiped position. Modes 2 and 3 both read the reminder from the
 * adapter's current item list, so the position must still be in range when the event is delivered.
 */
package com.cytatro.ux;

import android.os.Bundle;

import com.cytatro.io.model.Bzzz;
import com.app.ui.CompletedViewModel;
import com.app.ui.DeleteAllTask;
import com.app.ui.dialog.ReminderDialogFragment;
import app.date.HashUtils;
import com.cytatro.pro.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ItemClickHandler extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final Object owner;
    public final int    mode;

    public ItemClickHandler(int mode, Object owner) {
        super(1);
        this.mode  = mode;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(Integer value) {
        switch (mode) {
            // value is the number of days, written with apply and followed by a refresh of the
            // label.
            case 0 :
                // Auto-delete period picked from the popup menu
                int days = value;
                ((CompletedActivity)owner).getPrefsWrapper().getPrefs().edit()
                    .putInt("auto_delete_days", days)
                    .apply();
                ((CompletedActivity)owner).updateAutoDeleteLabel();
                return Unit.INSTANCE;
            // value is the request code of the dialog whose positive button was pressed. Only 2,
            // which onOptionsItemSelected passes for delete-all, queues DeleteAllTask on the view
            // model's executor; any other code does nothing.
            case 1 :
                // 2 is the request code of the delete-all confirmation
                if (value == 2) {
                    CompletedActivity completedActivity = (CompletedActivity)owner;
                    CompletedViewModel viewModel = completedActivity.getViewModel();

                    viewModel.executor.execute(
                        new DeleteAllTask(viewModel));
                }
                return Unit.INSTANCE;
            case 2 :
                // value is an adapter position; get throws IndexOutOfBoundsException if it lies
                // outside the current items.
                int position = value;
                Bzzz reminder = ((CompletedActivity)owner).getViewModel()
                    .getListAdapter()
                    .getItems()
                    .get(position);
                // A reminder with no birth date opens BZDetailsActivity with both flags false. One
                // with a birth date opens BDayDetailsActivity.
                if (reminder.getDateBirth() == null) {
                    BZDetailsActivity.Launcher.launch((CompletedActivity)owner, null, reminder, false, false);
                } else {
                    BDayDetailsActivity.Companion.launch((CompletedActivity)owner, null, reminder);
                }
                return Unit.INSTANCE;
            case 3 :
                // Ask for confirmation on the swiped reminder
                int index = value;
                Bzzz swipedReminder = ((CompletedActivity)owner).getViewModel()
                    .getListAdapter()
                    .getItems()
                    .get(index);
                CompletedActivity activity = (CompletedActivity)owner;

                String message = activity.getResources().getString(R.string.are_you_sure);
                String okText = activity.getResources().getString(R.string.ok);
                String cancelTxt = activity.getResources().getString(R.string.cancel);
                // The arguments set no title and no neutral button, only a message with OK and
                // Cancel.
                ReminderDialogFragment dialog = new ReminderDialogFragment();
                Bundle                 args   = new Bundle();

                args.putString("extra_title", null);
                args.putString("extra_message", message);
                args.putString("extra_positive_btn", okText);
                args.putString("extra_neutral_btn", null);
                args.putString("extra_negative_btn", cancelTxt);

                // The reminder is sent to the dialog as JSON text in its arguments. This Gson uses
                // the given date pattern and serializes Calendar and GregorianCalendar fields with
                // HashUtils.CalendarAdapter.
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                builder.setPrettyPrinting();
                builder.registerTypeAdapter(Calendar.class, new HashUtils.CalendarAdapter());
                builder.registerTypeAdapter(GregorianCalendar.class, new HashUtils.CalendarAdapter());
                Gson gson = builder.create();

                String json = gson.toJson(swipedReminder);
                args.putString("extra_reminder", json);

                dialog.setArguments(args);
                // Shown with a null fragment tag.
                dialog.show(activity.getSupportFragmentManager(),
                    null);
                return Unit.INSTANCE;
            default :
                throw null;
        }
    }
}
