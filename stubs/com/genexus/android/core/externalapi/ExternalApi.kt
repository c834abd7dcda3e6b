// Stand-in for the host runtime's external API mechanism: an API registers named methods, which the host calls
// with parameters, getting a result (suspending while one waits), and hands on activity results.
package com.genexus.android.core.externalapi

import android.app.Activity
import android.content.Intent
import com.genexus.android.core.base.application.OutputMessages

open class ExternalApi(protected val activity: Activity) {
    private val methods = HashMap<String, suspend (List<Any?>) -> ExternalApiResult>()

    protected fun addMethodHandler(name: String, handler: suspend (List<Any?>) -> ExternalApiResult) {
        methods[name] = handler
    }

    suspend fun execute(name: String, parameters: List<Any?>): ExternalApiResult =
        methods[name]?.invoke(parameters) ?: throw IllegalArgumentException("Unknown method '$name'")

    open fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?, methodName: String?): ExternalApiResult =
        ExternalApiResult.SUCCESS_CONTINUE
}

class ExternalApiDefinition(val name: String, val implementation: Class<out ExternalApi>)

object ExternalApiFactory {
    private val apis = HashMap<String, ExternalApiDefinition>()

    fun addApi(definition: ExternalApiDefinition) { apis[definition.name] = definition }

    fun createInstance(name: String, activity: Activity): ExternalApi? =
        apis[name]?.implementation?.getConstructor(Activity::class.java)?.newInstance(activity)
}

class ExternalApiResult(val isSuccess: Boolean, val isWait: Boolean, val value: Any?, val messages: OutputMessages?) {
    companion object {
        val SUCCESS_CONTINUE = ExternalApiResult(true, false, null, null)
        val SUCCESS_WAIT = ExternalApiResult(true, true, null, null)

        fun success(value: Any?) = ExternalApiResult(true, false, value, null)
        fun failure(messages: OutputMessages?) = ExternalApiResult(false, false, null, messages)
    }
}
