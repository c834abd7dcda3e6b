/*
 * Checks a mini app's archive against a Base64 RSA signature, using the public key from
 * SuperAppSettings. A missing input, a key or signature error, or undecodable Base64 all yield
 * false instead of an exception, and the last two are logged.
 */
package com.genexus.android.superapps.security

import android.content.Context
import android.util.Base64
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.configuration.SuperAppSettings
import java.io.File
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies a mini app's compressed metadata against its signature (SHA256withRSA, Base64) with the public
 * key of the super app's settings. Without a key, file or signature nothing verifies.
 */
class SignatureVerifier(private val context: Context) : MiniApp.Verifier {

    override fun verify(data: File?, signature: String?): Boolean {
        // Settings of any other ISuperAppSettings type give no key, so verification then returns
        // false.
        val publicKey = (Services.SuperApps.settings as? SuperAppSettings)?.publicKey
        if (publicKey.isNullOrEmpty() || data == null || !data.exists() || signature.isNullOrEmpty()) {
            return false
        }
        return try {
            // The key must be the Base64 form of an X.509 SubjectPublicKeyInfo encoding, which is
            // what PublicKey.getEncoded produces for RSA.
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                // Reads the whole file into memory in one call.
                update(data.readBytes())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: GeneralSecurityException) {
            Services.Log.error("Mini App signature could not be verified", e)
            false
        } catch (e: IllegalArgumentException) {
            Services.Log.error("Mini App signature or key is not Base64", e)
            false
        }
    }
}
