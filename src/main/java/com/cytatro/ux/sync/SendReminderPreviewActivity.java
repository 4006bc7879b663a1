/*
 * Shows a preview screen for the send-reminder feature, plays its animation, and then moves on to
 * the details screen. onCreate inflates the layout through data binding and hands the view model
 * to the binding. It sets up a toolbar with a close icon, logs a show event, and schedules a task
 * on the view model's single-thread executor 900 ms later. Two observers drive the rest: refresh
 * starts the animation, and passPreview logs, clears a preference flag, opens the details screen
 * and finishes. The view model is created lazily in the activity's ViewModelStore, so it outlives
 * configuration changes.
 */
package com.cytatro.ux.sync;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LiveData;

import com.cytatro.databinding.ActivitySendReminderPreviewBinding;
import com.app.ui.base.BaseActivity;
import core.app.ui.preview.PreviewRefreshTask;
import com.app.util.EventObserver;
import com.app.util.Resource;

import com.cytatro.pro.R;
import com.cytatro.ux.BZDetailsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class SendReminderPreviewActivity extends BaseActivity {
    public static final SendReminderPreviewActivity EMPTY_INSTANCE = null;
    /**
     * Set in onCreate; every read checks for null and throws the uninitialized-property exception,
     * so using it before onCreate fails at once.
     */
    public ActivitySendReminderPreviewBinding binding;
    /**
     * The {@link PreviewViewModel} associated with this activity, scoped to the lifecycle of the activity.
     */
    public final kotlin.Lazy viewModel;

    /**
     * Supplies the store that owns the view model; the activity's own store scopes it to this
     * activity, keeping it across rotation and clearing it on finish.
     */
    static final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
        final ComponentActivity activity;

        ViewModelStoreProvider(ComponentActivity componentActivity) {
            super(0);
            this.activity = componentActivity;
        }

        @Override
        public ViewModelStore invoke() {
            ViewModelStore viewModelStore = activity.getViewModelStore();
            Intrinsics.checkNotNullExpressionValue(viewModelStore, "viewModelStore");
            return viewModelStore;
        }
    }

    /**
     * Supplies the activity's default factory, which builds PreviewViewModel through its
     * no-argument constructor.
     */
    static final class DefaultFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
        final ComponentActivity activity;

        DefaultFactoryProvider(ComponentActivity componentActivity) {
            super(0);
            this.activity = componentActivity;
        }

        @Override
        public ViewModelProvider.Factory invoke() {
            ViewModelProvider.Factory defaultViewModelProviderFactory = activity
                    .getDefaultViewModelProviderFactory();
            Intrinsics.checkNotNullExpressionValue(defaultViewModelProviderFactory, "defaultViewModelProviderFactory");
            return defaultViewModelProviderFactory;
        }
    }

    /**
     * Action 0 starts the preview animation, action 1 leaves the preview and opens the details screen.
     */
    static final class PreviewObserver extends Lambda<Unit> implements Function1<Unit, Unit> {
        /**
         * Chosen at construction, 0 for the refresh observer and 1 for the pass-preview observer;
         * any other value throws on the first event.
         */
        final int action;
        /**
         * The owning activity, held as Object and cast to SendReminderPreviewActivity on each use.
         */
        final Object target;

        PreviewObserver(int action, Object target) {
            super(1);
            this.action = action;
            this.target = target;
        }

        @Override
        public final Unit invoke(Unit event) {
            if (action != 0) {
                if (action != 1) {
                    throw null;
                }
                Intrinsics.checkNotNullParameter(event, "it");
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance((SendReminderPreviewActivity) target);
                analytics.logEvent("SendReminderPassPreview", Bundle.EMPTY);
                ((SendReminderPreviewActivity) target).getPrefsWrapper().getPrefs().edit().putBoolean("show_send_reminder_preview", false).apply();
                BZDetailsActivity.Launcher.launchWithDescription((SendReminderPreviewActivity) target, null, null);
                ((SendReminderPreviewActivity) target).finish();
                return Unit.INSTANCE;
            }
            Intrinsics.checkNotNullParameter(event, "it");
            ActivitySendReminderPreviewBinding previewBinding = ((SendReminderPreviewActivity) target).binding;
            if (previewBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            previewBinding.animationView.playAnimation();
            return Unit.INSTANCE;
        }
    }

    public SendReminderPreviewActivity() {
        DefaultFactoryProvider defaultFactoryProvider = new DefaultFactoryProvider(this);
        // Nothing is looked up yet; the store and factory lambdas run only on the first
        // getValue(), after the activity is attached, which getViewModelStore requires.
        this.viewModel = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(PreviewViewModel.class), new ViewModelStoreProvider(this), defaultFactoryProvider);
    }

    public static final class PreviewViewModel extends ViewModel {
        /**
         * Each field is paired with a LiveData view: writers post to the mutable field and the
         * activity observes only the read-only view.
         */
        public final MutableLiveData<Resource<Unit>> mutablePassPreview = new MutableLiveData<>();
        public final LiveData<Resource<Unit>> passPreview = mutablePassPreview;
        public final MutableLiveData<Resource<Unit>> mutableRefresh = new MutableLiveData<>();
        public final LiveData<Resource<Unit>> refresh = mutableRefresh;
        public final ScheduledExecutorService executor;

        public PreviewViewModel() {
            // With one thread, scheduled tasks run one at a time in order of their due time.
            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
            Intrinsics.checkNotNullExpressionValue(service, "Executors.newSingleThreadScheduledExecutor()");
            executor = service;
        }

        @Override
        protected void onCleared() {
            // Runs when the owning activity is finished for good; shutdownNow removes queued
            // tasks, so a delayed task that has not fired yet is dropped.
            executor.shutdown();
            executor.shutdownNow();
        }
    }

    public final PreviewViewModel getViewModel() {
        // The first call creates or fetches the view model through ViewModelLazy; later calls
        // return the same instance.
        return (PreviewViewModel) viewModel.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(getPrefsWrapper().getAppTheme().getNoTitleBarTheme());
        ActivitySendReminderPreviewBinding contentBinding = DataBindingUtil.setContentView(this, R.layout.activity_send_reminder_preview);
        Intrinsics.checkNotNullExpressionValue(contentBinding, "DataBindingUtil.setConte…ty_send_reminder_preview)");
        this.binding = contentBinding;
        ActivitySendReminderPreviewBinding sendReminderPreviewBinding = this.binding;
        if (sendReminderPreviewBinding != null) {
            // Gives the layout access to the view model through data binding.
            sendReminderPreviewBinding.setViewModel(getViewModel());
            ActivitySendReminderPreviewBinding sendReminderPreviewBinding2 = this.binding;
            if (sendReminderPreviewBinding2 != null) {
                setSupportActionBar(sendReminderPreviewBinding2.toolbar);
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                }
                ActionBar supportActionBar2 = getSupportActionBar();
                if (supportActionBar2 != null) {
                    supportActionBar2.setDisplayShowHomeEnabled(true);
                }
                ActionBar supportActionBar3 = getSupportActionBar();
                if (supportActionBar3 != null) {
                    // Replaces the up arrow with a close icon, so the toolbar button reads as
                    // dismiss.
                    supportActionBar3.setHomeAsUpIndicator(R.drawable.ic_close_black_24px);
                }
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
                analytics.logEvent("SendReminderShowPreview", Bundle.EMPTY);
                // Each onCreate, including one after rotation, schedules another task on the same
                // executor. A value posted before the observers below attach is still delivered,
                // because LiveData hands its latest value to an observer when it becomes active.
                getViewModel().executor.schedule(new PreviewRefreshTask(getViewModel()), 900, TimeUnit.MILLISECONDS);
                // With the activity as lifecycle owner, events reach the observer only while the
                // activity is active, and the observer is removed when it is destroyed.
                getViewModel().refresh.observe(this, new EventObserver<>(new PreviewObserver(0, this)));
                getViewModel().passPreview.observe(this, new EventObserver<>(new PreviewObserver(1, this)));
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        throw null;
    }
}
