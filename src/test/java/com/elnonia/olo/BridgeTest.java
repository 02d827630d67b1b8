/*
 * Drives WebClientBridge the way a page script would, inside an ActDialogWebView built straight
 * onto a server page. It checks three kinds of output: the javascript: URL the bridge loads back
 * into the web view, the dialog it shows, and the request the server records. Each test calls a
 * bridge method, waits with answer() or idleUntil for the reply, and reads that reply's JSON
 * argument with json().
 */
package com.elnonia.olo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import app.bridge.WebClientBridge;
import app.dialog.DateTimeDialog;
import app.dialog.ListDialog;
import app.dialog.MenuDialog;
import app.dialog.MessageDialog;
import app.web.AppConfig;

import com.elnonia.olo.views.ActDialogWebView;
import com.elnonia.olomobile.app.neptunepalace.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** Page scripts calling WebClientBridge in a dialog web view, and what the page and server get back. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

    /**
     * host() sets this static flag, and static state carries into the next test, so the flag is
     * put back to false here.
     */
    @After
    public void clearFlag() { App.initialized = false; }

    /**
     * Builds the dialog web view directly instead of through start-up. The extras give it the home
     * page's server URL as its base and a fixed HTML body, so relative calls such as order.json
     * reach the server's /wc/ path.
     */
    public ActDialogWebView host() {
        App.initialized = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActDialogWebView.class);
        ActDialogWebView.setUrlExtra(intent, server.url("home.aspx"));
        ActDialogWebView.setHtmlExtra(intent, "<p>Home</p>");
        return Robolectric.buildActivity(ActDialogWebView.class, intent).setup().get();
    }

    /** Waits for the script call containing marker and returns it. */
    public static String answer(WebClientBridge page, String marker) {
        // String.valueOf turns the null given before any script has loaded into "null", so the
        // condition can be polled from the start without a NullPointerException.
        idleUntil(marker, () -> String.valueOf(shadowOf(page.webView).getLastLoadedUrl()).contains(marker));
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    /**
     * Takes from the first '{' to just before the last ')', so ajax_Response('r1',{...}) yields
     * {...}; a script with no '{' makes substring throw.
     */
    public static JSONObject json(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf(')')));
    }

    /**
     * The base URL of the last HTML the bridge loaded is how a page reached by redirect or dialog
     * is identified.
     */
    public static String loadedUrl(WebClientBridge page) {
        return shadowOf(page.webView).getLastLoadDataWithBaseURL().baseUrl;
    }

    /**
     * Used where a bridge call was asked to report its error in a dialog rather than to the page.
     */
    public static String errorShown() {
        idleUntil("an error dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString();
    }

    @Test
    public void ajaxAnswersThePageWithTheServersReply() throws Exception {
        WebClientBridge page = host().webView;
        // With the last argument false, no wcToken is sent, and the server sums the values for
        // order.json: 2 + 3.5 gives 5.5.
        page.ajax("r1", "POST", "order.json", "{\"dish\":\"2\",\"tea\":\"3.5\"}", false);
        JSONObject plain = json(answer(page, "ajax_Response('r1',"));
        assertEquals("OK", plain.getString("status"));
        assertEquals(5.5, plain.getJSONObject("result").getDouble("sum"), 0);
        assertEquals("POST", server.last("/wc/order.json").method());
        assertFalse(server.last("/wc/order.json").params().containsKey("wcToken"));

        page.ajax("r-2", "POST", "order.json", "{\"dish\":\"4\"}", true);
        JSONObject sealed = json(answer(page, "ajax_Response('r\\u002d2',"));
        assertEquals("OK", sealed.getString("status"));
        assertEquals("{\"dish\":\"4\"}", sealed.getJSONObject("result").getJSONObject("params").toString());
        Map<String, String> sent = server.last("/wc/order.json").params();
        assertEquals("NEPTUNE", sent.get("wcCompany"));
        assertEquals("1", sent.get("wcAppVersion"));

        page.ajax("g4", "GET", "menu.json", "{\"cat\":\"1\"}", false);
        assertEquals("{\"cat\":\"1\"}", json(answer(page, "ajax_Response('g4',")).getJSONObject("result").getJSONObject("params").toString());

        // A business refusal still answers the page, with status _SERVER_BIZ and the server's text
        // in error_message.
        page.ajax("r3", "POST", "fail.json", "{\"reason\":\"closed\"}", true);
        JSONObject refused = json(answer(page, "ajax_Response('r3',"));
        assertEquals("_SERVER_BIZ", refused.getString("status"));
        assertEquals("Refused: closed", refused.getString("error_message"));
    }

    @Test
    public void redirectLoadsThePageOrReportsItsError() throws Exception {
        WebClientBridge page = host().webView;
        // A redirect loads the page's HTML with its server URL as base. It sends the params, with
        // table 12 rendered back as a list item, plus wcAppLanguage, and leaves no progress dialog
        // showing.
        page.redirect("menu.aspx", "{\"table\":\"12\"}", true);
        idleUntil("the menu page", () -> loadedUrl(page).endsWith("/menu.aspx"));
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("<li>table = 12</li>"));
        assertEquals("en", server.last("/wc/menu.aspx").params().get("wcAppLanguage"));
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse("progress left showing", d.isShowing());

        // With true, an unknown page answers the script with redirect_ErrorResponse carrying the
        // server's message.
        page.redirect("nowhere.aspx", "{}", true);
        String script = answer(page, "redirect_ErrorResponse(");
        assertEquals("Page not found: nowhere.aspx", json(script).getString("message"));

        // With false, the same error goes to a dialog instead: no new script is loaded, and the
        // web view keeps the menu page.
        page.redirect("nowhere.aspx", "{}", false);
        assertEquals("Page not found: nowhere.aspx", errorShown());
        assertEquals(script, shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(loadedUrl(page).endsWith("/menu.aspx"));
    }

    @Test
    public void webDialogOpensThePageAndItsCloseButtonFinishesIt() throws Exception {
        ActDialogWebView host = host();
        // With true, openDialog starts another ActDialogWebView whose IsFullScreen extra is Y;
        // follow() builds it from the started intent.
        host.webView.openDialog("dialog.aspx", "{\"seat\":\"4\"}", true);
        ActDialogWebView dialog = (ActDialogWebView) follow(host);
        assertEquals("Y", dialog.getIntent().getStringExtra("IsFullScreen"));
        assertEquals(0, ((ViewGroup) dialog.webView.webView.getParent()).indexOfChild(dialog.webView.webView));
        assertTrue(loadedUrl(dialog.webView).endsWith("/dialog.aspx"));
        String html = shadowOf(dialog.webView.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Open daily") && html.contains("<li>seat = 4</li>"));
        dialog.findViewById(R.id.c_btnClose).performClick();
        assertTrue(dialog.isFinishing());

        // With false, a missing page shows the error and starts no activity.
        host.webView.openDialog("missing.aspx", "{}", false);
        assertEquals("Page not found: missing.aspx", errorShown());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Gets a fresh row view from the adapter, with no view to recycle, and clicks its item button;
     * the dialogs answer through that button's listener.
     */
    public static void clickRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.c_btnItem).performClick();
    }

    @Test
    public void listAndMenuChoicesGoToThePage() throws Exception {
        WebClientBridge page = host().webView;
        // Once the JSON is read, the second value is T"2, so the test shows a quote surviving
        // through to the page's reply.
        String items = "[{\"value\":\"T1\",\"label\":\"Window\"},{\"value\":\"T\\\"2\",\"label\":\"Patio\"}]";
        page.showListDialog("Table", items);
        ListDialog list = (ListDialog) ShadowDialog.getLatestDialog();
        assertEquals("Table", list.titleView.getText().toString());
        // Choosing row 1 dismisses the list and sends its value, not its label, as code.
        clickRow(list.listView, 1);
        assertFalse(list.isShowing());
        String chosen = answer(page, "showListDialog_Response(");
        assertEquals("T\"2", json(chosen).getString("code"));

        page.showListDialog("Table", items);
        list = (ListDialog) ShadowDialog.getLatestDialog();
        // Cancel dismisses the list and sends nothing, so the last script is still the earlier
        // choice.
        list.cancelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isShowing());
        assertEquals(chosen, shadowOf(page.webView).getLastLoadedUrl());

        // The menu dialog takes the same items and answers through showListDialog_Response with
        // only the value.
        page.showMenuDialog(items);
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        clickRow(menu.listView, 0);
        assertEquals("javascript:window.JsClient.showListDialog_Response({\"code\":\"T1\"})", answer(page, "\"T1\""));
    }

    @Test
    public void dateTimeChoiceGoesToThePage() throws Exception {
        WebClientBridge page = host().webView;
        page.showDateTimeDialog();
        DateTimeDialog dialog = (DateTimeDialog) ShadowDialog.getLatestDialog();
        // The date picker's month is zero-based, so 2 shows as 03. The title uses a 12-hour clock,
        // so hour 19 reads 07 PM, while the reply uses 24-hour time with seconds.
        dialog.datePicker.updateDate(2025, 2, 14);
        dialog.timePicker.setHour(19);
        dialog.timePicker.setMinute(5);
        assertEquals("2025/03/14 07:05 PM", dialog.titleView.getText().toString());
        dialog.okButton.performClick();
        String chosen = answer(page, "showDateTimeDialog_Response(");
        assertEquals("javascript:window.JsClient.showDateTimeDialog_Response('2025-03-14 19:05:00')", chosen);

        page.showDateTimeDialog();
        ((DateTimeDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chosen, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void locationFixTimeoutAndDenial() throws Exception {
        ActDialogWebView host = host();
        WebClientBridge page = host.webView;
        // With the permission granted, the simulated fix from the network provider answers the
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.28);
        fix.setLongitude(114.16);
        fix.setTime(System.currentTimeMillis());

        page.getLocation();
        shadowOf(manager).simulateLocation(fix);
        String located = answer(page, "getLocation_Response(");
        JSONObject answer = json(located);
        // result 0 means a fix. The coordinates come back as strings and are also kept in the web
        // cache under Location.
        assertEquals(0, answer.getInt("result"));
        assertEquals("22.28", answer.getJSONObject("location").getString("latitude"));
        assertEquals("114.16", answer.getJSONObject("location").getString("longitude"));
        assertEquals("22.28", new JSONObject(AppConfig.getWebCache("Location")).getString("latitude"));
        // Idling 16 seconds, past the 15 after which an unanswered call times out, shows that a
        // call answered by a fix gets no second answer and that its updates were removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("one answer a call", located, shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        page.getLocation();
        // With no fix, 15 seconds bring result 4 with a null location, and the updates are
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        String timedOut = answer(page, "\"result\":4");
        assertEquals(JSONObject.NULL, json(timedOut).get("location"));
        assertTrue("updates stop", shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Once the permission is denied, the bridge requests it through the host activity, and a
        // denied result passed back to the host answers the page with result 5.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.getLocation();
        assertEquals(WebClientBridge.LOCATION_PERMISSION_REQUEST, shadowOf(host).getLastRequestedPermission().requestCode);
        host.onRequestPermissionsResult(WebClientBridge.LOCATION_PERMISSION_REQUEST,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(5, json(answer(page, "\"result\":5")).getInt("result"));
    }
}
