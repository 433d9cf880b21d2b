/*
 * Logs in to a gateway and, when the companion app is installed, links this device's channel.
 * `login` captures the installed flag, session epoch, installation id and key pair, then calls
 * `loginAttempt`. On a non-channel 409 conflict it rotates the keys once under the epoch and
 * retries once. `loginWithChannelAdmission` first probes with `existingOnly`, then may request a
 * grant, replay the login with it and check the reply. `ensureCurrent` runs between steps so a
 * cancelled thread or stale epoch ends the flow.
 */
package pro.zallatia.vpn

import android.content.Context
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

object DeviceChannelLogin {

    fun login(
        context: Context,
        store: SecureStore,
        gateway: String,
        account: String,
        password: String,
        interactive: Boolean
    ): DeviceChannelLoginResult {
        // Do not allow the available-channel decision, grant, or slot claim to
        // move across an account change, session clear, or re-login.
        val installed = DeviceChannelTrust.installed(context)
        // Taken before any network call; each later check compares against this value.
        val epoch = AccountSessionEpoch.current()
        val installationId = store.installationId()
        // A `var` so `rotate` can replace it; attempts read it through `{ keys }`, so the retry
        // sends the rotated public key.
        var keys = store.deviceKeys(gateway, account)
        return try {
            loginAttempt(
                installed,
                interactive,
                gateway,
                account,
                password,
                { keys },
                installationId,
                context,
                epoch
            )
        } catch (e: ApiException) {
            // Checked before any retry, so a failure after cancellation or an account change
            // surfaces as InterruptedException.
            if (Thread.currentThread().isInterrupted || !AccountSessionEpoch.isCurrent(epoch)) {
                throw InterruptedException("Account changed or login cancelled")
            }
            // Only a 409 whose code `isDeviceChannelError` rejects leads to key rotation; any
            // other ApiException is rethrown unchanged.
            if (e.status != 409 || isDeviceChannelError(e.code)) throw e
            val rotate = {
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException("Login cancelled")
                }
                val rotated = if (isVerifiedDeviceReactivationKeyConflict(e)) {
                    store.rotateCurrentAccountKeysAfterReactivationConflict(
                        gateway,
                        account,
                        keys.publicKey
                    )
                } else {
                    store.rotateLegacyCollisionKeys(gateway, account, keys.publicKey)
                }
                rotated ?: throw e
                keys = rotated
            }
            // Rotate the keys only while the login epoch is still current.
            if (!AccountSessionEpoch.runIfCurrent(epoch, rotate)) {
                throw InterruptedException("Account changed")
            }
            // Single retry with the rotated keys; a second failure propagates.
            loginAttempt(
                installed,
                interactive,
                gateway,
                account,
                password,
                { keys },
                installationId,
                context,
                epoch
            )
        }
    }

    private fun loginAttempt(
        installed: Boolean,
        interactive: Boolean,
        gateway: String,
        account: String,
        password: String,
        keys: () -> SecureStore.DeviceKeys,
        installationId: String,
        context: Context,
        epoch: Long
    ): DeviceChannelLoginResult = loginWithChannelAdmission(
        installed,
        interactive,
        { options ->
            ApiClient.login(
                gateway,
                account,
                password,
                keys().publicKey,
                installationId,
                options
            )
        },
        {
            // The request carries the same account, installation id and current public key that
            // `applyTo` later requires the grant to match.
            DeviceChannelLinkClient.request(
                context,
                DeviceChannelRequest.create(
                    account,
                    installationId,
                    keys().publicKey,
                    context.packageName
                )
            )
        }
    ) { AccountSessionEpoch.isCurrent(epoch) }
}

/**
 * Throws InterruptedException when the thread is interrupted or `isCurrent` returns false.
 */
private fun ensureCurrent(isCurrent: () -> Boolean) {
    if (!Thread.currentThread().isInterrupted && isCurrent()) return
    throw InterruptedException("Account changed or login cancelled")
}

fun loginWithChannelAdmission(
    companionPresent: Boolean,
    interactive: Boolean,
    login: (DeviceChannelLoginOptions) -> LoginResponse,
    requestGrant: () -> DeviceChannelGrant,
    isCurrent: () -> Boolean = { true }
): DeviceChannelLoginResult {
    ensureCurrent(isCurrent)
    // Without the companion, one login with default options: no existing-only flag and no grant.
    if (!companionPresent) {
        return DeviceChannelLoginResult(login(DeviceChannelLoginOptions()))
            .also { ensureCurrent(isCurrent) }
    }
    val probe = try {
        login(DeviceChannelLoginOptions(existingOnly = true))
    } catch (e: ApiException) {
        // Only `device_channel_link_required` yields a null probe; every other error propagates.
        if (e.code != "device_channel_link_required") throw e
        null
    }
    ensureCurrent(isCurrent)
    // Non-interactive: any probe is returned. Interactive: only a probe whose raw
    // `device_channel_linked` is true is returned.
    if (probe != null && (!interactive || probe.raw.opt("device_channel_linked") == true)) {
        return DeviceChannelLoginResult(probe)
    }
    if (!interactive) {
        // Only an interactive login may ask for a channel grant.
        throw DeviceChannelException("device_channel_link_required")
    }
    val grant = try {
        requestGrant()
    } catch (e: DeviceChannelException) {
        ensureCurrent(isCurrent)
        // A failed grant request still returns the probe, using the exception message as the
        // notice.
        if (probe != null) return DeviceChannelLoginResult(probe, e.message.orEmpty())
        throw e
    }
    ensureCurrent(isCurrent)
    // Replay the login with the grant; a server or network failure falls back
    // to the probe response with a notice.
    val response = try {
        login(DeviceChannelLoginOptions(existingOnly = true, grant = grant))
    } catch (e: Exception) {
        ensureCurrent(isCurrent)
        // Covers 5xx, timeouts and plain IOExceptions. `SocketTimeoutException` is listed
        // separately because it extends InterruptedIOException, which is otherwise excluded. It
        // also covers 409 with a device-channel code.
        val replayDidNotConfirm = e.let {
            (it is ApiException && it.status in 500..599) ||
                it is SocketTimeoutException ||
                (it !is InterruptedIOException && it is IOException) ||
                (
                    it is ApiException &&
                        it.status == 409 &&
                        isDeviceChannelError(it.code)
                    )
        }
        if (probe != null && replayDidNotConfirm) {
            return DeviceChannelLoginResult(
                probe,
                "Вход выполнен. Привязка второй версии пока не подтверждена; " +
                    "повторите вход позже."
            )
        }
        throw e
    }
    ensureCurrent(isCurrent)
    // A grant for `CHANNEL_BETA_PACKAGE` expects "beta"; any other target package expects
    // "stable".
    val expectedTarget = if (grant.request.targetPackage == CHANNEL_BETA_PACKAGE) {
        "beta"
    } else {
        "stable"
    }
    // Success needs all three: linked true, channel equal to the expected target, and the account
    // name equal to the grant's account ignoring case.
    if (response.raw.opt("device_channel_linked") == true &&
        response.raw.opt("device_channel") == expectedTarget &&
        response.accountName.equals(grant.request.account, ignoreCase = true)
    ) return DeviceChannelLoginResult(response)
    // The replay did not confirm the complete binding.
    if (probe != null) {
        return DeviceChannelLoginResult(
            probe,
            channelLinkMessage("invalid_response")
        )
    }
    // With no probe to fall back on, an unconfirmed replay fails.
    throw DeviceChannelException("invalid_response")
}
