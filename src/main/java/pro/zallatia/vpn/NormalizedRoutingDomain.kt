package pro.zallatia.vpn

/**
 * A domain typed in the settings follows the same rules as a preset domain, so both share one
 * check; an invalid domain throws IllegalArgumentException with a message for the user.
 */
internal fun normalizedRoutingDomain(raw: String): String = RoutingPresetRepository.normalizePresetDomain(raw)
