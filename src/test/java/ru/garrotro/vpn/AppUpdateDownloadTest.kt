/*
 * Checks AppUpdate's network side against a MockWebServer: which manifests fetch accepts, that
 * download verifies the SHA-256 and stages update-<code>.apk in the cache, and that a bad hash
 * leaves no file behind. It also checks the three-day deadline and the progress wording. Each test
 * starts a fresh server, points the update.base property at it and clears the property afterwards.
 */
package ru.garrotro.vpn

import android.app.Application
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateDownloadTest {
    private val server = MockWebServer()
    private lateinit var context: Application
    private val apk = ByteArray(200_000) { (it * 31).toByte() }
    /**
     * apkHash is the payload's SHA-256 in lowercase hex, the form fetch is expected to return.
     */
    private val apkHash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // TunnelState is a process-wide object, so it is reset to Idle before each test; plan is
        // checked below, and a leftover phase would change its answer.
        TunnelState.ui.value = TunnelUi()
        server.start()
        System.setProperty("update.base", server.url("/clients/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("update.base")
        server.shutdown()
    }

    /**
     * By default the manifest is one that fetch accepts; each parameter lets a test break one
     * field.
     */
    private fun manifest(code: Int = 29, url: String = server.url("/clients/app-29.apk").toString(), hash: String = apkHash) =
        JSONObject().put("versionCode", code).put("versionName", "0.2.27").put("publishedAt", 1_700_000_000L)
            .put("url", url).put("sha256", hash).put("notes", "Исправления").toString()

    private fun release(hash: String = apkHash) =
        AppRelease(29, "0.2.27", 0, server.url("/clients/app-29.apk").toString(), hash, "")

    @Test
    fun fetchTakesOnlyValidManifest() {
        // The hash is served in upper case and must come back lower-cased, so case alone does not
        // make a manifest invalid.
        server.enqueue(MockResponse().setBody(manifest(hash = apkHash.uppercase())))
        val release = AppUpdate.fetch()!!
        assertEquals("/clients/app.json", server.takeRequest().path)
        assertEquals(29, release.versionCode)
        assertEquals(apkHash, release.sha256)
        // Each manifest breaks one rule: versionCode 0, an apk URL on another host, or a hash that
        // is not 64 hex digits; fetch must return null for each.
        listOf(
            manifest(code = 0),
            manifest(url = "https://mirror.example/clients/app-29.apk"),
            manifest(hash = "abc123"),
        ).forEach { bad ->
            server.enqueue(MockResponse().setBody(bad))
            assertNull(bad, AppUpdate.fetch())
        }
    }

    @Test
    fun downloadChecksHashAndStages() {
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        val progress = mutableListOf<Pair<Long, Long>>()
        val file = AppUpdate.download(context, release()) { done, total -> progress += done to total }
        assertEquals("/clients/app-29.apk", server.takeRequest().path)
        assertEquals(File(context.cacheDir, "update-29.apk"), file)
        assertArrayEquals(apk, file.readBytes())
        assertEquals(apk.size.toLong() to apk.size.toLong(), progress.last())
        assertNotEquals(UpdatePlan.None, AppUpdate.plan(context))

        // Already downloaded and checked: not fetched again.
        AppUpdate.download(context, release())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun mismatchedHashLeavesNoApk() {
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // An all-zero expected hash never matches, so download throws CabinetException and must
        // delete both the finished file and its .part file.
        assertThrows(CabinetException::class.java) { AppUpdate.download(context, release("0".repeat(64))) }
        assertFalse(File(context.cacheDir, "update-29.apk").exists())
        assertFalse(File(context.cacheDir, "update-29.apk.part").exists())
    }

    @Test
    fun deadlineIsThreeDaysAfterPublishing() {
        val now = System.currentTimeMillis() / 1000
        // Three days is 259 200 seconds: 259 000 s ago is 200 s short of the deadline, and 259 300
        // s ago is 100 s past it.
        assertFalse(AppUpdate.pastDeadline(release().copy(publishedAt = now - 259_000)))
        assertTrue(AppUpdate.pastDeadline(release().copy(publishedAt = now - 259_300)))
    }

    @Test
    fun progressTextRoundsBothAmountsAlike() {
        // 1 572 864 bytes is 1.5 × 1 048 576 and shows as 2, while 524 288 is 0.5 × 1 048 576 and
        // shows as 1; a total of -1 drops the "из" part.
        assertEquals("Скачано 2 из 2 МБ", AppUpdate.progressText(1_572_864, 1_572_864))
        assertEquals("Скачано 1 из 2 МБ", AppUpdate.progressText(524_288, 1_572_864))
        assertEquals("Скачано 2 МБ", AppUpdate.progressText(1_572_864, -1))
    }
}
