/*
 * Persists download IDs as decimal strings in default shared preferences under "AppCache." plus
 * the key, and mirrors them in the static downloadIds map, which ApkDownloader.isDownloading
 * checks first.
 */
package app.web;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnonia.olo.App;

import java.util.HashMap;
import java.util.Map;

public class DownloadCache {

    public static Map<String, String> downloadIds = new HashMap<String, String>();

    public static void saveDownloadId(String key, long value) {
        String strValue = "" + value;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppCache." + key, strValue);
        editor.commit();
        downloadIds.put(key, strValue);
    }

}
