// Stand-in for the camera code scanner (a device): it reads the text put in front of it, nothing else.
package com.genexus.android.scanner

object CameraScanner {
    @Volatile private var inFront: String? = null

    fun putInFront(text: String?) { inFront = text }

    fun scan(): String? = inFront
}
