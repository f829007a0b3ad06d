/*
 * Checks EngineUtil's static helpers under Robolectric by what they return and what they leave
 * behind. It covers creating and deleting nested folders under the app's file path, reading values
 * from "[key]value" text and "key=value;" strings, and MD5 hex. It also covers downloading through
 * the stub server, which TestSdk sets up as this JVM's proxy, and building Play Store intents with
 * and without that store installed. The second test reads entries from zip archives and checks
 * that repeated calls do not pile up open file descriptors.
 */
package com.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EngineUtilTest {
    @Test
    public void utilitiesWorkOnFilesValuesAndUrls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The two-level path makes CreateFolder create a missing parent as well as the leaf.
        String dir = EngineUtil.GetFilePath(app) + "/a/b";
        assertTrue(EngineUtil.CreateFolder(dir));
        // A file inside the nested folder makes DeleteFolder on "/a" remove contents and a
        // subfolder, not just an empty directory.
        Files.write(new File(dir, "f.txt").toPath(), "x".getBytes());
        assertTrue(EngineUtil.DeleteFolder(EngineUtil.GetFilePath(app) + "/a"));
        assertFalse(new File(dir).exists());

        // The leading byte-order mark and the CRLF line break must not stop the match, and a key
        // on the second line is still found.
        assertEquals("60", EngineUtil.GetCfgValue("\uFEFF[interval]86400\r\n[primatead_intervalsec]60", "primatead_intervalsec"));
        // The value ends at the line end, so the trailing "\r\n" is not part of "86400".
        assertEquals("86400", EngineUtil.GetCfgValue("\uFEFF[interval]86400\r\n", "interval"));
        // A key that is absent gives null, not an empty string.
        assertNull(EngineUtil.GetCfgValue("[interval]86400", "get"));
        // Only the first "=" after the key splits it from its value, so "url=b=c" yields "b=c";
        // the value runs to the next ";".
        assertEquals("b=c", EngineUtil.GetStrValue("name=x;url=b=c;enable=1", "url"));
        // The MD5 of empty input, as 32 lower-case hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", EngineUtil.GetMD5(""));

        // Constructing TestSdk starts the stub server on stubs/data and routes HTTP through it, so
        // this host is answered from stubs/data/cfg.adsdk.example/.
        TestSdk sdk = new TestSdk();
        String file = EngineUtil.GetFilePath(app) + "/hit";
        assertTrue(EngineUtil.downloadFile("http://cfg.adsdk.example/android/ads/hit.txt", file));
        assertEquals("ok\n", new String(Files.readAllBytes(new File(file).toPath())));
        // The stub server answers 404 for a path with no file, and downloadFile must then report
        // false.
        assertFalse(EngineUtil.downloadFile("http://cfg.adsdk.example/none.txt", file + "2"));
        // A failed download must leave no file with the ".tmp" suffix behind.
        assertFalse(new File(file + "2.tmp").exists());
        sdk.server.stop();

        // Without a Play Store package installed, the call returns false but still starts an
        // activity with the bare market URL.
        assertFalse(EngineUtil.OpenAppUrl(app, "market://details?id=com.wd1.puzzle", "TEST"));
        assertEquals("market://details?id=com.wd1.puzzle", shadowOf(app).getNextStartedActivity().getData().toString());
        android.content.pm.PackageInfo play = new android.content.pm.PackageInfo();
        play.packageName = "com.android.vending";
        // With a package named com.android.vending installed, OpenAppUrl targets that package,
        // returns true and appends a referrer. The referrer holds utm_source, utm_medium set to
        // the package name and utm_campaign set to the third argument, percent-encoded as one
        // value (%3D is "=", %26 is "&").
        shadowOf(app.getPackageManager()).installPackage(play);
        assertTrue(EngineUtil.OpenAppUrl(app, "market://details?id=com.wd1.puzzle", "TEST"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals("market://details?id=com.wd1.puzzle&referrer=utm_source%3DWEDO1AD%26utm_medium%3Dcom.garvivik%26utm_campaign%3DTEST",
                intent.getData().toString());
    }

    @Test
    public void zipEntriesWithADataDescriptorAreReadAndZipFilesClosed() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/assets/wd1/icz_gift_close.png").toPath());
        File dir = Files.createTempDirectory("zips").toFile();
        for (int i = 0; i < 20; i++) {
            // With the default DEFLATED method, ZipOutputStream writes the CRC and sizes in a data
            // descriptor after the entry data, so the local header's sizes are zero.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, i + ".zip")))) {
                out.putNextEntry(new ZipEntry("gift.png"));
                out.write(png);
            }
        }
        String zip = new File(dir, "0.zip").getPath();
        assertTrue(Arrays.equals(png, EngineUtil.FindZipData(zip, "gift.png")));

        // /proc/self/fd lists this process's open descriptors; it exists on Linux only.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertTrue(EngineUtil.ExistZipData(new File(dir, i + ".zip").getPath(), "gift.png"));
            assertNotNull(EngineUtil.FindZipPic(new File(dir, i + ".zip").getPath(), "gift.png"));
        }
        // Forty calls that each leaked a descriptor would pass the slack of ten kept for unrelated
        // opens.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
