package ru.garrotro.vpn

/**
 * A vless link that parseOwnVless accepted, with the fields its VPN JSON is made of.
 */
data class PastedLink(
    val link: String,
    val active: Boolean,
    val uuid: String,
    val host: String,
    val port: Int,
    val sni: String,
    val alpn: List<String>
)
