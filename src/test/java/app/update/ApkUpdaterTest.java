/*
 * Runs ApkUpdater's manual and automatic update checks against a LocalWebServer folder that
 * OhaOptions points to, with an uncreated Home as context and its mainHandler receiving the
 * results. Each check runs on a thread the updater exposes as checkThread or noticeThread;
 * dialogAfter joins it, idles the main looper so the posted dialog appears, and returns the latest
 * alert dialog. setUp clears the stored skip day, last-check day and skipped version so each test
 * starts with no history; tearDown stops any server and turns the local server switch off.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.oha.happydoit.R;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app-update check against the version file on the local server stand-in (the app is
 * versionCode 1; stubs/www offers 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {

    private LocalWebServer server;
    private Home home;
    private ApkUpdater updater;

    /**
     * Port 0 is passed to the server, and its base URL replaces the remote one for every request
     * the updater makes.
     */
    private void startServer(File folder) throws Exception {
        server = new LocalWebServer(folder, 0);
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = server.getBaseUrl();
    }

    @Before
    public void setUp() {
        home = Robolectric.buildActivity(Home.class).get();
        updater = new ApkUpdater(home);
        AppPreferences.setDonotUpdateDate("null");
        AppPreferences.setLastCheckUpdateDate("null");
        AppPreferences.setDonotUpdateVersionCode(0);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        OhaOptions.useLocalServer = false;
    }

    /**
     * Uses the yyyy-MM-dd form the assertions compare against the stored dates.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private AlertDialog dialogAfter(Thread worker) throws Exception {
        // The join gives up after 20 seconds; if the thread is still running, the dialog returned
        // can be an older one or null.
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionOffersTheUpdateAndUpdateOpensTheLink() throws Exception {
        startServer(LocalWebServer.defaultFolder());
        updater.checkUpdate(false, home.mainHandler);
        AlertDialog dialog = dialogAfter(updater.checkThread);

        assertEquals(home.getString(R.string.UpdateMsg) + "\n\n" + home.getString(R.string.UpdateAppMsg),
                shadowOf(dialog).getMessage().toString());
        // Here the negative button is the update action; it opens the download page with an
        // ACTION_VIEW intent.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.company.example/download/APP/Apk/index.html", opened.getDataString());
    }

    @Test
    public void sameVersionIsAlreadyTheLatest() throws Exception {
        File folder = Files.createTempDirectory("www").toFile();
        File dir = new File(folder, "www.company.example/download/APP/Apk/android_app_update");
        dir.mkdirs();
        // The folder path mirrors the host and path the updater requests, and version 1 equals the
        // app's own, so the check reports that it is already up to date.
        Files.write(new File(dir, "oha_version_file.json").toPath(),
                "{\"WithoutChinaVersion\": 1, \"WithoutChinaPath\": \"null\", \"WithoutChinaFileName\": \"app.apk\"}".getBytes());
        startServer(folder);

        updater.checkUpdate(false, home.mainHandler);
        AlertDialog dialog = dialogAfter(updater.checkThread);

        assertEquals(home.getString(R.string.UpdateMsg_AlreadyNewly), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void automaticCheckRunsOnceADayAndRemembersTheChoice() throws Exception {
        startServer(LocalWebServer.defaultFolder());
        updater.checkUpdateNotice(false, home.mainHandler);
        Thread first = updater.noticeThread;
        AlertDialog remind = dialogAfter(first);

        // A newer version was found: today is stamped, so the next automatic check starts nothing.
        assertEquals(today(), AppPreferences.lastCheckUpdateDate);
        updater.checkUpdateNotice(false, home.mainHandler);
        // The same thread object shows the second automatic check started no new thread.
        assertSame(first, updater.noticeThread);

        // The neutral button is remind later; it stores today as donotUpdateDate.
        remind.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today(), AppPreferences.donotUpdateDate);

        // "Do not update" clears the last-check day, as the code stores it.
        updater.showRemindDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("null", AppPreferences.lastCheckUpdateDate);
        // Remind-later still holds today back.
        ApkUpdater other = new ApkUpdater(home);
        other.checkUpdateNotice(false, home.mainHandler);
        // A new updater starts no thread today, because donotUpdateDate still holds today.
        assertNull(other.noticeThread);
    }

    @Test
    public void skippedVersionIsNotOfferedByTheNextAutomaticCheck() throws Exception {
        startServer(LocalWebServer.defaultFolder());
        updater.checkUpdateNotice(false, home.mainHandler);
        AlertDialog remind = dialogAfter(updater.noticeThread);
        remind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // "Do not update" lets another automatic check run today, but version 2 is not offered again.
        ApkUpdater other = new ApkUpdater(home);
        other.checkUpdateNotice(false, home.mainHandler);
        // The latest dialog is still the first one, so the second check found version 2 but did
        // not offer it again.
        assertSame(remind, dialogAfter(other.noticeThread));
        assertEquals("null", AppPreferences.lastCheckUpdateDate);
    }

    @Test
    public void failedLoadShowsTheNetworkFailure() throws Exception {
        File empty = Files.createTempDirectory("www").toFile();
        // The empty folder serves no version file, so the load fails and the check shows the
        // network failure.
        startServer(empty);
        updater.checkUpdate(true, home.mainHandler);
        AlertDialog dialog = dialogAfter(updater.checkThread);
        assertEquals(home.getString(R.string.NetworkFailMsg), shadowOf(dialog).getMessage().toString());
    }
}
