/*
 * Runs an app self-update flow: a periodic CheckWorker and on-demand callers run check, which
 * fetches a signed manifest, verifies its RSA signature and fields, and stores the raw manifest
 * text only after ProxyMgReleasePolicy accepts it. cached() re-verifies that stored text on every
 * read, so download and prepareInstall act only on release data that still passes verification.
 * download resumes a sha-named partial file with an HTTP Range request, then verifyFile checks
 * size, SHA-256, package, version and signer set before the file is renamed and handed to the
 * system installer. checkMutex plus a file lock serialize checks, and downloadMutex serializes
 * download and prepareInstall.
 */
package com.belvetec.ang.handler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkManager

import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.CheckUpdateActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Update checks against a signed static manifest; downloaded APKs are checked by
// SHA-256, package metadata and signing certificate before install is offered.
object ProxyMgOta {
    /**
     * Prefix for the manifest and for the only download URL that verified() accepts; connection()
     * checks host and /ota/ path on its own, so editing this constant does not widen what
     * connection() will open.
     */
    const val BASE = "https://examplevpn.example/ota/"

    // X.509-encoded RSA public key that verifies the SHA256withRSA signature over the payload bytes.
    private const val PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvzD/7PFOOkJ3pemK" +
        "7pw2+rYe7w/mwCUc3GkuqzOz7Ovdxwrvi+G5gUWRZlTkMOYfh1fMVvEum4or" +
        "Xnl0Agp+/JRktfQcKEDdegaY2bDV8pnJHQ+tCtYgBxhlbjthNGFDDZ5Jzsov" +
        "8uoKAVInKubuo2w1EqhiW1ZXjeA+IgDDGf4O7pj+XavxpelGeFdQBCjjolc6" +
        "P1hItxzUEQR4vJEHGoPykydoU5VhAZ23ScyZ1Xg6c/mnWYwt/s1dSiZZUvf5" +
        "SzKj3v6wmxDxh5+1MVGUyon7DTbfqfaNeyEueWvEL8Q/qaE3PexXK9I/aIcH" +
        "KfLUhOrwo+i42lGhb/r3wWpe9vlJp0r18RVGKccIqW3cfiBZjQ1A78hrxizu" +
        "Uh/AFQ50iVsmVIO5dH+IzdCiBb3zKWE7Ct8JMTffWnOsgVuDMfsT39+HnYxI" +
        "KM1OSRMEuYRDLYs3HEK6yxN4LeF082RE/FdOOy9ghjUbmiqLc8A6b8wCgONC" +
        "trXc0z3Ej+rWvDfTAgMBAAE="
    /**
     * Used as both the unique work name and the tag, so schedule() can replace or cancel the one
     * periodic job.
     */
    const val TASK = "proxy_mg_ota_periodic"
    /**
     * Holds the raw signed envelope rather than parsed fields, so every read goes back through
     * verified().
     */
    private const val KEY_RESULT = "pm_ota_result"
    /**
     * Empty string after a successful check; cached() treats blank as no error.
     */
    private const val KEY_ERROR = "pm_ota_error"
    /**
     * Epoch milliseconds of the last successful check, 0 if none has succeeded.
     */
    private const val KEY_LAST = "pm_ota_last"
    /**
     * Highest versionCode a notification was already shown for, so each release notifies at most
     * once.
     */
    private const val KEY_NOTIFIED = "pm_ota_notified"
    /**
     * Guards only this process; check() adds a file lock for other processes.
     */
    private val checkMutex = Mutex()
    private val downloadMutex = Mutex()

    /**
     * Setting keys read with defaults by enabled(), wifiOnly(), notifyEnabled() and interval().
     */
    const val KEY_AUTO = "pm_ota_auto"
    const val KEY_WIFI = "pm_ota_wifi"
    const val KEY_NOTIFY = "pm_ota_notify"
    const val KEY_INTERVAL = "pm_ota_interval"

    /**
     * name is the manifest's "version" string such as "2.8.0" and sha is 64 lowercase hex digits;
     * download() relies on data-class equality of every field against the cached release.
     */
    data class Release(
        val name: String, val code: Long, val url: String, val sha: String,
        val size: Long, val date: String, val notes: String, val minSdk: Int
    )

    /**
     * release is null when nothing is cached or the stored text no longer verifies; error is null
     * after a successful check.
     */
    data class Status(val release: Release?, val error: String?, val last: Long)

    fun enabled() = MmkvManager.decodeSettingsBool(KEY_AUTO, true)
    fun wifiOnly() = MmkvManager.decodeSettingsBool(KEY_WIFI, true)
    fun notifyEnabled() = MmkvManager.decodeSettingsBool(KEY_NOTIFY, true)
    /**
     * Hours between checks, clamped: a stored 2 becomes 6, 200 becomes 168, and the default is 24.
     */
    fun interval() = MmkvManager.decodeSettingsInt(KEY_INTERVAL, 24).coerceIn(6, 168)

    /**
     * Uses the Long version code on API 28+ and widens the int field below it, so comparisons with
     * manifest Long codes work on every level.
     */
    fun installedCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * KEEP leaves a running schedule untouched on repeated calls; pass replace=true after changing
     * interval or Wi-Fi settings so the new constraints take effect. Wi-Fi-only maps to UNMETERED.
     */
    fun schedule(context: Context, replace: Boolean = false) {
        val manager = RemoteWorkManager.getInstance(context.applicationContext)
        if (!enabled()) {
            manager.cancelUniqueWork(TASK)
            return
        }
        val request = PeriodicWorkRequest.Builder(CheckWorker::class.java, interval().toLong(), TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (wifiOnly()) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .build()
            ).addTag(TASK).build()
        manager.enqueueUniquePeriodicWork(
            TASK,
            if (replace) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    /**
     * require throws IllegalArgumentException for anything but HTTPS to the fixed host on the
     * default port under /ota/ with no user info, e.g. port 8443 or plain http. Redirects are off,
     * so a 3xx reaches callers as a non-200 error instead of being followed.
     */
    internal fun connection(url: String): HttpsURLConnection {
        val parsed = URL(url)
        require(
            parsed.protocol == "https" && parsed.host == "examplevpn.example" &&
                (parsed.port == -1 || parsed.port == 443) &&
                parsed.path.startsWith("/ota/") && parsed.userInfo == null
        )
        return (parsed.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 25_000
            instanceFollowRedirects = false
            useCaches = false
            // Identity encoding keeps byte counts and Range offsets equal to the bytes written to
            // disk.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "EXAMPLEVPN-OTA/2.7.0")
        }
    }

    /**
     * Buffers the whole body in memory and fails as soon as the total would pass cap; with cap
     * 131072, a 131073-byte body fails on the chunk that crosses. Any non-200 status, including
     * redirects, throws "HTTP n".
     */
    private fun fetch(url: String, cap: Int): ByteArray {
        val connection = connection(url)
        try {
            check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 shl 10)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (output.size() + count > cap) error("Manifest too large")
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The signature covers only the decoded payload bytes and is checked before any payload field
     * is read; the envelope JSON itself is unsigned. Any missing field, bad Base64 or failed check
     * throws.
     */
    private fun verified(raw: String): Release {
        val envelope = JSONObject(raw)
        val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
        val signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT)
        val key = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))
        )
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(key)
        verifier.update(payload)
        check(verifier.verify(signature)) { "Invalid manifest signature" }

        val json = JSONObject(String(payload, Charsets.UTF_8))
        check(
            json.getInt("schema") == 1 &&
                json.getString("package") == "com.examplevpn.client" &&
                json.getString("abi") == "arm64-v8a"
        )
        // Throws on devices without arm64-v8a even for a validly signed manifest, so cached() also
        // yields no release there.
        check("arm64-v8a" in Build.SUPPORTED_ABIS)
        val sha = json.getString("sha256").lowercase(Locale.ROOT)
        val version = json.getString("version")
        val code = json.getLong("versionCode")
        val size = json.getLong("size")
        val url = json.getString("url")
        // sha is lowercased first, so uppercase hex passes; version must be three numeric parts,
        // so "2.8" or "v2.8.0" fails.
        check(sha.matches(Regex("[0-9a-f]{64}")) && version.matches(Regex("[0-9]+[.][0-9]+[.][0-9]+")))
        check(ProxyMgReleasePolicy.validSize(size) && code > 0)
        // The download URL must be exactly the file name derived from version under
        // BASE/releases/, so the manifest cannot point at any other path.
        check(url == "${BASE}releases/EXAMPLEVPN-$version-arm64.apk") { "Unexpected download URL" }
        return Release(
            version, code, url, sha, size,
            json.getString("date"), json.getString("notes"), json.getInt("minSdk")
        )
    }

    /**
     * Verification errors on the stored text are swallowed and give a null release, while the
     * stored error and timestamp are still returned.
     */
    fun cached(): Status {
        val last = MmkvManager.decodeSettingsLong(KEY_LAST, 0L)
        val result = MmkvManager.decodeSettingsString(KEY_RESULT)
        val oldRelease = runCatching { result?.let { verified(it) } }.getOrNull()
        val error = MmkvManager.decodeSettingsString(KEY_ERROR)?.takeIf { it.isNotBlank() }
        return Status(oldRelease, error, last)
    }

    /**
     * The mutex is taken before the file lock because FileChannel.lock throws
     * OverlappingFileLockException when the same JVM already holds it; use() releases the lock and
     * closes the file when checkLocked returns.
     */
    suspend fun check(context: Context): Status = checkMutex.withLock {
        withContext(Dispatchers.IO) {
            RandomAccessFile(File(context.filesDir, "ota-manifest.lock"), "rw").use { lockFile ->
                lockFile.channel.lock().use { checkLocked(context) }
            }
        }
    }

    /**
     * On success stores the raw text, clears the error and stamps the time; on failure stores the
     * message and returns the previous cached release with that error. Cancellation is rethrown
     * rather than recorded.
     */
    internal fun checkLocked(context: Context): Status = try {
        val raw = String(fetch("${BASE}manifest.json", 128 shl 10), Charsets.UTF_8)
        val release = verified(raw)
        val previous = cached().release
        // With nothing cached the previous code is 0 and the previous sha null; the acceptance
        // rule itself lives in ProxyMgReleasePolicy.
        check(
            ProxyMgReleasePolicy.accepts(
                release.code, release.sha, installedCode(context),
                previous?.code ?: 0L, previous?.sha
            )
        ) { "Older or conflicting manifest rejected" }
        MmkvManager.encodeSettings(KEY_RESULT, raw)
        MmkvManager.encodeSettings(KEY_ERROR, "")
        val now = System.currentTimeMillis()
        MmkvManager.encodeSettings(KEY_LAST, now)
        Status(release, null, now)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // Truncated to 160 characters before it is stored and shown.
        val message = e.message?.take(160) ?: "Update check failed"
        MmkvManager.encodeSettings(KEY_ERROR, message)
        cached().copy(error = message)
    }

    /**
     * Returns SHA-256 hex of each signer certificate, for the installed app when file is null or
     * for an archive whose package name must match this app; an empty set means no signers were
     * reported.
     */
    private fun signerHashes(context: Context, file: File? = null): Set<String> {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = if (file == null) context.packageManager.getPackageInfo(context.packageName, flags)
        else context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("Invalid APK")
        if (file != null) check(info.packageName == context.packageName) { "Wrong APK package" }
        val signatures = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") info.signatures
        return signatures?.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
        }?.toSet().orEmpty()
    }

    /**
     * Masking with 255 stops negative bytes from sign-extending, so byte -1 formats as "ff".
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it.toInt() and 255) }

    suspend fun download(context: Context, release: Release, progress: (Float) -> Unit): File =
        downloadMutex.withLock {
            withContext(Dispatchers.IO) {
                // The release must equal the currently cached verified one in every field, so
                // stale or caller-built Release objects are refused.
                check(cached().release == release) { "Check failed." }
                check(release.code > installedCode(context) && Build.VERSION.SDK_INT >= release.minSdk) {
                    "Incompatible or non-newer update"
                }
                val directory = File(context.cacheDir, "ota").apply { mkdirs() }
                val partial = File(directory, "download-${release.sha}.part.apk")
                val apk = File(directory, "EXAMPLEVPN-${release.name}.apk")
                // Deletes everything else in the directory, such as an older version's APK or a
                // partial file for another sha.
                directory.listFiles()?.filter { it != apk && it != partial }?.forEach { it.delete() }
                // An already complete APK is re-verified and returned at once; if verification
                // fails it is deleted and downloaded again.
                if (apk.isFile) {
                    try {
                        verifyFile(context, apk, release)
                        progress(1f)
                        return@withContext apk
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        apk.delete()
                    }
                }
                // A partial longer than the expected size cannot be resumed and is discarded.
                if (partial.length() > release.size) partial.delete()
                // Remaining bytes plus an 8,000,000-byte margin; a 30,000,000-byte release with
                // 10,000,000 already saved needs 28,000,000 free.
                val needed = (release.size - partial.length()).coerceAtLeast(0L) + 8_000_000L
                check(directory.usableSpace >= needed) { "Insufficient free storage" }

                var downloaded = partial.length()
                try {
                    if (downloaded < release.size) {
                        val connection = connection(release.url)
                        try {
                        // Must be set before responseCode, since reading it sends the request.
                        if (downloaded > 0) connection.setRequestProperty("Range", "bytes=$downloaded-")
                        when (connection.responseCode) {
                            // The server ignored the range and sent the whole file, so the
                            // download restarts from zero.
                            200 -> {
                                downloaded = 0
                                partial.delete()
                            }
                            // Content-Range is checked against the resume offset and total size by
                            // ProxyMgReleasePolicy.validRange.
                            206 -> check(
                                ProxyMgReleasePolicy.validRange(
                                    connection.getHeaderField("Content-Range"),
                                    downloaded, release.size
                                )
                            ) { "Invalid download range" }
                            else -> error("HTTP ${connection.responseCode}")
                        }
                        // Appends only when resuming; otherwise FileOutputStream truncates the
                        // file.
                        partial.outputStreamAppend(downloaded > 0).use { out ->
                            connection.inputStream.use { input ->
                                val buffer = ByteArray(64 shl 10)
                                progress(downloaded.toFloat() / release.size)
                                while (true) {
                                    // Cancellation stops between chunks and leaves the partial
                                    // file for a later resume.
                                    coroutineContext.ensureActive()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    downloaded += count
                                    // Checked before writing, so a chunk that would overshoot the
                                    // expected size is never written.
                                    check(downloaded <= release.size) { "File larger than manifest" }
                                    out.write(buffer, 0, count)
                                    progress(downloaded.toFloat() / release.size)
                                }
                            }
                        }
                        // A short body keeps the partial file so the next call resumes from its
                        // length.
                        check(downloaded == release.size) { "Incomplete download; retry to resume" }
                        } finally {
                            connection.disconnect()
                        }
                    }
                    // Runs even when no request was made because the partial file was already full
                    // length.
                    verifyFile(context, partial, release)
                    apk.delete()
                    if (!partial.renameTo(apk)) error("Check failed.")
                    apk
                } catch (network: Exception) {
                    if (partial.length() >= release.size && network !is CancellationException) {
                        partial.delete()
                    }
                    throw network
                }
            }
        }

    /**
     * Cheap compatibility checks run first, then a streamed hash, then archive metadata, then the
     * signer set, which must be non-empty and equal to the installed app's; every mismatch throws
     * IllegalStateException.
     */
    internal suspend fun verifyFile(context: Context, file: File, release: Release) {
        check(file.isFile && release.code > installedCode(context) &&
            Build.VERSION.SDK_INT >= release.minSdk
        ) { "Update no longer compatible" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 shl 10)
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        check(file.length() == release.size && digest.digest().toHex() == release.sha) {
            "APK SHA-256 mismatch"
        }
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: error("Invalid APK")
        val code = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode
        else @Suppress("DEPRECATION") archive.versionCode.toLong()
        check(
            archive.packageName == context.packageName && code == release.code &&
                archive.versionName == release.name
        ) { "APK metadata mismatch" }
        val installed = signerHashes(context)
        check(installed.isNotEmpty() && signerHashes(context, file) == installed) {
            "APK signing certificate mismatch"
        }
    }

    /**
     * Runs under downloadMutex so a concurrent download cannot replace the file mid-check;
     * canonicalFile resolves ".." and symlinks before the path comparison.
     */
    suspend fun prepareInstall(context: Context, apk: File) = downloadMutex.withLock {
        withContext(Dispatchers.IO) {
            val release = checkNotNull(cached().release) { "No verified release metadata" }
            val expected = File(File(context.cacheDir, "ota"), "EXAMPLEVPN-${release.name}.apk")
            check(apk.canonicalFile == expected.canonicalFile) { "Unexpected APK path" }
            verifyFile(context, apk, release)
        }
    }

    /**
     * Reports progress for a resumable download: 0 when the file is missing, and never more than
     * the release size.
     */
    fun partialBytes(context: Context, release: Release): Long =
        File(File(context.cacheDir, "ota"), "download-${release.sha}.part.apk")
            .length().coerceIn(0L, release.size)

    /**
     * append=false truncates any existing content.
     */
    internal fun File.outputStreamAppend(append: Boolean): FileOutputStream = FileOutputStream(this, append)

    /**
     * Deletes only the directory's direct files; let { } makes the function return Unit.
     */
    fun clearDownloads(context: Context) =
        File(context.cacheDir, "ota").listFiles()?.forEach(File::delete).let { }

    /**
     * The URI authority is the package name plus ".cache"; NEW_TASK allows starting from a
     * non-Activity context, and the read grant lets the installer open the file.
     */
    fun install(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.cache", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    class CheckWorker(context: Context, parameters: WorkerParameters) :
        CoroutineWorker(context, parameters) {
        companion object { private const val NOTIFY_ID = 120 }

        /**
         * enabled() is read again after the network check in case the setting changed meanwhile. A
         * check error returns retry so WorkManager backs off, and no notification is shown even if
         * an older release is cached.
         */
        override suspend fun doWork(): Result {
            if (!enabled()) return Result.success()
            val status = check(applicationContext)
            if (status.error != null) return Result.retry()
            val release = status.release ?: return Result.success()
            if (!enabled() || !notifyEnabled() || release.code <= installedCode(applicationContext) ||
                release.minSdk > Build.VERSION.SDK_INT ||
                MmkvManager.decodeSettingsLong(KEY_NOTIFIED, 0L) >= release.code
            ) return Result.success()

            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(
                    NotificationChannel("pm_ota", "EXAMPLEVPN Updates", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            // Returns before KEY_NOTIFIED is written, so a later run still notifies once
            // notifications are enabled.
            if (!manager.areNotificationsEnabled()) return Result.success()
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
            // FLAG_UPDATE_CURRENT reuses the request code NOTIFY_ID.
            val intent = PendingIntent.getActivity(
                applicationContext, NOTIFY_ID,
                Intent(applicationContext, CheckUpdateActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            manager.notify(
                NOTIFY_ID,
                NotificationCompat.Builder(applicationContext, "pm_ota")
                    .setSmallIcon(R.drawable.proxy_mg_stat)
                    .setContentTitle("EXAMPLEVPN ${release.name}")
                    .setContentText("Update available · Open update center")
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build()
            )
            // Written only after notify, so a release whose notification was never posted is not
            // marked as notified.
            MmkvManager.encodeSettings(KEY_NOTIFIED, release.code)
            return Result.success()
        }
    }
}
