/*
 * Builds LoadingOptions whose security options carry a callback that supplies the host app's own
 * access token whenever a Mini App load needs an application token. The token type and value are
 * read from the app's security manager each time the callback runs, not when the options are
 * built.
 */
package com.genexus.android.superapps

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.common.ApplicationToken
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.LoadingSecurityOptions
import com.genexus.android.core.superapps.OnApplicationTokenRequiredCallback

object LoadingOptionsWithSuperAppToken {

    fun get(app: GenexusApplication): LoadingOptions {
        val callback = object : OnApplicationTokenRequiredCallback {
            override fun getApplicationToken(): ApplicationToken {
                val superappTokenType = app.securityManager.accessTokenType;
                val superappToken = app.securityManager.accessToken;
                return ApplicationToken(superappTokenType, superappToken);
            }
        }

        val securityOptions = LoadingSecurityOptions.Builder()
            .withAuthTokenRetrievalCallback(callback)
            .build()

        return LoadingOptions.Builder().withSecurityOptions(securityOptions).build();
    }
}
