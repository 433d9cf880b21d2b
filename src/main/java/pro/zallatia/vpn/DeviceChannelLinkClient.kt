/*
 * Makes one blocking request to a verified companion service and turns its reply into a grant. The
 * calling thread binds, and on connect the request is sent together with a local callback binder.
 * It then waits on a one-shot latch until a reply or a connection failure arrives, or until the
 * timeout. The callback, the connection and the caller share closed, remote, appJson and failure
 * under callbackLock, and only the first outcome counts. Cleanup always closes the session and
 * unbinds if binding succeeded.
 */
package pro.zallatia.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object DeviceChannelLinkClient {
  fun request(context: Context, request: DeviceChannelRequest): DeviceChannelGrant {
    val appContext = context.applicationContext
    val peer = DeviceChannelTrust.verified(appContext)
    val service = DeviceChannelTrust.service(appContext, peer)
    val epoch = AccountSessionEpoch.current()
    val completion = CountDownLatch(1)
    val callbackLock = Any()
    var closed = false
    var remote: IBinder? = null
    var appJson: String? = null
    var failure: String? = null
    var bound = false

    // Only the first outcome is kept; after close or countdown later errors are dropped, so a
    // disconnect after a good reply cannot replace it.
    fun fail(error: String) {
      synchronized(callbackLock) {
        if (closed || completion.count == 0L) return
        failure = error
        completion.countDown()
      }
    }

    val callback = object : Binder() {
      override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Transaction 3 carries the companion's answer: nonce, response JSON and error code
        if (code != CHANNEL_REPLY_TRANSACTION) return super.onTransact(code, data, reply, flags)
        // A reply whose caller fails these checks throws before the latch is touched, so the
        // waiting thread gets some other outcome or times out.
        DeviceChannelTrust.verified(appContext, getCallingUid())
        require(data.dataSize() <= CHANNEL_LINK_MAX_BYTES)
        data.enforceInterface(CHANNEL_BINDER_DESCRIPTOR)
        val receivedNonce = data.readString()
        val json = data.readString()
        val error = data.readString()
        require(data.dataAvail() == 0)
        // A reply carrying another request's nonce is rejected the same way.
        require(receivedNonce == request.nonce)
        synchronized(callbackLock) {
          // Both fields are stored as given; if error is non-null the caller throws with it even
          // when json is also present.
          if (!closed && completion.count != 0L) {
            appJson = json
            failure = error
            completion.countDown()
          }
        }
        return true
      }
    }

    val connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        try {
          // The connected component must be the one bound, and the companion's uid must still
          // equal the one verified before binding.
          if (name != service || DeviceChannelTrust.verified(appContext).uid != peer.uid) {
            throw SecurityException()
          }
          synchronized(callbackLock) {
            // After the caller has closed, for example on timeout, nothing is sent.
            if (closed) return
            remote = binder
            val data = Parcel.obtain()
            try {
              data.writeInterfaceToken(CHANNEL_BINDER_DESCRIPTOR)
              data.writeString(request.json(true).toString())
              data.writeStrongBinder(callback)
              // Transaction 1 sends the request together with the callback binder
              if (!binder.transact(CHANNEL_REQUEST_TRANSACTION, data, null, IBinder.FLAG_ONEWAY)) {
                fail("upgrade_required")
              }
            } finally {
              data.recycle()
            }
          }
        } catch (_: Exception) {
          // Failed checks and any exception thrown while sending all end as untrusted_companion.
          fail("untrusted_companion")
        }
      }

      override fun onServiceDisconnected(name: ComponentName) {
        fail("unavailable")
      }

      override fun onBindingDied(name: ComponentName) {
        fail("unavailable")
      }

      // The service returned no binder.
      override fun onNullBinding(name: ComponentName) {
        fail("upgrade_required")
      }
    }

    try {
      bound = appContext.bindService(Intent().setComponent(service), connection, Context.BIND_AUTO_CREATE)
      if (!bound) throw DeviceChannelException("upgrade_required")
      if (!completion.await(CHANNEL_LINK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
        throw DeviceChannelException("timeout")
      }
      // A result that did arrive is still discarded if the thread was interrupted or the account
      // session changed meanwhile.
      if (Thread.currentThread().isInterrupted || !AccountSessionEpoch.isCurrent(epoch)) {
        throw InterruptedException("Account changed")
      }
      val responseError: String?
      val responseJson: String?
      synchronized(callbackLock) {
        responseError = failure
        responseJson = appJson
      }
      if (responseError != null) throw DeviceChannelException(responseError)
      val json = responseJson ?: throw DeviceChannelException("invalid_response")
      // The companion is verified once more before the reply is parsed.
      DeviceChannelTrust.verified(appContext)
      return DeviceChannelGrant.parse(json, request)
    } finally {
      // Setting closed under the lock makes any later callback or connect a no-op, and remote is
      // non-null once a connection was accepted and a send attempted, so close is sent only then.
      val binderToClose = synchronized(callbackLock) {
        closed = true
        remote
      }
      binderToClose?.let {
        val data = Parcel.obtain()
        try {
          data.writeInterfaceToken(CHANNEL_BINDER_DESCRIPTOR)
          data.writeString(request.nonce)
          // Transaction 2 tells the companion to close the session for this nonce
          it.transact(CHANNEL_CANCEL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY)
        } catch (_: Exception) {
        } finally {
          data.recycle()
        }
      }
      // Unbinding happens only after a successful bind, and its errors are ignored.
      if (bound) runCatching { appContext.unbindService(connection) }
    }
  }
}
