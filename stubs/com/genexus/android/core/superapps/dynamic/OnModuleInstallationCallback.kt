// Stand-in for the host runtime's dynamic module installation callback.
package com.genexus.android.core.superapps.dynamic

interface OnModuleInstallationCallback {
    fun onModuleInstallationFailed(modules: List<String>)
    fun onModuleInstallationSuccessful(modules: List<String>)
}
