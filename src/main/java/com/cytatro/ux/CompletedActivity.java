/*
 * Screen that lists completed reminders, with search, swipe-to-delete, delete-all and an
 * auto-delete period picker. onCreate puts the adapter, decoration and layout manager into the
 * view model, binds the layout, and connects each view-model event stream through EventObserver to
 * a small handler: ClearHandler, SearchTextHandler, ItemClickHandler, IntentHandler, or a local
 * observer class. In each handler, the mode number picks the branch that runs. onResume registers
 * two broadcast receivers, attaches the adapter and an optional swipe helper, and loads the list.
 * onPause undoes the registrations, dismisses any popup and detaches the helper. The activity
 * fields are shared between the lifecycle methods and the callbacks.
 */
package com.cytatro.ux;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelLazy;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cytatro.databinding.ActivityCompletedBinding;
import com.cytatro.io.model.Bzzz;
import com.app.ui.CompletedViewModel;
import com.app.ui.DeleteReminderTask;
import com.app.ui.base.BaseActivity;
import app.reminder.list.ReminderItemDecoration;
import app.reminder.list.ReminderListAdapter;
import com.app.ui.dialog.ReminderDialogFragment;
import com.app.util.EventObserver;
import com.app.util.Resource;
import com.cytatro.pro.R;
import com.cytatro.ux.base.BZListLayoutManager;

import java.util.List;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;


public final class CompletedActivity extends BaseActivity {
    public static final int DEFAULT_ID;
    /**
     * Set in onCreate by setContentView and read by the local observer classes through getBinding.
     * It is null before onCreate runs.
     */
    public ActivityCompletedBinding binding;
    /**
     * Set in onCreateOptionsMenu. It stays null when the menu item is missing or its action view
     * is not a SearchView, so every use checks for null.
     */
    public SearchView       searchView;
    /**
     * Replaced each time showAutoDeleteMenu fires, then dismissed and cleared in onPause.
     */
    public PopupMenu        popupMenu;
    /**
     * Created in onResume only while the swipe preference is on.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Resolved on the first getValue from this activity's ViewModelStore and default factory.
     * Because it is an androidx ViewModel, the same instance is returned across configuration
     * changes.
     */
    public final Lazy viewModel       = new ViewModelLazy(Reflection.getOrCreateKotlinClass(CompletedViewModel.class), new ViewModelStoreProvider(0, this), new ViewModelFactoryProvider(0, this));
    /**
     * Taken from the same activity store as viewModel. Its positiveClicks and reminderConfirmed
     * events are observed at the end of onCreate.
     */
    public final Lazy dialogViewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(ReminderDialogFragment.DialogViewModel.class), new ViewModelStoreProvider(1, this), new ViewModelFactoryProvider(1, this));

    static {

        DEFAULT_ID = 0;
    }


    /**
     * Static accessor used by the local observer classes to reach the binding.
     */
    public static final ActivityCompletedBinding getBinding(CompletedActivity completedActivity) {
        return completedActivity.binding;
    }

    /**
     * Starts the screen with a bare Intent and no extras.
     */
    public static final void start(Context context) {
        context.startActivity(new Intent(context, CompletedActivity.class));
    }

    /**
     * The first call creates the view model through the lazy; later calls return the same
     * instance.
     */
    public final CompletedViewModel getViewModel() {
        return (CompletedViewModel)viewModel.getValue();
    }

    /**
     * Shows the stored auto-delete period. A value of 0 shows the "none" string; any other value,
     * such as 7, goes through the x_days plural with 7 as both the quantity and the format
     * argument.
     */
    public final void updateAutoDeleteLabel() {
        String quantityString;

        if (getPrefsWrapper().getAutoDeleteDays() != 0) {
            quantityString = getResources().getQuantityString(R.plurals.x_days, getPrefsWrapper().getAutoDeleteDays(), getPrefsWrapper().getAutoDeleteDays());
        } else {
            quantityString = getString(R.string.none);
        }
        binding.autoDeleteDaysText.setText(quantityString);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated views pick it up.
        setTheme(getPrefsWrapper().getAppTheme().getNoTitleBarTheme());
        // The adapter, decoration and layout manager are stored on the view model before the
        // layout is bound, so the binding and the later list setup read the same objects.
        CompletedViewModel completedViewModel = getViewModel();
        completedViewModel.setListAdapter(new ReminderListAdapter(this, false, null));
        completedViewModel.listItemDecoration = new ReminderItemDecoration(this);
        completedViewModel.listLayoutManager = new BZListLayoutManager(this);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_completed);
        binding.setViewModel(getViewModel());
        setSupportActionBar(binding.toolbar);
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar supportActionBar2 = getSupportActionBar();
        if (supportActionBar2 != null) {
            supportActionBar2.setDisplayShowHomeEnabled(true);
        }
        // The list takes its layout manager and decoration from the view model, not new instances.
        RecyclerView recyclerView = binding.list;
        recyclerView.setLayoutManager(getViewModel().listLayoutManager);
        binding.list
            .addItemDecoration(getViewModel().listItemDecoration);
        // Tapping the end icon only posts an event into endIconClicked; the menu itself is built
        // by MenuObserver when showAutoDeleteMenu fires.
        binding.autoDeleteDaysLayout
            .setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {

                    CompletedActivity.this.getViewModel().endIconClicked
                        .setValue(new Resource(Unit.INSTANCE));
                }
            });
        // Fills the label once at startup; ItemClickHandler mode 0 refreshes it after each change.
        updateAutoDeleteLabel();
        // Applies a new reminder list: it replaces the adapter items sorted DATE_DESC_HHMM and
        // redraws them all. For an empty list the hint becomes VISIBLE (0) and the list GONE (8);
        // otherwise the reverse.
        class ListObserver extends Lambda<Unit> implements Function1<List<Bzzz>, Unit> {
            public ListObserver() {
                super(1);
            }


            @Override
            public Unit invoke(List<Bzzz> list) {

                CompletedActivity.this.getViewModel()
                    .getListAdapter()
                    .updateItems(list, ReminderListAdapter.SortOrder.DATE_DESC_HHMM);
                CompletedActivity.this.getViewModel().getListAdapter()
                    .notifyDataSetChanged();
                TextView textView = CompletedActivity.getBinding(CompletedActivity.this).hint;
                textView.setVisibility(list
                    .isEmpty() ? 0 : 8);
                RecyclerView recyclerView = CompletedActivity.getBinding(CompletedActivity.this).list;
                recyclerView.setVisibility(!list
                    .isEmpty() ? 0 : 8);
                return Unit.INSTANCE;
            }
        }

        // Each handler is wrapped in EventObserver, and the first argument to each handler is its
        // mode.
        getViewModel().reminders.observe(this,
            new EventObserver(new ListObserver()));
        // Reload requests and content changes both rerun the default load.
        getViewModel().reloadRequested.observe(this,
            new EventObserver(new ClearHandler(0, this)));
        getViewModel().contentChanged.observe(this,
            new EventObserver(new ClearHandler(1, this)));
        // Closing the search reloads without a query; query changes reload with the typed text.
        getViewModel().searchClosed.observe(this,
            new EventObserver(new SearchTextHandler(0, this)));
        getViewModel().searchQueryChanged.observe(this,
            new EventObserver(new SearchTextHandler(1, this)));
        // A tap posts the adapter position, and mode 2 opens the matching details screen.
        getViewModel()
            .itemClicked.observe(this,
            new EventObserver(new ItemClickHandler(2, this)));
        // A swipe posts the adapter position, and mode 3 opens a confirmation dialog for that
        // reminder.
        getViewModel().swipeCallback.swiped.observe(this,
            new EventObserver(new ItemClickHandler(3, this)));
        // Popup for picking how many days completed reminders are kept
        class MenuObserver extends Lambda<Unit> implements Function1<Unit, Unit> {
            /**
             * Builds a fresh popup anchored to the auto-delete field with four choices: none, 7,
             * 28 and 90 days, then shows it. Every item is added with id 0, so each choice is told
             * apart by its own AutoDeleteItemClickListener (modes 0 to 3), not by its item id.
             */
            public MenuObserver() {
                super(1);
            }


            @Override
            public Unit invoke(Unit event) {
                // Replaces any earlier popup reference, so onPause dismisses only the latest one.
                popupMenu = new PopupMenu(CompletedActivity.this, CompletedActivity.getBinding(CompletedActivity.this).autoDeleteDaysLayout);
                PopupMenu popupMenu2 = CompletedActivity.this.popupMenu;
                if (popupMenu2 != null) {
                    Menu menu = popupMenu2.getMenu();
                    if (menu != null) {
                        MenuItem menuItem = menu.add(0, 0, 0, R.string.none);
                        if (menuItem != null) {
                            menuItem.setOnMenuItemClickListener(new AutoDeleteItemClickListener(0, CompletedActivity.this));
                        }
                    }
                }
                PopupMenu popupMenu3 = CompletedActivity.this.popupMenu;
                if (popupMenu3 != null) {
                    Menu menu = popupMenu3.getMenu();
                    if (menu != null) {
                        // The day count is passed twice: once to choose the plural form and once
                        // as the format argument.
                        MenuItem menuItem = menu.add(0, 0, 0, CompletedActivity.this
                            .getResources()
                            .getQuantityString(R.plurals.x_days, 7, 7));
                        if (menuItem != null) {
                            menuItem.setOnMenuItemClickListener(new AutoDeleteItemClickListener(1, CompletedActivity.this));
                        }
                    }
                }
                PopupMenu popupMenu4 = CompletedActivity.this.popupMenu;
                if (popupMenu4 != null) {
                    Menu menu = popupMenu4.getMenu();
                    if (menu != null) {
                        MenuItem menuItem = menu.add(0, 0, 0, CompletedActivity.this
                            .getResources()
                            .getQuantityString(R.plurals.x_days, 28, 28));
                        if (menuItem != null) {
                            menuItem.setOnMenuItemClickListener(new AutoDeleteItemClickListener(2, CompletedActivity.this));
                        }
                    }
                }
                PopupMenu popupMenu5 = CompletedActivity.this.popupMenu;
                if (popupMenu5 != null) {
                    Menu menu = popupMenu5.getMenu();
                    if (menu != null) {
                        MenuItem menuItem = menu.add(0, 0, 0, CompletedActivity.this
                            .getResources()
                            .getQuantityString(R.plurals.x_days, 90, 90));
                        if (menuItem != null) {
                            menuItem.setOnMenuItemClickListener(new AutoDeleteItemClickListener(3, CompletedActivity.this));
                        }
                    }
                }
                // Shown only after all four items have been added.
                PopupMenu popupMenu6 = CompletedActivity.this.popupMenu;
                if (popupMenu6 != null) {
                    popupMenu6.show();
                }
                return Unit.INSTANCE;
            }
        }


        getViewModel().showAutoDeleteMenu.observe(this,
            new EventObserver(new MenuObserver()));
        // A chosen period is saved by ItemClickHandler mode 0.
        getViewModel().autoDeleteDaysSelected.observe(this,
            new EventObserver(new ItemClickHandler(0, this)));
        // Both broadcasts trigger a reload. The receivers are registered only between onResume and
        // onPause, so these events arrive only while the screen is in the foreground.
        getViewModel().syncStatusReceiver.received.observe(this,
            new EventObserver(new IntentHandler(0, this)));
        getViewModel().rescheduledReceiver.received.observe(this,
            new EventObserver(new IntentHandler(1, this)));
        ((ReminderDialogFragment.DialogViewModel) dialogViewModel.getValue()).positiveClicks.observe(this,
            new EventObserver(new ItemClickHandler(1, this)));
        // Runs once the dialog confirms a reminder, and hands its deletion to the view model's
        // executor instead of running it inline.
        class ReminderObserver extends Lambda<Unit> implements Function1<Bzzz, Unit> {
            public ReminderObserver() {
                super(1);
            }


            @Override
            public Unit invoke(Bzzz reminder) {

                CompletedViewModel viewModel = CompletedActivity.this.getViewModel();

                viewModel.executor.execute(new
                    DeleteReminderTask(viewModel, reminder));
                return Unit.INSTANCE;
            }
        }


        ((ReminderDialogFragment.DialogViewModel) dialogViewModel.getValue()).reminderConfirmed.observe(this,
            new EventObserver(new ReminderObserver()));
    }

    /**
     * Inflates the menu and keeps a reference to its search action view. Returning true lets the
     * menu be displayed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater()
            .inflate(R.menu.completed, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_completed_search);
        // getActionView is only called when the search item exists.
        View actionView = searchItem != null ? searchItem.getActionView() : null;
        searchView = actionView instanceof SearchView ? (SearchView) actionView : null;
        return true;
    }

    /**
     * Only delete-all is handled here; every other item goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_completed_delete_all) {
            return super.onOptionsItemSelected(item);
        }
        // Request code 2 is answered by the delete-all handler
        ReminderDialogFragment.Companion.show(this, 2, R.string.are_you_sure, R.string.ok);

        // Returning true marks the item as consumed.
        return true;
    }

    /**
     * Mirrors onResume. Both receivers registered there are unregistered here, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    @Override public void onPause() {
        super.onPause();

        unregisterReceiver(getViewModel().rescheduledReceiver);
        unregisterReceiver(getViewModel().syncStatusReceiver);
        // The popup is dismissed so it does not outlive the paused window.
        PopupMenu popupMenu2 = popupMenu;
        if (popupMenu2 != null) {
            popupMenu2.dismiss();
        }
        // Cleared so the next showAutoDeleteMenu event builds a new popup.
        popupMenu = null;
        // The swipe helper attached in onResume is detached, so resumes do not stack helpers.
        if (itemTouchHelper != null) {
            // Passing null to attachToRecyclerView removes the helper's listeners from the list.
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * Attaches the view model's query and close listeners to the search view each time the menu is
     * prepared. This is skipped while searchView is null.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        SearchView searchView2 = searchView;
        if (searchView2 != null) {
            searchView2.setOnQueryTextListener(getViewModel().queryTextListener);
        }
        SearchView searchView3 = searchView;
        if (searchView3 != null) {
            searchView3.setOnCloseListener(getViewModel().closeListener);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onResume() {
        super.onResume();

        // Paired with unregisterReceiver in onPause. Each receiver listens only for its single
        // action string.
        registerReceiver(getViewModel().rescheduledReceiver, new IntentFilter("com.cytatro.pro.action_rescheduled"));
        registerReceiver(getViewModel().syncStatusReceiver, new IntentFilter("com.cytatro.pro.action_sync_status_change"));
        // swapAdapter with true removes and recycles the views already on screen before the
        // adapter is rebound.
        binding.list.swapAdapter(getViewModel().getListAdapter(), true);
        // Swipe handling on the list depends on a preference
        if (getPrefsWrapper().getPrefs().getBoolean("swipe_enabled", true)) {
            // A new helper is built on every resume around the shared swipeCallback; the previous
            // one was detached in onPause.
            itemTouchHelper = new ItemTouchHelper(getViewModel().swipeCallback);
            itemTouchHelper
                .attachToRecyclerView(binding.list);
        }
        // Reloads on every resume, so the list reflects changes made while the screen was paused.
        CompletedViewModel.load(getViewModel(), 0L, "", 1);
    }
}
