// Stand-in for the host runtime's compatibility check: the metadata version against the one this host supports.
package com.genexus.android.core.base.metadata.loader;

import android.content.Context;
import com.genexus.android.core.base.metadata.GenexusApplication;

public class ApplicationCompatibilityChecker {
    public static final int SUPPORTED_METADATA_VERSION = 1;

    protected final Context context;

    public ApplicationCompatibilityChecker(Context context) { this.context = context; }

    public LoadResult isApplicationCompatible(GenexusApplication application) {
        try {
            return beforeCheck(application) ? checkApplication(application) : LoadResult.result(LoadResult.RESULT_METADATA_SCHEME);
        } finally {
            afterCheck(application);
        }
    }

    protected boolean beforeCheck(GenexusApplication application) { return true; }

    protected LoadResult checkApplication(GenexusApplication application) {
        Integer version = application.getDefinition().getMetadataVersion();
        boolean supported = version != null && version <= SUPPORTED_METADATA_VERSION;
        return LoadResult.result(supported ? LoadResult.RESULT_OK : LoadResult.RESULT_METADATA_SCHEME);
    }

    protected void afterCheck(GenexusApplication application) { }

    public static String getUnsupportedMetadataErrorMessage(Integer version) {
        return "Metadata version " + version + " is newer than the supported version " + SUPPORTED_METADATA_VERSION;
    }
}
