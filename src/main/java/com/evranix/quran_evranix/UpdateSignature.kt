package com.evranix.quran_evranix

import android.content.pm.Signature
import java.security.MessageDigest

/** Decides whether a downloaded update is signed by the app's release certificate. */
object UpdateSignature {
    /**
     * SHA-256 fingerprints (lowercase hex) of the release signing certificates. This repository
     * holds no release certificate, so none is pinned and every update is refused until the
     * publisher adds theirs here.
     */
    private val pinned = setOf<String>()

    /** True only when every signer's certificate is pinned. */
    fun trusted(signers: Array<Signature>): Boolean = signers.isNotEmpty() && signers.all {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
            .joinToString("") { b -> "%02x".format(b) } in pinned
    }
}
