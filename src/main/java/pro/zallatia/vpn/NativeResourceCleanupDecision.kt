/*
 * Enumerates the outcomes a native-resource cleanup request may receive.
 */
package pro.zallatia.vpn

internal enum class NativeResourceCleanupDecision {
    STOP_ACTIVE,
    STOP_ORPHAN,
    PRESERVE_NEWER
}
