// Stand-in for the host runtime's record of the permissions granted to each mini app.
package com.genexus.android.core.superapps.security;

import android.content.Context;
import android.content.SharedPreferences;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.superapps.MiniApp;

public class MiniAppPermissions {
    private SharedPreferences prefs() {
        return Services.Application.appContext.getSharedPreferences("MiniAppPermissions", Context.MODE_PRIVATE);
    }

    public boolean check(MiniApp miniApp, String permission) { return prefs().getBoolean(miniApp.id + ":" + permission, false); }

    public void set(MiniApp miniApp, String permission, boolean granted) {
        prefs().edit().putBoolean(miniApp.id + ":" + permission, granted).commit();
    }
}
