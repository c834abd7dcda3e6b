// Stand-in for the host runtime's metadata info step: reads the versioning file into the metadata version.
package com.genexus.android.core.base.metadata.loader.steps;

import android.content.Context;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep;
import com.genexus.android.core.base.metadata.loader.MetadataLoader;
import com.genexus.android.core.base.serialization.INodeObject;
import java.util.Locale;

public class MetadataInfoLoadStep implements MetadataLoadStep {
    private final Context context;
    private final GenexusApplication application;

    public MetadataInfoLoadStep(Context context, GenexusApplication application) {
        this.context = context;
        this.application = application;
    }

    @Override
    public void load() {
        INodeObject versions = getVersionsFileObject(context, application, getExtractedFileName(getVersioningFileNameWithPlatformSuffix(application)), true);
        if (versions == null)
            versions = getVersionsFileObject(context, application, getExtractedFileName(getVersioningFileNameWithoutPlatformSuffix(application)), false);
        if (versions != null)
            application.getDefinition().setMetadataVersion(versions.optInt("version"));
    }

    protected String getExtractedFileName(String originalName) { return originalName; }

    protected INodeObject getVersionsFileObject(Context context, GenexusApplication application, String data, boolean optional) {
        return MetadataLoader.getDefinition(context, data, application, optional);
    }

    public static String getVersioningFileNameWithoutPlatformSuffix(GenexusApplication application) {
        return application.getAppEntry().toLowerCase(Locale.ROOT) + "_versioning";
    }

    public static String getVersioningFileNameWithPlatformSuffix(GenexusApplication application) {
        return getVersioningFileNameWithoutPlatformSuffix(application) + "_android";
    }
}
