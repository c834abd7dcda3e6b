// Stand-in for the host runtime's metadata loader: definitions are JSON files, a mini app's in its own
// folder, the super app's under files/metadata.
package com.genexus.android.core.base.metadata.loader;

import android.content.Context;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.serialization.INodeObject;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.superapps.MiniApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;

public class MetadataLoader {
    public static INodeObject getDefinition(Context context, String name, GenexusApplication app) {
        return getDefinition(context, name, app, false);
    }

    public static INodeObject getDefinition(Context context, String name, GenexusApplication app, boolean optional) {
        File file = app instanceof MiniApp ? ((MiniApp) app).getFiles().get(name) : new File(context.getFilesDir(), "metadata/" + name);
        return getLocalFileDefinition(file, optional);
    }

    /** A mock application's files are extracted into the mini app's folder with its entry as prefix. */
    public static INodeObject getSuperAppMockDefinition(String name, MiniApp miniApp, GenexusApplication app, boolean optional) {
        return getLocalFileDefinition(miniApp.getFiles().get(app.getAppEntry() + name), optional);
    }

    public static INodeObject getLocalFileDefinition(File file, boolean optional) {
        try {
            return new INodeObject(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            if (!optional) Services.Log.error("Definition file '" + file + "' could not be read", e);
            return null;
        }
    }

    /** "<type>:<name>" gives "<name>". */
    public static String getObjectName(String name) {
        return name == null ? null : name.substring(name.indexOf(':') + 1);
    }
}
