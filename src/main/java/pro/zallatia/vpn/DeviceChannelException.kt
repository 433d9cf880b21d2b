/*
 * Exception carrying a reason code, with its message derived through channelLinkMessage.
 */
package pro.zallatia.vpn

class DeviceChannelException(val reason: String) : Exception(channelLinkMessage(reason))
