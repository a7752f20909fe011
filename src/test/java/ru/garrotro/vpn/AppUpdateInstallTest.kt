/*
 * Drives AppUpdate's install side under Robolectric with no network. Each test stages a 64-byte
 * update-29.apk in the cache and records its code under staged_code in the app_update preferences.
 * The tests then check which plan follows from the tunnel phase and the install permission, how
 * installNow asks for permission or opens a PackageInstaller session, and how often commitStaged
 * prompts.
 */
package ru.garrotro.vpn

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppUpdateInstallTest {
    private lateinit var context: Application
    private val prefs get() = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    private val installer get() = context.packageManager.packageInstaller

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // TunnelState outlives each test, so it is put back to Idle before staging.
        TunnelState.ui.value = TunnelUi()
        stage(29)
    }

    private fun stage(code: Int) {
        File(context.cacheDir, "update-$code.apk").writeBytes(ByteArray(64) { it.toByte() })
        prefs.edit().putInt("staged_code", code).commit()
    }

    /**
     * Robolectric's package-manager shadow decides what canRequestPackageInstalls reports to
     * AppUpdate.
     */
    private fun allowInstalls(allowed: Boolean) =
        shadowOf(context.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun planFollowsStagedCodeTunnelAndPermission() {
        allowInstalls(false)
        assertEquals(UpdatePlan.NeedPermission, AppUpdate.plan(context))
        allowInstalls(true)
        assertEquals(UpdatePlan.Install, AppUpdate.plan(context))
        TunnelState.ui.value = TunnelUi(TunnelPhase.Connecting)
        assertEquals(UpdatePlan.Holding, AppUpdate.plan(context))
        TunnelState.ui.value = TunnelUi(TunnelPhase.Connected)
        assertEquals(UpdatePlan.Holding, AppUpdate.plan(context))
        TunnelState.ui.value = TunnelUi()
        // 28 is the installed versionCode, so it counts as installed.
        stage(28)
        assertEquals(UpdatePlan.None, AppUpdate.plan(context))
        // The staged code is above the installed one, but the file is empty, so plan still finds
        // nothing to install.
        File(context.cacheDir, "update-30.apk").writeBytes(ByteArray(0))
        prefs.edit().putInt("staged_code", 30).commit()
        assertEquals(UpdatePlan.None, AppUpdate.plan(context))
    }

    @Test
    fun installNowAsksPermissionOncePerStagedCode() {
        allowInstalls(false)
        val app = shadowOf(context)
        assertEquals("permission", AppUpdate.installNow(context))
        // The first call opens the unknown-sources settings page for this package; the second
        // returns "permission" again but starts nothing.
        val asked = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
        assertEquals("package:ru.garrotro.vpn", asked.dataString)
        assertEquals("permission", AppUpdate.installNow(context))
        assertNull(app.nextStartedActivity)
        // Staging a new code lets installNow open the settings page once more.
        stage(30)
        AppUpdate.installNow(context)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
    }

    @Test
    fun installNowOpensSessionWhoseResultReachesReceiver() {
        allowInstalls(true)
        assertEquals("installing", AppUpdate.installNow(context))
        // installNow returned "installing" after opening exactly one session.
        val session = installer.allSessions.single()
        // Robolectric delivers the committed session's result with no status: the receiver logs it.
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("AppUpdate").any { it.msg.startsWith("установка не удалась") })

        // The system asks the user: the receiver starts its confirmation as a new task.
        val confirm = Intent(Intent.ACTION_VIEW).setPackage("com.android.packageinstaller")
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)
        // FLAG_NO_CREATE looks up the broadcast PendingIntent already registered for this session
        // id instead of making one, so this only works if installNow used the session id as
        // request code; FLAG_MUTABLE lets send merge the result extras in.
        PendingIntent.getBroadcast(
            context, session.sessionId, Intent(context, UpdateInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ).send(context, 0, result)
        ShadowLooper.idleMainLooper()
        val started = shadowOf(context).nextStartedActivity
        assertEquals("com.android.packageinstaller", started.`package`)
        // The receiver adds FLAG_ACTIVITY_NEW_TASK on top of the confirmation's own flags.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun commitStagedPromptsOnceInTenMinutes() {
        allowInstalls(true)
        AppUpdate.commitStaged(context)
        // A second call within ten minutes opens no new session.
        AppUpdate.commitStaged(context)
        assertEquals(1, installer.allSessions.size)
        // Moving prompted_at eleven minutes back passes the ten-minute limit, so the third call
        // opens a second session.
        prefs.edit().putLong("prompted_at", System.currentTimeMillis() - 11 * 60_000L).commit()
        AppUpdate.commitStaged(context)
        assertEquals(2, installer.allSessions.size)
    }
}
