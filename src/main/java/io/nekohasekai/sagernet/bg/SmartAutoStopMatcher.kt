/*
 * Decides whether any user-written subnet rule matches the device's current local or gateway
 * addresses. Rule text is split and deduplicated by parseRules, checked by validateRules, and
 * turned by compileRule into masked network bytes plus a prefix length. evaluate compiles the
 * rules, tries them in order against the snapshot's addresses, and returns the first hit. The
 * object keeps no state between calls.
 */
package io.nekohasekai.sagernet.bg

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object SmartAutoStopMatcher {
    /**
     * Default cap used by validateRules and reported back in TooManyRules.
     */
    const val MAX_RULES = 5

    /**
     * Addresses are kept as raw strings; evaluate trims and parses each one and skips any that do
     * not parse.
     */
    data class NetworkSnapshot(
        val ipAddresses: List<String>,
        val gatewayAddresses: List<String>,
        val hasPhysicalNetwork: Boolean
    ) {
        // Order-independent identity of the current set of local addresses
        val networkKey: String
            get() = ipAddresses.asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .sorted()
                .joinToString(",")
    }

    /**
     * A default instance means no match; on a hit both fields are set, the rule being its trimmed
     * text.
     */
    data class MatchResult(
        val matchedRule: String? = null,
        val matchedAddress: String? = null
    ) {
        val isMatched: Boolean get() = matchedRule != null
    }

    sealed class ValidationResult {
        data class Valid(val rules: List<String>) : ValidationResult()
        data class InvalidRule(val rule: String) : ValidationResult()
        data class TooManyRules(val count: Int, val max: Int = MAX_RULES) : ValidationResult()
    }

    /**
     * networkBytes is already masked to prefixLength and holds 4 bytes for IPv4 or 16 for IPv6.
     */
    data class ParsedRule(
        val raw: String,
        val isGateway: Boolean,
        val networkBytes: ByteArray,
        val prefixLength: Int
    )

    fun normalizeRules(raw: String?): String = parseRules(raw).joinToString(",")

    /**
     * A "\r\n" line ending yields an empty piece that is filtered out; first-seen order is kept
     * and duplicate checks are case-sensitive after trimming.
     */
    fun parseRules(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split(',', '\n', '\r')
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
    }

    fun validateRules(raw: String?, maxRules: Int = MAX_RULES): ValidationResult {
        val rules = parseRules(raw)
        // The count is checked before syntax, so an oversized list reports TooManyRules even if it
        // also holds invalid rules.
        if (rules.size > maxRules) return ValidationResult.TooManyRules(rules.size, maxRules)

        rules.forEach { rule ->
            if (compileRule(rule) == null) return ValidationResult.InvalidRule(rule)
        }

        return ValidationResult.Valid(rules)
    }

    fun evaluate(rules: List<String>, snapshot: NetworkSnapshot): MatchResult {
        // With no physical network the result is always no match, whatever the rules.
        if (!snapshot.hasPhysicalNetwork || rules.isEmpty()) {
            return MatchResult()
        }

        // Rules that do not compile are dropped silently here, so unvalidated input still
        // evaluates its valid rules.
        val compiledRules = rules.mapNotNull(::compileRule)
        if (compiledRules.isEmpty()) {
            return MatchResult()
        }

        compiledRules.forEach { parsed ->
            val candidates = if (parsed.isGateway) snapshot.gatewayAddresses else snapshot.ipAddresses
            candidates.forEach { address ->
                val target = parseStrictAddress(address.trim()) ?: return@forEach
                if (matchesSubnet(target, parsed.networkBytes, parsed.prefixLength)) {
                    return MatchResult(matchedRule = parsed.raw, matchedAddress = address.trim())
                }
            }
        }

        return MatchResult()
    }

    // Accepts "addr", "addr/prefix", optionally prefixed with "gateway:" to match gateway addresses
    fun compileRule(rule: String): ParsedRule? {
        val trimmed = rule.trim()
        if (trimmed.isEmpty()) return null

        val isGateway = trimmed.startsWith("gateway:", ignoreCase = true)
        // Eight is the length of "gateway:", which is matched in any letter case.
        val spec = if (isGateway) trimmed.substring(8).trim() else trimmed
        if (spec.isEmpty()) return null

        val slashIndex = spec.indexOf('/')
        val addressPart: String
        val prefixPart: Int?
        if (slashIndex >= 0) {
            addressPart = spec.substring(0, slashIndex).trim()
            prefixPart = spec.substring(slashIndex + 1).trim().toIntOrNull() ?: return null
        } else {
            addressPart = spec
            prefixPart = null
        }

        val addressBytes = parseStrictAddress(addressPart) ?: return null
        val maxPrefix = addressBytes.size * 8
        val prefixLength = prefixPart ?: maxPrefix
        if (prefixLength !in 0..maxPrefix) return null

        return ParsedRule(
            raw = trimmed,
            isGateway = isGateway,
            networkBytes = maskAddress(addressBytes, prefixLength),
            prefixLength = prefixLength
        )
    }

    // Parses a literal IPv4 or IPv6 address without any name resolution
    private fun parseStrictAddress(value: String): ByteArray? {
        if (value.isEmpty()) return null

        if (value.contains(':')) {
            // A zone suffix is dropped, so "fe80::1%wlan0" is read as fe80::1.
            val normalized = value.substringBefore('%')
            if (normalized.any { ch ->
                    !(ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F' || ch == ':' || ch == '.')
                }
            ) {
                return null
            }
            return runCatching {
                (InetAddress.getByName(normalized) as? Inet6Address)?.address
            }.getOrNull()
        }

        val parts = value.split('.')
        if (parts.size != 4) return null

        val bytes = ByteArray(4)
        for (index in parts.indices) {
            val part = parts[index]
            if (part.isEmpty() || part.length > 3) return null
            if (part.length > 1 && part.startsWith('0')) return null
            val number = part.toIntOrNull() ?: return null
            if (number !in 0..255) return null
            bytes[index] = number.toByte()
        }

        return runCatching {
            (InetAddress.getByAddress(bytes) as? Inet4Address)?.address
        }.getOrNull()
    }

    // Zeroes all bits after the first prefixLength bits
    private fun maskAddress(bytes: ByteArray, prefixLength: Int): ByteArray {
        val masked = ByteArray(bytes.size)
        var remainingPrefix = prefixLength
        for (index in bytes.indices) {
            when {
                remainingPrefix <= 0 -> masked[index] = 0
                remainingPrefix >= 8 -> {
                    masked[index] = bytes[index]
                    remainingPrefix -= 8
                }
                else -> {
                    // With 3 bits left, 0xFF shl 5 is 0x1FE0, and masking with 0xFF gives 0xE0,
                    // which keeps the top three bits.
                    val mask = (0xFF shl (8 - remainingPrefix)) and 0xFF
                    masked[index] = (bytes[index].toInt() and mask).toByte()
                    remainingPrefix = 0
                }
            }
        }
        return masked
    }

    private fun matchesSubnet(target: ByteArray, network: ByteArray, prefixLength: Int): Boolean {
        if (target.size != network.size) return false
        var remainingPrefix = prefixLength
        for (index in target.indices) {
            // A prefix of 0 matches every address of the same family.
            if (remainingPrefix <= 0) return true
            if (remainingPrefix >= 8) {
                if (target[index] != network[index]) return false
                remainingPrefix -= 8
                continue
            }

            // Both sides are masked, so the stray low bits of target never affect the result.
            val mask = (0xFF shl (8 - remainingPrefix)) and 0xFF
            return (target[index].toInt() and mask) == (network[index].toInt() and mask)
        }
        return true
    }
}
