// Stand-in for the host runtime's definition steps (server info, themes, resources...): each reads its
// definition file through an overridable lookup into the application's definition.
package com.genexus.android.core.base.metadata.loader.steps;

import android.content.Context;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.metadata.loader.MetadataFile;
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep;
import com.genexus.android.core.base.metadata.loader.MetadataLoader;
import com.genexus.android.core.base.serialization.INodeObject;

public class DefinitionLoadStep implements MetadataLoadStep {
    private final Context context;
    private final MetadataFile metadataFile;
    protected final GenexusApplication application;
    private final String name;

    public DefinitionLoadStep(Context context, GenexusApplication application, String name) {
        this(context, null, application, name);
    }

    /** Steps given a metadata file read their definition from it. */
    public DefinitionLoadStep(Context context, MetadataFile metadataFile, GenexusApplication application, String name) {
        this.context = context;
        this.metadataFile = metadataFile;
        this.application = application;
        this.name = name;
    }

    @Override
    public void load() {
        INodeObject definition = metadataFile != null ? metadataFile.getDefinition(name) : getDefinitionFileObject(context, application, name);
        if (definition != null) application.getDefinition().put(name, definition);
    }

    protected INodeObject getDefinitionFileObject(Context context, GenexusApplication application, String name) {
        return MetadataLoader.getDefinition(context, name, application, true);
    }
}
