// Stand-in for the host runtime's super app API definition.
package com.genexus.android.core.base.metadata.superapp.api

import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.metadata.ObjectParameterDefinition
import com.genexus.android.core.base.metadata.VariableDefinitionList

class GXSuperAppApiDefinition(
    val methods: List<SuperAppMethod>,
    val events: List<SuperAppMethod.Event>,
    val variables: VariableDefinitionList
)

class SuperAppMethod(val definition: Definition, val implementation: Implementation) {
    class Definition(val name: String, val parameters: List<ObjectParameterDefinition>)
    class Implementation(val name: String, val parameters: List<ObjectParameterDefinition>)
    class Event(val name: String, val mode: String, val action: ActionDefinition)
}

class SuperAppApi(val definition: GXSuperAppApiDefinition?, val isNative: Boolean = false) {
    private var mockValue: Any? = null
    val mock get() = mockValue

    fun setMock(mock: Any?) { mockValue = mock }
}
