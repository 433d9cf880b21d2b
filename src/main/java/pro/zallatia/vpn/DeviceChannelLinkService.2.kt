package pro.zallatia.vpn

import android.os.IBinder

// Binder IPC transaction codes; a part of the companion wire contract.
const val CHANNEL_BINDER_DESCRIPTOR = "pro.zallatia.vpn.device_channel.v1"

/**
 * Codes count up from FIRST_CALL_TRANSACTION; renumbering them breaks the wire contract with the
 * companion.
 */
const val CHANNEL_REQUEST_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION
const val CHANNEL_CANCEL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1
const val CHANNEL_REPLY_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 2
const val CHANNEL_SERVICE_CLASS = "pro.zallatia.vpn.DeviceChannelLinkService"
