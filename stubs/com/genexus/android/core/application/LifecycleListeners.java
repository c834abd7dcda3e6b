// Stand-in for the host runtime's lifecycle listener types.
package com.genexus.android.core.application;

import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.services.IApplication;
import com.genexus.android.core.superapps.MiniAppStopReason;

public interface LifecycleListeners {
    interface MiniApp {
        void onMiniAppCreated(com.genexus.android.core.superapps.MiniApp miniApp);
        void onMiniAppStarted(com.genexus.android.core.superapps.MiniApp miniApp);
        void onMiniAppResumed(com.genexus.android.core.superapps.MiniApp miniApp);
        void onMiniAppPaused(com.genexus.android.core.superapps.MiniApp miniApp, GenexusApplication superApp);
        void onMiniAppStopped(com.genexus.android.core.superapps.MiniApp miniApp, MiniAppStopReason reason);
        void onMiniAppException(com.genexus.android.core.superapps.MiniApp miniApp, Throwable t);
    }

    interface MetadataLoading {
        void onMetadataLoadFinished(IApplication application);
    }
}
