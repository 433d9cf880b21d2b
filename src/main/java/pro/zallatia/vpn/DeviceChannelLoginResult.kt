/*
 * Holds a login response and a notice, empty when none; `toString` hides both.
 */
package pro.zallatia.vpn

class DeviceChannelLoginResult(
    val response: LoginResponse,
    val notice: String = ""
) {
    override fun toString(): String = "DeviceChannelLoginResult(redacted)"
}
