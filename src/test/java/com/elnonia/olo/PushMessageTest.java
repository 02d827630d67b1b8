/*
 * Delivers a data message to FmService and follows it through each step. That covers the
 * notification it posts and the tap intent that reruns ActInit. It then covers the NoticeDialog
 * start-up shows before moving on, and the main view that passes the kept message to the page as a
 * notification_Response script. The same key, title and body are checked at every step.
 */
package com.elnonia.olo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.dialog.NoticeDialog;

import com.elnonia.olo.service.FmService;
import com.elnonia.olo.views.ActInit;
import com.elnonia.olo.views.ActMainWebView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A push message's notification, its notice dialog at start-up, then the page's copy. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTestBase {

    @Test
    public void pushMessageNotifiesThenTapShowsNoticeThenContentAndPageGetsIt() throws Exception {
        // Only data fields are set; the notification's title and text below come from them.
        Robolectric.setupService(FmService.class).onMessageReceived(new RemoteMessage.Builder("x")
                .addData("key", "k7").addData("title", "Table ready").addData("body", "Your table for four is ready.").build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification for one message.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Table ready", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your table for four is ready.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Android 12+ refuses a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE (targetSdk 34);
        // Robolectric's PendingIntent does not check it, so it is checked here.
        assertTrue("the content intent needs FLAG_IMMUTABLE", shadowOf(notification.contentIntent).isImmutable());
        // The tap targets ActInit, not the main view, and carries openType notification; the
        // notice dialog below follows from starting ActInit with it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActInit.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification", tap.getStringExtra("openType"));

        // the tap: start-up runs, then the notice dialog shows the message instead of the content
        ActInit init = Robolectric.buildActivity(ActInit.class, tap).setup().get();
        // Start-up's requests run on real background threads, so this polls rather than idling
        // once.
        idleUntil("the notice dialog", () -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        NoticeDialog notice = (NoticeDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Table ready", notice.messageTitleView.getText().toString());
        assertEquals("Your table for four is ready.", notice.messageBodyView.getText().toString());
        // While the notice is up, start-up has not gone on to another activity.
        assertNull(shadowOf(init).peekNextStartedActivity());

        // Only OK lets start-up continue to the main view and finish.
        notice.okButton.performClick();
        ActMainWebView main = (ActMainWebView) follow(init);
        assertTrue(init.isFinishing());
        // the main view, on resume, hands the kept message to the page
        String script = shadowOf(main.webView.webView).getLastLoadedUrl();
        String prefix = "javascript:window.JsClient.notification_Response(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(")"));
        // The argument is raw JSON between the prefix and the final ')', not a quoted string.
        JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        assertEquals("k7", data.getString("key"));
        assertEquals("Table ready", data.getString("title"));
        assertEquals("Your table for four is ready.", data.getString("body"));
        // no page request left running into the next test
        idleUntil("the first route's page", () -> shadowOf(main.webView.webView).getLastLoadDataWithBaseURL() != null);
    }
}
