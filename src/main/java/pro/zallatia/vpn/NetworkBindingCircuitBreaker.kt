package pro.zallatia.vpn

/**
 * Remembers one rejected network fingerprint and refuses binding to it until another fingerprint is seen.
 */
internal class NetworkBindingCircuitBreaker {
    private var rejectedFingerprint: String = ""

    @Synchronized
    fun shouldBind(fingerprint: String): Boolean {
        // A blank fingerprint always binds, as does any fingerprint while nothing is rejected.
        if (fingerprint.isBlank() || rejectedFingerprint.isBlank()) return true
        if (fingerprint == rejectedFingerprint) return false
        // Seeing another fingerprint lifts the rejection, so a later return to the rejected one
        // binds again.
        rejectedFingerprint = ""
        return true
    }

    @Synchronized
    fun reject(fingerprint: String): Boolean {
        if (fingerprint.isBlank() || fingerprint == rejectedFingerprint) return false
        rejectedFingerprint = fingerprint
        return true
    }

    @Synchronized
    fun reset() {
        rejectedFingerprint = ""
    }
}
