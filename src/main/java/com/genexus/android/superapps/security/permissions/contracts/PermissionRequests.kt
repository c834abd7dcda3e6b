package com.genexus.android.superapps.security.permissions.contracts

import com.genexus.android.core.superapps.MiniApp

/** A request for one permission for a mini app. */
class SinglePermissionRequest(val miniApp: MiniApp, val permission: String)

/** A request for several permissions for a mini app. */
class MultiplePermissionRequest(val miniApp: MiniApp, val permissions: Array<out String>)
