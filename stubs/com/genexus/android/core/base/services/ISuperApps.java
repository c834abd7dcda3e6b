// Stand-in for the host runtime's super apps service, which the module provides.
package com.genexus.android.core.base.services;

import android.app.Activity;
import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi;
import com.genexus.android.core.base.services.superapps.ISuperAppSettings;
import com.genexus.android.core.superapps.LoadingOptions;
import com.genexus.android.core.superapps.MiniApp;
import com.genexus.android.core.superapps.MiniAppCollection;
import com.genexus.android.core.superapps.MiniAppStopReason;
import com.genexus.android.core.superapps.errors.LoadError;
import com.genexus.android.core.superapps.errors.SearchError;
import com.genexus.android.core.superapps.security.MiniAppPermissions;
import com.genexus.android.core.tasking.Task;
import java.util.List;

public interface ISuperApps {
    ISuperAppSettings getSettings();
    void setSettings(ISuperAppSettings settings);
    SuperAppApi getApi();
    void setApi(SuperAppApi api);
    Task<Boolean, LoadError> load(MiniApp miniApp, LoadingOptions options);
    Task<MiniAppCollection, SearchError> search(String url);
    void exit(Activity activity);
    void exit(Activity activity, MiniAppStopReason reason);
    List<MiniApp> getCachedMiniApps();
    MiniAppPermissions getPermissions();
    ISuperAppsPrototyping getPrototyping();
}
