// Stand-in for the host runtime's startup presenter: runs the loader off the main thread, reports the load,
// then finishApplicationLoad tells the lifecycle that the mini app started. A failed load closes the screen.
package com.genexus.android.core.init;

import android.content.Intent;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.metadata.loader.LoadResult;
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep;
import com.genexus.android.core.base.metadata.loader.steps.MetadataInfoLoadStep;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.superapps.MiniApp;
import java.util.ArrayList;
import java.util.List;

public class RegularStartupPresenter implements StartupContract.Presenter {
    protected final GenexusApplication application;
    protected final RegularStartupContract.View view;

    public RegularStartupPresenter(GenexusApplication application, RegularStartupContract.View view, boolean handleDeepLink) {
        this.application = application;
        this.view = view;
    }

    @Override
    public void onCreate(Intent intent) {
        new Thread(() -> {
            onApplicationLoadStarted();
            if (getLoader(application).load().isSatisfactory()) {
                onApplicationLoadFinished();
                finishApplicationLoad();
            } else {
                view.closeStartupScreen();
            }
        }, "Startup").start();
    }

    @Override
    public void onNewIntent(Intent intent) { }

    public void onInitializationUpdateNeeded(String appStoreUrl) { Services.Log.warning("An update is needed: " + appStoreUrl); }
    public void onInitializationInvalidUrl() { Services.Log.error("Invalid services URL"); }
    public void onInitializationSuccessfulWithWarning(String infoMessage) { Services.Log.warning(infoMessage); }
    public void onApplicationLoadStarted() { Services.Log.debug("Startup", "Loading '" + application.name + "'"); }
    public void onApplicationLoadFinished() { Services.Log.debug("Startup", "Loaded '" + application.name + "'"); }

    public IStartupLoader getLoader(GenexusApplication application) {
        return () -> {
            for (MetadataLoadStep step : getLoadSteps()) step.load();
            return LoadResult.result(LoadResult.RESULT_OK);
        };
    }

    public List<MetadataLoadStep> getLoadSteps() {
        List<MetadataLoadStep> steps = new ArrayList<>();
        steps.add(new MetadataInfoLoadStep(Services.Application.appContext, application));
        return steps;
    }

    public void finishApplicationLoad() {
        if (application instanceof MiniApp) Services.Application.lifecycle.notifyMiniApplicationStarted((MiniApp) application);
    }
}
