package com.genexus.android.superapps.exception

/**
 * Any exception that is thrown due to application startup errors.
 */
class MiniAppStartupException(message: String?) : IllegalStateException(message)
