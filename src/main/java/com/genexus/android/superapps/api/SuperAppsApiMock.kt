package com.genexus.android.superapps.api

import com.genexus.android.core.base.metadata.GenexusApplication

/**
 * The super app API mock of a mini app: the mock application, whose main object stands in for the super
 * app API, and the external object it implements, when one is named.
 */
class SuperAppsApiMock(
    val externalObjectName: String?,
    val mainName: String?,
    val application: GenexusApplication
)
