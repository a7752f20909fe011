package ru.garrotro.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Обновление приложения: сверяем свой versionCode с манифестом клиентов,
 * скачиваем APK с проверкой SHA-256 и ставим через PackageInstaller
 * (разрешение просим не больше раза на обновление, и то не во время VPN).
 */
object AppUpdate {
    private val manifestUrl: String get() = "${allowedPrefix}app.json"
    private const val tag = "AppUpdate"
    private const val prefsName = "app_update"
    private val lock = Any()

    /** Наш versionCode из PackageManager, а не из манифеста. */
    fun currentCode(context: Context): Int {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    /**
     * Доверяем полученному бинарнику только если:
     * 1) URL тоже указывает на наш хост (обе половины должны быть нашими), и
     * 2) его хэш сошёлся с тем, что в том же манифесте.
     * Папку клиентов задаёт свойство JVM update.base; читается при каждом вызове.
     */
    private val allowedPrefix: String get() = System.getProperty("update.base", "https://in.vendor.example/clients/")

    fun fetch(): AppRelease? {
        val conn = URL(manifestUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "AppClient-Android/${BuildConfig.VERSION_NAME}")
        try {
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val code = json.optInt("versionCode")
            val apk = json.optString("url")
            val hash = json.optString("sha256").lowercase()
            // A missing versionCode reads as 0 and is rejected. The hash was lowercased above, so
            // an uppercase hex hash in the manifest still passes.
            if (code <= 0 || !apk.startsWith(allowedPrefix) || !Regex("[0-9a-f]{64}").matches(hash)) {
                return null
            }
            return AppRelease(
                versionCode = code,
                versionName = json.optString("versionName"),
                publishedAt = json.optLong("publishedAt"),
                url = apk,
                sha256 = hash,
                notes = json.optString("notes"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /** Прошёл ли дедлайн: три дня с публикации. Без publishedAt — не прошёл. */
    fun pastDeadline(release: AppRelease): Boolean =
        release.publishedAt > 0 &&
            System.currentTimeMillis() / 1000 >= release.publishedAt + 259_200

    /** Текст прогресса скачивания в мегабайтах. */
    fun progressText(got: Long, total: Long): String {
        val mb = 1_048_576L
        // Both amounts are rounded up, so a finished download reads "N of N MB".
        val gotMb = (got + mb - 1) / mb
        if (total <= 0) return "Скачано $gotMb МБ"
        return "Скачано $gotMb из ${(total + mb - 1) / mb} МБ"
    }

    /**
     * Скачивает APK во внутренний кэш, сверяет SHA-256 с манифестом.
     * Возвращает файл готовый к установке.
     */
    fun download(
        context: Context,
        release: AppRelease,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        val out = File(context.cacheDir, "update-${release.versionCode}.apk")
        // Уже скачан и проверен — не качаем ещё раз.
        if (out.isFile && out.sha256() == release.sha256) {
            rememberStaged(context, release)
            onProgress(out.length(), out.length())
            return out
        }
        val tmp = File(context.cacheDir, "update-${release.versionCode}.apk.part")
        val conn = URL(release.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 180_000
        // A 3xx response is not followed, so it fails the status check below and never leaves the
        // URL checked in fetch().
        conn.instanceFollowRedirects = false
        conn.requestMethod = "GET"
        try {
            if (conn.responseCode !in 200..299) {
                throw CabinetException("Не удалось скачать обновление")
            }
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                tmp.outputStream().use { file ->
                    val buf = ByteArray(64 * 1024)
                    var lastPing = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        file.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // Progress is throttled to once per 250 ms, but the chunk that reaches a
                        // known total is always reported.
                        if (now - lastPing >= 250 || (total > 0 && done >= total)) {
                            lastPing = now
                            onProgress(done, total)
                        }
                    }
                }
            }
            // The final progress call always runs; with an unknown length (-1), total is reported
            // as done so progress reads complete.
            onProgress(done, if (total > 0) total else done)
            // The hash is checked on the .part file before it replaces the final file, so this
            // function never leaves a mismatched APK under the final name.
            if (tmp.sha256() != release.sha256) {
                tmp.delete()
                throw CabinetException("Файл обновления не совпал")
            }
            // Rename is tried only when the old file is gone. If rename fails, or the old file
            // could not be deleted, the data is copied over it instead.
            if (!out.exists() || out.delete()) {
                if (!tmp.renameTo(out)) {
                    tmp.copyTo(out, overwrite = true)
                    tmp.delete()
                }
            } else {
                tmp.copyTo(out, overwrite = true)
                tmp.delete()
            }
            // Старые файлы больше не нужны.
            context.cacheDir.listFiles()
                ?.filter { it.name.startsWith("update-") && it.name != out.name }
                ?.forEach { it.delete() }
            rememberStaged(context, release)
            Log.i(tag, "скачано обновление ${release.versionCode}")
            return out
        } finally {
            conn.disconnect()
        }
    }

    // --- Установка скачанного ---

    /**
     * План зависит от того, можно ли прямо сейчас показать системный диалог установки:
     * во время активного соединения — нет.
     */
    fun plan(context: Context): UpdatePlan {
        val code = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getInt("staged_code", 0)
        // The default 0 means nothing is staged; a staged code at or below the installed one is
        // treated as already installed.
        if (code <= currentCode(context)) return UpdatePlan.None
        val apk = File(context.cacheDir, "update-$code.apk")
        // An empty file is not offered for install.
        if (!apk.isFile || apk.length() <= 0) return UpdatePlan.None
        return when {
            tunnelBusy() -> UpdatePlan.Holding
            !context.packageManager.canRequestPackageInstalls() -> UpdatePlan.NeedPermission
            else -> UpdatePlan.Install
        }
    }

    /**
     * Ручная установка: просит разрешение, если его нет, иначе сразу ставит.
     */
    fun installNow(context: Context): String {
        return when (plan(context)) {
            UpdatePlan.None -> "none"
            UpdatePlan.Holding -> "wait"
            UpdatePlan.NeedPermission -> {
                askPermissionOnce(context)
                "permission"
            }
            UpdatePlan.Install -> {
                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                val code = prefs.getInt("staged_code", 0)
                val apk = File(context.cacheDir, "update-$code.apk")
                // Отмечаем, установку какой версии запросили вручную.
                prefs.edit().putInt("awaiting_code", code).commit()
                try {
                    commitInstall(context, apk)
                } catch (e: Exception) {
                    // Any failure in the session is reported as one user-facing message.
                    throw CabinetException("Не удалось открыть установку")
                }
                "installing"
            }
        }
    }

    /**
     * Тихий путь установки, под замком.
     *
     * Диалог системной установки показываем не чаще раза в 10 минут
     * на один и тот же staged APK.
     */
    fun commitStaged(context: Context) {
        // The lock stops two callers from both passing the throttle and opening two installer
        // sessions.
        synchronized(lock) {
            if (plan(context) != UpdatePlan.Install) return
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val code = prefs.getInt("staged_code", 0)
            val promptedCode = prefs.getInt("prompted_code", 0)
            val promptedAt = prefs.getLong("prompted_at", 0L)
            // A repeat prompt for the same staged code is skipped within 600,000 ms (10 minutes);
            // a newly staged code is not throttled.
            if (promptedCode == code && System.currentTimeMillis() - promptedAt < 10 * 60_000L) return
            val apk = File(context.cacheDir, "update-$code.apk")
            // The prompt time is saved before the tunnel check below, so an attempt skipped
            // because the tunnel came up still starts the 10-minute window. commit() writes it
            // synchronously.
            prefs.edit()
                .putInt("prompted_code", code)
                .putLong("prompted_at", System.currentTimeMillis())
                .commit()
            if (tunnelBusy()) return
            commitInstall(context, apk)
            Log.i(tag, "запрошена установка $code")
        }
    }

    /**
     * Спрашивает разрешение на установку — но не над живым туннелем и не больше одного раза
     * на обновление.
     */
    fun askPermissionOnce(context: Context) {
        if (tunnelBusy()) return
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val code = prefs.getInt("staged_code", 0)
        // Asking is recorded per staged code, so a newer staged version may ask once more.
        if (prefs.getInt("permission_asked", 0) == code) return
        prefs.edit().putInt("permission_asked", code).apply()
        openInstallSettings(context)
    }

    /** Экран «Установка неизвестных приложений» для нашего приложения. */
    fun openInstallSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // --- Внутреннее ---

    /** Туннель поднят или поднимается — диалоги установки откладываем. */
    private fun tunnelBusy(): Boolean {
        val phase = TunnelState.ui.value.phase
        // Connecting counts as busy too, so a dialog cannot appear while the tunnel is coming up.
        return phase == TunnelPhase.Connected || phase == TunnelPhase.Connecting
    }

    /** Запоминает готовый пакет: что именно ставить. */
    private fun rememberStaged(context: Context, release: AppRelease) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            .putInt("staged_code", release.versionCode)
            .putString("staged_name", release.versionName)
            .putString("staged_notes", release.notes)
            .apply()
    }

    /** Пишет APK в сессию PackageInstaller и коммитит её; результат придёт в UpdateInstallReceiver. */
    private fun commitInstall(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        session.use {
            it.openWrite("base.apk", 0, apk.length()).use { sink ->
                apk.inputStream().use { src -> src.copyTo(sink) }
                it.fsync(sink)
            }
            val statusIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, UpdateInstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            it.commit(statusIntent.intentSender)
        }
    }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase hex, the same form fetch() requires of the manifest hash.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
