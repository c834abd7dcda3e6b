// Stand-in for the host runtime's application preferences, over SharedPreferences.
package com.genexus.android.core.base.services;

import android.content.SharedPreferences;
import java.util.Map;

public class IAppPreferences {
    private final SharedPreferences prefs;

    public IAppPreferences(SharedPreferences prefs) { this.prefs = prefs; }

    public Map<String, ?> all() { return prefs.getAll(); }
    public void setBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).commit(); }
    public void setInt(String key, int value) { prefs.edit().putInt(key, value).commit(); }
    public void setLong(String key, long value) { prefs.edit().putLong(key, value).commit(); }
    public void setString(String key, String value) { prefs.edit().putString(key, value).commit(); }
    public void clear() { prefs.edit().clear().commit(); }
}
