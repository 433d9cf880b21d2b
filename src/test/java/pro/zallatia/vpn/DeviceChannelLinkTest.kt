/*
 * Exercises DeviceChannelLinkService from the companion's side of the Binder. setUp signs in, puts
 * the release-digest provider first, gives the app and the CHANNEL_BETA_PACKAGE package the same
 * signature, makes companionUid the calling uid and keeps the service's onBind binder. Requests go
 * out as one-way transactions carrying the interface token, the request JSON and a Callback
 * binder. The service answers by transacting into that Callback, which queues the three strings
 * for the test to poll. tearDown removes the provider, so later tests in this JVM hash with the
 * JDK again.
 */
package pro.zallatia.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.security.MessageDigest
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import stubs.controlplane.ControlPlaneStub

/** The companion build (pro.zallatia.vpn.beta) is this test: it binds the service and transacts as DeviceChannelLinkClient does. */
@RunWith(RobolectricTestRunner::class)
class DeviceChannelLinkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val companionUid = 10_077
    private lateinit var service: IBinder

    /**
     * Both builds carry the release certificate, which cannot be had here: inside DeviceChannelTrust,
     * SHA-256 answers with its pinned digest; every other SHA-256 (TLS) is the JDK's own.
     */
    private val releaseDigestProvider = object : Provider("ZallaTiaReleaseKey", "1", "test stand-in") {
        init {
            putService(object : Service(this, "MessageDigest", "SHA-256", "ReleaseDigest", null, null) {
                // Because setUp inserts this provider at position 1, any SHA-256 request that
                // names no provider lands here. The stack is inspected when the digest object is
                // created, not when it is used. With no DeviceChannelTrust frame on the stack, the
                // request goes to the SUN provider, so only digests requested from within
                // DeviceChannelTrust change.
                override fun newInstance(parameter: Any?): Any =
                    if (Throwable().stackTrace.none { it.className == DeviceChannelTrust::class.java.name }) {
                        MessageDigest.getInstance("SHA-256", "SUN")
                    } else object : MessageDigest("SHA-256") {
                        override fun engineUpdate(input: Byte) = Unit
                        override fun engineUpdate(input: ByteArray, offset: Int, len: Int) = Unit
                        override fun engineReset() = Unit
                        override fun engineDigest(): ByteArray = HexFormat.of().parseHex(CHANNEL_RELEASE_CERTIFICATE)
                    }
            })
        }
    }

    /**
     * Reply binder handed to the service with a request. Each reply it receives becomes one queue
     * entry, so two replies to one request would show up as two entries.
     */
    private class Callback : Binder() {
        val replies = LinkedBlockingQueue<List<String?>>()

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            assertEquals(CHANNEL_REPLY_TRANSACTION, code)
            data.enforceInterface(CHANNEL_BINDER_DESCRIPTOR)
            replies.add(listOf(data.readString(), data.readString(), data.readString())) // nonce, grant JSON, reason
            return true
        }
    }

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.signIn(context) // before the companion is installed: a plain sign-in
        // Inserted after the sign-in above, so the sign-in's SHA-256 calls use the JDK providers.
        Security.insertProviderAt(releaseDigestProvider, 1)
        val packages = shadowOf(context.packageManager)
        fun PackageInfo.signed() = apply { signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) } }
        packages.getInternalMutablePackageInfo(context.packageName).signed()
        packages.setPackagesForUid(context.applicationInfo.uid, context.packageName)
        packages.installPackage(PackageInfo().apply {
            packageName = CHANNEL_BETA_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = CHANNEL_BETA_PACKAGE; uid = companionUid }
        }.signed())
        packages.setPackagesForUid(companionUid, CHANNEL_BETA_PACKAGE)
        ShadowBinder.setCallingUid(companionUid)
        service = Robolectric.buildService(DeviceChannelLinkService::class.java).create().get().onBind(Intent())
    }

    @After
    fun tearDown() {
        Security.removeProvider(releaseDigestProvider.name)
    }

    /**
     * Each call draws a new random UUID and 32 random bytes (44 Base64 characters), so every
     * request carries fresh values.
     */
    private fun companionRequest() = DeviceChannelRequest.create(
        "anna", UUID.randomUUID().toString(),
        Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes)), CHANNEL_BETA_PACKAGE,
    )

    /**
     * Sent with FLAG_ONEWAY and no reply parcel, so transact returns at once and any answer
     * arrives only through the callback. With a null callback nothing follows the payload, as in a
     * cancel.
     */
    private fun transact(code: Int, payload: String, callback: IBinder? = null): Parcel = Parcel.obtain().apply {
        writeInterfaceToken(CHANNEL_BINDER_DESCRIPTOR)
        writeString(payload)
        callback?.let(::writeStrongBinder)
        service.transact(code, this, null, IBinder.FLAG_ONEWAY)
    }

    /**
     * Blocks up to 20 s for the next reply. On timeout, poll yields null and the !! throws a
     * NullPointerException.
     */
    private fun Callback.reply() = replies.poll(20, TimeUnit.SECONDS)!!

    @Test
    fun trustedCompanionGetsAGrantThroughItsReplyBinder() {
        val request = companionRequest()
        val callback = Callback()
        transact(CHANNEL_REQUEST_TRANSACTION, request.json(true).toString(), callback)
        val (nonce, grant, reason) = callback.reply()
        assertNull(reason)
        assertEquals(request.nonce, nonce)
        DeviceChannelGrant.parse(grant!!, request) // as the companion checks it: same nonce, installation, key, package
    }

    @Test
    fun untrustedCallerIsRefusedBeforeAnyPayloadByteIsRead() {
        ShadowBinder.setCallingUid(companionUid + 1)
        val data = Parcel.obtain().apply {
            writeInterfaceToken(CHANNEL_BINDER_DESCRIPTOR)
            writeString(companionRequest().json(true).toString())
            writeStrongBinder(Callback())
        }
        // Sent synchronously (flags 0) with a reply parcel, so the refusal comes back as a
        // RuntimeException from transact whose cause is the DeviceChannelException.
        val refusal = assertThrows(RuntimeException::class.java) { service.transact(CHANNEL_REQUEST_TRANSACTION, data, Parcel.obtain(), 0) }
        assertEquals("untrusted_companion", (refusal.cause as DeviceChannelException).reason)
        // Position 0 shows that not even the interface token was read before the refusal.
        assertEquals(0, data.dataPosition())
    }

    @Test
    fun cancelByNonceStopsARunningRequest() {
        val running = companionRequest()
        val cancelled = Callback()
        // Holding grants keeps the first request running so the cancel can reach it. The finally
        // block releases the hold even if a transact throws.
        ControlPlaneStub.holdDeviceChannelGrants(true)
        try {
            transact(CHANNEL_REQUEST_TRANSACTION, running.json(true).toString(), cancelled)
            transact(CHANNEL_CANCEL_TRANSACTION, running.nonce)
        } finally {
            ControlPlaneStub.holdDeviceChannelGrants(false)
        }
        // The caller's slot frees only once the stopped request has ended, after any reply it would send.
        lateinit var next: List<String?>
        // Keeps sending fresh requests, each with its own Callback, until one gets a reply other
        // than busy. Each attempt can block for up to 20 s inside reply().
        waitFor {
            next = Callback().also { transact(CHANNEL_REQUEST_TRANSACTION, companionRequest().json(true).toString(), it) }.reply()
            next[2] != "busy"
        }
        assertNull(next[2])
        // Checked only after the next request has succeeded, so any late reply from the cancelled
        // request would already be queued.
        assertTrue(cancelled.replies.isEmpty())
    }
}
