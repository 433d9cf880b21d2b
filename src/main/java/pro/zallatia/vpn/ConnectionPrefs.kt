/*
 * Persists the user's connection choices in the private "connection" shared preferences: the
 * selected server index and id, the protocol, and whether the VPN should be active. Each setter
 * saves with apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package pro.zallatia.vpn

import android.content.Context

class ConnectionPrefs(context: Context) {
  private val prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE)

  /**
   * AUTO_SERVER_INDEX (-1): automatic server choice, also the value before any is saved.
   */
  var serverIndex: Int
    get() = prefs.getInt("server_index_v2", AUTO_SERVER_INDEX)
    set(value) {
      prefs.edit().putInt("server_index_v2", value).apply()
    }

  var serverId: String
    get() = prefs.getString("server_id", "") ?: ""
    set(value) {
      // Surrounding whitespace is trimmed before the id is stored.
      prefs.edit().putString("server_id", value.trim()).apply()
    }

  var protocol: String
    get() = prefs.getString("protocol", VpnProtocol.AUTO.id) ?: VpnProtocol.AUTO.id
    set(value) {
      prefs.edit().putString("protocol", value).apply()
    }

  var desiredActive: Boolean
    get() = prefs.getBoolean("desired_active", false)
    set(value) {
      prefs.edit().putBoolean("desired_active", value).apply()
    }
}
