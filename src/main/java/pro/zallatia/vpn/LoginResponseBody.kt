/*
 * Picks the login response body stream by status: the input stream below 400, else the error
 * stream, which can be null.
 */
package pro.zallatia.vpn

import java.io.InputStream
import javax.net.ssl.HttpsURLConnection

internal class LoginResponseBody(
    private val responseStatus: Int,
    private val connection: HttpsURLConnection
) : () -> InputStream? {
    override fun invoke(): InputStream? =
        if (responseStatus < 400) connection.inputStream else connection.errorStream
}
