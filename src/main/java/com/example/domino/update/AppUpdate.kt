/*
 * Talks to an update server over a plain TCP socket using newline-terminated JSON requests, and
 * hands a downloaded APK to the system installer. check asks for the server's version and returns
 * an UpdateInfo only when its code is above the installed one. download asks for the APK, reads a
 * one-line JSON header, then copies exactly the announced number of raw bytes into the file while
 * reporting percentages. install compares the archive's package name and signer set with the
 * installed app's before starting the installer. apkFile gives the cache path that the other calls
 * use.
 */
package com.example.domino.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.example.domino.BuildConfig
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

object AppUpdate {
    /**
     * check compares the server's code with this, and an equal code counts as no update.
     */
    val installedCode: Int get() = BuildConfig.VERSION_CODE
    val installedName: String get() = BuildConfig.VERSION_NAME

    // Опрос канала обновлений: один запрос-ответ. null — обновления нет.
    fun check(host: String, port: Int): UpdateInfo? = Socket().use { s ->
        s.connect(InetSocketAddress(host, port), 5_000)
        // Each blocking read fails after 5 seconds instead of hanging on a silent server.
        s.soTimeout = 5_000
        s.getOutputStream().apply {
            write("""{"t":"version"}""".plus("\n").toByteArray(Charsets.UTF_8))
        }
        // Only the first reply line is read; no line throws here, and a line that is not JSON
        // makes JSONObject throw.
        val r = BufferedReader(
            InputStreamReader(s.getInputStream(), Charsets.UTF_8)
        ).readLine()?.let { JSONObject(it) }
            ?: throw IOException("пустой ответ сервера")
        // A missing code reads as 0, so it yields null for any installed code of 0 or more.
        val code = r.optInt("code", 0)
        if (code <= installedCode) null
        else UpdateInfo(code, r.optString("name"), r.optLong("size", 0))
    }

    // Слить APK. onProgress вызывается с процентом (не чаще чем на 1%).
    fun download(host: String, port: Int, file: File, onProgress: (Int) -> Unit) {
        // The result of mkdirs is ignored, so a failure only surfaces when the file is opened.
        file.parentFile?.mkdirs()
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 5_000)
            s.soTimeout = 15_000
            s.getOutputStream().apply {
                write("""{"t":"apk"}""".plus("\n").toByteArray(Charsets.UTF_8))
            }
            val input = s.getInputStream()
            // Заголовок читаем побайтово до \n — дальше идёт сырой поток байтов.
            val header = ByteArrayOutputStream()
            // Reading byte by byte consumes nothing past the newline; a buffered reader could
            // swallow APK bytes into its buffer.
            while (true) {
                val b = input.read()
                if (b < 0) throw IOException("соединение оборвалось")
                if (b == '\n'.code) break
                header.write(b)
            }
            val h = JSONObject(header.toString(Charsets.UTF_8.name()))
            if (h.optString("t") != "apk") {
                throw IOException(h.optString("msg", "сервер не отдал обновление"))
            }
            // A size of 0 or less skips the loop, leaving an empty file and no progress call.
            val size = h.getLong("size")
            var done = 0L
            var lastPct = -1
            file.outputStream().use { out ->
                val buf = ByteArray(16_384)
                while (done < size) {
                    // Never asks for more than is still owed; for example, with size 20000 and
                    // done 16384 it requests 3616.
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), size - done).toInt())
                    if (n < 0) throw IOException("загрузка прервана")
                    out.write(buf, 0, n)
                    done += n
                    // lastPct starting at -1 forces the first report, and the last read always
                    // reports 100. For example, size 50000 after 16384 bytes gives 32.
                    val pct = (100 * done / size).toInt()
                    if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                }
            }
        }
    }

    // Открыть установщик для свежего APK. На Android 8+ для этого нужен разрешённый
    // источник — если не дан, отправляем в настройки.
    // Вернёт false, если установку начать нельзя (нужно выдать разрешение в настройках).
    // Чужой пакет не передаём: имя и подпись APK должны совпасть с установленным приложением.
    fun install(context: Context, file: File): Boolean {
        val pm = context.packageManager
        val apk = pm.getPackageArchiveInfo(file.path, SIGNERS)
        val own = signers(pm.getPackageInfo(context.packageName, SIGNERS))
        // An unparsable archive gives null and fails here. An empty own signer set also fails, so
        // two empty sets never match.
        if (apk?.packageName != context.packageName || own.isEmpty() || signers(apk) != own) {
            throw IOException("пакет не подписан ключом приложения")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // false means the settings screen was opened, and install has to be called again once
            // the permission is granted.
            return false
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // NEW_TASK is needed when context is not an Activity, and the read grant lets the
        // installer open the content URI.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }

    /**
     * This must match the branch in signers, because on P and later only GET_SIGNING_CERTIFICATES
     * fills signingInfo.
     */
    @Suppress("DEPRECATION")
    private val SIGNERS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun signers(p: PackageInfo?) = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        p?.signingInfo?.apkContentsSigners else p?.signatures)?.toSet().orEmpty()

    /**
     * download writes here and install reads from here, so both calls need to be given this path.
     */
    fun apkFile(context: Context): File = File(context.cacheDir, "updates/Domino.apk")
}
