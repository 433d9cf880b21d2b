package pro.zallatia.vpn

import java.util.concurrent.CancellationException

/** Thrown when a connection attempt is cancelled. */
internal class ConnectionCancelledException : CancellationException(
    "Подключение отменено"
)
