// Stand-in for the host runtime's object types. An object name is "<type>:<name>".
package com.genexus.android.core.base.metadata.enums

object GxObjectTypes {
    fun getGxObjectTypeFromName(name: String?): Short = name?.substringBefore(':', "")?.toShortOrNull() ?: 0
}
