/*
 * Tells a caller of register whether it starts the cleanup, joins the one already running, or gets
 * a stored result back.
 */
package pro.zallatia.vpn

import java.util.concurrent.CompletableFuture

internal sealed interface CorrelatedTeardownDecision {
    data class StartCleanup(val terminal: CompletableFuture<CorrelatedTeardownResult>) :
        CorrelatedTeardownDecision

    data class JoinedCleanup(val terminal: CompletableFuture<CorrelatedTeardownResult>) :
        CorrelatedTeardownDecision

    data class Replay(val result: CorrelatedTeardownResult) : CorrelatedTeardownDecision
}
