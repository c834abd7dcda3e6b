// Stand-in for the dynamic features module, another module of the host: it only says that it started.
package com.genexus.android.dynamicfeatures

import android.content.Context
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.framework.GenexusModule

class DynamicFeaturesModule : GenexusModule {
    override fun initialize(context: Context) {
        Services.Log.debug("DynamicFeatures", "Dynamic features module started")
    }
}
