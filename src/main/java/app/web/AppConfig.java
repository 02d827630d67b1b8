/*
 * Keeps app settings as strings in default shared preferences under the prefix "AppConfig.", and
 * mirrors each value written in this process in the static webCacheMap. getConfig and saveConfig
 * are the core: the web cache, web file, web route, language and debug-URL helpers add a second
 * prefix to the key and delegate to them. getWebCaches and the clear methods instead scan
 * preferences directly by full prefix. Manifest meta-data supplies the encryption key and the API
 * base URL, which are cached in static fields after the first lookup.
 */
package app.web;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olo.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

    public static String encryptKey = null;
    public static String webApiUrl = null;
    /**
     * Keys here lack the "AppConfig." prefix, for example "WebCache.PrimaryColor". Entries are
     * added only by saveConfig, so values that getConfig reads from preferences are not cached
     * here.
     */
    public static Map<String, String> webCacheMap = new HashMap<String, String>();
    public static String cachedLanguage = null;
    public static String cachedMenuLanguage = null;
    public static String cachedUrl = null;
    public static String encryptVersion = null;
    public static String companyCode = null;
    public static String companyCopyRight = null;

    public static String getEncryptKey() {
        if (encryptKey == null) {
            encryptKey = CommonUtils.getMetaData(App.context, "ENCRYPT_KEY");
        }
        return encryptKey;
    }

    /**
     * Debug builds replace the release URL with DEBUG_WEB_API_URL when that meta-data is
     * non-empty. The choice is made once and stored in webApiUrl, and later calls reuse it.
     */
    public static String getWebApiUrl() {
        if (webApiUrl == null) {
            webApiUrl = CommonUtils.getMetaData(App.context, "WEB_API_URL");
            if (App.isDebugBuild()) {
                if (!"".equals(CommonUtils.getMetaData(App.context, "DEBUG_WEB_API_URL"))) {
                    webApiUrl = CommonUtils.getMetaData(App.context, "DEBUG_WEB_API_URL");
                }
            }
        }
        return webApiUrl;
    }

    /**
     * Read from meta-data on every call; only the exact string "Y" enables notifications.
     */
    public static boolean isNotificationSupported() {
        String value = CommonUtils.getMetaData(App.context, "SUPPORT_NOTIFICATION");
        return "Y".equals(value);
    }

    /**
     * The memory map wins over preferences. Missing keys yield "" rather than null, so callers can
     * compare against "" directly.
     */
    public static String getConfig(String key) {
        if (webCacheMap.containsKey(key)) return webCacheMap.get(key);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
        String value = settings.getString("AppConfig." + key, "");
        if (value == null) value = "";
        return value;
    }

    public static void saveConfig(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppConfig." + key, value);
        // commit writes synchronously before the map is updated, so both copies agree once this
        // returns.
        editor.commit();
        webCacheMap.put(key, value);
    }

    public static String getWebCache(String key) {
        return getConfig("WebCache." + key);
    }

    public static void saveWebCache(String key, String value) {
        saveConfig("WebCache." + key, value);
    }

    /**
     * Reads preferences only, not webCacheMap. Because saveConfig writes both, the result still
     * includes every saved cache entry. Keys come back without the prefix, so
     * "AppConfig.WebCache.PrimaryColor" is returned as "PrimaryColor".
     */
    public static Map<String, String> getWebCaches() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
        Map<String, ?> prefsMap = settings.getAll();
        Map<String, String> cacheMap = new HashMap<String, String>();
        String cachePrefix = "AppConfig.WebCache.";
        for (String key : prefsMap.keySet()) {
            if (key.startsWith(cachePrefix)) {
                cacheMap.put(key.substring(cachePrefix.length()), prefsMap.get(key).toString());
            }
        }
        return cacheMap;
    }

    public static String getWebFile(String fileName) {
        return getConfig("WebFile." + fileName);
    }

    /**
     * Matches by prefix, not by equality: clearWebFiles("logo") removes both "WebFile.logo" and
     * "WebFile.logo2", and an empty name removes every web file entry. Each match is committed on
     * its own and dropped from webCacheMap after stripping "AppConfig.".
     */
    public static void clearWebFiles(String fileName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
        Map<String, ?> prefsMap = settings.getAll();
        String filePrefix = "AppConfig.WebFile.";
        String fileKey = filePrefix + fileName;
        for (String key : prefsMap.keySet()) {
            if (key.startsWith(fileKey)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.context).edit();
                editor.remove(key);
                editor.commit();
                webCacheMap.remove(key.substring("AppConfig.".length()));
            }
        }
    }

    public static void setDebugUrl(String url) {
        saveConfig("DebugUrl", url);
    }

    public static String getLanguageSetting() {
        return getConfig("Language");
    }

    public static String getMenuLanguage() {
        return getConfig("MenuLanguage");
    }

    public static String getPrimaryColor() {
        return getWebCache("PrimaryColor");
    }

    public static String getPrimaryDarkColor() {
        return getWebCache("PrimaryDarkColor");
    }

    /**
     * A stored setting wins only if it is one of the four supported codes; anything else,
     * including "", falls back to the device locale. Examples: zh_CN gives "zhcn", zh_HK gives
     * "zhtw" (as does any Chinese locale other than CN), fr_CA gives "fr", and de_DE gives "en".
     */
    public static String resolveLanguage() {
        String lang = getLanguageSetting();
        if ("en".equals(lang)
                || "fr".equals(lang)
                || "zhcn".equals(lang)
                || "zhtw".equals(lang)) {
            return lang;
        }
        String localeLanguage = Locale.getDefault().getLanguage();
        String localeCountry = Locale.getDefault().getCountry();
        if (localeLanguage == null || localeCountry == null)
            return "en";
        String language = localeLanguage.toLowerCase();
        String country = localeCountry.toLowerCase();
        String result = "en";
        if ("en".equals(language)) {
            result = "en";
        } else if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                result = "zhcn";
            } else if ("tw".equals(country)) {
                result = "zhtw";
            } else {
                result = "zhtw";
            }
        } else if ("fr".equals(language)) {
            result = "fr";
        }
        return result;
    }

    public static class WebRoute {
        public String key = "";
        public String name = "";
        public String url = "";
        public String iconBase64 = "";
    }

    /**
     * The routes are stored as one JSON array string under "WebRoute.Data". Any failure stops
     * parsing and returns what was collected so far. With nothing saved, the empty string is not
     * valid JSON, so the list is empty; if the third object lacks "url", only the first two routes
     * are returned.
     */
    public static List<WebRoute> getWebRoutes() {
        List<WebRoute> results = new ArrayList<WebRoute>();
        try {
            String settingData = getConfig("WebRoute.Data");
            JSONArray routeList = new JSONArray(settingData);
            for (int i = 0; i < routeList.length(); i++) {
                JSONObject o = routeList.getJSONObject(i);
                WebRoute webRoute = new WebRoute();
                webRoute.key = o.getString("key");
                webRoute.name = o.getString("name");
                webRoute.url = o.getString("url");
                webRoute.iconBase64 = o.getString("iconBase64");
                results.add(webRoute);
            }
        } catch (Exception ex) {
            // ignore
        }
        return results;
    }

    /**
     * Replaces the whole stored array. A route whose JSON fails to build is skipped rather than
     * aborting the save, and the four keys written match those getWebRoutes reads.
     */
    public static void saveWebRoutes(List<WebRoute> routes) {
        JSONArray routeList = new JSONArray();
        for (WebRoute route : routes) {
            try {
                JSONObject o = new JSONObject();
                o.put("key", route.key);
                o.put("name", route.name);
                o.put("url", route.url);
                o.put("iconBase64", route.iconBase64);
                routeList.put(o);
            } catch (Exception ex) {
                // ignore
            }
        }
        AppConfig.saveConfig("WebRoute.Data", routeList.toString());
    }

    /**
     * Removes every key under "AppConfig.WebRoute.", including "WebRoute.Data", so getWebRoutes
     * then returns an empty list.
     */
    public static void clearWebRoutes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
        Map<String, ?> prefsMap = settings.getAll();
        String filePrefix = "AppConfig.WebRoute.";
        for (String key : prefsMap.keySet()) {
            if (key.startsWith(filePrefix)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.context).edit();
                editor.remove(key);
                editor.commit();
                webCacheMap.remove(key.substring("AppConfig.".length()));
            }
        }
    }
}
