// Stand-in for the host runtime's application service: the super app, the running mini app and the lifecycle.
package com.genexus.android.core.base.services;

import android.content.Context;
import com.genexus.android.core.application.LifecycleListeners;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.common.IntentHelper;
import com.genexus.android.core.common.security.ApplicationSessionEvent;
import com.genexus.android.core.common.security.OnApplicationSessionUpdatedListener;
import com.genexus.android.core.superapps.MiniApp;
import com.genexus.android.core.superapps.MiniAppStopReason;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IApplication {
    public Context appContext;
    public GenexusApplication main;
    public final Lifecycle lifecycle = new Lifecycle();
    public final ServicesLinker servicesLinker = new ServicesLinker();
    private MiniApp miniApp;

    public GenexusApplication getMain() { return main; }
    public synchronized MiniApp getMiniApp() { return miniApp; }

    public synchronized void setMiniApp(MiniApp miniApp) {
        this.miniApp = miniApp;
        IntentHelper.instances.add(miniApp.name);
    }

    public synchronized void unloadMiniApp() { miniApp = null; }

    public static class ServicesLinker {
        public void connectSuperApps(ISuperApps superApps) { Services.SuperApps = superApps; }
    }

    public class Lifecycle {
        private final List<LifecycleListeners.MetadataLoading> metadataListeners = new CopyOnWriteArrayList<>();
        private final List<LifecycleListeners.MiniApp> miniAppListeners = new CopyOnWriteArrayList<>();
        private final List<OnApplicationSessionUpdatedListener> sessionListeners = new CopyOnWriteArrayList<>();

        public void registerOnMetadataLoadFinished(LifecycleListeners.MetadataLoading l) { metadataListeners.add(l); }
        public void unregisterOnMetadataLoadFinished(LifecycleListeners.MetadataLoading l) { metadataListeners.remove(l); }
        public void registerMiniApplicationLifecycleListener(LifecycleListeners.MiniApp l) { miniAppListeners.add(l); }
        public void unregisterMiniApplicationLifecycleListener(LifecycleListeners.MiniApp l) { miniAppListeners.remove(l); }
        public void registerOnApplicationSessionUpdatedListener(OnApplicationSessionUpdatedListener l) { sessionListeners.add(l); }

        public void notifyMetadataLoadFinished() {
            for (LifecycleListeners.MetadataLoading l : metadataListeners) l.onMetadataLoadFinished(IApplication.this);
        }

        public void notifyMiniApplicationStarted(MiniApp app) {
            for (LifecycleListeners.MiniApp l : miniAppListeners) l.onMiniAppStarted(app);
        }

        public void notifyMiniApplicationStopped(MiniApp app, MiniAppStopReason reason) {
            for (LifecycleListeners.MiniApp l : miniAppListeners) l.onMiniAppStopped(app, reason);
        }

        public void notifyMiniApplicationException(MiniApp app, Throwable t) {
            for (LifecycleListeners.MiniApp l : miniAppListeners) l.onMiniAppException(app, t);
        }

        public void notifyApplicationSessionUpdated(ApplicationSessionEvent event) {
            for (OnApplicationSessionUpdatedListener l : sessionListeners) l.onApplicationSessionUpdated(event);
        }
    }
}
