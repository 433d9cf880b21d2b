/*
 * Turns server error responses into a device-reactivation requirement, sorts account-refresh
 * failures, and turns a requirement into status text for the user.
 * parseDeviceReactivationRequirement reads an error code from a header or a JSON body and builds
 * the requirement. Later, the lookup helpers find it again by walking a Throwable's cause chain.
 * publishDeviceReactivationRequired stores the requirement only if the account epoch check passes,
 * may ask the VPN service to disconnect, and then sends a broadcast scoped to this package.
 * deviceReactivationStatus maps the delivery state and retry time to a title, a body and a boolean
 * flag.
 */
package pro.zallatia.vpn

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.Locale

internal const val ACTION_DEVICE_REACTIVATION_REQUIRED = "pro.zallatia.vpn.DEVICE_REACTIVATION_REQUIRED"
internal const val DEVICE_REACTIVATION_KEY_CONFLICT_CODE = "device_reactivation_key_conflict"
internal const val DEVICE_REACTIVATION_REQUIRED_CODE = "device_reactivation_required"
internal const val DEVICE_REACTIVATION_UNAVAILABLE_CODE = "device_reactivation_unavailable"
internal const val DEVICE_REVOKED_RELOGIN_GUIDANCE =
    "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту."

internal fun parseDeviceReactivationRequirement(
    login: String,
    status: Int,
    responseBody: String,
    headerCode: String = "",
    retryAfterHeader: String = "",
    nowEpochMs: Long = System.currentTimeMillis(),
): DeviceReactivationRequirement? {
    val json = runCatching { JSONObject(responseBody) }.getOrNull()
    // A non-blank header code wins, then the body "error" field, then "code". If the body is not
    // valid JSON, only the header counts. Locale.ROOT keeps the lowercasing the same on every
    // device locale.
    val code = headerCode.trim().ifBlank { json?.optString("error")?.trim().orEmpty().ifBlank { json?.optString("code")?.trim().orEmpty() } }.lowercase(Locale.ROOT)
    val isRevoked = code == "account_session_revoked"
    // Key-conflict and rejected-candidate codes are not reactivation requirements.
    if (code in setOf(DEVICE_REACTIVATION_KEY_CONFLICT_CODE, "device_reactivation_candidate_rejected", "candidate_rejected")) return null
    // Only codes starting with device_reactivation_, device_activation_required or
    // account_session_revoked go on, so a blank or unrelated code returns null.
    if (!code.startsWith("device_reactivation_") && code != "device_activation_required" && !isRevoked) return null
    val bodyState = DeviceReactivationDeliveryState.fromWire(json?.optString("delivery_state").orEmpty())
    val state = when {
        code == "device_reactivation_mail_failed" -> DeviceReactivationDeliveryState.FAILED
        code == DEVICE_REACTIVATION_UNAVAILABLE_CODE -> DeviceReactivationDeliveryState.UNAVAILABLE
        // A 429 status forces RATE_LIMITED whatever the body says. The mail_failed and unavailable
        // codes are checked first and still win over it.
        status == 429 || code in setOf("device_reactivation_rate_limited", "device_reactivation_email_rate_limited") ->
            DeviceReactivationDeliveryState.RATE_LIMITED
        // The pending code gives PENDING only when the body has no recognised state. An explicit
        // delivery_state in the body is kept.
        code == "device_reactivation_pending" && bodyState == DeviceReactivationDeliveryState.UNKNOWN -> DeviceReactivationDeliveryState.PENDING
        else -> bodyState
    }
    val deliveryId = json?.optString("delivery_id")?.trim().orEmpty().take(256)
    // A delivery id with no known state means the mail is still being prepared.
    val normalizedState = if (state == DeviceReactivationDeliveryState.UNKNOWN && !deliveryId.isBlank()) {
        DeviceReactivationDeliveryState.PENDING
    } else {
        state
    }
    // A retry_after_seconds field in the body takes precedence over the header even if it is zero.
    // A header that is not numeric becomes 0. The result is clamped to 0..3600, so a header of
    // "7200" gives 3600 s, which is 3,600,000 ms past now.
    val retryAfter = (if (json?.has("retry_after_seconds") == true) json.optLong("retry_after_seconds") else retryAfterHeader.trim().toLongOrNull() ?: 0L)
        .coerceIn(0L, 3600L)
    return DeviceReactivationRequirement(
        login = login.trim().take(160),
        maskedEmail = json?.optString("masked_email")?.trim().orEmpty().take(320),
        deliveryID = deliveryId,
        deliveryState = normalizedState,
        retryAvailableAtEpochMs = if (retryAfter == 0L) 0L else nowEpochMs + retryAfter * 1_000L,
        receivedAtEpochMs = nowEpochMs,
        legacyResponse = isRevoked,
    )
}

/**
 * Follows cause links, and the seen set ends the loop if the links form a cycle. The walk stops at
 * the first ApiException, so a key-conflict ApiException nested below a different one gives false.
 */
internal fun isVerifiedDeviceReactivationKeyConflict(error: Throwable?): Boolean {
    val seen = HashSet<Throwable>()
    var cursor: Throwable? = error
    while (cursor != null && seen.add(cursor)) {
        if (cursor is ApiException) {
            return cursor.status == 409 && cursor.code.trim().equals(DEVICE_REACTIVATION_KEY_CONFLICT_CODE, ignoreCase = true)
        }
        cursor = cursor.cause
    }
    return false
}

/**
 * Walks the cause chain the same way and returns the requirement from the first
 * DeviceReactivationRequiredException it finds, or null.
 */
internal fun findDeviceReactivationRequirement(error: Throwable?): DeviceReactivationRequirement? {
    val seen = HashSet<Throwable>()
    var cursor: Throwable? = error
    while (cursor != null && seen.add(cursor)) {
        if (cursor is DeviceReactivationRequiredException) return cursor.requirement
        cursor = cursor.cause
    }
    return null
}

/**
 * The checks run in order. A reactivation requirement anywhere in the chain beats the revoked and
 * expired checks. The third argument is false for reactivation and revocation, and carries
 * hasRememberedCredentials otherwise.
 */
internal fun accountRefreshFailureDecision(error: Throwable?, hasRememberedCredentials: Boolean): AccountRefreshFailureDecision {
    findDeviceReactivationRequirement(error)?.let {
        return AccountRefreshFailureDecision(AccountRefreshFailureKind.DEVICE_REACTIVATION, it, false)
    }
    if (isAccountSessionRevoked(error)) return AccountRefreshFailureDecision(AccountRefreshFailureKind.SESSION_REVOKED, null, false)
    if (isAccountSessionExpiredOrInvalid(error)) {
        return AccountRefreshFailureDecision(
            AccountRefreshFailureKind.SESSION_EXPIRED_OR_INVALID,
            null,
            hasRememberedCredentials,
        )
    }
    return AccountRefreshFailureDecision(AccountRefreshFailureKind.TRANSIENT, null, hasRememberedCredentials)
}

/**
 * A blank account token means a refresh failure must be followed by a foreground login.
 */
internal fun requiresForegroundLoginAfterRefreshFailure(accountToken: String): Boolean = accountToken.isBlank()

internal fun publishDeviceReactivationRequired(
    context: Context,
    requirement: DeviceReactivationRequirement,
    expectedAccountEpoch: Long,
): Boolean {
    val appContext = context.applicationContext
    // If the epoch check reports false, nothing else runs: no disconnect and no broadcast, and the
    // caller gets false.
    if (!AccountSessionEpoch.enterDeviceReactivationIfCurrent(expectedAccountEpoch, SecureStore(appContext), requirement)) return false
    // Whether to disconnect depends on the service's current state and the stored desiredActive
    // preference.
    if (shouldRequestVpnDisconnect(ZallaTiaVpnService.CURRENT_STATE, ConnectionPrefs(appContext).desiredActive)) {
        ZallaTiaVpnService.disconnect(appContext)
    }
    // setPackage limits delivery of the broadcast to receivers in this app's own package.
    appContext.sendBroadcast(Intent(ACTION_DEVICE_REACTIVATION_REQUIRED).setPackage(appContext.packageName))
    return true
}

internal fun deviceReactivationStatus(requirement: DeviceReactivationRequirement, nowEpochMs: Long = System.currentTimeMillis()): StatusMessage {
    // A legacy revoked response with no delivery state gets a fixed message, with no email and no
    // retry text.
    if (requirement.legacyResponse && requirement.deliveryState == DeviceReactivationDeliveryState.UNKNOWN) {
        return StatusMessage(
            "Устройство удалено",
            "Старая версия панели не подтвердила отправку письма для повторной привязки. Повторите вход позже или обратитесь в поддержку.",
            true,
        )
    }
    val email = requirement.maskedEmail.takeIf { it.isNotBlank() }?.let { " Адрес: $it." }.orEmpty()
    // Rounds up to whole seconds, with a minimum of 1. For example, 1500 ms left gives (1500 +
    // 999) / 1000 = 2 s, and 1 ms left gives 1 s.
    val retrySeconds = if (requirement.retryAvailableAtEpochMs > nowEpochMs) {
        ((requirement.retryAvailableAtEpochMs - nowEpochMs + 999L) / 1_000L).coerceAtLeast(1L)
    } else {
        0L
    }
    val retry = if (retrySeconds > 0L) " Новое письмо можно запросить через $retrySeconds с." else ""
    // The third StatusMessage argument is true for FAILED, UNAVAILABLE, RATE_LIMITED,
    // OTHER_CANDIDATE and UNKNOWN, and false for QUEUED, SENT, PENDING and
    // APPROVED_WAITING_CLEANUP.
    return when (requirement.deliveryState) {
        // The failure-type states append only the retry suffix. The masked email is added just for
        // QUEUED, SENT and PENDING.
        DeviceReactivationDeliveryState.FAILED -> StatusMessage(
            "Не удалось отправить письмо",
            "Письмо для повторной привязки не было отправлено. Повторите вход позже.$retry",
            true,
        )
        DeviceReactivationDeliveryState.UNAVAILABLE -> StatusMessage(
            "Подтверждение временно недоступно",
            "Сервис электронной почты сейчас недоступен. Повторите вход позже.$retry",
            true,
        )
        DeviceReactivationDeliveryState.QUEUED -> StatusMessage(
            "Письмо принято в очередь",
            "Для повторной привязки устройства перейдите по ссылке в письме. После подтверждения повторите вход.$email$retry",
            false,
        )
        DeviceReactivationDeliveryState.SENT -> StatusMessage(
            "Письмо отправлено",
            "Для повторной привязки устройства перейдите по ссылке в письме. После подтверждения повторите вход.$email$retry",
            false,
        )
        DeviceReactivationDeliveryState.PENDING -> StatusMessage(
            "Письмо готовится",
            "Сервер готовит письмо для повторной привязки устройства. Дождитесь завершения отправки и повторите вход позже.$email$retry",
            false,
        )
        DeviceReactivationDeliveryState.RATE_LIMITED -> StatusMessage(
            "Отправка временно ограничена",
            "Сейчас нельзя запросить письмо для повторной привязки. Повторите вход позже.$retry",
            true,
        )
        DeviceReactivationDeliveryState.OTHER_CANDIDATE -> StatusMessage(
            "Подтверждение не принято",
            buildString {
                append("Подтверждение относится к другому ключу устройства. ")
                // This state builds its own sentence around retrySeconds instead of adding the
                // shared retry suffix.
                if (retrySeconds > 0L) {
                    append("Используйте первоначальный запрос или повторите вход через $retrySeconds с.")
                } else {
                    append("Используйте первоначальный запрос или дождитесь истечения текущего запроса.")
                }
            },
            true,
        )
        DeviceReactivationDeliveryState.APPROVED_WAITING_CLEANUP -> StatusMessage(
            "Подтверждение принято",
            buildString {
                append("Устройство подтверждено. Сервер завершает удаление старой VPN-конфигурации. ")
                // The cleanup-wait text also uses retrySeconds directly. When no retry time is
                // set, it falls back to a generic "later" sentence.
                if (retrySeconds > 0L) {
                    append("Повторите вход через $retrySeconds с.")
                } else {
                    append("Повторите вход немного позже.")
                }
            },
            false,
        )
        // Only non-legacy requirements get here with UNKNOWN, because the legacy case returned
        // early above.
        DeviceReactivationDeliveryState.UNKNOWN -> StatusMessage(
            "Не удалось подтвердить отправку письма",
            "Повторная привязка требует подтверждения по электронной почте, но сервер не сообщил состояние отправки. Повторите вход позже.$retry",
            true,
        )
    }
}
