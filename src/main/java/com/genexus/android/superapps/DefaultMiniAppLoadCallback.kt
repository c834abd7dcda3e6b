/*
 * Bridges a Mini App load task to a coroutine caller: each completed load is turned into an
 * ExternalApiResult and passed to the stored continuation as success, failure or wait. On the
 * first missing-scopes error it starts the scopes request in the activity and resumes with a wait
 * result. When the activity result returns, afterActivityResult puts in a fresh continuation and
 * loads again, so the next onComplete resumes that one instead. The hasAuthScopesErrorOccurred
 * flag makes scopes be requested at most once per callback instance.
 */
package com.genexus.android.superapps

import android.app.Activity

import com.genexus.android.core.base.application.OutputMessages
import com.genexus.android.core.base.metadata.loader.ApplicationCompatibilityChecker
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.superapps.security.MiniAppScopesRequestResult
import com.genexus.android.core.superapps.security.MiniAppTokenRequestResult
import com.genexus.android.core.tasking.OnCompleteListener
import com.genexus.android.core.tasking.Task

import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DefaultMiniAppLoadCallback(
    private val miniApp: MiniApp,
    private val options: LoadingOptions?,
    private val activity: Activity,
    private var continuation: Continuation<ExternalApiResult>
) : OnCompleteListener<Boolean?, LoadError?> {

    /**
     * Set on the first AUTHORIZATION_SCOPES error, so a second one fails with the result's
     * messages instead of asking again.
     */
    private var hasAuthScopesErrorOccurred = false

    fun afterActivityResult(requestCode: Int, resultCode: Int): ExternalApiResult {
        // Only a cancelled result for this request code fails without reloading; any other request
        // code or result code triggers a reload.
        if (requestCode == 76625 && resultCode == Activity.RESULT_CANCELED) {
            // The other app was cancelled, so loading fails.
            return failure(null);
        } else {
            // runBlocking holds the calling thread until onComplete resumes the new continuation,
            // so the caller gets the reload's outcome as the return value.
            return runBlocking(Dispatchers.IO) {
                suspendCoroutine { continuation ->
                    // Update continuation to ensure it is relative to the Activity Result
                    this@DefaultMiniAppLoadCallback.continuation = continuation
                    // Load the Mini App again after returning from the other app.
                    Services.SuperApps.load(miniApp, options)
                        .addOnCompleteListener(this@DefaultMiniAppLoadCallback)
                }
            }
        }
    }

    override fun onComplete(task: Task<Boolean?, LoadError?>) {
        var messages: OutputMessages? = null
        var executeHandleFailure = true

        if (task.isSuccessful) {
            this.onSuccess()
        } else {
            // AUTHORIZATION_TOKEN and a repeated scopes error fail with the extra's messages;
            // unlisted errors are logged and fail with null messages.
            when (task.getError()) {
                LoadError.AUTHORIZATION_TOKEN -> {
                    // The cast assumes this error's extra is a MiniAppTokenRequestResult; any
                    // other type throws ClassCastException.
                    messages = (task.getExtra() as MiniAppTokenRequestResult).messages
                }

                LoadError.AUTHORIZATION_SCOPES -> {

                    val result = task.getExtra() as MiniAppScopesRequestResult
                    if (hasAuthScopesErrorOccurred) {
                        messages = result.messages
                    } else {
                        // Ask for the missing scopes once and wait for the outcome
                        val missingScopes = result.scopes ?: ""
                        hasAuthScopesErrorOccurred = true

                        val requestScopesUI = Services.SuperApps.settings.miniAppRequestScopesUIObject
                        miniApp.securityManager.handleMissingScopes(activity, requestScopesUI, missingScopes)
                        executeHandleFailure = false
                        // Resumes the current caller with SUCCESS_WAIT, and the real outcome comes
                        // later through afterActivityResult's reload.
                        onWait()
                    }
                }

                LoadError.METADATA_SCHEME -> {
                    val unsupportedMetadataErrorMessage : String = ApplicationCompatibilityChecker.getUnsupportedMetadataErrorMessage(miniApp.getDefinition().getMetadataVersion());
                    Services.Device.runOnUiThread(Runnable {
                        Services.Messages.showErrorDialog(activity, unsupportedMetadataErrorMessage) { dialog, which ->
                            onFailure(null)
                        }
                    });
                    // Here the continuation is resumed only when the user dismisses the dialog, so
                    // clearing the flag avoids resuming it twice.
                    executeHandleFailure = false
                }

                else -> {
                    Services.Log.error("A '" + task.getError() + "' error occurred while loading Mini App")
                }
            }

            if (executeHandleFailure) {
                onFailure(messages)
            }
        }
    }

    private fun onSuccess() {
        continuation.resumeWith(Result.success(success()));
    }

    private fun onFailure(messages: OutputMessages?) {
        continuation.resumeWith(Result.success(failure(messages)));
    }

    private fun onWait()  {
        continuation.resumeWith(Result.success(waitResult()));
    }

    private fun success(): ExternalApiResult {
        return ExternalApiResult.SUCCESS_CONTINUE
    }

    private fun failure(messages: OutputMessages?): ExternalApiResult {
        return ExternalApiResult.failure(messages)
    }

    private fun waitResult(): ExternalApiResult {
        return ExternalApiResult.SUCCESS_WAIT
    }

}
