package com.news.receipt.utils

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.news.receipt.TAG
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks purchase receipt data against a Base64-encoded RSA public key using SHA1withRSA
 * signatures.
 */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * @param base64EncodedPublicKey the base-64-encoded public key to use for verifying the
     *                               signature
     * @param signedData             signed data from purchase receipt
     * @param signature              the signature to verify
     * @return Boolean
     */

    fun verifyPurchase(base64EncodedPublicKey: String, signedData: String, signature: String?): Boolean {
        // An empty or null input returns false before any decoding or key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64EncodedPublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }
        // Only an IOException from key parsing becomes false here. A missing algorithm still
        // escapes as a RuntimeException.
        return try {
            val key: PublicKey = generatePublicKey(base64EncodedPublicKey)
            verify(key, signedData, signature)
        } catch (e: IOException) {
            Log.e(TAG, "Error generating PublicKey from encoded key: ${e.message}")
            false
        }
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey: ByteArray = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory: KeyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, or
            // InvalidKeySpecException is thrown.
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // This "can't happen" exception, but rethrow as an exception anyway just in case.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val message = "Invalid key specification: $e"
            Log.e(TAG, message)
            // The cause is rethrown as IOException so that verifyPurchase turns a malformed key
            // into a false result.
            throw IOException(message)
        }
    }

    /**
     * @param publicKey            public key associated with the developer account
     * @param signedData           signed data from purchase receipt
     * @param signature            the signature to verify
     * @return Boolean             to indicate success or failure
     */
    private fun verify(publicKey: PublicKey, signedData: String, signature: String?): Boolean {
        val signatureBytes: ByteArray
        try {
            // A signature string that is not valid Base64 gives false rather than an exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Base64 decoding failed.")
            return false
        }
        try {
            val signatureAlgorithm: Signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray() encodes as UTF-8, so signedData must be exactly the text that
            // was signed.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed.")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            Log.e(TAG, "Invalid key specification.")
        } catch (e: SignatureException) {
            Log.e(TAG, "Signature exception.")
        }
        // Reached after a key or signature exception; only a missing algorithm is rethrown.
        return false
    }
}
