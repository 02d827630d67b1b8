/*
 * Saves the server's routes as the app's web routes and opens ActMainWebView. It checks that each
 * tab loads its route's page and that back exits only when pressed again within a short window.
 */
package com.elnonia.olo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import app.web.AppConfig;

import com.elnonia.olo.views.ActMainWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.WebServiceStandIn;

/** The main web view: route tabs load their pages; back exits only on a second press within two seconds. */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest extends AppTestBase {

    /**
     * Returns "" until the first HTML load, so the polled conditions below never meet a null
     * record.
     */
    public static String pageUrl(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
    }

    @Test
    public void tabsLoadTheirRoutesAndBackExitsOnASecondPress() {
        List<AppConfig.WebRoute> routes = new ArrayList<>();
        for (WebServiceStandIn.Route r : server.routes) {
            AppConfig.WebRoute route = new AppConfig.WebRoute();
            route.key = r.key();
            route.name = r.name();
            route.url = r.url();
            routes.add(route);
        }
        // Saved before the activity is built; the tabs used below come from these saved routes.
        AppConfig.saveWebRoutes(routes);
        ActMainWebView main = Robolectric.buildActivity(ActMainWebView.class).setup().get();
        WebView web = main.webView.webView;
        idleUntil("the first route's page", () -> pageUrl(web).equals(server.url("home.aspx")));

        main.tabs.get(1).view.performClick();
        idleUntil("the second route's page", () -> pageUrl(web).equals(server.url("menu.aspx")));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Dim sum"));
        // One request: the tab click fetched the menu page once.
        assertEquals(1, server.count("/wc/menu.aspx"));

        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // A press at 0 warns. A press at 2000 ms only warns again and restarts the window, and a
        // press at 3900 ms, 1900 after that warning, exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        main.onBackPressed();
        assertFalse("a back two seconds later only warns again", main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
