/*
 * Holds a public and secret key with an error message; the key type defaults to x25519.
 */
package io.nekohasekai.sagernet.utils

data class AgeKeyPairModel(
    val publicKey: String,
    val secretKey: String,
    val error: String,
    val keyType: String = "x25519",
)
