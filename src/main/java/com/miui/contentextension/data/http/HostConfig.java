/*
 * Picks the server hosts for staging, preview or release, and builds full middle-platform URLs
 * from numeric request codes. Each environment flag is on only if developer mode is also on in the
 * Taplus settings. Every getter checks staging first, so staging wins when both flags are set. The
 * middle and AI hosts have a preview variant. The two CMS getters fall back to release in preview
 * mode.
 */
package com.miui.contentextension.data.http;

import android.util.SparseArray;

import com.miui.contentextension.App;
import com.miui.contentextension.utils.TaplusSettingUtils;

/**
 * 服务器域名和正式版本环境配置
 *
 */

public class HostConfig {
    /**
     * Static final: the settings are read once, when the class loads, so toggling them later has
     * no effect until the class is loaded again.
     */
    public static final boolean IS_PREVIEW = TaplusSettingUtils.getTaplusSetting(App.getInstance(), "key_dev_developer_mode_v1", false)
            && TaplusSettingUtils.getTaplusSetting(App.getInstance(), "key_dev_server_preview_v1", false);
    public static final boolean IS_STAGING = TaplusSettingUtils.getTaplusSetting(App.getInstance(), "key_dev_developer_mode_v1", false)
            && TaplusSettingUtils.getTaplusSetting(App.getInstance(), "key_dev_server_staging_v1", false);

    //中台和cms测试环境域名
    private static final String BASE_URL_MIDDEN_STAGING = "http://staging-middle.host.example";
    private static final String BASE_URL_CMS_STAGING = "http://staging.cms.host.example";
    private static final String BASE_URL_NEW_CMS_STAGING = "http://staging-newcms.host.example/";

    //中台和cms预览环境域名
    private static final String BASE_URL_MIDDEN_PREVIEW = "http://preview-middle.host.example";

    //中台和cms生产环境域名
    private static final String BASE_URL_MIDDEN_RELEASE = "https://middle.host.example";
    private static final String BASE_URL_CMS_RELEASE = "https://cms.host.example";
    private static final String BASE_URL_NEW_CMS_RELEASE = "https://newcms.host.example/";

    /**
     * Maps each request code below to its path. It is filled once in the static block and only
     * read afterwards.
     */
    private static final SparseArray<String> sUrlArray = new SparseArray<>();

    //中台URL
    private static final String URL_PASSAGE_RECOMMEND = "/api/passage/recommend";
    private static final String URL_PASSAGE_WORDS = "/api/passage/words";
    private static final String URL_PASSAGE_SEGMENT = "/api/passage/segment";
    private static final String URL_PASSAGE_BUILD_URL = "/api/passage/buildUrl";
    private static final String URL_PASSAGE_TRANSLATE = "/api/passage/translate";
    private static final String URL_PASSAGE_RECOGNIZE = "/api/image/recognize";
    private static final String URL_PASSAGE_COPY_PARSE = "/api/passage/copy/parse";

    /**
     * These codes are private, so callers of getUrl pass the raw numbers 1 to 7 themselves.
     */
    private static final int PASSAGE_RECOMMEND = 1;
    private static final int PASSAGE_WORDS = 2;
    private static final int PASSAGE_SEGMENT = 3;
    private static final int PASSAGE_BUILD_URL = 4;
    private static final int PASSAGE_TRANSLATE = 5;
    private static final int PASSAGE_RECOGNIZE = 6;
    private static final int PASSAGE_COPY_PARSE = 7;

    static {
        sUrlArray.put(PASSAGE_RECOMMEND, URL_PASSAGE_RECOMMEND);
        sUrlArray.put(PASSAGE_WORDS, URL_PASSAGE_WORDS);
        sUrlArray.put(PASSAGE_SEGMENT, URL_PASSAGE_SEGMENT);
        sUrlArray.put(PASSAGE_BUILD_URL, URL_PASSAGE_BUILD_URL);
        sUrlArray.put(PASSAGE_TRANSLATE, URL_PASSAGE_TRANSLATE);
        sUrlArray.put(PASSAGE_RECOGNIZE, URL_PASSAGE_RECOGNIZE);
        sUrlArray.put(PASSAGE_COPY_PARSE, URL_PASSAGE_COPY_PARSE);
    }

    /**
     * Prefixes the mapped path with the current environment's middle host. For example, code 3 in
     * release gives the release host followed by /api/passage/segment. For a code with no entry,
     * SparseArray returns null, and string concatenation turns that into the text null after the
     * host.
     */
    public static String getUrl(int message) {
        if (IS_STAGING) {
            return BASE_URL_MIDDEN_STAGING + sUrlArray.get(message);
        }
        if (IS_PREVIEW) {
            return BASE_URL_MIDDEN_PREVIEW + sUrlArray.get(message);
        }
        return BASE_URL_MIDDEN_RELEASE + sUrlArray.get(message);
    }

    public static String getUrlHost() {
        if (IS_STAGING) {
            return BASE_URL_MIDDEN_STAGING;
        }
        if (IS_PREVIEW) {
            return BASE_URL_MIDDEN_PREVIEW;
        }
        return BASE_URL_MIDDEN_RELEASE;
    }

    /**
     * No preview CMS host exists, so preview mode gets the release host here.
     */
    public static String getCmsHost() {
        if (IS_STAGING) {
            return BASE_URL_CMS_STAGING;
        }
        return BASE_URL_CMS_RELEASE;
    }

    /**
     * Unlike the other hosts, both new CMS hosts end with a slash, so appending a path that starts
     * with a slash gives a double slash.
     */
    public static String getNewCmsHost() {
        if (IS_STAGING) {
            return BASE_URL_NEW_CMS_STAGING;
        }
        return BASE_URL_NEW_CMS_RELEASE;
    }

    private static final String AI_HOST_RELEASE = "https://ai.host.example";
    private static final String AI_HOST_STAGING = "http://staging-ai.host.example";
    private static final String AI_HOST_PREVIEW = "https://preview-ai.host.example";
    /**
     * Same order as the other getters: staging, then preview, else release.
     */
    public static String getAiHost() {
        String url = AI_HOST_RELEASE;
        if (IS_STAGING) {
            url = AI_HOST_STAGING;
        } else if (IS_PREVIEW) {
            url = AI_HOST_PREVIEW;
        }
        return url;
    }

}
