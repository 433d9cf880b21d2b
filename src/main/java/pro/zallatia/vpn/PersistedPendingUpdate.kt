/*
 * Value holder that pairs one pending update's APK with its expected manifest and phase.
 */
package pro.zallatia.vpn

import java.io.File

data class PersistedPendingUpdate(
    val requestId: Long,
    val expected: UpdateManifest,
    val apk: File,
    val phase: PendingUpdatePhase,
    val createdAt: Long
)
