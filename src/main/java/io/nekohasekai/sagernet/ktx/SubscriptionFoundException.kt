/*
 * Thrown while parsing an import when the text turns out to be a subscription link, so the caller
 * can offer to add it as a group instead.
 */
package io.nekohasekai.sagernet.ktx

class SubscriptionFoundException(val link: String) : RuntimeException()
