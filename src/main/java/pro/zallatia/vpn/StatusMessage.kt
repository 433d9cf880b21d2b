package pro.zallatia.vpn

/**
 * Plain value type; equality compares title, detail and the error flag.
 */
data class StatusMessage(val title: String, val detail: String, val error: Boolean)
