/*
 * Runs connection tasks on the given executor, which by default is a single thread and so runs
 * them one at a time, and keeps each queued or running task's Future under a growing id so that
 * outstanding work can be cancelled. submit stores the Future under the lock, and each task
 * removes its own entry when it ends, whether it succeeds or fails. Cancellation interrupts every
 * tracked entry and then drops it. After shutdownNow the queue is closed, and any further submit
 * throws IllegalStateException.
 */
package pro.zallatia.vpn

import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

internal class SerialConnectionWorkQueue(
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    private val lock = Any()
    private val sequence = AtomicLong()
    private val pending = LinkedHashMap<Long, Future<*>>()
    private var closed = false

    fun submit(replacePending: Boolean = false, task: () -> Unit): Future<*> = synchronized(lock) {
        check(!closed) { "connection work queue is closed" }
        // With replacePending, every earlier tracked task is cancelled with interruption before
        // the new one is queued, including one that is already running.
        if (replacePending) cancelPendingLocked()
        val id = sequence.incrementAndGet()
        lateinit var future: Future<*>
        future = executor.submit {
            try {
                task()
            } finally {
                // Runs after the entry below is stored, since both sides hold the lock.
                synchronized(lock) { pending.remove(id) }
            }
        }
        pending[id] = future
        future
    }

    fun cancelPending() = synchronized(lock) { cancelPendingLocked() }

    // An empty task that drops everything queued before it; waiting on it waits for the running task.
    fun cancelAndBarrier(): Future<*> = submit(replacePending = true) {}

    fun shutdownNow() {
        synchronized(lock) {
            if (closed) return
            closed = true
            cancelPendingLocked()
            executor.shutdownNow()
        }
    }

    private fun cancelPendingLocked() {
        pending.values.forEach { it.cancel(true) }
        pending.clear()
    }
}
