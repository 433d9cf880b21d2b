/*
 * Bound service through which the counterpart build asks this app for a device-channel grant made
 * with this app's signed-in account. Each binder call is checked against the caller's identity and
 * parsed into a request. The request is then registered in a nonce-keyed map under a lock and run
 * on a two-thread pool. run fetches the grant and reports it, or a reason code, through the
 * caller's callback binder, and finish then unregisters the work. Work is cancelled by a cancel
 * call, the caller's death, a failed delivery or onDestroy.
 */
package pro.zallatia.vpn

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.Executors

class DeviceChannelLinkService : Service() {
    private val lock = Any()
    /**
     * Read and written only under lock; holds at most two entries and at most one per calling UID.
     */
    private val active = mutableMapOf<String, Work>()
    /**
     * Set by onDestroy so that requests arriving during shutdown are answered "busy".
     */
    private var closing = false
    private val executor = Executors.newFixedThreadPool(2)

    /**
     * The death recipient cancels the work if the caller's process dies.
     */
    private class Work(val uid: Int, val request: DeviceChannelRequest, val callback: IBinder) {
        val cancellation = SpeedTestCancellation()
        val death = IBinder.DeathRecipient { cancellation.cancel() }
    }

    // Transaction codes: 1 starts a link request, 2 cancels one by nonce.
    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(CHANNEL_BINDER_DESCRIPTOR)
                return true
            }
            if (code != CHANNEL_REQUEST_TRANSACTION && code != CHANNEL_CANCEL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags)
            }
            // The caller is verified before any payload is read, for both transaction codes.
            val peer = DeviceChannelTrust.verified(this@DeviceChannelLinkService, getCallingUid())
            require(data.dataSize() <= CHANNEL_LINK_MAX_BYTES)
            data.enforceInterface(CHANNEL_BINDER_DESCRIPTOR)
            val payload = data.readString() ?: throw SecurityException()
            if (code == CHANNEL_CANCEL_TRANSACTION) {
                // The cancel payload is a 64-character nonce with nothing after it. Only work
                // owned by the same UID is cancelled, and an unknown nonce is ignored.
                require(payload.length == 64 && data.dataAvail() == 0)
                synchronized(lock) { active[payload]?.takeIf { it.uid == peer.uid } }?.cancellation?.cancel()
                return true
            }
            val callback = data.readStrongBinder() ?: throw SecurityException()
            require(data.dataAvail() == 0)
            val request = DeviceChannelRequest.parse(payload)
            // The request must name this app as source and the verified caller as target.
            require(request.sourcePackage == packageName && request.targetPackage == peer.packageName)
            val work = Work(peer.uid, request, callback)
            // Work is admitted only when the service is not closing, fewer than two requests are
            // active, the nonce is unused and this UID has none active. Insertion happens in the
            // same locked step as the check, so two concurrent requests cannot both pass.
            val accepted = synchronized(lock) {
                !closing && active.size < 2 && !active.containsKey(request.nonce) &&
                    active.values.none { it.uid == peer.uid }.also { if (it) active[request.nonce] = work }
            }
            if (!accepted) {
                // Rejected work was never registered, so "busy" is sent directly without calling
                // finish.
                deliver(work, null, "busy")
                return true
            }
            try {
                callback.linkToDeath(work.death, 0)
                executor.execute { run(work) }
            } catch (_: Exception) {
                work.cancellation.cancel()
                finish(work)
            }
            return true
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Requires the stored session's account to match the request, ignoring case, and a token of 1
     * to 8192 characters. It then asks the server for a grant within the link timeout.
     */
    private fun run(work: Work) {
        try {
            // The session epoch captured here lets a sign-out or account switch during the network
            // call stop the reply.
            val generation = AccountSessionEpoch.current()
            val store = SecureStore(this)
            val source = store.loadSession() ?: throw DeviceChannelException("source_account_required")
            if (!source.accountName.equals(work.request.account, ignoreCase = true)) {
                throw DeviceChannelException("source_account_required")
            }
            val token = source.raw.optString("account_token").trim()
            if (token.isEmpty() || token.length > 8192) throw DeviceChannelException("source_account_required")
            work.cancellation.ensureActive()
            if (!AccountSessionEpoch.isCurrent(generation)) throw DeviceChannelException("source_account_required")
            val grant = withControlRequestBudget(ControlRequestBudget(CHANNEL_LINK_TIMEOUT_MS)) {
                ApiClient.createDeviceChannelGrant(token, work.request, work.cancellation)
            }
            work.cancellation.ensureActive()
            // Re-verifies the caller after the slow network call, before anything is delivered.
            DeviceChannelTrust.verified(this, work.uid)
            // Delivery happens only if the stored token is still the one used for the request. A
            // false result from runIfCurrent maps to "source_account_required".
            if (!AccountSessionEpoch.runIfCurrent(generation) {
                    if (store.loadSession()?.raw?.optString("account_token") != token) {
                        throw DeviceChannelException("source_account_required")
                    }
                    grant.ensureCurrent()
                    deliver(work, grant, null)
                }) {
                throw DeviceChannelException("source_account_required")
            }
        } catch (error: Exception) {
            // A DeviceChannelException keeps its code, and API status 401 or 403 means the source
            // account is needed. Anything else is "unavailable", so a 500 ApiException becomes
            // "unavailable".
            val reason = when {
                error is DeviceChannelException -> error.reason
                (error as? ApiException)?.status == 401 || (error as? ApiException)?.status == 403 -> "source_account_required"
                else -> "unavailable"
            }
            deliver(work, null, reason)
        } finally {
            finish(work)
        }
    }

    /**
     * Once the work is cancelled nothing is sent. The reply carries the nonce, then the grant JSON
     * or null, then the reason or null, as a one-way call that does not wait for the caller.
     */
    private fun deliver(work: Work, grant: DeviceChannelGrant?, reason: String?) {
        if (work.cancellation.isCancelled) return
        val reply = Parcel.obtain()
        try {
            reply.writeInterfaceToken(CHANNEL_BINDER_DESCRIPTOR)
            reply.writeString(work.request.nonce)
            reply.writeString(grant?.json()?.toString())
            reply.writeString(reason)
            // Transaction 3 hands the result back to the caller's callback.
            work.callback.transact(CHANNEL_REPLY_TRANSACTION, reply, null, IBinder.FLAG_ONEWAY)
        } catch (_: Exception) {
            // A failed transact marks the work cancelled.
            work.cancellation.cancel()
        } finally {
            reply.recycle()
        }
    }

    private fun finish(work: Work) {
        runCatching { work.callback.unlinkToDeath(work.death, 0) }
        // Removes the entry only if it is this same Work object, so another Work stored under the
        // nonce is kept.
        synchronized(lock) { if (active[work.request.nonce] === work) active.remove(work.request.nonce) }
    }

    /**
     * Sets closing and copies the active work under the lock, then cancels it outside the lock.
     * shutdown still lets queued tasks run, but cancelled ones send no reply.
     */
    override fun onDestroy() {
        val current = synchronized(lock) {
            closing = true
            active.values.toList()
        }
        current.forEach { it.cancellation.cancel() }
        executor.shutdown()
        super.onDestroy()
    }
}

// Binder interface descriptor; part of the companion wire contract.
const val CHANNEL_BINDER_DESCRIPTOR = "pro.zallatia.vpn.device_channel.v1"

/**
 * Request, cancel and reply use the first three user transaction codes, which both builds must
 * agree on.
 */
const val CHANNEL_REQUEST_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION
const val CHANNEL_CANCEL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1
const val CHANNEL_REPLY_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 2
const val CHANNEL_SERVICE_CLASS = "pro.zallatia.vpn.DeviceChannelLinkService"
