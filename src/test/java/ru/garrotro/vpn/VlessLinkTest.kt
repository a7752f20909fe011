/*
 * Checks that parseOwnVless accepts a vless link only with the expected host, SNI, port and TLS,
 * and that toVpnJson carries its fields over.
 */
package ru.garrotro.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlessLinkTest {
    private val uuid = "0A1B2C3D-4E5F-4A6B-8C7D-9E0F1A2B3C4D"

    @Test
    fun ownLinkBecomesVpnJson() {
        // Spaces around the link are trimmed, the fragment is ignored, the UUID is lower-cased and
        // the URL-encoded alpn is split on commas.
        val json = parseOwnVless(
            " vless://$uuid@in.vpnhost.example:443?security=tls&sni=in.vpnhost.example&type=tcp&alpn=h2%2Chttp%2F1.1#Дом "
        ).toVpnJson()
        assertEquals(uuid.lowercase(), json.getString("uuid"))
        assertEquals("in.vpnhost.example", json.getString("host"))
        assertEquals(443, json.getInt("port"))
        assertEquals("in.vpnhost.example", json.getString("sni"))
        // org.json escapes "/" as "\/" when printing strings.
        assertEquals("[\"h2\",\"http\\/1.1\"]", json.getJSONArray("alpn").toString())
    }

    @Test
    fun foreignOrMalformedLinksAreRefused() {
        // Each link differs from the accepted one in one respect, or is empty.
        listOf(
            "vless://$uuid@vpn.other.example:443?sni=in.vpnhost.example",
            "vless://$uuid@in.vpnhost.example:443?sni=other.example",
            "vless://$uuid@in.vpnhost.example:8443",
            "vless://$uuid@in.vpnhost.example:443?security=none",
            "",
        ).forEach { raw ->
            assertThrows(raw, CabinetException::class.java) { parseOwnVless(raw) }
        }
    }
}
