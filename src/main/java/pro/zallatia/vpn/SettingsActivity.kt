package pro.zallatia.vpn

/**
 * Valid only when validatedIpLiteral returns a non-null result for the value.
 */
fun validDnsIPAddress(value: String): Boolean =
    validatedIpLiteral(value) != null
