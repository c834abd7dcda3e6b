// Stand-in for the host runtime's super app settings, which the module provides.
package com.genexus.android.core.base.services.superapps;

import com.genexus.android.core.superapps.LoadingOptions;

public interface ISuperAppSettings {
    String getId();
    int getVersion();
    boolean getCatchUnhandledExceptions();
    boolean getCheckDynamicDependencies();
    String getMiniAppNotAuthorizedUIObject();
    String getMiniAppRequestScopesUIObject();
    /** The options that fill what a load leaves unset. */
    LoadingOptions getLoadingOptions();
}
