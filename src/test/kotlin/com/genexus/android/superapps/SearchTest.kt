/*
 * Checks that a search against a provisioning URL returns the mini apps listed there with their
 * ids and versions. It also checks that the request sends the super app's id, its version and the
 * Android platform id as headers.
 */
package com.genexus.android.superapps

import com.genexus.android.TestHost
import com.genexus.android.TestHost.await
import com.genexus.android.core.base.services.Services
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun searchFindsTheMiniAppsOfAProvisioningServer() {
        TestHost.start(JSONObject().put("id", "super-1").put("version", 3))
        val url = TestHost.serve("/search/token1", JSONArray().put(TestHost.miniApp("one")).put(TestHost.miniApp("two", version = 2)).toString())

        val found = Services.SuperApps.search(url).await().result

        assertEquals(listOf("one" to 1, "two" to 2), found.map { it.id to it.version })
        // The version header is the text form of the numeric version in the start properties, so
        // version 3 is sent as "3".
        assertEquals(listOf("super-1", "3", "ANDR"), listOf("SuperAppId", "VersionId", "PlatformId").map { TestHost.server.lastHeaders.getFirst(it) })
    }
}
