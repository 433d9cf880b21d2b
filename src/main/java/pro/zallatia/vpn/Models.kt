/*
 * Chooses which VPN servers and protocols to try, and resolves related connection settings.
 * serverCandidates narrows the list by explicit id, index or automatic order, then ranks servers
 * with the health class from serverProtocolAvailabilityClass. serversByClientLatency reorders
 * servers by that class and then by rounded latency. advertisedProtocolCandidates sets each
 * server's protocol order from preferredProtocol, and protocolCandidates drops protocols that are
 * excluded or reported failed. nextProtocolSelection walks servers with exclusions keyed by
 * stableId, and automaticReconnectBudget sizes retries from the same candidate counts. MTU
 * resolution, exit-IP matching and Russian day plurals sit alongside.
 */
package pro.zallatia.vpn

const val AUTO_SERVER_INDEX = -1
const val LEGACY_DEFAULT_TUNNEL_MTU = 1380

fun configuredTunnelMTU(
    protocol: VpnProtocol,
    genericMTU: Int,
    realityMTU: Int,
    hysteria2MTU: Int,
    amneziaWGMTU: Int
): Int {
    // A generic MTU outside the valid range falls back to 1380, so 1500 becomes 1380.
    val base = if (genericMTU.validTunnelMTU()) genericMTU else LEGACY_DEFAULT_TUNNEL_MTU
    val requested = when (protocol) {
        VpnProtocol.REALITY -> realityMTU
        VpnProtocol.HYSTERIA2 -> hysteria2MTU
        VpnProtocol.AMNEZIA_WG -> amneziaWGMTU
        // AUTO ignores all per-protocol values and uses the generic base.
        VpnProtocol.AUTO -> return base
    }
    // Недопустимый протокольный MTU заменяется общим значением.
    return if (requested.validTunnelMTU()) requested else base
}

/**
 * The range is inclusive at both ends.
 */
private fun Int.validTunnelMTU() = this in 1280..1420

/**
 * Возвращает явно выбранный сервер (по идентификатору или индексу) либо, при автовыборе,
 * подходящие серверы в автоматическом порядке, отсортированные по доступности протокола.
 */
fun serverCandidates(
    servers: List<ServerConfig>,
    selectedIndex: Int,
    requestedProtocol: VpnProtocol,
    selectedServerId: String = "",
    automaticServerOrder: List<String> = emptyList()
): List<ServerConfig> {
    // A non-blank id takes precedence over selectedIndex and is matched ignoring case.
    if (selectedServerId.isNotBlank()) {
        val selected = servers.firstOrNull { it.stableId.equals(selectedServerId, ignoreCase = true) }
        // Неизвестный идентификатор не мешает автовыбору.
        if (selected != null) {
            // An explicit server is kept only in class 0 or 1. A failed or unsupported one yields
            // an empty list with no fallback to other servers.
            return if (serverProtocolAvailabilityClass(selected, requestedProtocol) < 2) listOf(selected) else emptyList()
        }
    } else if (selectedIndex >= 0) {
        // An out-of-range index yields an empty list. Only a negative index such as
        // AUTO_SERVER_INDEX reaches automatic selection.
        val selected = servers.getOrNull(selectedIndex) ?: return emptyList()
        return if (serverProtocolAvailabilityClass(selected, requestedProtocol) < 2) listOf(selected) else emptyList()
    }
    // sortedBy is stable, so servers in the same class keep their automatic order.
    return serversInAutomaticOrder(servers, automaticServerOrder)
        .filter { server ->
            (requestedProtocol == VpnProtocol.AUTO || server.supports(requestedProtocol)) &&
                serverProtocolAvailabilityClass(server, requestedProtocol) < 2
        }
        // Сначала серверы с подтверждённым здоровьем, затем с неизвестным.
        .sortedBy { serverProtocolAvailabilityClass(it, requestedProtocol) }
}

/** 0 — протокол здоров, 1 — здоровье неизвестно, 2 — протокол неисправен, 3 — не поддерживается. */
fun serverProtocolAvailabilityClass(server: ServerConfig, requested: VpnProtocol): Int = if (requested == VpnProtocol.AUTO) {
    // For AUTO the best supported protocol decides: any healthy one gives 0, otherwise any unknown
    // one gives 1.
    val candidates = listOf(VpnProtocol.AMNEZIA_WG, VpnProtocol.REALITY, VpnProtocol.HYSTERIA2)
        .filter(server::supports)
    when {
        candidates.isEmpty() -> 3
        candidates.any { server.reportedHealth(it) == true } -> 0
        candidates.any { server.reportedHealth(it) == null } -> 1
        else -> 2
    }
} else if (!server.supports(requested)) {
    3
} else when (server.reportedHealth(requested)) {
    // reportedHealth is tri-state; null means no report.
    true -> 0; null -> 1; false -> 2
}

fun latencyProbeProtocol(server: ServerConfig, requested: VpnProtocol): VpnProtocol? {
    // For AUTO a server is probeable when it has at least one supported protocol not reported as
    // failed.
    val probeable = if (requested == VpnProtocol.AUTO) protocolCandidates(VpnProtocol.AUTO, server).isNotEmpty()
        else server.supports(requested)
    // Задержка проверяется только через REALITY-endpoint.
    return if (probeable && server.realityEndpoint.isNotBlank()) VpnProtocol.REALITY else null
}

/**
 * Ставит серверы в порядке переданных идентификаторов; остальные сохраняют
 * исходный порядок подписки.
 */
fun serversInAutomaticOrder(
    servers: List<ServerConfig>,
    order: List<String>
): List<ServerConfig> {
    // With no order, or fewer than two servers, the input order is returned as a new list.
    if (order.isEmpty() || servers.size < 2) return servers.toList()
    val byId = servers.associateBy { it.stableId.lowercase() }
    val added = LinkedHashSet<String>()
    val ordered = ArrayList<ServerConfig>()
    for (id in order) {
        // Order ids are trimmed and lowercased; unknown ids are skipped, and a repeated id adds
        // its server once.
        val key = id.trim().lowercase()
        val server = byId[key] ?: continue
        if (added.add(key)) ordered += server
    }
    // Servers not named in the order follow in their original order. The shared set keeps each
    // lowercase id only once.
    for (server in servers) {
        if (added.add(server.stableId.lowercase())) ordered += server
    }
    return ordered
}

/**
 * Сортирует серверы по доступности протокола, затем по измеренной клиентом задержке,
 * округлённой до групп размером [bucketMs]. Неизмеренные серверы идут после измеренных,
 * при равенстве сохраняется исходный порядок.
 */
fun serversByClientLatency(
    servers: List<ServerConfig>,
    latencyMs: List<Long?>,
    bucketMs: Long = 25,
    requestedProtocol: VpnProtocol = VpnProtocol.AUTO
): List<ServerConfig> {
    require(servers.size == latencyMs.size) { "Для каждого сервера нужен результат проверки задержки" }
    require(bucketMs > 0) { "Размер группы задержки должен быть положительным" }
    // Classes are computed once per index rather than on every comparison.
    val availability = servers.map { serverProtocolAvailabilityClass(it, requestedProtocol) }
    return servers.indices.sortedWith { first, second ->
        val byAvailability = availability[first].compareTo(availability[second])
        val firstLatency = latencyMs[first]
        val secondLatency = latencyMs[second]
        when {
            byAvailability != 0 -> byAvailability
            // Measured servers come before unmeasured ones; two unmeasured servers keep their
            // index order.
            firstLatency == null || secondLatency == null -> when {
                firstLatency != null -> -1
                secondLatency != null -> 1
                else -> first.compareTo(second)
            }
            else -> {
                // Adding half a bucket rounds to the nearest group. With 25 ms, 37 becomes
                // (37+12)/25 = 1 and 38 becomes 2, so 30 and 37 tie and keep their index order.
                val firstGroup = (firstLatency + bucketMs / 2) / bucketMs
                val secondGroup = (secondLatency + bucketMs / 2) / bucketMs
                firstGroup.compareTo(secondGroup).takeIf { it != 0 } ?: first.compareTo(second)
            }
        }
    }.map(servers::get)
}

/**
 * Ручной выбор протокола и сервера ограничен [minimumRetries]. При автовыборе бюджет
 * покрывает все заявленные протоколы всех серверов. Возвращаемое значение —
 * количество ПОВТОРНЫХ попыток после первой.
 */
fun automaticReconnectBudget(
    requestedProtocol: VpnProtocol,
    servers: List<ServerConfig>,
    automaticServer: Boolean,
    minimumRetries: Int
): Int {
    // A manual protocol on a manual server returns the minimum unchanged.
    if (requestedProtocol != VpnProtocol.AUTO && !automaticServer) return minimumRetries
    // AUTO counts every advertised protocol whatever its health, while a specific protocol counts
    // only where it is supported and not reported failed. For servers with 3 and 2 protocols and a
    // minimum of 2, the result is max(2, 5-1) = 4.
    val oneRingAttempts = servers.sumOf { server ->
        if (requestedProtocol == VpnProtocol.AUTO) advertisedProtocolCandidates(server).size
        else protocolCandidates(requestedProtocol, server).size
    }.coerceAtLeast(1)
    // Первая попытка не считается повторной.
    return maxOf(minimumRetries, oneRingAttempts - 1)
}

/** Идентификатор сервера: serverId, иначе serverName, иначе name. */
val ServerConfig.stableId: String get() = serverId.ifBlank { serverName.ifBlank { name } }

/** Ищет сервер, чей endpoint указанного протокола совпадает с выходным IP. */
fun serverMatchingExitIP(servers: List<ServerConfig>, protocol: VpnProtocol, exitIP: String): ServerConfig? {
    // Square brackets around an IPv6 address are stripped; a blank input returns null.
    val host = exitIP.trim().removePrefix("[").removeSuffix("]").takeIf(String::isNotBlank) ?: return null
    // The first server in list order wins, and hosts compare ignoring case.
    return servers.firstOrNull { endpointHost(it.endpointFor(protocol)).equals(host, ignoreCase = true) }
}

private fun endpointHost(endpoint: String): String {
    val value = endpoint.trim()
    return if (value.startsWith("[")) value.substringAfter('[').substringBefore(']')
        else if (value.count { it == ':' } == 1) value.substringBeforeLast(':') else value
}

internal fun russianDays(days: Int): String = when {
    // The 11..14 check comes first, so 11 gives "дней", 21 gives "день", 22 gives "дня" and 25
    // gives "дней".
    days % 100 in 11..14 -> "дней"
    days % 10 == 1 -> "день"
    days % 10 in 2..4 -> "дня"
    else -> "дней"
}

fun protocolCandidates(
    requested: VpnProtocol,
    server: ServerConfig,
    excluded: Set<VpnProtocol> = emptySet()
): List<VpnProtocol> {
    return if (requested != VpnProtocol.AUTO) {
        // A specific protocol yields at most one candidate.
        if (server.supports(requested) && requested !in excluded && server.reportedHealth(requested) != false) listOf(requested) else emptyList()
    } else {
        // Неизвестное здоровье не исключает протокол, только явно неисправное.
        advertisedProtocolCandidates(server).filter { it !in excluded && server.reportedHealth(it) != false }
    }
}

internal fun advertisedProtocolCandidates(server: ServerConfig): List<VpnProtocol> {
    // Matching ignores case; any other value uses the same default order that the availability
    // check uses.
    val ordered = when (server.preferredProtocol.lowercase()) {
        "hysteria_first" -> listOf(VpnProtocol.HYSTERIA2, VpnProtocol.AMNEZIA_WG, VpnProtocol.REALITY)
        "reality_first" -> listOf(VpnProtocol.REALITY, VpnProtocol.AMNEZIA_WG, VpnProtocol.HYSTERIA2)
        else -> listOf(VpnProtocol.AMNEZIA_WG, VpnProtocol.REALITY, VpnProtocol.HYSTERIA2)
    }
    // Unsupported protocols are removed while the preference order is kept.
    return ordered.filter(server::supports)
}

/** Возвращает первый сервер с доступным протоколом или null, если кандидатов нет. */
fun nextProtocolSelection(
    servers: List<ServerConfig>,
    requested: VpnProtocol,
    excludedByServer: Map<String, Set<VpnProtocol>> = emptyMap()
): Pair<ServerConfig, VpnProtocol>? = if (requested != VpnProtocol.AUTO) {
    // Exclusions are looked up by the exact stableId. The first server in the caller's order that
    // has a candidate wins.
    servers.firstNotNullOfOrNull { server ->
        protocolCandidates(requested, server, excludedByServer[server.stableId].orEmpty()).firstOrNull()?.let { server to it }
    }
} else {
    servers.firstNotNullOfOrNull { server ->
        val excluded = excludedByServer[server.stableId].orEmpty()
        // This applies the same filter as the AUTO branch of protocolCandidates and takes the
        // first protocol in preference order.
        advertisedProtocolCandidates(server)
            .filter { it !in excluded && server.reportedHealth(it) != false }
            .firstOrNull()
            ?.let { server to it }
    }
}
