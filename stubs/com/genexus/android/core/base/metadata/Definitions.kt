// Stand-in for the host runtime's metadata definitions.
package com.genexus.android.core.base.metadata

import com.genexus.android.core.base.serialization.INodeObject

class ActionDefinition(parent: ActionDefinition?) {
    var name: String? = null
    val nextActions = mutableListOf<ActionDefinition>()
}

class ObjectParameterDefinition(val name: String, val access: Int)

class VariableDefinition(app: GenexusApplication, node: INodeObject) {
    val name = node.optString("@name")
}

class VariableDefinitionList : ArrayList<VariableDefinition>()
