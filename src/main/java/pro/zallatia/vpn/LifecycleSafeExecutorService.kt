/*
 * Wraps an executor so that tasks run only while a lifecycle gate still permits publishing for the
 * epoch captured at submission. A task is dropped at once if the gate is already closed. Lifecycle
 * methods pass straight through to the delegate.
 */
package pro.zallatia.vpn

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

internal class LifecycleSafeExecutorService(
    private val delegate: ExecutorService,
    private val lifecycle: SettingsLifecycleGate
) : AbstractExecutorService() {

    override fun execute(command: Runnable) {
        val epoch = lifecycle.capture()
        if (!lifecycle.mayPublish(epoch)) return
        try {
            delegate.execute {
                // Checked again on the worker thread because the gate may close between submission
                // and execution.
                if (lifecycle.mayPublish(epoch)) command.run()
            }
        } catch (e: RejectedExecutionException) {
            // Tasks rejected by the delegate are dropped.
        }
    }

    override fun shutdown() = delegate.shutdown()

    override fun shutdownNow(): MutableList<Runnable> = delegate.shutdownNow()

    override fun isShutdown(): Boolean = delegate.isShutdown

    override fun isTerminated(): Boolean = delegate.isTerminated

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean =
        delegate.awaitTermination(timeout, unit)
}
