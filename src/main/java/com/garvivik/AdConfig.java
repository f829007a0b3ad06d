package com.garvivik;

import java.io.File;

/** One ad entry of the config text: a line [adN]name=…;version=…;url=…;zip=…;enable=1;mistake=0.1 */
class AdConfig {
    String name;
    String version;
    int index;
    boolean enabled;
    String adUrl;
    String zipUrl;
    float mistake = 0;

    AdConfig(String text, int idx) {
        String entry = EngineUtil.GetCfgValue(text, "ad" + idx);
        index = idx;
        name = EngineUtil.GetStrValue(entry, "name");
        version = EngineUtil.GetStrValue(entry, "version");
        if (version == null) version = "";
        adUrl = EngineUtil.GetStrValue(entry, "url");
        zipUrl = EngineUtil.GetStrValue(entry, "zip");
        enabled = "1".equals(EngineUtil.GetStrValue(entry, "enable"));
        try {
            mistake = Float.parseFloat(EngineUtil.GetStrValue(entry, "mistake"));
        } catch (Exception e) {
            mistake = 0;
        }
    }

    static boolean hasEntry(String text, int idx) {
        return EngineUtil.GetCfgValue(text, "ad" + idx) != null;
    }

    // an entry whose ad.zip is already downloaded
    boolean isValid() {
        return name != null && new File(AdStorage.getBaseDir() + name + "/ad.zip").exists();
    }

    // an enabled entry stays enabled only while its ad.zip holds an image that Ad.setPendingAd can show
    void prepare() {
        String zip = AdStorage.getBaseDir() + name + "/ad.zip";
        enabled = enabled && (EngineUtil.ExistZipData(zip, "ad.jpg") || EngineUtil.ExistZipData(zip, "ad_v.jpg")
                || EngineUtil.ExistZipData(zip, "gift.png"));
    }
}
