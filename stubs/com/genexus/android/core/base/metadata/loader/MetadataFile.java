// Stand-in for the host runtime's metadata file: the application's combined definitions, read by name.
package com.genexus.android.core.base.metadata.loader;

import android.content.Context;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.serialization.INodeObject;

public class MetadataFile {
    protected final Context context;
    protected final GenexusApplication application;

    public MetadataFile(Context context, GenexusApplication application) {
        this.context = context;
        this.application = application;
    }

    public INodeObject getDefinition(String name) {
        return MetadataLoader.getDefinition(context, name, application, true);
    }
}
