/*
 * Robolectric tests that drive the app's device-info and user-behaviour uploads against
 * LocalWebServer, then look up what it stored by bucket or container and key. The server is
 * started once per class. setUp reloads the stores, points the server URLs at it, clears its store
 * directory and resets the static switches (roaming, region, refusing), so each test sees only its
 * own uploads. Region and roaming choose the path: in China objects go to the "omass-data2" bucket
 * with '/' keys, while roaming outside China uses lower-case containers with '\' keys. Uploads
 * that finish in the background are awaited by polling with deadlines.
 */
package com.syvimex.oha_api.osc.othe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.home.FreshStores;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DataLogManager;
import com.syvimex.oha_api.utility.DeviceUtils;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Cloud reporting through the real OSS and Azure SDKs to the storage stand-in (LocalWebServer),
 * whose endpoint the native SecurityAPI stand-in hands to the SDKs.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    private static LocalWebServer server;
    private Application app;
    private String data;

    @BeforeClass
    public static void startStorage() throws Exception {
        server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
        FreshStores.newStorageClient();
    }

    @AfterClass
    public static void stopStorage() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the stores load once per process: bind them to this test's preferences
        FreshStores.load(app);
        // The app's data directory, parent of getFilesDir, is where reports are written before
        // upload and where their deletion is checked afterwards.
        data = app.getFilesDir().getParent();
        Defaults.allowRoaming = false;
        Defaults.debugLog = false;
        AppPreferences.inChina = true;
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = server.getBaseUrl();
        server.setRefusing(false);
        // Objects left by earlier tests are removed, so absence checks such as the one after the
        // second initStorage cannot be fooled.
        clear(server.getStoreDir());
    }

    /**
     * Deletes the contents recursively, children before their folder, but keeps dir itself;
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            clear(f);
            f.delete();
        }
    }

    @After
    public void tearDown() {
        Defaults.allowRoaming = false;
        Defaults.debugLog = true;
        OhaOptions.useLocalServer = false;
        server.setRefusing(false);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
    }

    /**
     * Polls every 100 ms until the object exists or millis have passed, and returns null on
     * timeout. It therefore serves both for objects that must arrive and for ones that must not.
     */
    private static File await(String bucket, String key, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        File f;
        while ((f = server.storedObject(bucket, key)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private String deviceInfo() throws Exception {
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The fields are joined by '$' as in the uploaded device report body; the object name uses
        // this text with its spaces removed.
        return version + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
    }

    @Test
    public void deviceInfoIsUploadedOnceAfterStart() throws Exception {
        // The string "null" marks the OK-device info as not yet sent, which lets initStorage
        // upload it.
        AppPreferences.setSentOkDeviceInfo("null");
        String info = deviceInfo();
        String name = "android$" + DeviceUtils.getSerialNumber(app) + "$" + info.replace(" ", "") + ".txt";

        DataLogManager.initStorage(app);
        File object = await("omass-data2", "AndroidOkDevice_otg/" + name, 15000);
        assertNotNull(object);
        assertEquals(info + "\n", read(object));
        // the upload marks the device once the storage has answered
        for (long t = 0; t < 5000 && !info.equals(AppPreferences.sentOkDeviceInfo); t += 100) Thread.sleep(100);
        assertEquals(info, AppPreferences.sentOkDeviceInfo);
        Thread.sleep(300);
        assertFalse(new File(data, name).exists());

        // a second start finds the device recorded and sends nothing
        object.delete();
        // With the info now recorded, a second start must send nothing within 12 s, even though
        // the earlier object was deleted from the store.
        DataLogManager.initStorage(app);
        assertNull(await("omass-data2", "AndroidOkDevice_otg/" + name, 12000));
    }

    @Test
    public void otgFailReportsGoToTheirFolders() throws Exception {
        // true writes to the WithoutOtg folder and false to WithOtgNonHost. Both calls return the
        // report's file name, which begins with "android$", the serial and "$".
        String withoutOtg = DeviceInfoWriter.writeDeviceInfo(app, true);
        String nonHost = DeviceInfoWriter.writeDeviceInfo(app, false);

        assertTrue(withoutOtg.startsWith("android$" + DeviceUtils.getSerialNumber(app) + "$"));
        assertEquals(deviceInfo() + "\n", read(server.storedObject("omass-data2", "Android_Fail_Device_WithoutOtg/" + withoutOtg)));
        assertNotNull(server.storedObject("omass-data2", "Android_Fail_Device_WithOtgNonHost/" + nonHost));
        // the uploaded report is deleted
        assertFalse(new File(data, nonHost).exists());
    }

    @Test
    public void userBehaviourIsAppendedAndUploaded() throws Exception {
        // coordinates stored by an earlier lookup let lines be recorded at once
        AppPreferences.setLon("45.25");
        AppPreferences.setLat("12.5");
        DataLogManager log = new DataLogManager(app);
        String serial = DeviceUtils.getSerialNumber(app);
        ParamList device = new ParamList();
        device.command = "oMass";
        // The three scripts (start, a parameter line, stop) end up under UserBehavior/<today> as
        // one start file and one file of lines.
        log.handleWebScript(device, 0, "omass://start");
        log.handleWebScript(device, 0, "omass://param_3_12.5_4");
        log.handleWebScript(device, 0, "omass://stop");

        // the geo lookup (local sample answer) ends with an uploaded start record
        File start = null;
        // The 16 s budget covers the geo lookup that precedes the start record. The file is found
        // by its suffix, and its prefix is checked separately.
        long end = System.currentTimeMillis() + 16000;
        while (start == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            File[] days = new File(server.getStoreDir(), "omass-data2/UserBehavior/" + today()).listFiles();
            if (days != null) for (File f : days) if (f.getName().endsWith("_FF_NA_NA.txt")) start = f;
        }
        assertNotNull(start);
        assertTrue(start.getName().startsWith("android_" + serial + "_"));
        assertTrue(read(start).contains("00000002LON45.25LAT12.5"));

        File lines = null;
        end = System.currentTimeMillis() + 5000;
        while (lines == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            File[] days = new File(server.getStoreDir(), "omass-data2/UserBehavior/" + today()).listFiles();
            if (days != null) for (File f : days) if (f.getName().endsWith("_00_NA_NA.txt")) lines = f;
        }
        assertNotNull(lines);
        String text = read(lines);
        assertTrue(text, text.contains("00030402LON45.25LAT12.5Pattern2"));
        Thread.sleep(300);
        // Once uploaded, the local copy under UserBehavior in the data directory is removed.
        assertFalse(new File(data, "UserBehavior/" + lines.getName()).exists());
    }

    @Test
    public void folderUploadSendsFiveFilesUnderTheirDate() throws Exception {
        File dir = new File(data, "device_info");
        dir.mkdirs();
        // Each of the six names ends in a fourteen-digit timestamp; uploads are keyed under a
        // folder named by its first eight digits.
        for (int i = 1; i <= 6; i++) {
            Files.write(new File(dir, "android_S1_BT_2024010" + i + "120000.txt").toPath(), ("line " + i).getBytes());
        }

        ohaAliyunOssCtrl.uploadFolderFiles(app, "device_info");

        int uploaded = 0;
        for (int i = 1; i <= 6; i++) {
            if (server.storedObject("omass-data2", "device_info/2024010" + i + "/android_S1_BT_2024010" + i + "120000.txt") != null) uploaded++;
        }
        // One call uploads five of the six files and leaves the other in place.
        assertEquals(5, uploaded);
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void refusedFolderUploadKeepsTheFilesForTheNextCall() throws Exception {
        Defaults.allowRoaming = true;
        File dir = new File(data, "device_info");
        dir.mkdirs();
        File azure = new File(dir, "android_S7_OTG_20240305101010.txt");
        File oss = new File(dir, "android_S8_OTG_20240306101010.txt");

        // Refused uploads, on the path outside China and then in China, must each keep the local
        // file for a later call.
        server.setRefusing(true);
        Files.write(azure.toPath(), "x".getBytes());
        AppPreferences.inChina = false;
        DeviceInfoWriter.upload(app, "device_info");
        assertTrue(azure.exists());
        azure.delete();
        Files.write(oss.toPath(), "y".getBytes());
        AppPreferences.inChina = true;
        DeviceInfoWriter.upload(app, "device_info");
        assertTrue(oss.exists());

        // the next call, with the storage back, sends what was kept
        server.setRefusing(false);
        // Still in the China region, the retry stores the kept file under device_info/<first eight
        // digits>/ and deletes the local copy.
        DeviceInfoWriter.upload(app, "device_info");
        assertNotNull(server.storedObject("omass-data2", "device_info/20240306/android_S8_OTG_20240306101010.txt"));
        assertFalse(oss.exists());
    }

    @Test
    public void roamingOutsideChinaUsesAzureContainers() throws Exception {
        Defaults.allowRoaming = true;
        AppPreferences.inChina = false;

        // Outside China with roaming on, the report lands in a per-folder container instead of
        // omass-data2.
        String report = DeviceInfoWriter.writeDeviceInfo(app, false);
        assertNotNull(server.storedObject("androidfaildevicewithotgnonhost", report));

        File dir = new File(data, "device_info");
        dir.mkdirs();
        Files.write(new File(dir, "android_S2_OTG_20240305101010.txt").toPath(), "x".getBytes());
        DeviceInfoWriter.upload(app, "device_info");
        assertNotNull(server.storedObject("deviceinfo", "20240305\\android_S2_OTG_20240305101010.txt"));

        // the container is the folder without '_' in lower case, the key "<day>\<name in lower case>"
        assertEquals("android_s3_00_na_na.txt", DeviceInfoWriter.appendLog(app, "UserBehavior", "android_S3_00_NA_NA.txt", "line", true));
        assertEquals("line\n", read(server.storedObject("userbehavior", today() + "\\android_s3_00_na_na.txt")));
        // The appended log's local file is removed once it has been uploaded.
        assertFalse(new File(data, "UserBehavior/android_S3_00_NA_NA.txt").exists());
    }

    @Test
    public void roamingInChinaUsesAliyun() throws Exception {
        Defaults.allowRoaming = true;
        AppPreferences.inChina = true;
        // Roaming alone does not choose the container path: in China the report still goes to
        // omass-data2, and nothing reaches the matching container.
        String report = DeviceInfoWriter.writeDeviceInfo(app, true);
        assertNotNull(server.storedObject("omass-data2", "Android_Fail_Device_WithoutOtg/" + report));
        assertNull(server.storedObject("androidfaildevicewithoutotg", report));
    }

    @Test
    public void refusedUploadsAreLoggedAndKeptOnlyByTheCheckedWriter() throws Exception {
        server.setRefusing(true);
        ShadowLog.clear();

        // The checked writer keeps the file and logs the storage's AccessDenied code under tag
        // ErrorCode. The unchecked writer below removes its file although nothing was stored.
        ohaAliyunOssCtrl.writeAndUploadTextFileChecked(app, "device_info", "android_S4_BT_x.txt", "a", true);
        assertTrue(new File(data, "device_info/android_S4_BT_x.txt").exists());
        assertTrue(logged("ErrorCode", "WriteTextFile:AccessDenied"));

        ohaAliyunOssCtrl.writeAndUploadTextFile(app, "device_info", "android_S5_BT_x.txt", "b", true);
        assertFalse(new File(data, "device_info/android_S5_BT_x.txt").exists());
        assertNull(server.storedObject("omass-data2", "device_info/" + today() + "/android_S5_BT_x.txt"));

        // a refused OK-device upload is not recorded as sent
        AppPreferences.setSentOkDeviceInfo("null");
        Files.write(new File(data, "android$S6.txt").toPath(), "i".getBytes());
        ohaAliyunOssCtrlNew.uploadOkDeviceInfo(app, "android$S6.txt", "info");
        assertEquals("null", AppPreferences.sentOkDeviceInfo);

        Defaults.allowRoaming = true;
        AppPreferences.inChina = false;
        // The refused upload on the container path is logged under MyTag together with the Azure
        // storage exception type.
        DeviceInfoWriter.writeDeviceInfo(app, true);
        assertTrue(logged("MyTag", "ohaAzureCtrl.SentNotgDeviceInfo Exception:com.microsoft.azure.storage.StorageException"));
    }

    /**
     * True if any captured log entry has exactly this tag and a message starting with start.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.startsWith(start)) return true;
        }
        return false;
    }
}
