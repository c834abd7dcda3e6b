// Stand-in for the host runtime's user messages.
package com.genexus.android.core.base.application

class OutputMessages(val messages: List<String>) {
    override fun toString() = messages.joinToString("\n")
}
