/*
 * Returns the body stream for a status that has already been read: the input stream below 400,
 * otherwise the error stream, which can be null.
 */
package pro.zallatia.vpn

import java.io.InputStream
import javax.net.ssl.HttpsURLConnection

internal class AccountResponseBody(
    private val responseStatus: Int,
    private val connection: HttpsURLConnection
) : () -> InputStream? {
    override fun invoke(): InputStream? =
        if (responseStatus < 400) connection.inputStream else connection.errorStream
}
