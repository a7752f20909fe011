/*
 * Reacts to the result broadcast of an install session: only a pending-user-action status leads to
 * anything on screen, and every other status, success included, ends as a log line.
 */
package ru.garrotro.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Результат сессии PackageInstaller из AppUpdate.commitInstall: если система ждёт пользователя,
 * открываем её диалог установки, остальное пишем в лог.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    private val tag = "AppUpdate"

    override fun onReceive(context: Context, intent: Intent) {
        // A result carrying no status counts as a failure and is logged as one.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver's context is not an activity, so the confirmation is started with
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i(tag, "обновление установлено: $message")
            else -> Log.w(tag, "установка не удалась ($status): $message")
        }
    }
}
