/*
 * Pairs the start token that published a native resource with its owner.
 */
package pro.zallatia.vpn

internal data class NativeResourceLease(
    val start: NativeResourceStartToken,
    val owner: NativeResourceOwner
)
