/*
 * Returned by UpdateTeardownGate; IGNORED means the request id was not pending.
 */
package pro.zallatia.vpn

internal enum class UpdateTeardownOutcome {
    IGNORED,
    VERIFY_UPDATE,
    TEARDOWN_FAILED,
    TIMED_OUT
}
