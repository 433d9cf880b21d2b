/*
 * Shared rules for linking the stable and beta builds on one device: size and time limits, the
 * pairing of each package with its counterpart, and the identity check both sides must pass. A
 * failed check raises DeviceChannelException with a reason code, and channelLinkMessage turns such
 * codes into user messages. strictString and lowerHex64 validate fields taken from responses.
 */
package pro.zallatia.vpn

import org.json.JSONObject

internal const val CHANNEL_LINK_TIMEOUT_MS = 15_000L
internal const val CHANNEL_LINK_MAX_BYTES = 8 * 1024
internal const val CHANNEL_STABLE_PACKAGE = "pro.zallatia.vpn"
internal const val CHANNEL_BETA_PACKAGE = "pro.zallatia.vpn.beta"
internal const val CHANNEL_RELEASE_CERTIFICATE = "95093f2b9b656739b16c69219e7910dcc0b8fb52e2528c3a6d2f8be0d1502548"

/**
 * Any package other than the two known ones gets null, which the identity check treats as
 * untrusted.
 */
internal fun oppositeChannelPackage(own: String): String? = when (own) {
    CHANNEL_STABLE_PACKAGE -> CHANNEL_BETA_PACKAGE
    CHANNEL_BETA_PACKAGE -> CHANNEL_STABLE_PACKAGE
    else -> null
}

/**
 * Each condition must hold: the peer is the counterpart package, and neither side is debuggable.
 * Own signing set is exactly the release certificate, and the peer's set matches it. Each UID
 * hosts only its own package, and the two UIDs differ. A calling UID, if given, must be the
 * peer's.
 */
internal fun verifyDeviceChannelIdentities(own: DeviceChannelIdentity, peer: DeviceChannelIdentity, callingUid: Int?) {
    val expected = oppositeChannelPackage(own.packageName) ?: throw DeviceChannelException("untrusted_companion")
    if (
        peer.packageName != expected ||
        own.debuggable || peer.debuggable ||
        own.currentCertificates != listOf(CHANNEL_RELEASE_CERTIFICATE) ||
        peer.currentCertificates != own.currentCertificates ||
        own.uidPackages != setOf(own.packageName) ||
        peer.uidPackages != setOf(expected) ||
        own.uid == peer.uid ||
        callingUid != null && callingUid != peer.uid
    ) throw DeviceChannelException("untrusted_companion")
}

/**
 * Any unlisted code, such as "invalid_response" or "unavailable", gets the generic message.
 */
internal fun channelLinkMessage(reason: String) = when (reason) {
    "untrusted_companion" -> "Подпись второй версии ZallaTia не совпадает. Установите официальное совместимое обновление."
    "upgrade_required" -> "Обновите вторую версию ZallaTia на этом телефоне без удаления её данных и повторите вход."
    "timeout", "device_channel_grant_expired" -> "Время привязки истекло. Повторите вход; существующее устройство не удалено."
    "source_account_required" -> "Войдите в этот же аккаунт во второй версии ZallaTia на телефоне и повторите вход."
    "device_channel_link_required" -> "Для этой версии нужна привязка к ZallaTia на том же телефоне. Откройте экран входа и повторите вход."
    "device_channel_conflict" -> "Привязка конфликтует с существующим устройством. Ключи и устройства не изменены."
    "device_channel_cleanup_pending" -> "Предыдущая отвязка этой версии ещё не подтверждена. Эта попытка не отключает работающую вторую версию Stable/BETA. Повторите вход после завершения очистки."
    "busy" -> "Привязка уже выполняется. Дождитесь её завершения и повторите вход."
    "server_upgrade_required" -> "Сервер ещё не поддерживает привязку Stable и BETA. Обновление сервера требуется до регистрации второй версии."
    else -> "Не удалось подтвердить привязку двух версий. Повторите вход; ключи устройства сохранены."
}

internal fun isDeviceChannelError(code: String) = code.startsWith("device_channel_")

/**
 * A missing key, a non-string value, an empty string or one longer than maxLength all raise
 * "invalid_response".
 */
internal fun JSONObject.strictString(name: String, maxLength: Int): String =
    (opt(name) as? String)?.takeIf { it.isNotEmpty() && it.length <= maxLength }
        ?: throw DeviceChannelException("invalid_response")

/**
 * True only for exactly 64 lowercase hex characters; uppercase letters fail.
 */
internal fun lowerHex64(value: String) = value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
