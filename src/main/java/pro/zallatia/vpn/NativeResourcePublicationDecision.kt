/*
 * Enumerates how a completed native-resource start is accepted or rejected.
 */
package pro.zallatia.vpn

internal enum class NativeResourcePublicationDecision {
    PUBLISH,
    REJECT_AND_STOP_STARTED,
    REJECT_PRESERVE_NEWER
}
