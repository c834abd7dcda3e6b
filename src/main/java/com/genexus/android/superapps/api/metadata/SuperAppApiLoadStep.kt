/*
 * Reads the super app API metadata file and registers two results with Services.SuperApps: an API
 * built from method mappings, events and variables, and settings built from the file's properties
 * node. load gets the node object through the overridable getSuperAppApiFileObject, parses the
 * definition and then extracts the properties. When no file object is returned, load stops before
 * either value is replaced. Every method mapping needs a named external and a named implementation
 * side, or loading throws.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.ObjectParameterDefinition
import com.genexus.android.core.base.metadata.VariableDefinition
import com.genexus.android.core.base.metadata.VariableDefinitionList
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.WorkWithMetadataLoader
import com.genexus.android.core.base.metadata.superapp.api.GXSuperAppApiDefinition
import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod.Definition
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod.Event
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod.Implementation
import com.genexus.android.core.base.serialization.INodeCollection
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.superapps.configuration.SuperAppSettings

open class SuperAppApiLoadStep(
    private val app: GenexusApplication,
    private val context: Context
) : MetadataLoadStep {
    override fun load() {
        // A null file object leaves the previously registered API and settings untouched.
        val superAppFile = getSuperAppApiFileObject() ?: return
        val api = readApiDefinition(superAppFile)
        // This runs even when readApiDefinition returns null because the api node or its mappings
        // are absent, so SuperAppApi then receives a null definition.
        Services.SuperApps.setApi(SuperAppApi(api))
        val properties = readApiProperties(superAppFile)
        Services.SuperApps.setSettings(SuperAppSettings(context, properties))
    }

    /**
     * The native flag comes from the API registered before this step, because load sets the new
     * API only after this call; it defaults to false when no API is registered yet.
     */
    protected open fun getSuperAppApiFileObject(): INodeObject? {
        val isNativeApi = Services.SuperApps.api?.isNative ?: false
        return MetadataLoader.getDefinition(context, FILE_SUPERAPP_API, app, isNativeApi)
    }

    private fun readApiDefinition(superAppFile: INodeObject): GXSuperAppApiDefinition? {
        val apiDef = superAppFile.getNode("api") ?: return null
        val mappings = apiDef.getCollection("mappings") ?: return null
        val methods = readMethods(mappings)
        // Events and variables are read from the top level of the file, not from the api node, and
        // missing collections yield empty results.
        val events = superAppFile.getCollection("events").readEvents()
        val variables = superAppFile.getCollection("variables").readVariables()
        return GXSuperAppApiDefinition(methods, events, variables)
    }

    private fun readApiProperties(superAppFile: INodeObject?): INodeObject? =
        superAppFile?.getNode(KEY_PROPERTIES)

    /**
     * Turns each event node into one Event whose first action is the root and whose later actions
     * are chained under it. For actions A, B and C, the root is A renamed to the event name, with
     * nextActions [B, C]. An event without actions keeps an unnamed ActionDefinition(null) as its
     * root.
     */
    private fun INodeCollection?.readEvents(): List<Event> {
        if (this == null || length() <= 0) {
            return emptyList()
        }
        val events = mutableListOf<Event>()
        for (event in this) {
            val eventName = event.optString("@name")
            val eventMode = event.optString("@mode")
            val actions = event.optCollection("action")
            var rootAction = ActionDefinition(null)
            actions.forEachIndexed { index, action ->
                val actionDefinition = WorkWithMetadataLoader.readAction(null, action)
                // First one must be a root action to meet the Event definition
                if (index == 0) {
                    actionDefinition.name = eventName
                    rootAction = actionDefinition
                } else {
                    // Otherwise you are trying to add an action to it
                   rootAction.nextActions.add(actionDefinition)
                }
            }
            events.add(Event(eventName, eventMode, rootAction))
        }
        return events
    }

    /**
     * Any mapping without both parts throws IllegalArgumentException, which ends load before
     * anything is registered; an empty mappings collection gives an empty list.
     */
    private fun readMethods(mappings: INodeCollection): List<SuperAppMethod> {
        val methods = mutableListOf<SuperAppMethod>()
        for (methodMapping in mappings) {
            val external = readDefinition(methodMapping)
            val implementation = readImplementation(methodMapping)

            if (external != null && implementation != null) {
                methods.add(SuperAppMethod(external, implementation))
            } else {
                throw IllegalArgumentException("Super App API definition is invalid")
            }
        }
        return methods
    }

    private fun readDefinition(methodMapping: INodeObject?): Definition? =
        methodMapping
            ?.getNode("external")
            ?.let {
                val methodName = getMethodName(it) ?: return null
                val params = getMethodParameters(it) ?: listOf()

                Definition(methodName, params)
            }

    /**
     * Follows the same rules as readDefinition, but for the implementation node.
     */
    private fun readImplementation(methodMapping: INodeObject?): Implementation? =
        methodMapping
            ?.getNode("implementation")
            ?.let {
                val methodName = getMethodName(it) ?: return null
                val params = getMethodParameters(it) ?: listOf()

                Implementation(methodName, params)
            }

    /**
     * Each variable node becomes a VariableDefinition bound to this step's application, and a null
     * collection gives an empty list.
     */
    private fun INodeCollection?.readVariables(): VariableDefinitionList {
        val variablesDefinitionList = VariableDefinitionList()
        if (this == null) {
            return variablesDefinitionList
        }
        for (variable in this) {
            val variableDefinition = VariableDefinition(app, variable)
            variablesDefinitionList.add(variableDefinition)
        }
        return variablesDefinitionList
    }

    private fun getMethodName(methodNode: INodeObject?): String? =
        methodNode?.getString("@name")

    private fun getMethodParameters(methodNode: INodeObject?): List<ObjectParameterDefinition>? {
        val parameters = mutableListOf<ObjectParameterDefinition>()
        return methodNode?.getCollection("parameters")?.let {
            it.forEach { item ->
                // Parameters without a name are skipped
                val parameterName = item.getString("@name") ?: return@forEach
                val parameterType = item.optInt("@access")
                parameters.add(ObjectParameterDefinition(parameterName, parameterType))
            }
            parameters
        }
    }

    companion object {
        const val FILE_SUPERAPP_API = "superapp.api"
        private const val KEY_PROPERTIES = "properties"

        /**
         * Reads only the properties node through the lookup without the native flag and registers
         * nothing, so callers can get settings without running the step.
         */
        internal fun getApiProperties(context: Context, superApp: GenexusApplication): INodeObject? {
            return MetadataLoader.getDefinition(context, FILE_SUPERAPP_API, superApp)
                ?.getNode(KEY_PROPERTIES)
        }
    }
}
