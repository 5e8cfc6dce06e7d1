/*
 * Fetches a JSON version manifest and, when it offers a version code above the installed one,
 * shows an update dialog that cannot be cancelled. The APK is then downloaded through
 * DownloadManager, its package name and signer are checked against the installed app, and the
 * system installer is opened. Control runs from checkForUpdates to showUpdateDialog, then
 * beginUpdate (with a detour to the install-permission settings screen), then downloadAndInstall,
 * a polling thread and finally openInstaller. onResume re-enters that path when an activity comes
 * back. State shared by the OkHttp callback thread, the polling thread and the UI thread is kept
 * in volatile fields of the singleton.
 */
package com.evnevik.customer.update

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import kotlin.concurrent.thread
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object AppUpdater {

    /**
     * A JVM system property can override the manifest address; otherwise the built-in default is
     * used.
     */
    private val VERSION_URL = System.getProperty("evnevik.versionUrl")
        ?: "https://updates.example/ridenow/downloads/app_versions.json"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * A single client is reused for every check.
     */
    private val client = OkHttpClient()

    /**
     * Stops overlapping checks. Both callbacks clear it before any parsing, so a bad response
     * still allows the next call to retry.
     */
    @Volatile
    private var checkInProgress: Boolean = false

    @Volatile
    private var downloadInProgress: Boolean = false

    /**
     * The latest manifest entry known to be newer than the installed app. onResume and the
     * installer fallback read it to show the dialog again.
     */
    @Volatile
    private var pendingUpdate: UpdateInfo? = null

    /**
     * Set only after a download passes the signer check. Paired with the version code below, so an
     * APK from an older offer is never reused for a newer one.
     */
    @Volatile
    private var downloadedApkUri: Uri? = null

    @Volatile
    private var downloadedApkVersionCode: Long? = null

    /**
     * Touched only on the UI thread, so not volatile. Each dialog's activity is kept with it: when
     * that activity is destroyed, its dialog's window is gone.
     */
    private var downloadDialog: AlertDialog? = null
    private var downloadDialogActivity: Activity? = null
    /**
     * Non-null while an update dialog is up; onResume also reads it to tell whether "Update now"
     * has been tapped yet.
     */
    private var updateDialogActivity: Activity? = null

    fun checkForUpdates(activity: Activity) {
        if (checkInProgress) return
        checkInProgress = true

        // FORCE_NETWORK skips the HTTP cache, so each check sees the current manifest.
        val request = Request.Builder()
            .url(VERSION_URL)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                checkInProgress = false
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response. Because use is inline, each return inside it leaves
                // onResponse at once, and the pending state stays as it was.
                val update = response.use { resp ->
                    checkInProgress = false
                    if (!resp.isSuccessful) return
                    val raw = resp.body?.string() ?: return
                    (try {
                        parseCustomerUpdate(raw)
                    } catch (_: Exception) {
                        null
                    }) ?: return
                }

                val installedVersionCode = getInstalledVersionCode(activity)
                // For example, installed 41 with manifest 41 clears any stale pending or
                // downloaded state. Manifest 42 stores the update and shows the dialog.
                if (update.versionCode <= installedVersionCode) {
                    pendingUpdate = null
                    downloadedApkUri = null
                    downloadedApkVersionCode = null
                    return
                }

                pendingUpdate = update
                // The callback runs on an OkHttp thread, and the activity may have finished while
                // the request was in flight.
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showUpdateDialog(activity, update)
                    }
                }
            }
        })
    }

    fun onResume(activity: Activity) {
        val update = pendingUpdate ?: return

        // A download is already running, possibly started from another activity instance, so only
        // the progress dialog is rebuilt for this one.
        if (downloadInProgress) {
            showDownloadProgressDialog(activity, update)
            return
        }

        val canInstall = activity.packageManager.canRequestPackageInstalls()
        // Returning from the settings screen without the permission, or before "Update now" was
        // tapped, shows the dialog again rather than starting a download.
        if (!canInstall || updateDialogActivity != null) {
            showUpdateDialog(activity, update)
            return
        }

        // A verified APK for this exact version already exists. Showing the dialog lets "Update
        // now" reopen the installer instead of downloading again.
        val uri = downloadedApkUri
        val version = downloadedApkVersionCode
        if (uri != null && version != null && version == update.versionCode) {
            showUpdateDialog(activity, update)
            return
        }

        // Reached when the permission is granted and no dialog is showing. That means the user
        // tapped "Update now", went to settings and returned, so the download starts directly.
        downloadAndInstall(activity, update)
    }

    private fun parseCustomerUpdate(json: String): UpdateInfo? {
        // Only the "customer" object of the manifest is read; if it is missing, the result is
        // null.
        val customer = JSONObject(json).optJSONObject("customer") ?: return null

        val code = customer.optLong("version_code", -1L)
        val name = customer.optString("version_name", "").trim()
        val apkUrl = customer.optString("apk_url", "").trim()
        val message = customer.optString(
            "message",
            "A new RideNow Customer version is available."
        ).trim()

        if (code < 1L || name.isEmpty() || !apkUrl.startsWith("https://")) {
            return null
        }

        return UpdateInfo(
            versionCode = code,
            versionName = name,
            apkUrl = apkUrl,
            message = message
        )
    }

    private fun getInstalledVersionCode(activity: Activity): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // From API 28, longVersionCode is used; older releases only expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    private fun showUpdateDialog(activity: Activity, update: UpdateInfo) {
        // Prevents stacking dialogs. The holder is cleared only by the dismiss listener; a dialog
        // of a destroyed activity is never dismissed, so it does not count.
        if (updateDialogActivity?.isDestroyed == false || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // Claimed before the dialog is built, so a second call in the same frame is refused.
        updateDialogActivity = activity

        val releaseNotes = buildString {
            append(update.message)
            append("\n\n")
            append("Version ")
            append(update.versionName)
            append(" is available.")
            append("\n\n")
            append("This update is required to continue using RideNow.")
        }

        // There is no negative button, and cancelling and outside touches are both disabled, so
        // "Update now" is the only way out.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("RideNow Customer update")
            .setMessage(releaseNotes)
            .setPositiveButton("Update now") { _, _ -> beginUpdate(activity, update) }
            .setCancelable(false)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // Clearing the holder here is what lets onResume and later calls show the dialog again.
        dialog.setOnDismissListener { updateDialogActivity = null }
        dialog.show()
    }

    private fun beginUpdate(activity: Activity, update: UpdateInfo) {
        // Stored again because the dialog can be reached from paths where pendingUpdate was not
        // set by this check.
        pendingUpdate = update

        val existingUri = downloadedApkUri
        val existingVersion = downloadedApkVersionCode
        if (existingUri != null && existingVersion == update.versionCode) {
            openInstaller(activity, existingUri)
            return
        }

        // Without the install permission, the user is sent to the per-app settings screen. The
        // flow resumes in onResume once they return with the permission granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(settingsIntent)
            Toast.makeText(
                activity,
                "Allow RideNow Customer to install updates, then return to the app.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        downloadAndInstall(activity, update)
    }

    private fun downloadAndInstall(activity: Activity, update: UpdateInfo) {
        if (downloadInProgress) return

        val downloadManager =
            activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // The timestamp keeps repeated downloads of the same version from colliding on one file
        // name in the app-specific downloads folder.
        val fileName = "ridenow-customer-${update.versionName}-${System.currentTimeMillis()}.apk"

        val request = DownloadManager.Request(Uri.parse(update.apkUrl))
            .setTitle("RideNow Customer ${update.versionName}")
            .setDescription("Downloading required app update")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )

        // If enqueueing throws, the download flag is left false and the dialog is shown again, so
        // the user can retry.
        val id = try {
            downloadManager.enqueue(request)
        } catch (_: Exception) {
            showDownloadFailure(activity, update)
            return
        }

        // Set only after enqueue succeeds, so a failure above cannot leave the flag stuck.
        downloadInProgress = true
        showDownloadProgressDialog(activity, update)

        // Polling sleeps between queries, so it runs on its own thread; it posts all UI work back
        // to the main thread.
        thread(name = "ridenow-customer-update-download") {
            monitorDownload(activity, downloadManager, id, update)
        }
    }

    // Polls the download status until it succeeds, fails or the thread is interrupted.
    private fun monitorDownload(
        activity: Activity,
        downloadManager: DownloadManager,
        downloadId: Long,
        update: UpdateInfo
    ) {
        // Each pass opens a fresh cursor. Pending, running and paused statuses match no branch of
        // the when, so polling continues every 750 ms.
        while (true) {
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = downloadManager.query(query)

            var keepPolling = true

            cursor.use { result ->
                if (!result.moveToFirst()) {
                    downloadInProgress = false
                    showDownloadFailure(activity, update)
                    return
                }

                val statusIndex = result.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (statusIndex < 0) {
                    downloadInProgress = false
                    showDownloadFailure(activity, update)
                    return
                }

                when (result.getInt(statusIndex)) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        downloadInProgress = false
                        // The content URI is handed to the installer. The file path below is used
                        // only for the signer check.
                        val uri = downloadManager.getUriForDownloadedFile(downloadId)
                        if (uri == null) {
                            showDownloadFailure(activity, update)
                            return
                        }

                        val localUriIndex = result.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        val apkPath = if (localUriIndex >= 0) {
                            result.getString(localUriIndex)?.let { Uri.parse(it).path }
                        } else {
                            null
                        }
                        if (apkPath == null || !isSignedLikeInstalledApp(activity, apkPath)) {
                            // A rejected archive is removed from DownloadManager and is never
                            // recorded as downloaded.
                            downloadManager.remove(downloadId)
                            showDownloadFailure(activity, update)
                            return
                        }

                        // Recorded before the installer opens, so a later "Update now" or onResume
                        // reuses this file instead of downloading again.
                        downloadedApkUri = uri
                        downloadedApkVersionCode = update.versionCode

                        activity.runOnUiThread {
                            dismissDownloadProgressDialog()
                            openInstaller(activity, uri)
                        }

                        // Success leaves the use block normally, so this flag is what ends the
                        // loop after the cursor is closed.
                        keepPolling = false
                    }

                    DownloadManager.STATUS_FAILED -> {
                        downloadInProgress = false
                        showDownloadFailure(activity, update)
                        return
                    }
                }
            }

            if (!keepPolling) return

            try {
                Thread.sleep(750)
            } catch (_: InterruptedException) {
                // On interrupt, the flag is cleared so a later download can start.
                downloadInProgress = false
                return
            }
        }
    }

    // Accepts only an archive for this package whose signer matches the installed app.
    private fun isSignedLikeInstalledApp(activity: Activity, apkPath: String): Boolean {
        val pm = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(
                    apkPath,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ) ?: return false
                if (archive.packageName != activity.packageName) return false
                val signingInfo = archive.signingInfo ?: return false
                val matches = { cert: android.content.pm.Signature ->
                    pm.hasSigningCertificate(
                        activity.packageName,
                        cert.toByteArray(),
                        PackageManager.CERT_INPUT_RAW_X509
                    )
                }
                // With several signers, every signer must be one the installed app has, and an
                // empty list fails. With a single signer, any certificate in its rotation history
                // may match, so an APK signed with a rotated key still passes.
                if (signingInfo.hasMultipleSigners()) {
                    val signers = signingInfo.apkContentsSigners ?: return false
                    signers.isNotEmpty() && signers.all(matches)
                } else {
                    val history = signingInfo.signingCertificateHistory ?: return false
                    history.any(matches)
                }
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != activity.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSignatures = archive.signatures?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val installedSignatures = installed.signatures?.toSet() ?: return false
                archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun openInstaller(activity: Activity, apkUri: Uri) {
        try {
            // The read grant lets the installer open the DownloadManager content URI.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        } catch (_: Exception) {
            // If no installer activity can be started, the dialog is shown again, keeping the
            // update mandatory and retryable.
            val update = pendingUpdate
            Toast.makeText(
                activity,
                "The update downloaded, but Android could not open the installer.",
                Toast.LENGTH_LONG
            ).show()
            if (update != null) {
                showUpdateDialog(activity, update)
            }
        }
    }

    private fun showDownloadProgressDialog(activity: Activity, update: UpdateInfo) {
        // Callers include the polling thread, so the work is posted. Any earlier progress dialog
        // is dismissed first, so at most one is tracked, tied to the newest activity.
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

            dismissDownloadProgressDialog()
            downloadDialogActivity = activity
            downloadDialog = AlertDialog.Builder(activity)
                .setTitle("RideNow Customer update")
                .setMessage("Downloading required update ${update.versionName}…\n\nPlease wait.")
                .setCancelable(false)
                .create()

            downloadDialog?.setCanceledOnTouchOutside(false)
            downloadDialog?.show()
        }
    }

    private fun dismissDownloadProgressDialog() {
        // Dismissing the dialog of a destroyed activity would throw, as its window is detached.
        if (downloadDialogActivity?.isDestroyed == false) downloadDialog?.dismiss()
        // The reference is dropped even when dismiss was skipped, so a destroyed activity's dialog
        // is not kept.
        downloadDialog = null
    }

    private fun showDownloadFailure(activity: Activity, update: UpdateInfo) {
        // Called from the polling thread and from the UI thread; posting to the UI thread makes
        // both work the same way.
        activity.runOnUiThread {
            dismissDownloadProgressDialog()
            Toast.makeText(
                activity,
                "RideNow Customer update failed to download.",
                Toast.LENGTH_LONG
            ).show()
            showUpdateDialog(activity, update)
        }
    }

    /**
     * Built only by parseCustomerUpdate, so every instance has a version code of at least 1, a
     * non-empty name and an https APK address.
     */
    private data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val message: String
    )
}
