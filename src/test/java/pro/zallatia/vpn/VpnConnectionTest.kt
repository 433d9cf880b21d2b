package pro.zallatia.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import pro.zallatia.vpn.nativebridge.TransportBridge
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class VpnConnectionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        StubServer.start()
        StubServer.signIn(app)
    }

    @After
    fun disconnect() = StubServer.disconnect()

    @Test
    fun connectThenDisconnect() {
        val activity = StubServer.tapConnect()
        val button = activity.findViewById<TextView>(R.id.connectButton)
        waitFor(60_000) { ZallaTiaVpnService.CURRENT_STATE == "connected" && button.text.toString() == "Отключиться" }
        activity.findViewById<View>(R.id.connectButton).performClick()
        waitFor(30_000) { ZallaTiaVpnService.CURRENT_STATE == "disconnected" }
        assertFalse(ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES)
        assertFalse(ConnectionPrefs(app).desiredActive)
    }

    @Test
    fun choosingAnotherServerWhileConnectedReconnectsThroughIt() {
        val activity = StubServer.connect()
        val servers = SecureStore(app).loadSession()!!.servers
        val other = servers.first { it.stableId != ZallaTiaVpnService.CURRENT_SERVER!!.stableId }
        activity.findViewById<Spinner>(R.id.serverSpinner).setSelection(1 + servers.indexOf(other))
        waitFor(60_000) { ZallaTiaVpnService.CURRENT_SERVER?.stableId == other.stableId && ZallaTiaVpnService.CURRENT_STATE == "connected" }
        assertEquals(other.stableId, ConnectionPrefs(app).serverId)
    }

    @Test
    fun aTransportThatStopsWhileConnectedIsReconnectedOnlyWhenAllowed() {
        StubServer.connect()
        // The relay stops under the running tunnel; the next health probe finds it.
        TransportBridge.stopProxy()
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        waitFor(60_000) { ZallaTiaVpnService.CURRENT_STATE == "connected" && JSONObject(TransportBridge.proxyStats()).optBoolean("running") }
        AppSettings(app).autoReconnect = false
        TransportBridge.stopProxy()
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        waitFor(30_000) { ZallaTiaVpnService.CURRENT_STATE == "error" }
        assertEquals("Локальный VPN-транспорт остановился.", ZallaTiaVpnService.CURRENT_DETAIL)
    }

    @Test
    fun reconnectKeepsTheDnsRoutesLog() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<CompoundButton>(R.id.logDnsRoutesSwitch).isChecked = true
        settings.findViewById<View>(R.id.saveButton).performClick()
        StubServer.connect()
        // A name asked for on the device reaches the SOCKS5 listener that tun2socks is configured with.
        val socks = File(app.cacheDir, "tproxy.yaml").readLines().associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(socks["address"], socks["port"]!!.toInt()))).use {
            it.connect(InetSocketAddress.createUnresolved("localhost", 443), 5_000)
        }
        val log = File(AndroidDNSRoutingLog.path(app))
        assertTrue(log.readText().contains("query=localhost"))
        val connectedAt = ZallaTiaVpnService.CONNECTED_AT_MS
        ZallaTiaVpnService.reconnect(app)
        waitFor(60_000) { ZallaTiaVpnService.CURRENT_STATE == "connected" && ZallaTiaVpnService.CONNECTED_AT_MS !in setOf(0L, connectedAt) }
        assertTrue(log.readText().contains("query=localhost"))
    }

    @Test
    fun failedTeardownKeepsItsInstanceAmongTheOwners() {
        // Instance 2 was not yet recorded when its teardown failed: its leftovers stay owned.
        assertEquals(setOf(1L, 2L), reconciledVpnResourceOwners(setOf(1L), 2L, 2L, false, false, false))
    }

    @Test
    fun noVpnAccessEndsInError() {
        ControlPlaneStub.setVpnAccess("anna", false)
        val activity = StubServer.tapConnect()
        val detail = activity.findViewById<TextView>(R.id.statusDetail)
        waitFor(30_000) { ZallaTiaVpnService.CURRENT_STATE == "error" && detail.text.toString() == "Подписка закончилась" }
        assertFalse(ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES)
    }

    @Test
    fun revokedSessionDuringPreflightSignsOutWithoutATunnel() {
        // Straight to the service, so the preflight (not the foreground account check) meets the revocation.
        val reasons = mutableListOf<String?>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                reasons += intent.getStringExtra(EXTRA_ACCOUNT_REVOCATION_REASON)
            }
        }, IntentFilter(ACTION_ACCOUNT_SESSION_REVOKED), Context.RECEIVER_NOT_EXPORTED)
        ControlPlaneStub.revokeAllSessions("anna")
        ConnectionPrefs(app).desiredActive = true
        app.startForegroundService(Intent(app, ZallaTiaVpnService::class.java).setAction(ZallaTiaVpnService.ACTION_CONNECT))
        waitFor(30_000) { reasons.isNotEmpty() && ZallaTiaVpnService.CURRENT_STATE in setOf("error", "disconnected") }
        assertEquals(null, SecureStore(app).loadSession())
        assertFalse(ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES)
    }
}
