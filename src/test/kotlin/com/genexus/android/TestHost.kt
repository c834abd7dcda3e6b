/*
 * Provides shared test fixtures: an RSA key pair, a temporary folder served by a provisioning
 * server, and helpers that write, zip, sign and serve files. start installs a test application and
 * writes the super app API file with the public key before initializing the module. That way
 * signatures made by sign verify against the settings.
 */
package com.genexus.android

import android.content.Context
import android.util.Base64
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.IApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.tasking.Task
import com.genexus.android.provisioning.ProvisioningServer
import com.genexus.android.superapps.SuperAppsModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** The host's part for tests: a super app, the module started, and a provisioning server over a folder. */
object TestHost {
    /**
     * Generated once, on first use, and then shared by every signature and by the key that start
     * writes.
     */
    val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair() }
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Creates a new temporary folder when the object initializes, and nothing here deletes it.
     */
    val folder: File = Files.createTempDirectory("provisioning").toFile()
    val server by lazy { ProvisioningServer(folder) }

    /** Writes the super app's API file (with its public key) and starts the module. */
    fun start(properties: JSONObject = JSONObject(), api: JSONObject = JSONObject()): Context {
        // Replaces the global application, so start must run before any code reads
        // Services.Application.
        Services.Application = IApplication().apply {
            appContext = context
            main = GenexusApplication().apply { name = "SuperApp"; appEntry = "SuperApp" }
        }
        // Encodes with NO_WRAP, without line breaks, which SignatureVerifier's Base64.DEFAULT
        // decoding accepts.
        properties.put("publicKey", Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
        // Puts the properties into the given api object, so the caller's JSONObject is modified.
        write(File(context.filesDir, "metadata/superapp.api"), api.put("properties", properties).toString().toByteArray())
        SuperAppsModule().initialize(context)
        return context
    }

    /**
     * Creates any missing parent folders first, and the !! assumes the file has a parent.
     */
    fun write(file: File, data: ByteArray) = file.apply { parentFile!!.mkdirs(); writeBytes(data) }

    /** Serves a file under the provisioning folder and returns its address. */
    fun serve(path: String, data: String) = serve(path, data.toByteArray())

    fun serve(path: String, data: ByteArray): String {
        write(File(folder, path), data)
        // The same path names the file under folder and is passed to server.url to form the
        // address.
        return server.url(path)
    }

    /**
     * Each pair becomes one entry, named by first, whose content is second encoded as UTF-8.
     */
    fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(it.second.toByteArray()) } }
    }.toByteArray()

    /**
     * Signs with the private half of keys, so the result verifies against the public key that
     * start writes.
     */
    fun sign(data: ByteArray): String = Signature.getInstance("SHA256withRSA").run {
        initSign(keys.private)
        update(data)
        Base64.encodeToString(sign(), Base64.NO_WRAP)
    }

    /** Serves a signed native mini app whose archive holds its versioning file; returns its search item. */
    fun miniApp(id: String, entry: String = id, version: Int = 1, metadataVersion: Int = 1): JSONObject {
        // Example: id "news" with the default entry gives a single archive entry
        // "news_versioning_android" that holds {"version":1}.
        val archive = zip("${entry.lowercase()}_versioning_android" to """{"version":$metadataVersion}""")
        // The signature covers exactly the archive bytes that are served at metadataUrl.
        return JSONObject().put("id", id).put("name", "$id app").put("version", version).put("entry", entry)
            .put("servicesUrl", server.url("/$id")).put("metadataUrl", serve("/$id/metadata/$entry.zip", archive))
            .put("signature", sign(archive))
    }

    /**
     * Blocks for up to 10 seconds waiting for completion and throws IllegalStateException if the
     * task has not completed by then. It returns the same task, so its result can be read
     * afterwards.
     */
    fun <T, E> Task<T, E>.await(): Task<T, E> = apply {
        val done = CountDownLatch(1)
        addOnCompleteListener { done.countDown() }
        check(done.await(10, TimeUnit.SECONDS)) { "Task did not complete" }
    }
}
