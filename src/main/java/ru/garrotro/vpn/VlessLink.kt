/*
 * Validates a pasted vless link and turns it into a PastedLink, or throws CabinetException when it
 * is malformed or not one of the accepted servers. A link is accepted only with a host in
 * ownHosts, the ownSni SNI, port 443, tls security and tcp type. toVpnJson then copies a
 * PastedLink's fields into a JSON object.
 */
package ru.garrotro.vpn

import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Access gate: only configs whose vless host is one of our own servers are
 * accepted. UUID and host are taken from the pasted config itself.
 */
private val ownHosts = setOf("in.vpnhost.example", "203.0.113.177")
private const val ownSni = "in.vpnhost.example"

fun parseOwnVless(raw: String): PastedLink {
    val link = raw.trim()
    // removePrefix returns the input unchanged when the prefix is absent, so comparing with link
    // detects a missing vless scheme.
    val body = link.removePrefix("vless://").takeIf { it != link && it.isNotBlank() }
        ?: throw CabinetException("Вставьте ссылку vless с сервера Северный узел")
    val noFragment = body.substringBefore('#')
    val hostPart = noFragment.substringBefore('?')
    val query = noFragment.substringAfter('?', "")
    val uuid = hostPart.substringBefore('@').trim()
    // Without '@' the authority is empty, and the blank check below rejects it.
    val authority = hostPart.substringAfter('@', "")
    if (!uuid.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"))
        || authority.isBlank()
    ) {
        throw CabinetException("Вставьте ссылку vless с сервера Северный узел")
    }
    val host: String
    val portRaw: String
    // Bracketed IPv6 form: "[::1]:8443" gives host "::1" and port "8443"; a missing port defaults
    // to 443.
    if (authority.startsWith("[")) {
        host = authority.substringAfter("[").substringBefore("]")
        portRaw = authority.substringAfter("]:", "443")
    } else {
        host = authority.substringBefore(':')
        portRaw = authority.substringAfter(':', "443")
    }
    // A non-numeric port becomes 0, so the 443 check rejects it.
    val port = portRaw.toIntOrNull() ?: 0
    val params = mutableMapOf<String, String>()
    if (query.isNotBlank()) {
        for (pair in query.split('&')) {
            if (pair.isBlank()) continue
            // A key without '=' gets an empty value, and a repeated key keeps its last value.
            params[pair.substringBefore('=').urlDecode()] =
                pair.substringAfter('=', "").urlDecode()
        }
    }
    // Without an sni param, sni falls back to host, so a link to the IP host needs an explicit sni
    // to pass.
    val sni = params["sni"].orEmpty().ifBlank { host }
    val security = params["security"].orEmpty().ifBlank { "tls" }
    val netType = params["type"].orEmpty().ifBlank { "tcp" }
    // Host and SNI are compared case-insensitively.
    val hostOk = host.lowercase() in ownHosts
    val sniOk = sni.lowercase() == ownSni
    if (!hostOk || !sniOk || port != 443 || security != "tls" || netType != "tcp") {
        throw CabinetException("Этот конфиг не с сервера Северный узел")
    }
    // "h2, http/1.1" becomes ["h2", "http/1.1"].
    val alpn = params["alpn"].orEmpty()
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    return PastedLink(link, false, uuid.lowercase(), host, port, ownSni, alpn)
}

/** The VPN JSON config for a validated link. */
fun PastedLink.toVpnJson(): JSONObject = JSONObject()
    .put("uuid", uuid)
    .put("host", host)
    .put("port", port)
    .put("sni", sni)
    .apply {
        // The alpn key is left out entirely when the list is empty.
        if (alpn.isNotEmpty()) {
            put("alpn", JSONArray().apply { alpn.forEach { put(it) } })
        }
    }

/**
 * Falls back to the undecoded text when decoding throws, for example on a malformed percent
 * escape.
 */
private fun String.urlDecode(): String =
    runCatching { URLDecoder.decode(this, Charsets.UTF_8.name()) }.getOrDefault(this)
