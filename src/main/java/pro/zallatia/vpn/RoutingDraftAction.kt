/*
 * Three actions on a routing draft: edit, go back, or save.
 */
package pro.zallatia.vpn

internal enum class RoutingDraftAction {
    EDIT,
    BACK,
    SAVE,
}
