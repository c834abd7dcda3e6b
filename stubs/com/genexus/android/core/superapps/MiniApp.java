// Stand-in for the host runtime's mini app. Its files live in files/miniapps/<id>, its preferences in the
// shared preferences "MiniApp.<id>", and the ids of the saved ones in "MiniApps".
package com.genexus.android.core.superapps;

import android.content.Context;
import android.content.SharedPreferences;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.metadata.loader.MetadataLoader;
import com.genexus.android.core.base.metadata.loader.steps.MetadataInfoLoadStep;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.base.services.UrlBuilder;
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniApp extends GenexusApplication implements Cloneable {
    public enum Type { Native, Web }

    public String id;
    public int version;
    public Type type = Type.Native;
    public String signature;
    public String metadataRemoteUrl;
    public boolean secure;
    public List<String> modules = new ArrayList<>();
    private File compressedMetadata;
    private File compressedMockMetadata;

    public MiniApp(String id, int version) {
        this.id = id;
        this.version = version;
    }

    public static MiniApp fromJSON(JSONObject json) throws JSONException {
        MiniApp app = new MiniApp(json.getString("id"), json.optInt("version"));
        app.name = json.optString("name");
        app.appEntry = json.optString("entry", null);
        app.apiUri = json.optString("servicesUrl", null);
        app.UriMaker = app.apiUri != null ? new UrlBuilder(app.apiUri) : null;
        app.metadataRemoteUrl = json.optString("metadataUrl", null);
        app.signature = json.optString("signature", null);
        app.type = "web".equals(json.optString("type")) ? Type.Web : Type.Native;
        app.secure = json.optBoolean("secure");
        JSONArray dependencies = json.optJSONArray("dependencies");
        for (int i = 0; dependencies != null && i < dependencies.length(); i++) app.modules.add(dependencies.getString(i));
        return app;
    }

    /** The mini apps whose preferences were saved on this device. */
    public static List<MiniApp> getCached() {
        List<MiniApp> apps = new ArrayList<>();
        for (String id : registry().getStringSet("ids", new HashSet<>())) {
            SharedPreferences prefs = preferences(id);
            MiniApp app = new MiniApp(id, prefs.getInt("downloadedVersion", 0));
            app.name = prefs.getString("name", null);
            app.appEntry = prefs.getString("entry", null);
            app.type = Type.valueOf(prefs.getString("type", Type.Native.name()));
            app.apiUri = prefs.getString("servicesUrl", null);
            app.UriMaker = app.apiUri != null ? new UrlBuilder(app.apiUri) : null;
            apps.add(app);
        }
        return apps;
    }

    private static SharedPreferences registry() {
        return Services.Application.appContext.getSharedPreferences("MiniApps", Context.MODE_PRIVATE);
    }

    private static SharedPreferences preferences(String id) {
        return Services.Application.appContext.getSharedPreferences("MiniApp." + id, Context.MODE_PRIVATE);
    }

    private void register(boolean add) {
        Set<String> ids = new HashSet<>(registry().getStringSet("ids", new HashSet<>()));
        if (add) ids.add(id); else ids.remove(id);
        registry().edit().putStringSet("ids", ids).commit();
    }

    /** Deletes the mini app's files and preferences. */
    public void remove() {
        getFiles().delete(name -> true);
        preferences(id).edit().clear().commit();
        register(false);
    }

    public boolean isSecure() { return secure; }

    public boolean isReadyToExtract() { return getFiles().getCompressedMetadataLocalFile() != null; }

    public boolean isReadyToLaunch() {
        return getPreferences().getDownloadedVersion() == version && (type == Type.Web
            || getFiles().get(MetadataInfoLoadStep.getVersioningFileNameWithPlatformSuffix(this)).exists()
            || getFiles().get(MetadataInfoLoadStep.getVersioningFileNameWithoutPlatformSuffix(this)).exists());
    }

    public void updateDownloadedVersion() { preferences(id).edit().putInt("downloadedVersion", version).commit(); }

    public Files getFiles() { return new Files(); }
    public Preferences getPreferences() { return new Preferences(); }
    public Signing getSigning() { return new Signing(); }
    public Dependencies getDependencies() { return new Dependencies(); }

    @Override
    public MiniApp clone() {
        try {
            return (MiniApp) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public class Files {
        private File directory() {
            File directory = new File(Services.Application.appContext.getFilesDir(), "miniapps/" + id);
            directory.mkdirs();
            return directory;
        }

        public File get(String name) { return new File(directory(), name); }

        public File getCompressedMetadata() { return compressedMetadata; }
        public void setCompressedMetadata(File file) { compressedMetadata = file; }
        public File getCompressedMockMetadata() { return compressedMockMetadata; }

        public File getCompressedMetadataLocalFile() {
            File file = get("metadata_" + version + ".zip");
            return file.exists() ? file : null;
        }

        public boolean downloadCompressedMetadata() { return downloadCompressedMetadataTo(String.valueOf(version)); }

        public boolean downloadCompressedMetadataTo(String name) {
            File file = get("metadata_" + name + ".zip");
            if (!Services.HttpService.download(metadataRemoteUrl, file)) return false;
            compressedMetadata = file;
            return true;
        }

        public boolean downloadCompressedMockMetadata(String name) {
            File file = get(name + ".mock.zip");
            if (!Services.HttpService.download(UriMaker.getApplicationMetadataUrl(name), file)) return false;
            compressedMockMetadata = file;
            return true;
        }

        public void deleteCompressedMetadata() { if (compressedMetadata != null) compressedMetadata.delete(); }
        public void deleteCompressedMockMetadata() { if (compressedMockMetadata != null) compressedMockMetadata.delete(); }
        public void deleteExtractedByPrefix(String prefix) { delete(name -> name.startsWith(prefix)); }
        public void deleteExtractedBySuffix(String suffix) { delete(name -> name.endsWith(suffix)); }

        private void delete(Predicate<String> filter) {
            File[] files = directory().listFiles();
            for (int i = 0; files != null && i < files.length; i++) if (filter.test(files[i].getName())) files[i].delete();
        }

        public void readProperties(boolean allowGAMLogin) {
            mainProperties = MetadataLoader.getDefinition(Services.Application.appContext, appEntry.toLowerCase(Locale.ROOT) + ".properties", MiniApp.this, true);
        }
    }

    public class Preferences {
        private SharedPreferences prefs() { return preferences(id); }

        public void saveName() {
            prefs().edit().putString("name", name).commit();
            register(true);
        }

        public void saveEntry() { prefs().edit().putString("entry", appEntry).putString("type", type.name()).commit(); }
        public void saveServicesUrl() { prefs().edit().putString("servicesUrl", apiUri).commit(); }
        public void setLastUsedNow() { prefs().edit().putLong("lastUsed", System.currentTimeMillis()).commit(); }
        public long getLastUsed() { return prefs().getLong("lastUsed", 0); }
        public int getDownloadedVersion() { return prefs().getInt("downloadedVersion", 0); }
        public int getExtractedMockVersion() { return prefs().getInt("extractedMockVersion", 0); }
        public void setExtractedMockVersion(int value) { prefs().edit().putInt("extractedMockVersion", value).commit(); }
    }

    public class Signing {
        public boolean isSignatureValid(Verifier verifier) { return verifier.verify(compressedMetadata, signature); }
    }

    public interface Verifier {
        boolean verify(File data, String signature);
    }

    /** The stand-in has no module store: missing modules never install. */
    public class Dependencies {
        public boolean areMet() { return modules.isEmpty(); }
        public void installMissing(OnModuleInstallationCallback callback) { callback.onModuleInstallationFailed(modules); }
        public void initialize() { }
    }
}
