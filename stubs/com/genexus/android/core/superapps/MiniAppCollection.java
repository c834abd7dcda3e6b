// Stand-in for the host runtime's mini app list, read from a search response (see README).
package com.genexus.android.core.superapps;

import com.genexus.android.core.base.services.Services;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;

public class MiniAppCollection extends ArrayList<MiniApp> {
    /** With skipInvalid, an item that cannot be read is left out; else the whole response is. */
    public static MiniAppCollection fromJSONArray(JSONArray array, boolean skipInvalid) {
        MiniAppCollection apps = new MiniAppCollection();
        for (int i = 0; i < array.length(); i++) {
            try {
                apps.add(MiniApp.fromJSON(array.getJSONObject(i)));
            } catch (JSONException e) {
                Services.Log.error("Invalid Mini App information", e);
                if (!skipInvalid) return null;
            }
        }
        return apps;
    }
}
