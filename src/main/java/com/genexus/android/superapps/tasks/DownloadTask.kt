/*
 * Runs the steps that get a MiniApp ready to load: reuse local metadata when present, otherwise
 * download it, verify its signature, validate its fields, check that its metadata scheme suits the
 * current render version, and make sure its dependencies are met. The flags taken from
 * LoadingOptions decide which checks run. Each step reports through onSuccess or onFailure, with a
 * LoadError naming the step that failed. When dependencies must first be installed, the result
 * arrives later through installationCallback.
 */
package com.genexus.android.superapps.tasks

import android.content.Context

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task
import com.genexus.android.miniapps.nativ3.MiniAppCompatibilityChecker
import com.genexus.android.superapps.security.SignatureVerifier

/**
 * Downloads a MiniApp's metadata and verifies it.
 */
open class DownloadTask constructor(private val context: Context, loadingOptions: LoadingOptions) : Task<Boolean, LoadError>(TAG) {

    /**
     * Set to the MiniApp being handled when download runs.
     */
    private var app: MiniApp? = null

    private val allowWebMiniApps: Boolean
    private val checkSignature: Boolean
    private val checkDependencies: Boolean
    /**
     * Turns the outcome of installing missing modules into this task's result, with a failure
     * becoming LoadError.DYNAMIC_DEPENDENCIES.
     */
    private val installationCallback = object : OnModuleInstallationCallback {
        override fun onModuleInstallationFailed(modules: List<String>) {
            onFailure(LoadError.DYNAMIC_DEPENDENCIES)
        }

        override fun onModuleInstallationSuccessful(modules: List<String>) {
            onSuccess(true)
        }
    }

    /**
     * Options left null default to allowing web MiniApps, checking signatures and skipping the
     * dependency check.
     */
    init {
        allowWebMiniApps = loadingOptions.allowWebMiniApps ?: true
        checkSignature = loadingOptions.checkSignature ?: true
        checkDependencies = loadingOptions.checkDependencies ?: false
    }

    /**
     * Downloads the MiniApp metadata, unless it's already available locally, and validates it.
     */
    fun download(miniApp: MiniApp) : Task<Boolean, LoadError> {
        execute {
            app = miniApp

            // A MiniApp already ready to launch or extract succeeds without downloading or any
            // verification, pointing compressedMetadata at the local file when one exists.
            if (miniApp.isReadyToLaunch() || miniApp.isReadyToExtract()) {
                miniApp.files.compressedMetadataLocalFile?.let {
                    miniApp.files.compressedMetadata = it
                }
                onSuccess(true)
                return@execute
            }

            if (!performDownload(miniApp)) {
                Services.Log.error(TAG, "MiniApp '${miniApp.appEntry}' metadata download failed.")
                onFailure(LoadError.DOWNLOAD)
                return@execute
            }

            if (!checkSignature) {
                Services.Log.warning(TAG, "MiniApp '${miniApp.appEntry}' signature verification process not run before loading")
            } else if (!miniApp.signing.isSignatureValid(SignatureVerifier(context))) {
                // A bad signature, and later an incompatible scheme, deletes the downloaded
                // metadata before failing; an information failure leaves the metadata in place.
                miniApp.files.deleteCompressedMetadata()
                Services.Log.error(TAG, "MiniApp '${miniApp.appEntry}' signature verification failed.")
                onFailure(LoadError.SIGNATURE)
                return@execute
            }

            if (!isValid(miniApp)) {
                Services.Log.error(TAG, "MiniApp '$miniApp' information is not valid.")
                onFailure(LoadError.INFORMATION)
                return@execute
            }

            if (!isMetadataCompatible(miniApp)) {
                miniApp.files.deleteCompressedMetadata()
                Services.Log.error(TAG, "MiniApp '$miniApp' metadata scheme is not compatible with the current Super App render version.")
                onFailure(LoadError.METADATA_SCHEME)
                return@execute
            }

            // Name, entry, services URL and downloaded version are saved only on this direct
            // success path; when dependencies are missing, installMissing starts and the result
            // waits for installationCallback.
            if (!checkDependencies || miniApp.dependencies.areMet()) {
                miniApp.preferences.saveName()
                miniApp.preferences.saveEntry()
                miniApp.preferences.saveServicesUrl()
                miniApp.updateDownloadedVersion()
                onSuccess(true)
            } else {
                miniApp.dependencies.installMissing(installationCallback)
            }
        }

        // Returns this task so callers can keep working with it.
        return this
    }

    /**
     * Overridable so subclasses can fetch metadata another way; returning false makes download
     * fail with LoadError.DOWNLOAD.
     */
    protected open fun performDownload(miniApp: MiniApp): Boolean = miniApp.files.downloadCompressedMetadata()

    private fun isMetadataCompatible(miniApp: MiniApp): Boolean {
        val result = MiniAppCompatibilityChecker(context).isApplicationCompatible(miniApp)
        return result.isSatisfactory
    }

    /**
     * Requires a non-empty id and metadata URL, plus a signature when signatures are checked and
     * an entry and API URI for native MiniApps, a version above zero, and no web MiniApp when
     * those are disallowed; a web MiniApp with version 3 and every string set still fails if
     * allowWebMiniApps is false.
     */
    private fun isValid(miniApp: MiniApp): Boolean {
        val parameters = ArrayList<String?>()
        parameters.add(miniApp.id)
        parameters.add(miniApp.metadataRemoteUrl)
        if (checkSignature) {
            parameters.add(miniApp.signature)
        }
        if (miniApp.type == MiniApp.Type.Native) {
            parameters.add(miniApp.appEntry)
            parameters.add(miniApp.apiUri)
        }

        return check(parameters) && miniApp.version > 0 && !(!allowWebMiniApps && miniApp.type == MiniApp.Type.Web)
    }

    /**
     * A null or empty string fails the check, while an empty list passes.
     */
    private fun check(parameters: List<String?>): Boolean = parameters.all { it?.isNotEmpty() == true }

    open class Builder(context: Context) : BaseBuilder<DownloadTask>(context) {
        override fun build(): DownloadTask {
            return DownloadTask(context, loadingOptions)
        }
    }

    companion object {
        private const val TAG = "MiniAppDownloading"
    }
}
