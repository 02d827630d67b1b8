package com.elnonia.olo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.errors.BridgeException;
import app.errors.DialogException;
import app.web.AppConfig;
import app.web.WebApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest extends AppTestBase {

    public static WebApi.WebResult read(String url) throws Exception {
        return offMain(() -> WebApi.readHtml("POST", url, true, new HashMap<String, String>(), 15000, 0));
    }

    @Test
    public void pageIsAssembledAndIncludesAreCachedByVersion() throws Exception {
        WebApi.WebResult page = read(WebApi.buildApiUrl("menu.aspx"));
        assertEquals("OK", page.status);
        assertEquals(server.url("menu.aspx"), page.url);
        assertTrue(page.html, page.html.startsWith("<!doctype html>\n<html>\n<head>\n\n<title>Menu</title>"));
        assertTrue(page.html.contains("<style type=\"text/css\">\n/*START*/\nbody {"));
        assertTrue(page.html.contains("url(css/../img/banner.png)"));
        assertTrue(page.html.contains("<script type=\"text/javascript\">\n/*START*/\nfunction wcGreet"));
        assertTrue(page.html.contains("<body>\n\n<h1 class=\"wc-title\">Menu</h1>"));
        assertFalse(page.html.contains("style sheet"));

        read(WebApi.buildApiUrl("orders.aspx"));
        assertEquals(1, server.count("/wc/css/site.css"));
        assertEquals(1, server.count("/wc/js/site.js"));

        server.cssVersion = 2;
        read(WebApi.buildApiUrl("menu.aspx"));
        assertEquals(2, server.count("/wc/css/site.css"));
        assertEquals(1, server.count("/wc/js/site.js"));
        assertEquals("", AppConfig.getWebFile("CssCache.SITE.CSS.1"));
    }

    @Test
    public void cachedDataAndCommonParamsGoWithThePage() throws Exception {
        AppConfig.saveWebCache("TableNo", "12");
        read(WebApi.buildApiUrl("menu.aspx?wcCacheDataKeys=tableno%2Cmissing"));
        Map<String, String> sent = server.last("/wc/menu.aspx").params();
        assertEquals("12", sent.get("TableNo"));
        assertEquals("NEPTUNE", sent.get("wcCompany"));
        assertEquals("1", sent.get("wcAppVersion"));
        assertEquals("en", sent.get("wcAppLanguage"));
    }

    @Test
    public void failuresMapToTheirStatuses() throws Exception {
        WebApi.WebResult missing = read(WebApi.buildApiUrl("nothing.aspx"));
        assertEquals("_SERVER_BIZ", missing.status);
        assertEquals("Page not found: nothing.aspx", missing.message);

        server.files.remove("js/site.js");
        WebApi.WebResult broken = read(WebApi.buildApiUrl("menu.aspx"));
        assertEquals("_SERVER_AVAILABLE", broken.status);
        assertTrue(broken.message, broken.message.startsWith("Web service is not available."));

        server.stop();
        WebApi.WebResult down = read(WebApi.buildApiUrl("menu.aspx"));
        assertEquals("_NETWORK", down.status);
        assertEquals("Can't connect to the internet.", down.message);
    }

    @Test
    public void firstExchangeEarnsTokenAndTimeKeyThenSavesTheStartData() throws Exception {
        WebApi.StartResult first = offMain(() -> WebApi.fetchFirstPage(false, null, 0));
        assertEquals(1, first.kind);
        assertEquals("Main", first.pageMode);
        assertEquals("home.aspx", first.pageUrl);
        // new_token, new_time (answered with App.encrypt's TimeKey), then ok
        assertEquals(3, server.count("/wc/Api.ashx"));
        assertEquals("Home", AppConfig.getWebRoutes().get(0).name);
        assertEquals(3, AppConfig.getWebRoutes().size());
        assertEquals("#8B1A1A", AppConfig.getPrimaryColor());
        assertEquals("1", AppConfig.getWebCache("First_Visit"));

        offMain(() -> WebApi.fetchFirstPage(false, null, 0));
        assertEquals(5, server.count("/wc/Api.ashx"));
        assertEquals("1", server.last("/wc/Api.ashx").params().get("First_Visit"));
        assertEquals("2", AppConfig.getWebCache("First_Visit"));
    }

    @Test
    public void serverStatusesAreChecked() throws Exception {
        WebApi.checkResult(new JSONObject("{\"status\":\"OK\",\"result\":{}}"));
        WebApi.checkResult(new JSONObject("{\"status\":\"other\"}"));
        expect(DialogException.class, "Closed", () -> WebApi.checkResult(new JSONObject("{\"status\":\"_SERVER_BIZ\",\"error_message\":\"Closed\"}")));
        expect(BridgeException.class, "An unknown error occurred in web service.\ndb down",
                () -> WebApi.checkResult(new JSONObject("{\"status\":\"_SERVER_SYSTEM\",\"error_message\":\"db down\"}")));
        expect(BridgeException.class, "An unknown error occurred in web service.", () -> WebApi.checkResult(new JSONObject("{\"status\":\"OK\"}")));
        expect(BridgeException.class, "An unknown error occurred in web service.", () -> WebApi.throwServerError("{\"status\":\"OK\"}"));
        assertEquals("http://127.0.0.1:" + server.port() + "/wc/x.aspx", WebApi.buildApiUrl("/x.aspx"));
    }

    public interface Call {
        void run() throws Exception;
    }

    public static void expect(Class<? extends Exception> type, String message, Call call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Exception ex) {
            assertEquals(type, ex.getClass());
            assertEquals(message, ex.getMessage());
        }
    }
}
