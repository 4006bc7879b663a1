package com.cytatro.ux.sync;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import core.app.databinding.SendReminderPreviewBinding;
import core.app.ui.base.BaseActivity;
import core.app.ui.preview.PreviewRefreshTask;
import core.app.util.EventObserver;
import core.app.util.Resource;

import com.cytatro.pro.R;
import com.cytatro.ux.BZDetailsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import k.n.p_2;
import k.n.w;
import k.n.x;
import k.n.y;
import k.n.z;

import m.e;
import m.i.a.a;
import m.i.a.l_2;
import m.i.b.g;
import m.i.b.h;
import m.i.b.i_2;

public final class SendReminderPreviewActivity extends BaseActivity {
    public static final SendReminderPreviewActivity EMPTY_INSTANCE = null;
    public SendReminderPreviewBinding binding;
    /**
     * The {@link PreviewViewModel} associated with this activity, scoped to the lifecycle of the activity.
     */
    public final m.b viewModel;

    /**
     * getViewModelStore() throws before the activity is attached to its application, so it is
     * wrapped here rather than called from the constructor.
     */
    static final class ViewModelStoreProvider extends h implements a<z> {
        final ComponentActivity activity;

        ViewModelStoreProvider(ComponentActivity componentActivity) {
            super(0);
            this.activity = componentActivity;
        }

        @Override
        public Object invoke() {
            z viewModelStore = activity.getViewModelStore();
            g.b(viewModelStore, "viewModelStore");
            return viewModelStore;
        }
    }

    static final class DefaultFactoryProvider extends h implements a<y.b> {
        final ComponentActivity activity;

        DefaultFactoryProvider(ComponentActivity componentActivity) {
            super(0);
            this.activity = componentActivity;
        }

        @Override
        public Object invoke() {
            y.b defaultViewModelProviderFactory = activity
                    .getDefaultViewModelProviderFactory();
            g.b(defaultViewModelProviderFactory, "defaultViewModelProviderFactory");
            return defaultViewModelProviderFactory;
        }
    }

    /**
     * Action 0 starts the preview animation, action 1 leaves the preview and opens the details screen.
     */
    static final class PreviewObserver extends h implements l_2<e, e> {
        final int action;
        final Object target;

        PreviewObserver(int action, Object target) {
            super(1);
            this.action = action;
            this.target = target;
        }

        @Override
        public final Object b(Object obj) {
            e unit = e.a;
            int currentAction = action;
            if (currentAction != 0) {
                if (currentAction != 1) {
                    // Only actions 0 and 1 are handled; any other value throws a
                    // NullPointerException.
                    throw null;
                }
                g.e((e) obj, "it");
                g.e("SendReminderPassPreview", "event");
                FirebaseAnalytics analytics = c.f.d.j.b.a.a(c.f.d.s.a.a);
                analytics.a_4.d(null, "SendReminderPassPreview", Bundle.EMPTY, false, true, null);
                ((SendReminderPreviewActivity) target).getPrefs().preferences.edit().putBoolean("show_send_reminder_preview", false).apply();
                // Started before finish() so the details screen replaces this one.
                BZDetailsActivity.Companion.start((SendReminderPreviewActivity) target, null, null);
                ((SendReminderPreviewActivity) target).finish();
                return unit;
            }
            g.e((e) obj, "it");
            SendReminderPreviewBinding previewBinding = ((SendReminderPreviewActivity) target).binding;
            if (previewBinding == null) {
                g.k("binding");
                throw null;
            }
            previewBinding.animationView.g();
            return unit;
        }
    }

    public SendReminderPreviewActivity() {
        DefaultFactoryProvider defaultFactoryProvider = new DefaultFactoryProvider(this);
        this.viewModel = new x<>(i_2.a(PreviewViewModel.class), new ViewModelStoreProvider(this), defaultFactoryProvider);
    }

    public static final class PreviewViewModel extends w {
        /**
         * Each mutable holder is exposed as the same object typed read-only, so only the view
         * model's side posts values.
         */
        public final p_2<Resource<e>> mutablePassPreview = new p_2<>();
        public final LiveData<Resource<e>> passPreview = mutablePassPreview;
        public final p_2<Resource<e>> mutableRefresh = new p_2<>();
        public final LiveData<Resource<e>> refresh = mutableRefresh;
        public final ScheduledExecutorService executor;

        public PreviewViewModel() {
            // One thread, so scheduled tasks never run at the same time.
            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
            g.d(service, "Executors.newSingleThreadScheduledExecutor()");
            executor = service;
        }

        @Override
        public void a() {
            // shutdown() alone would still run a pending delayed task, such as the refresh
            // scheduled for 900 ms, by the executor's default policy. shutdownNow() drops it and
            // interrupts a running one.
            executor.shutdown();
            executor.shutdownNow();
        }
    }

    public final PreviewViewModel getViewModel() {
        return (PreviewViewModel) viewModel.getValue();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before the layout is inflated, because views inflated earlier keep the old theme.
        setTheme(getPrefs().getAppTheme().getNoTitleBarTheme());
        ViewDataBinding contentBinding = k.j.d.e(this, R.layout.activity_send_reminder_preview);
        g.d(contentBinding, "DataBindingUtil.setConte…ty_send_reminder_preview)");
        this.binding = (SendReminderPreviewBinding) contentBinding;
        SendReminderPreviewBinding sendReminderPreviewBinding = this.binding;
        if (sendReminderPreviewBinding != null) {
            sendReminderPreviewBinding.setViewModel(getViewModel());
            SendReminderPreviewBinding sendReminderPreviewBinding2 = this.binding;
            if (sendReminderPreviewBinding2 != null) {
                setSupportActionBar(sendReminderPreviewBinding2.toolbar);
                k.b.c.a supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.o(true);
                }
                k.b.c.a supportActionBar2 = getSupportActionBar();
                if (supportActionBar2 != null) {
                    supportActionBar2.m(true);
                }
                k.b.c.a supportActionBar3 = getSupportActionBar();
                if (supportActionBar3 != null) {
                    supportActionBar3.n(R.drawable.ic_close_black_24px);
                }
                g.e("SendReminderShowPreview", "event");
                FirebaseAnalytics analytics = c.f.d.j.b.a.a(c.f.d.s.a.a);
                analytics.a_4.d(null, "SendReminderShowPreview", Bundle.EMPTY, false, true, null);
                // Scheduled again on every onCreate, also after a rotation, since the view model
                // and its executor outlive the activity instance. The task runs 900 ms later on
                // the executor's single thread, off the main thread.
                getViewModel().executor.schedule(new PreviewRefreshTask(getViewModel()), 900, TimeUnit.MILLISECONDS);
                // Refresh events start the animation (action 0); pass-preview events leave for the
                // details screen (action 1).
                getViewModel().refresh.e(this, new EventObserver<>(new PreviewObserver(0, this)));
                getViewModel().passPreview.e(this, new EventObserver<>(new PreviewObserver(1, this)));
                return;
            }
            g.k("binding");
            throw null;
        }
        g.k("binding");
        throw null;
    }
}
