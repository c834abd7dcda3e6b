// Stand-in for the host runtime's security manager. Tokens and scopes come from the authorization server
// at the configured URL (or the super app object of that name, under the super app's services URL).
// The login information is kept in the application's shared preferences "<name>.Security".
package com.genexus.android.core.superapps.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import com.genexus.android.core.base.application.OutputMessages;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.common.ApplicationToken;
import com.genexus.android.core.superapps.OnApplicationTokenRequiredCallback;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class MiniAppSecurityManager {
    public static final String ACTION_OPEN_OBJECT = "com.genexus.android.core.OPEN_OBJECT";
    public static final int REQUEST_SCOPES = 76625;

    private final GenexusApplication application;

    public MiniAppSecurityManager(GenexusApplication application) { this.application = application; }

    private SharedPreferences login() {
        return Services.Application.appContext.getSharedPreferences(application.name + ".Security", Context.MODE_PRIVATE);
    }

    public String getAccessToken() { return login().getString("token", null); }
    public String getAccessTokenType() { return login().getString("tokenType", null); }

    public void setAccessToken(String type, String token) {
        login().edit().putString("tokenType", type).putString("token", token).commit();
    }

    public void clearLoginInformation() { setAccessToken(null, null); }

    public ApplicationToken getTokenFromCallback(OnApplicationTokenRequiredCallback callback) {
        return callback != null ? callback.getApplicationToken() : null;
    }

    /** The stand-in's tokens do not expire. */
    public void configureTokenExpiredCallback(Uri url, String object, OnApplicationTokenRequiredCallback callback) { }

    public MiniAppScopesRequestResult checkScopes(Uri url, String object, String tokenType, String token) {
        JSONObject response = request(url, object, tokenType, token);
        if (response == null) return new MiniAppScopesRequestResult(false, null, messages("Scopes could not be checked"));
        return new MiniAppScopesRequestResult(response.optBoolean("allowed"), response.optString("missing", null), messages(response.optString("message")));
    }

    public MiniAppTokenRequestResult retrieveToken(Uri url, String object, String tokenType, String token) {
        JSONObject response = request(url, object, tokenType, token);
        if (response == null) return new MiniAppTokenRequestResult(null, messages("Token could not be retrieved"));
        ApplicationToken result = new ApplicationToken(response.optString("token_type"), response.optString("access_token"));
        return new MiniAppTokenRequestResult(result, messages(response.optString("message")));
    }

    /** Opens the super app object that asks for the missing scopes; its result comes back with REQUEST_SCOPES. */
    public void handleMissingScopes(Activity activity, String uiObject, String scopes) {
        activity.startActivityForResult(new Intent(ACTION_OPEN_OBJECT).putExtra("object", uiObject).putExtra("scopes", scopes), REQUEST_SCOPES);
    }

    public void handleNotAuthorized(Context context, String objectName) {
        context.startActivity(new Intent(ACTION_OPEN_OBJECT).putExtra("object", objectName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private JSONObject request(Uri url, String object, String tokenType, String token) {
        String address = url != null && !url.toString().isEmpty() ? url.toString() : Services.Application.getMain().UriMaker.rootUrl + "/" + object;
        Map<String, String> headers = new HashMap<>();
        if (token != null) headers.put("Authorization", tokenType + " " + token);
        return Services.HttpService.getJSONFromUrl(application, address, headers);
    }

    private static OutputMessages messages(String message) {
        return new OutputMessages(message.isEmpty() ? Collections.emptyList() : Collections.singletonList(message));
    }
}
