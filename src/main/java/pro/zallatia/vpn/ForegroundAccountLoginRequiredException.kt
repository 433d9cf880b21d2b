/*
 * IllegalStateException with a fixed message asking the user to sign in again.
 */
package pro.zallatia.vpn

internal class ForegroundAccountLoginRequiredException :
    IllegalStateException(
        "Сессия аккаунта не обновлена. Откройте приложение и войдите снова; " +
            "VPN не будет запущен по устаревшим данным."
    )
