/*
 * Checks CabinetApi's requests and parsing against a MockWebServer whose address goes into the
 * cabinet.base property. Each test queues a reply and makes a call, then uses received to assert
 * the path, the X-App-Token header and the JSON body the client sent, in the order the requests
 * were made. Calls made before login send no token; calls that take a session send its token. One
 * shared session body exercises defaults and malformed slot entries.
 */
package ru.garrotro.vpn

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CabinetApiTest {
    private val server = MockWebServer()

    /**
     * The slots array mixes a full slot, a bare number and a sparse slot; pay_days_left is 0
     * rather than absent, and trial is 1.
     */
    private val sessionJson = """
        {"status":"success","token":"tok-1","phone":"79990001122","name":"Аня","balance":0,
         "tariff":{"name":"Пробный","trial":1,"days_left":3,"slots":2,"can_add":1,"active":1,"pay_days_left":0},
         "member":1,"telegram":0,
         "slots":[{"id":7,"label":"","expiry_date":"2027-01-01","is_active":1,"mine":1,"traffic_used":2048},
                  5, {"id":8,"label":"Ноутбук","busy":1,"busy_where":"Москва"}]}
    """

    @Before
    fun setUp() {
        server.start()
        // The trailing slash is trimmed because the API paths asserted below begin with one.
        System.setProperty("cabinet.base", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        System.clearProperty("cabinet.base")
        server.shutdown()
    }

    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /** The request the server got: path, token header and JSON body. */
    private fun received(path: String, token: String?): JSONObject {
        val request = server.takeRequest()
        assertEquals(path, request.path)
        assertEquals(token, request.getHeader("X-App-Token"))
        // An empty body parses as an empty object, so calls that send nothing can still be
        // checked.
        return JSONObject(request.body.readUtf8().ifEmpty { "{}" })
    }

    private fun session(): CabinetSession {
        reply(sessionJson)
        // The bind request is taken off the queue here, so the next received call sees the request
        // under test.
        return CabinetApi.bindPhone("79990001122", "Pixel").also { server.takeRequest() }
    }

    @Test
    fun loginByCall() {
        // info is blank, so the message field becomes the challenge text.
        reply("""{"status":"ok","purpose":"login","info":" ","message":"Ждите звонка"}""")
        val call = CabinetApi.requestCall("79990001122")
        assertEquals("79990001122", received("/api/phone/request_call.php", null).getString("phone"))
        assertEquals(CallChallenge("login", "Ждите звонка"), call)
        reply("""{"status":"ok","purpose":"other","info":"Позвоним"}""")
        // A purpose other than login comes back as trial.
        assertEquals(CallChallenge("trial", "Позвоним"), CabinetApi.requestCall("79990001122"))
        server.takeRequest()

        reply(sessionJson)
        val s = CabinetApi.confirmCall("79990001122", "1234", call.purpose, "Pixel")
        val sent = received("/api/app/register_call.php", null)
        assertEquals("1234", sent.getString("code"))
        assertEquals("login", sent.getString("purpose"))
        assertEquals("Pixel", sent.getString("device_name"))
        assertEquals("tok-1", s.token)
        assertEquals(3, s.trialDaysLeft)
        // pay_days_left 0 stays 0; only an absent field gives null, as the account test shows.
        assertEquals(0, s.payDaysLeft)
        // Slot 7 has no label, the entry 5 is no object, slot 8 reports no traffic.
        assertEquals(listOf("Слот 7", "Ноутбук"), s.slots.map { it.label })
        assertEquals(listOf(2048L, -1L), s.slots.map { it.trafficUsed })
        assertEquals("Москва", s.slots[1].busyWhere)
    }

    @Test
    fun failuresCarryServerMessage() {
        // A non-2xx JSON body is read, and its message reaches the caller.
        reply("""{"status":"error","message":"Неверный код"}""", 400)
        val wrong = assertThrows(CabinetException::class.java) {
            CabinetApi.confirmCall("79990001122", "0000", "login", "Pixel")
        }
        assertEquals("Неверный код", wrong.message)
        // An empty 200 reply cannot be parsed and also ends in CabinetException.
        reply("")
        assertThrows(CabinetException::class.java) { CabinetApi.requestCall("79990001122") }
    }

    @Test
    fun bindPhoneAndAccount() {
        reply(sessionJson)
        val s = CabinetApi.bindPhone("79990001122", "Pixel")
        val sent = received("/api/app/bind_phone.php", null)
        assertEquals("79990001122", sent.getString("phone"))
        assertEquals("android", sent.getString("platform"))
        assertEquals("Аня", s.name)

        // A paid tariff: trial 0 gives trialDaysLeft -1 even though days_left is 9, and with no
        // pay_days_left the field is null.
        reply("""{"status":"success","phone":"79990001122","tariff":{"name":"Год","trial":0,"days_left":9}}""")
        val paid = CabinetApi.account(s)
        received("/api/app/account.php", "tok-1")
        assertEquals("Год", paid.tariffName)
        assertEquals(-1, paid.trialDaysLeft)
        assertNull(paid.payDaysLeft)

        reply("""{"status":"error","message":"Сессия устарела"}""")
        // The stale-session message raises CabinetAuthException, while another error message
        // raises the base class, checked by exact class because assertThrows also accepts
        // subclasses.
        assertThrows(CabinetAuthException::class.java) { CabinetApi.account(s) }
        reply("""{"status":"error","message":"Сервер занят"}""")
        val other = assertThrows(CabinetException::class.java) { CabinetApi.account(s) }
        assertEquals(CabinetException::class.java, other.javaClass)
    }

    @Test
    fun slotCalls() {
        val s = session()
        reply(sessionJson)
        CabinetApi.useSlot(s, 7)
        assertEquals(7, received("/api/app/use_slot.php", "tok-1").getInt("slot_id"))
        reply(sessionJson)
        CabinetApi.renameSlot(s, 8, "Ноутбук")
        assertEquals("Ноутбук", received("/api/app/rename_slot.php", "tok-1").getString("label"))
        reply(sessionJson)
        // The session body lists three slot entries; the non-object one is dropped, leaving two.
        assertEquals(2, CabinetApi.addSlot(s).slots.size)
        received("/api/app/add_slot.php", "tok-1")

        reply("""{"status":"success","url":"https://cab.example/s/AB12","label":"Ноутбук"}""")
        assertEquals("https://cab.example/s/AB12" to "Ноутбук", CabinetApi.shareSlot(s, 8))
        assertEquals(8, received("/api/app/share_slot.php", "tok-1").getInt("slot_id"))

        // Token and phone are changed so the claimed session is shown to come from this reply and
        // not from the earlier one.
        reply(sessionJson.replace("\"tok-1\"", "\"tok-2\"").replace("\"79990001122\"", "\"79995556677\""))
        val claimed = CabinetApi.claimSlot("AB12", "Tablet")
        // claimSlot is a pre-login call: the share code goes in the body and no token header is
        // sent.
        assertEquals("AB12", received("/api/app/claim_slot.php", null).getString("code"))
        assertEquals("tok-2", claimed.token)
        assertEquals("79995556677", claimed.phone)
    }

    @Test
    fun wishLinksAndConfig() {
        val s = session()
        reply("""{"status":"success"}""")
        CabinetApi.sendWish(s, "Добавьте тёмную тему")
        assertEquals("Добавьте тёмную тему", received("/api/app/feedback.php", "tok-1").getString("message"))

        reply("""{"status":"success","url":"https://cab.example/go?k=1"}""")
        assertEquals("https://cab.example/go?k=1", CabinetApi.cabinetUrl(s))
        // cabinetUrl asks for a link landing on /cabinet.html through the next field.
        assertEquals("/cabinet.html", received("/api/app/cabinet_link.php", "tok-1").getString("next"))

        reply("""{"status":"success","linked":1}""")
        // linked 1 yields an empty string instead of a URL.
        assertEquals("", CabinetApi.telegramLink(s))
        reply("""{"status":"success","linked":0,"url":"https://t.me/bot?start=x"}""")
        assertEquals("https://t.me/bot?start=x", CabinetApi.telegramLink(s))
        received("/api/app/telegram.php", "tok-1")
        received("/api/app/telegram.php", "tok-1")

        reply("""{"status":"success","data":{"uuid":"u-1","host":"in.vpnhost.example","port":443}}""")
        // vpnConfig takes a bare token rather than a session and returns the object under data.
        val data = CabinetApi.vpnConfig("tok-1")
        received("/api/app/config.php", "tok-1")
        assertEquals("in.vpnhost.example", data.getString("host"))
        assertEquals(443, data.getInt("port"))
    }
}
