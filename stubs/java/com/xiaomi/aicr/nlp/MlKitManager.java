// Stand-in for the aicr kit's on-device entity recognition (vendor SDK, not in the tree): tells
// whether the whole text is a mail address (4), a link (2), a phone number (3) or an address (1),
// else 0, with the platform's patterns and a few rules for Chinese addresses.
package com.xiaomi.aicr.nlp;

import android.content.Context;
import android.util.Patterns;

import java.util.regex.Pattern;

public class MlKitManager {
    private static final Pattern PHONE = Pattern.compile("\\+?[\\d(][\\d \\-()]{3,20}\\d");
    private static final Pattern ADDRESS_TEXT = Pattern.compile("[\\u4e00-\\u9fa5\\w\\s\\-#,，()（）]{4,80}");
    private static final Pattern STREET_NUMBER = Pattern.compile("[\\u4e00-\\u9fa5](路|街|巷|弄|大道)\\d+(号|弄)");
    private static final Pattern REGIONS = Pattern.compile("([\\u4e00-\\u9fa5]{1,10}?(省|自治区|市|区|县|镇|乡)){2,}");
    private static volatile MlKitManager sInstance;

    public static MlKitManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MlKitManager.class) {
                if (sInstance == null) {
                    sInstance = new MlKitManager();
                }
            }
        }
        return sInstance;
    }

    public NerResult getExactNerResult(String text) {
        NerResult result = new NerResult();
        String t = text == null ? "" : text.trim();
        if (Patterns.EMAIL_ADDRESS.matcher(t).matches()) {
            result.exactType = 4;
        } else if (Patterns.WEB_URL.matcher(t).matches()) {
            result.exactType = 2;
        } else if (isPhone(t)) {
            result.exactType = 3;
        } else if (ADDRESS_TEXT.matcher(t).matches()
                && (STREET_NUMBER.matcher(t).find() || REGIONS.matcher(t).lookingAt())) {
            result.exactType = 1;
        }
        return result;
    }

    private static boolean isPhone(String text) {
        if (!PHONE.matcher(text).matches()) {
            return false;
        }
        int digits = text.replaceAll("\\D", "").length();
        return digits >= 5 && digits <= 15;
    }

    public static class NerResult {
        public int exactType;
    }
}
