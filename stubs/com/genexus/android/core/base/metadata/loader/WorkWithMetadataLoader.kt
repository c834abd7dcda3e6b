// Stand-in for the host runtime's action reader.
package com.genexus.android.core.base.metadata.loader

import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.serialization.INodeObject

object WorkWithMetadataLoader {
    fun readAction(parent: ActionDefinition?, node: INodeObject) =
        ActionDefinition(parent).apply { name = node.optString("@name") }
}
