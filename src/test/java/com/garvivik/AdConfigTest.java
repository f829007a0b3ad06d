/*
 * Checks how AdConfig parses one [adN] line of config text, and how isValid and prepare depend on
 * the cached ad.zip under AdStorage's base folder, which init sets from the application context.
 */
package com.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * ad2 has no url or mistake and is disabled; [interval] is not an ad entry, so hasEntry looks
     * for [adN] keys only.
     */
    static final String TEXT = "[interval]1\n[ad1]name=com.a;version=2;url=market://details?id=com.a;zip=http://h/a.zip;enable=1;mistake=0.25\n"
            + "[ad2]name=com.b;version=7;zip=http://h/b.zip;enable=0\n";

    @Test
    public void entriesAreParsedAndPreparedFromTheirZip() throws Exception {
        AdStorage.init(RuntimeEnvironment.getApplication());
        assertTrue(AdConfig.hasEntry(TEXT, 2));
        assertFalse(AdConfig.hasEntry(TEXT, 3));

        AdConfig a = new AdConfig(TEXT, 1);
        assertEquals("com.a", a.name);
        assertEquals("2", a.version);
        assertEquals(1, a.index);
        assertEquals("market://details?id=com.a", a.adUrl);
        assertEquals("http://h/a.zip", a.zipUrl);
        assertEquals(0.25f, a.mistake, 0);
        assertTrue(a.enabled);
        // Valid only once its ad.zip exists in the cache folder.
        assertFalse(a.isValid());

        AdConfig b = new AdConfig(TEXT, 2);
        assertFalse(b.enabled);
        // A missing mistake value fails to parse and falls back to 0.
        assertEquals(0f, b.mistake, 0);

        File dir = new File(AdStorage.getBaseDir() + "com.a");
        dir.mkdirs();
        // A sample zip from stubs/data that holds one of the images prepare looks for.
        Files.copy(new File("stubs/data/cfg.adsdk.example/android/ads/zip/com.wd1.puzzle/ad.zip").toPath(),
                new File(dir, "ad.zip").toPath());
        assertTrue(a.isValid());
        a.prepare();
        assertTrue(a.enabled);
        b.prepare();
        // prepare never enables an entry that the config disabled.
        assertFalse(b.enabled);
        // With an unreadable zip no image is found, so prepare turns the entry off.
        Files.write(new File(dir, "ad.zip").toPath(), "not a zip".getBytes());
        a.prepare();
        assertFalse(a.enabled);
    }
}
