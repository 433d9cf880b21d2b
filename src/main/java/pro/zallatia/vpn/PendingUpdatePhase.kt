/*
 * Phases that a persisted pending update can be in.
 */
package pro.zallatia.vpn

enum class PendingUpdatePhase { AWAITING_TEARDOWN, VERIFYING, INSTALLER_HANDOFF }
