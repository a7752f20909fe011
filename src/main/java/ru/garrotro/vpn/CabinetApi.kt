/*
 * Wraps the cabinet's HTTP JSON API for the Android app. Each public call builds a JSON body and
 * sends it through post or get. Both share open for headers, timeouts and the token header, and
 * read for decoding the reply. The call then checks the reply's status field and throws
 * CabinetException with the server's message or a fixed fallback text. Calls that return account
 * state rebuild a CabinetSession through sessionFrom, keeping the caller's token unless the reply
 * issues a new one. The object holds no state between calls.
 */
package ru.garrotro.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CabinetApi {
    // The JVM property cabinet.base points the calls at another host; read at each call.
    private val base: String get() = System.getProperty("cabinet.base", "https://cabinet.vpnservice.example")

    /**
     * Sent without a token; the token in the reply starts the new session, and the phone argument
     * is used only when the reply has no phone field.
     */
    @Throws(IOException::class, JSONException::class, CabinetException::class)
    fun bindPhone(phone: String, deviceName: String): CabinetSession {
        val body = JSONObject()
            .put("phone", phone)
            .put("device_name", deviceName)
            .put("platform", "android")
        val json = post("$base/api/app/bind_phone.php", body, null)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось привязать номер"))
        }
        val token = json.getString("token")
        return sessionFrom(json, token, phone)
    }

    fun account(session: CabinetSession): CabinetSession {
        val json = get("$base/api/app/account.php", session.token)
        if (json.optString("status") != "success") {
            val msg = json.optString("message", "Не удалось загрузить тариф")
            // The server's text is the only sign of an expired session here: messages containing
            // either substring become CabinetAuthException, so callers can tell a dead token from
            // other failures.
            if (msg.contains("устарела") || msg.contains("номер")) throw CabinetAuthException(msg)
            throw CabinetException(msg)
        }
        return sessionFrom(json, session.token, session.phone)
    }

    /** Запрос звонка для подтверждения номера; purpose в ответе — trial или login. */
    fun requestCall(phone: String): CallChallenge {
        val body = JSONObject().put("phone", phone).put("purpose", "trial")
        val json = post("$base/api/phone/request_call.php", body, null)
        // Unlike the other endpoints, this one reports success as status "ok", and its error text
        // is taken from "error" first, then "message".
        if (json.optString("status") != "ok") {
            throw CabinetException(
                json.optString("error", json.optString("message", "Не удалось позвонить"))
            )
        }
        // Any purpose other than exactly "login", including a missing one, is normalised to
        // "trial"; the caller passes this value back to confirmCall.
        val purpose = if (json.optString("purpose", "trial") == "login") "login" else "trial"
        // A blank or missing info field falls back to message, which may itself be empty.
        val info = json.optString("info").ifBlank { json.optString("message") }
        return CallChallenge(purpose = purpose, info = info)
    }

    /** Подтверждение звонка кодом. */
    fun confirmCall(phone: String, code: String, purpose: String, deviceName: String): CabinetSession {
        val body = JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("purpose", purpose)
            .put("device_name", deviceName)
            .put("platform", "android")
        val json = post("$base/api/app/register_call.php", body, null)
        if (json.optString("status") != "success") {
            // Here "message" is preferred over "error", the reverse order of requestCall.
            throw CabinetException(
                json.optString("message", json.optString("error", "Неверный код"))
            )
        }
        val token = json.getString("token")
        return sessionFrom(json, token, phone)
    }

    fun useSlot(session: CabinetSession, slotId: Int): CabinetSession {
        val body = JSONObject().put("slot_id", slotId)
        val json = post("$base/api/app/use_slot.php", body, session.token)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось включить устройство"))
        }
        return sessionFrom(json, session.token, session.phone)
    }

    /** Подписать слот: имя устройства. */
    fun renameSlot(session: CabinetSession, slotId: Int, label: String): CabinetSession {
        val body = JSONObject().put("slot_id", slotId).put("label", label)
        val json = post("$base/api/app/rename_slot.php", body, session.token)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось подписать устройство"))
        }
        return sessionFrom(json, session.token, session.phone)
    }

    /** Поделиться слотом: возвращает ссылку и подпись (url, label). */
    fun shareSlot(session: CabinetSession, slotId: Int): Pair<String, String> {
        val body = JSONObject().put("slot_id", slotId)
        val json = post("$base/api/app/share_slot.php", body, session.token)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось подготовить ссылку"))
        }
        // The label is an empty string when the reply has none, while a missing url throws
        // JSONException.
        return json.getString("url") to json.optString("label")
    }

    /** Принять доступ к слоту по коду. */
    fun claimSlot(code: String, deviceName: String): CabinetSession {
        val body = JSONObject()
            .put("code", code)
            .put("device_name", deviceName)
            .put("platform", "android")
        val json = post("$base/api/app/claim_slot.php", body, null)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось включить устройство"))
        }
        // Both token and phone come from the reply, since no session exists yet; a missing phone
        // yields an empty string.
        return sessionFrom(json, json.getString("token"), json.optString("phone"))
    }

    fun sendWish(session: CabinetSession, message: String) {
        val body = JSONObject().put("message", message)
        val json = post("$base/api/app/feedback.php", body, session.token)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось отправить"))
        }
    }

    fun addSlot(session: CabinetSession): CabinetSession {
        // Sends an empty object "{}" as the body; only the token identifies the account.
        val json = post("$base/api/app/add_slot.php", JSONObject(), session.token)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось добавить слот"))
        }
        return sessionFrom(json, session.token, session.phone)
    }

    /** Ссылка на кабинет с переходом на страницу next. */
    fun cabinetUrl(session: CabinetSession, next: String = "/cabinet.html"): String {
        val body = JSONObject().put("next", next)
        val json = post("$base/api/app/cabinet_link.php", body, session.token)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось открыть кабинет"))
        }
        return json.getString("url")
    }

    /** Привязка Telegram: `url`, если ещё не привязан, пустая строка, если уже привязан. */
    fun telegramLink(session: CabinetSession): String {
        val json = get("$base/api/app/telegram.php", session.token)
        // The linked flag is checked before status, so a reply with linked set to 1 returns an
        // empty string even if its status is not success.
        if (json.optInt("linked") == 1) return ""
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось открыть Telegram"))
        }
        // A success reply without a usable url is treated as a failure rather than returning an
        // empty string, which callers read as already linked.
        return json.optString("url").ifBlank {
            throw CabinetException(json.optString("message", "Не удалось открыть Telegram"))
        }
    }

    /**
     * Fields missing from the reply get neutral defaults. For example, no tariff object gives
     * isTrial false, trialDaysLeft -1, tariffName "" and zero slot counts. A tariff of
     * {"trial":1,"days_left":3} gives isTrial true and trialDaysLeft 3.
     */
    private fun sessionFrom(json: JSONObject, token: String, fallbackPhone: String): CabinetSession {
        val tariff = json.optJSONObject("tariff")
        val trial = tariff != null && tariff.optInt("trial", 0) == 1
        val daysLeft = if (trial) tariff.optInt("days_left", 0) else -1
        val phone = json.optString("phone", fallbackPhone)
        val name = json.optString("name")
        val balance = json.optDouble("balance", 0.0)
        val tariffName = tariff?.optString("name") ?: ""
        val slotsTotal = tariff?.optInt("slots", 0) ?: 0
        val canAdd = tariff?.optInt("can_add", 0) ?: 0
        val slotsActive = tariff?.optInt("active", 0) ?: 0
        // payDaysLeft stays null both when the key is absent and when it holds JSON null, so
        // callers can tell "unknown" apart from 0.
        val payDays: Int? = if (tariff != null && tariff.has("pay_days_left") && !tariff.isNull("pay_days_left")) tariff.optInt("pay_days_left") else null
        val isMember = json.optInt("member", 0) == 1
        val telegramLinked = json.optInt("telegram", 0) == 1
        return CabinetSession(
            token = token,
            phone = phone,
            name = name,
            balance = balance,
            tariffName = tariffName,
            slotsTotal = slotsTotal,
            canAdd = canAdd,
            slotsActive = slotsActive,
            isTrial = trial,
            trialDaysLeft = daysLeft,
            payDaysLeft = payDays,
            isMember = isMember,
            telegramLinked = telegramLinked,
            slots = slotsFrom(json.optJSONArray("slots"))
        )
    }

    /**
     * Returns an empty list for a missing array, and silently skips elements that are not objects,
     * so the result can be shorter than the array.
     */
    fun slotsFrom(array: JSONArray?): List<CabinetSlot> {
        if (array == null) return emptyList()
        val list = ArrayList<CabinetSlot>(array.length())
        for (i in 0 until array.length()) {
            val s = array.optJSONObject(i) ?: continue
            val id = s.optInt("id")
            // A blank label is replaced by a numbered default. For example, {"id":4,"label":""}
            // becomes "Слот 4"; a missing id reads as 0.
            val label = s.optString("label").ifBlank { "Слот $id" }
            // Each flag is true only when the field equals 1. trafficUsed is -1 when the key is
            // absent, which sets it apart from a real 0.
            list.add(
                CabinetSlot(
                    id = id,
                    label = label,
                    expiryDate = s.optString("expiry_date"),
                    isActive = s.optInt("is_active") == 1,
                    mine = s.optInt("mine") == 1,
                    handed = s.optInt("handed") == 1,
                    busy = s.optInt("busy") == 1,
                    busyWhere = s.optString("busy_where"),
                    trafficUsed = if (s.has("traffic_used")) s.optLong("traffic_used") else -1L
                )
            )
        }
        return list
    }

    /**
     * Returns just the nested "data" object; if it is missing, getJSONObject throws JSONException
     * after the status check has passed.
     */
    @Throws(IOException::class, JSONException::class, CabinetException::class)
    fun vpnConfig(token: String): JSONObject {
        val json = get("$base/api/app/config.php", token)
        if (json.optString("status") != "success") {
            throw CabinetException(json.optString("message", "Не удалось получить VPN"))
        }
        return json.getJSONObject("data")
    }

    @Throws(IOException::class, JSONException::class, CabinetException::class)
    private fun post(url: String, body: JSONObject, token: String?): JSONObject {
        val conn = open(url, token)
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The body is written as UTF-8 and the stream is closed before read asks for the response
        // code, which is when the request completes.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return read(conn)
    }

    @Throws(IOException::class, JSONException::class, CabinetException::class)
    private fun get(url: String, token: String): JSONObject {
        val conn = open(url, token)
        conn.requestMethod = "GET"
        return read(conn)
    }

    @Throws(IOException::class)
    private fun open(url: String, token: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "VpnApp-Android/${BuildConfig.VERSION_NAME}")
            // The token header is omitted for null or blank tokens, which is how bindPhone,
            // requestCall, confirmCall and claimSlot call anonymously.
            if (!token.isNullOrBlank()) setRequestProperty("X-App-Token", token)
        }

    @Throws(IOException::class, JSONException::class, CabinetException::class)
    private fun read(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        // Non-2xx replies are read from the error stream so the server's JSON error message still
        // reaches the status check. If that stream is null, falling back to inputStream makes
        // HttpURLConnection throw IOException for 4xx and 5xx codes.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // A blank body would otherwise make JSONObject throw a JSONException without a readable
        // message, so it is turned into a CabinetException here.
        if (text.isBlank()) throw CabinetException("Пустой ответ кабинета")
        return JSONObject(text)
    }
}
