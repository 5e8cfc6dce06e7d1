/*
 * Robolectric tests for the required-update flow. A version file served through Backend decides
 * whether MainActivity shows a non-cancelable update dialog. Its positive button then opens the
 * unknown-sources settings, or, once installs are allowed, enqueues a DownloadManager request.
 * AppUpdater is a singleton whose fields outlive each test's activity, so its fields are reset by
 * reflection before each test, and running checks are drained afterwards. Waiting is done by
 * idleUntil, which pumps the main looper while background work finishes.
 */
package com.evnevik.customer

import android.app.AlertDialog
import android.app.DownloadManager
import android.os.Looper
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evnevik.customer.update.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Runs on Robolectric's simulated Android, so dialogs, toasts, started intents and download
 * requests can be read back through shadows.
 */
@RunWith(AndroidJUnit4::class)
class UpdaterTest : AppTest() {
    /**
     * Each test changes at most one field from these defaults; version code 2 with an https URL
     * produces the dialog in these tests.
     */
    private fun versionFile(code: Int = 2, name: String = "1.1", url: String = "https://updates.test/app.apk") =
        Backend.answer("app_versions.json", """{"customer":{"version_code":$code,"version_name":"$name","apk_url":"$url","message":"Better maps."}}""")

    /** AppUpdater is an object: its state from an earlier test's activity is cleared, with the permission. */
    @Before
    fun forgetEarlierUpdates() {
        // These names must match AppUpdater's private fields exactly; a renamed field makes
        // getDeclaredField throw, which fails every test before it starts.
        for ((field, value) in listOf("pendingUpdate" to null, "downloadInProgress" to false, "updateDialogActivity" to null,
                "checkInProgress" to false, "downloadedApkUri" to null, "downloadedApkVersionCode" to null)) {
            // The null receiver works because an object's properties are backed by static fields.
            AppUpdater::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        // Install permission starts denied, so only tests that grant it reach the download path.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
    }

    /** Lets an update check that a test's activity started end before the next test clears the state. */
    @After
    fun finishChecks() {
        val checking = AppUpdater::class.java.getDeclaredField("checkInProgress").apply { isAccessible = true }
        // Returns after 5 s even if the flag never clears.
        idleUntil { checking.get(null) == false }
        // The sleep and final idle let callbacks posted after the flag cleared run before the next
        // test's reset.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleUntil(done: () -> Boolean) {
        // On timeout it returns quietly, so the caller's next assertion reports the failure.
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets network or download threads progress between looper passes.
            Thread.sleep(20)
        }
    }

    private fun startWithUpdate(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() drives create through resume, which starts the update check.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return activity
    }

    private fun updateNow() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs work that the click posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aNewerVersionShowsTheRequiredUpdateDialog() {
        versionFile()
        startWithUpdate()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val text = shadowOf(dialog).message.toString()
        // The actual text is passed as the failure message.
        assertTrue(text, text.startsWith("Better maps.") && text.contains("Version 1.1 is available."))
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun anEqualVersionOrAnUnusableFileShowsNothing() {
        // Four unusable answers: code 1, code 0, an empty name, and a plain-http URL.
        for (answer in listOf({ versionFile(code = 1) }, { versionFile(code = 0) }, { versionFile(name = "") },
                { versionFile(url = "http://updates.test/app.apk") })) {
            answer()
            // Counting earlier fetches lets the wait target this iteration's request only.
            val served = Backend.sent("app_versions.json").size
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idleUntil { Backend.sent("app_versions.json").size > served }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric clears the latest dialog only between tests, so this also proves no
            // earlier iteration showed one.
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun updateNowWithoutPermissionOpensTheInstallSettingsForThisApp() {
        versionFile()
        val activity = startWithUpdate()
        updateNow()
        val intent = shadowOf(activity).nextStartedActivity
        // The intent's data is a package URI for this app, so the settings page opens for it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.evnevik.customer", intent.dataString)
    }

    @Test
    fun withPermissionTheDownloadIsEnqueuedAndAFileThatIsNoMatchingApkIsRemoved() {
        versionFile()
        val activity = startWithUpdate()
        // Permission is granted after the dialog is already shown, just before the click.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        updateNow()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://updates.test/app.apk", request.uri.toString())
        assertTrue(request.destination.path!!.contains("/Download/"))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Downloading required update 1.1"))

        // Succeeding without a real APK at the destination makes the updater remove the request
        // and toast a failure.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        idleUntil { downloads.requestCount == 0 }
        assertEquals(0, downloads.requestCount)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("RideNow Customer update failed to download.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRecreatedActivityShowsTheRequiredUpdateAgain() {
        versionFile()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val first = ShadowAlertDialog.getLatestAlertDialog()
        controller.recreate()
        // Identity comparison is used, since a new activity needs its own dialog instance.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== first }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== first)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aDownloadOutlivingItsActivityShowsItsProgressOnTheNextOne() {
        versionFile()
        val old = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(old.get().packageManager).setCanRequestPackageInstalls(true)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        updateNow()
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        old.pause().stop().destroy()
        // Android removes a destroyed activity's windows, the dialog's too.
        old.get().windowManager.removeViewImmediate(progress.window!!.decorView)
        // The new activity must show progress from the still-running download, not the old dialog.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowDialog.getShownDialogs().any {
            it !== progress && it.isShowing && shadowOf(it as AlertDialog).message.startsWith("Downloading required update")
        })
        // Failing the download ends the update work, so the wait for its toast stops this test's
        // work before cleanup.
        shadowOf(shadowOf(old.get().getSystemService(DownloadManager::class.java)).getRequest(0)).status =
            DownloadManager.STATUS_FAILED
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
    }
}
