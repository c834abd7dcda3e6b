// Stand-in for the host runtime's mini app error codes.
package com.genexus.android.core.superapps.errors

enum class LoadError {
    DOWNLOAD, SIGNATURE, INFORMATION, METADATA_SCHEME, DYNAMIC_DEPENDENCIES, IO, RUNTIME,
    AUTHORIZATION_CONFIG, AUTHORIZATION_TOKEN, AUTHORIZATION_SCOPES
}

enum class SearchError { INVALID_REQUEST, INVALID_RESPONSE }
