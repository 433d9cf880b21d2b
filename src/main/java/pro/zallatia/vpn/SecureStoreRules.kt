/*
 * Helpers for device-key storage: random installation ids, a hashed per-account slot name, key
 * rotation checks, and which saved account state wins.
 */
package pro.zallatia.vpn

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

internal fun newInstallationId(): String = UUID.randomUUID().toString()

internal fun isValidInstallationId(value: String): Boolean = runCatching { UUID.fromString(value) }.isSuccess

internal fun accountDeviceKeySlot(gateway: String, account: String): String {
  // Trimming and lowercasing both parts maps case or whitespace variants to one slot, and the NUL
  // separator keeps ("ab","c") apart from ("a","bc").
  val material = "${gateway.trim().lowercase(Locale.ROOT)}\u0000${account.trim().lowercase(Locale.ROOT)}"
  val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
  return "device_keys_account_${digest.joinToString("") { "%02x".format(it) }}"
}

/**
 * True only when another non-blank slot holds a legacy key equal to the non-blank current key.
 */
internal fun shouldRotateLegacyCollision(
  currentSlot: String,
  legacyOwnerSlot: String?,
  currentPublicKey: String,
  legacyPublicKey: String,
): Boolean =
  legacyOwnerSlot != null &&
    legacyOwnerSlot.isNotBlank() &&
    legacyOwnerSlot != currentSlot &&
    currentPublicKey.isNotBlank() &&
    currentPublicKey == legacyPublicKey

internal fun shouldRotateCurrentAccountKey(storedPublicKey: String, requestPublicKey: String): Boolean =
  storedPublicKey.isNotBlank() &&
    requestPublicKey.isNotBlank() &&
    storedPublicKey == requestPublicKey

internal fun durableAccountStateChoice(
  hasSession: Boolean,
  hasReactivation: Boolean,
): DurableAccountStateChoice =
  when {
    // Reactivation is checked first, so it wins when both flags are true.
    hasReactivation -> DurableAccountStateChoice.REACTIVATION
    hasSession -> DurableAccountStateChoice.SESSION
    else -> DurableAccountStateChoice.EMPTY
  }
