// Stand-in for the host runtime's application loader: main object properties, the metadata steps, then main.
package com.genexus.android.core.base.metadata.loader;

import android.content.Context;
import android.content.Intent;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.metadata.loader.steps.MetadataInfoLoadStep;
import com.genexus.android.core.base.serialization.INodeObject;
import com.genexus.android.core.base.services.Services;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ApplicationLoader {
    protected final GenexusApplication application;
    protected Context appContext;

    public ApplicationLoader(GenexusApplication application) { this.application = application; }

    /** A step that throws makes the load fail. */
    public LoadResult loadApplication(Context context, Intent intent, Runnable onProgress) {
        appContext = context;
        try {
            return loadApplication();
        } catch (RuntimeException e) {
            Services.Log.error("Application '" + application.getAppEntry() + "' could not be loaded", e);
            return LoadResult.result(LoadResult.RESULT_ERROR);
        }
    }

    protected LoadResult loadApplication() {
        loadMainObjectProperties(appContext, application);
        loadMetadata(appContext, application);
        initializeMain();
        return LoadResult.result(LoadResult.RESULT_OK);
    }

    protected void loadMainObjectProperties(Context context, GenexusApplication app) {
        app.mainProperties = getPropertiesFileObject(context, app, ".properties");
    }

    protected void loadMetadata(Context context, GenexusApplication app) {
        MetadataFile metadataFile = getMetadataFile(context, app);
        for (MetadataLoadStep step : getMetadataLoadSteps(context, app, metadataFile)) step.load();
    }

    protected void initializeMain() { application.getDefinition().setLoaded(true); }

    protected INodeObject getPropertiesFileObject(Context context, GenexusApplication app, String key) {
        return MetadataLoader.getDefinition(context, app.getAppEntry().toLowerCase(Locale.ROOT) + key, app, true);
    }

    protected MetadataFile getMetadataFile(Context context, GenexusApplication app) { return new MetadataFile(context, app); }

    protected List<? extends MetadataLoadStep> getMetadataLoadSteps(Context context, GenexusApplication app, MetadataFile metadataFile) {
        return Collections.singletonList(new MetadataInfoLoadStep(context, app));
    }
}
