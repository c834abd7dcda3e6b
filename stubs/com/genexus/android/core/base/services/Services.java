// Stand-in for the host runtime's service locator. The host sets Application.appContext and Application.main;
// SuperApps is connected by the module.
package com.genexus.android.core.base.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.superapps.MiniApp;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Services {
    public static final LogService Log = new LogService();
    public static IApplication Application = new IApplication();
    public static ISuperApps SuperApps;
    public static final HttpClient HttpService = new HttpClient();
    public static final DeviceService Device = new DeviceService();
    public static final MessagesService Messages = new MessagesService();
    public static final PermissionsService Permissions = new PermissionsService();
    public static final PreferencesService Preferences = new PreferencesService();
    public static final AnalyticsService Analytics = new AnalyticsService();

    public static class LogService {
        private static final String TAG = "SuperApps";

        public void debug(String tag, String message) { android.util.Log.d(tag, message); }
        public void warning(String message) { warning(TAG, message); }
        public void warning(String tag, String message) { android.util.Log.w(tag, message); }
        public void error(String message) { error(TAG, message); }
        public void error(Throwable t) { error(TAG, String.valueOf(t.getMessage()), t); }
        public void error(String message, Throwable t) { error(TAG, message, t); }
        public void error(String tag, String message) { android.util.Log.e(tag, message); }
        public void error(String tag, String message, Throwable t) { android.util.Log.e(tag, message, t); }
    }

    public static class HttpClient {
        private byte[] get(String url, Map<String, String> headers) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) headers.forEach(connection::setRequestProperty);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream input = connection.getInputStream()) {
                    return input.readAllBytes();
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.error("Request to '" + url + "' failed", e);
                return null;
            }
        }

        public JSONObject getJSONFromUrl(GenexusApplication app, String url) { return getJSONFromUrl(app, url, null); }

        public JSONObject getJSONFromUrl(GenexusApplication app, String url, Map<String, String> headers) {
            Object json = getJSON(url, headers);
            return json instanceof JSONObject ? (JSONObject) json : null;
        }

        public JSONArray getJSONArrayFromUrl(GenexusApplication app, String url, Map<String, String> headers) {
            Object json = getJSON(url, headers);
            return json instanceof JSONArray ? (JSONArray) json : null;
        }

        private Object getJSON(String url, Map<String, String> headers) {
            byte[] body = get(url, headers);
            try {
                return body != null ? new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue() : null;
            } catch (JSONException e) {
                return null;
            }
        }

        public boolean download(String url, File file) {
            byte[] body = url != null ? get(url, null) : null;
            try {
                if (body != null) Files.write(file.toPath(), body);
                return body != null;
            } catch (IOException e) {
                file.delete();
                return false;
            }
        }

        /** The version published at the mini app's metadata version URL, or the given one when none is. */
        public int getRemoteMetadataVersion(MiniApp miniApp, int currentVersion) {
            JSONObject response = getJSONFromUrl(miniApp, miniApp.UriMaker.getMetadataVersionUrl());
            return response != null && response.has("version") ? response.optInt("version") : currentVersion;
        }
    }

    public static class DeviceService {
        public void runOnUiThread(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
    }

    public static class MessagesService {
        public void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener onDismiss) {
            new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, onDismiss).show();
        }
    }

    public static class PermissionsService {
        public boolean checkSelfPermissions(String... permissions) {
            for (String permission : permissions)
                if (Application.appContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
            return true;
        }
    }

    public static class PreferencesService {
        public IAppPreferences getAppPreferences(GenexusApplication app, String name) {
            return new IAppPreferences(Application.appContext.getSharedPreferences(app.name + "." + name, Context.MODE_PRIVATE));
        }

        public void deleteAppPreferences(GenexusApplication app, String name) {
            Application.appContext.deleteSharedPreferences(app.name + "." + name);
        }
    }

    /** Keeps what would be reported, in memory. */
    public static class AnalyticsService {
        public final Crashlytics crashlytics = new Crashlytics();
        public final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

        public void onException(Throwable t) { exceptions.add(t); }
    }

    public static class Crashlytics {
        public final Map<String, Object> keys = new ConcurrentHashMap<>();

        public void setCustomKey(String key, Object value) { keys.put(key, value); }
    }
}
