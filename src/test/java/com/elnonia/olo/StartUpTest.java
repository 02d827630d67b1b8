/*
 * Launches ActInit as the launcher does and follows it to its next screen under different server
 * settings. The cases are a normal start, a first page opened as a dialog, a server message, an
 * unreachable server or no network, forced and suggested updates, and device-token registration.
 * Each case sets server fields before launch, then waits for the MessageDialog or started activity
 * and clicks through it. button3 is the go-ahead choice, and button2 is exit, skip or try later.
 */
package com.elnonia.olo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.dialog.MessageDialog;
import app.web.AppConfig;
import app.web.DownloadCache;

import com.elnonia.olo.service.FmService;
import com.elnonia.olo.views.ActDialogWebView;
import com.elnonia.olo.views.ActInit;
import com.elnonia.olo.views.ActMainWebView;
import com.elnonia.olomobile.app.neptunepalace.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import standin.WebServiceStandIn;

/** Start-up: ActInit to the first screen, its error, update and device-token paths. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTestBase {

    /**
     * An update URL of this store form opens the store, while the package URL below is downloaded
     * instead.
     */
    static final String STORE = "market://details?id=com.elnonia.olomobile.app.neptunepalace";
    static final String APK = "http://127.0.0.1/neptune-palace.apk";

    static MessageDialog dialog(String message) {
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, dialog.messageView.getText().toString());
        return dialog;
    }

    /** A click; the dialog hands its dismissal to its listener through the main looper. */
    static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns the main view's first page HTML after checking that it came from the first route,
     * home.aspx.
     */
    static String pageOf(ActMainWebView main) {
        idleUntil("the first route's page", () -> shadowOf(main.webView.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(main.webView.webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("/wc/home.aspx"));
        return shadowOf(main.webView.webView).getLastLoadDataWithBaseURL().data;
    }

    /** "Update Now" on a package URL: enqueued download of it, a warning, finished once it is read. */
    static void updateDownloads(ActInit init, String prompt) {
        click(dialog(prompt).button3);
        // The enqueued download's id is recorded as text under DownloadingId, which is how a later
        // start finds it.
        String id = DownloadCache.downloadIds.get("DownloadingId");
        assertEquals(APK, shadowOf(shadowOf(downloads()).getRequest(Long.parseLong(id))).getUri().toString());
        MessageDialog warning = dialog("The new version is downloading, please have a try after re-installed.");
        // Start-up stays open until the warning is acknowledged.
        assertFalse(init.isFinishing());
        click(warning.button3);
        assertTrue(init.isFinishing());
    }

    @Test
    public void startUpOpensMainViewWithRouteTabsAndFirstRoutePage() {
        ActInit init = launch();
        ActMainWebView main = (ActMainWebView) follow(init);
        assertTrue(init.isFinishing());
        // The tabs follow the server's routes in order.
        assertEquals(List.of("Home", "Menu", "Orders"), main.tabs.stream()
                .map(t -> ((TextView) t.view.findViewById(R.id.c_txtName)).getText().toString()).collect(Collectors.toList()));
        assertTrue(pageOf(main).contains("<p>Welcome to Neptune Palace.</p>"));
    }

    @Test
    public void firstPageOpensAsHtmlDialogFullScreenOrNormal() {
        server.firstPageMode = "Dialog";
        server.firstPageUrl = "dialog.aspx";
        for (boolean full : new boolean[] {true, false}) {
            server.firstPageFullScreen = full;
            ActDialogWebView page = (ActDialogWebView) follow(launch());
            assertEquals(full, page.isFullScreen());
            // The first page never shows a close button, in either layout.
            assertEquals(full, page.findViewById(R.id.c_lnrStatusBar) != null); // only the full layout has it
            assertEquals(View.GONE, page.findViewById(R.id.c_btnClose).getVisibility());
            assertTrue(shadowOf(page.webView.webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("/wc/dialog.aspx"));
            assertTrue(shadowOf(page.webView.webView).getLastLoadDataWithBaseURL().data.contains("Open daily from 11:00 to 22:00."));
        }
    }

    @Test
    public void serverMessageIsShownWithTryAgainAndExit() {
        server.serverMessage = "Closed for the Lunar New Year.";
        for (boolean retry : new boolean[] {true, false}) {
            ActInit init = launch();
            MessageDialog dialog = dialog("Closed for the Lunar New Year.");
            // Try again finishes and restarts ActInit, while Exit finishes with no next activity.
            click(retry ? dialog.button3 : dialog.button2);
            assertTrue(init.isFinishing());
            Intent next = shadowOf(init).getNextStartedActivity();
            assertEquals(retry ? ActInit.class.getName() : null, next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void noNetworkAndUnreachableServiceOfferTryAgainAndExit() {
        String message = "Can't connect to the internet!\nPlease check your network connection and try again.";
        // With the server stopped but a network present, the same connection message appears.
        server.stop();
        ActInit init = launch();
        click(dialog(message).button2); // Exit
        assertTrue(init.isFinishing());
        assertNull(shadowOf(init).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        init = launch(); // waits its five one-second checks for a network
        click(dialog(message).button3); // Try again
        assertTrue(init.isFinishing());
        assertEquals(ActInit.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateOpensStoreOrDownloadsPackageOrAsksToDownloadAgain() {
        // 2 is above the app's version 1 (the wcAppVersion it sends), so the update is forced.
        server.minVersion = 2;
        ActInit init = launch();
        // Before an update URL is set, Update opens the store details page and finishes.
        click(dialog("Please update this app to continue.").button3);
        Intent store = shadowOf(init).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(init.isFinishing());

        server.updateUrl = APK;
        updateDownloads(launch(), "Please update this app to continue.");

        // a recorded download still running at the next start (ids here count from 0, which means none)
        DownloadManager.Request running = new DownloadManager.Request(Uri.parse(APK));
        DownloadCache.saveDownloadId("DownloadingId", downloads().enqueue(running));
        shadowOf(running).setStatus(DownloadManager.STATUS_RUNNING);
        init = launch();
        // Try Later finishes without enqueueing: the two requests are the package download above
        // and the one enqueued here.
        click(dialog("The new version is downloading, do you want to download again?").button2); // Try Later
        assertTrue(init.isFinishing());
        assertEquals(2, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void suggestedUpdateSkipRerunsStartUpOrUpdateNowDownloads() {
        // Only the latest version is raised, so the update is suggested, not forced.
        server.latestVersion = 2;
        for (String url : new String[] {STORE, APK}) {
            server.updateUrl = url;
            ActInit init = launch();
            click(dialog("A new app version is available. Do you want to update?").button2); // Skip
            ActMainWebView main = (ActMainWebView) follow(init);
            // The last request of the First access type is the rerun after Skip, and it must carry
            // IgnoreSuggestUpdate Y.
            WebServiceStandIn.Request first = server.requests.stream()
                    .filter(r -> "First".equals(r.params().get("AccessType"))).reduce((a, b) -> b).get();
            assertEquals("Y", first.params().get("IgnoreSuggestUpdate"));
            assertTrue(pageOf(main).contains("Welcome to Neptune Palace."));
        }
        updateDownloads(launch(), "A new app version is available. Do you want to update?");
    }

    @Test
    public void deviceTokenIsRegisteredAtStartUpAndOnNewToken() throws Exception {
        // Start-up should register the token FirebaseInstanceId gives here.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        pageOf((ActMainWebView) follow(launch())); // no page request left running into the next test
        idleUntil("the device token's registration", () -> server.deviceTokens.stream().anyMatch(t -> t.token().equals(token)));
        assertEquals(token, AppConfig.getWebCache("DeviceToken"));
        WebServiceStandIn.DeviceToken registered = server.deviceTokens.stream().filter(t -> t.token().equals(token)).findFirst().get();
        // The token is registered with the saved WebToken and the company code.
        assertEquals(AppConfig.getConfig("WebToken"), registered.wcToken());
        assertEquals("NEPTUNE", registered.company());

        FmService service = Robolectric.setupService(FmService.class);
        // offMain calls the service on its own thread while the main looper keeps idling, so the
        // registration it starts can finish before the assertions.
        offMain(() -> { service.onNewToken("refreshed-token"); return null; });
        assertTrue(server.deviceTokens.stream().anyMatch(t -> t.token().equals("refreshed-token")));
        assertEquals("refreshed-token", AppConfig.getWebCache("DeviceToken"));
    }
}
