package pro.zallatia.vpn

internal object SessionRefreshRepository {
    private val flights = ProcessSingleFlight<LoginResponse>()

    fun refresh(
        gateway: String,
        token: String,
        previous: LoginResponse?,
    ): LoginResponse {
        // With no previous response the revision part is empty, so those refreshes coalesce per
        // gateway and token.
        val revision = previous?.raw?.optString("config_revision").orEmpty()
        // Concurrent refreshes for the same gateway, token and revision share one request.
        return flights.run("$gateway\u0000$token\u0000$revision") {
            ApiClient.refreshSession(gateway, token, previous)
        }
    }
}
