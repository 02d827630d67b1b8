/*
 * Starts an APK download through the system DownloadManager and later checks whether that download
 * is still running. download enqueues the request and records its ID under the key "DownloadingId"
 * through DownloadCache, which keeps it both in memory and in default shared preferences.
 * isDownloading reads the ID back from either place and asks DownloadManager for its status.
 */
package app.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elnonia.olo.App;

public class ApkDownloader extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Each call enqueues a new request and overwrites the stored ID, so isDownloading only ever
     * tracks the most recent download; the notification stays visible after completion.
     */
    public static void download(Context context, String url) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setTitle(App.getAppName());
        request.setMimeType("application/vnd.android.package-archive");
        long downloadId = downloadManager.enqueue(request);
        DownloadCache.saveDownloadId("DownloadingId", downloadId);
    }

    public static boolean isDownloading(Context context) {
        // The in-memory map is checked first. After a process restart it is empty, so the ID falls
        // back to the preference "AppCache.DownloadingId" that DownloadCache also writes.
        String downloadId = "";
        if (DownloadCache.downloadIds.containsKey("DownloadingId")) {
            downloadId = DownloadCache.downloadIds.get("DownloadingId");
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
            downloadId = settings.getString("AppCache." + "DownloadingId", "");
        }
        long id = 0;
        try {
            id = Long.parseLong(downloadId);
        } catch (Exception ex) {
            // ignore
        }
        // An absent, empty or non-numeric ID leaves id at 0, which is read as nothing ever queued.
        if (id == 0) {
            return false;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        try {
            if (!cursor.moveToFirst()) return false;
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Only STATUS_RUNNING counts. Pending, paused, successful or failed downloads return
            // false, as does an ID that DownloadManager no longer knows (an empty cursor).
            return (status == DownloadManager.STATUS_RUNNING);
        } finally {
            cursor.close();
        }
    }

}
