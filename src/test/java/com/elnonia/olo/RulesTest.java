/*
 * Checks helper and AppConfig/ScriptParser rules with no server: URL building and parsing, text
 * handling, colour darkening, web cache and file keys, route checks, language choice and
 * language-file parsing. It does not extend AppTestBase, so tests using AppConfig's static map
 * clear it themselves.
 */
package com.elnonia.olo;

import static org.junit.Assert.assertEquals;

import app.platform.base.common.util.helper.CommonUtils;
import app.script.ScriptParser;
import app.web.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

/**
 * The URL, text, cache and language rules that page loading and localization rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void urlHelpers() {
        // Values are form-encoded, so the space becomes + and & becomes %26; the second call sees
        // the ? and appends with &.
        assertEquals("http://h/a?x=1&y=a+b%26c", CommonUtils.addUrlParam(CommonUtils.addUrlParam("http://h/a", "x", "1"), "y", "a b&c"));
        // The name must match a whole parameter, so wcX and keysX don't count. The value stays
        // encoded, and an absent parameter gives "".
        assertEquals("a%2Cb", CommonUtils.getUrlParam("http://h/a?wcX=1&keys=a%2Cb", "keys"));
        assertEquals("", CommonUtils.getUrlParam("http://h/a?keysX=1", "keys"));
        assertEquals("", CommonUtils.getUrlParam("http://h/a", "keys"));
        assertEquals("a,b", CommonUtils.decodeUrl("a%2Cb", true));
        // A lone % can't be decoded: true returns the input unchanged, false returns "".
        assertEquals("100%", CommonUtils.decodeUrl("100%", true));
        assertEquals("", CommonUtils.decodeUrl("100%", false));
        // The path ends at the last slash before the query, so the slashes in next=/x/y are
        // ignored; with no path, a / is added.
        assertEquals("http://h:1/wc/", CommonUtils.getUrlPath("http://h:1/wc/menu.aspx?next=/x/y"));
        assertEquals("http://h:1/", CommonUtils.getUrlPath("http://h:1"));
    }

    @Test
    public void textHelpers() {
        // The end marker is the first one after the start, and true keeps both markers. A missing
        // marker, or an end found only before the start, gives "".
        assertEquals("b", CommonUtils.substringBetween("a[b]c]", "[", "]", false));
        assertEquals("[b]", CommonUtils.substringBetween("a[b]c", "[", "]", true));
        assertEquals("", CommonUtils.substringBetween("a[b", "[", "]", false));
        assertEquals("", CommonUtils.substringBetween("a]b", "[", "]", false));
        assertEquals(Arrays.asList("a", "b"), CommonUtils.split("\na\n\nb\n", '\n', true));
        assertEquals(Arrays.asList("", "a", ""), CommonUtils.split("\na\n", '\n', false));
        // Entities are decoded once, so &amp;lt; gives &lt;, not <.
        assertEquals("{\"m\":\"<a & 'b'>\"} &lt; é", CommonUtils.decodeHtml("{&quot;m&quot;:&quot;&lt;a &amp; &#39;b&#x27;&gt;&quot;} &amp;lt; &#233;"));
        // -0.2 scales each channel by 0.8 and keeps alpha: 0x80 (128) becomes 102 (0x66), 0x64
        // (100) becomes 80 (0x50), and 0x3F (63) becomes 50 (0x32).
        assertEquals(0xFF665032, CommonUtils.darkenColor(0xFF80643F, -0.2f));
    }

    @Test
    public void webCachesAndFiles() {
        AppConfig.webCacheMap.clear();
        AppConfig.saveWebCache("PrimaryColor", "#123456");
        AppConfig.saveConfig("WebToken", "t");
        // WebToken is saved as config, not as a web cache, so only PrimaryColor is listed.
        assertEquals("{PrimaryColor=#123456}", AppConfig.getWebCaches().toString());

        AppConfig.saveConfig("WebFile.JsCache.APP.JS.1", "old");
        AppConfig.saveConfig("WebFile.JsCache.APP.JS2.1", "other");
        AppConfig.saveConfig("WebFile.CssCache.APP.CSS.1", "css");
        // Clearing is by prefix, so JsCache.APP.JS2.1 goes too, while the CSS file stays.
        AppConfig.clearWebFiles("JsCache.APP.JS");
        assertEquals("", AppConfig.getWebFile("JsCache.APP.JS.1"));
        assertEquals("", AppConfig.getWebFile("JsCache.APP.JS2.1"));
        assertEquals("css", AppConfig.getWebFile("CssCache.APP.CSS.1"));

        AppConfig.saveConfig("WebRoute.Data", "[{\"key\":\"a\",\"name\":\"A\",\"url\":\"a.aspx\",\"iconBase64\":\"\"},{\"key\":\"b\"}]");
        // The second route has no name or url and is dropped.
        assertEquals(1, AppConfig.getWebRoutes().size());
        AppConfig.clearWebRoutes();
        assertEquals(0, AppConfig.getWebRoutes().size());
    }

    @Test
    public void languageIsTheSettingOrTheLocale() {
        AppConfig.webCacheMap.clear();
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("zhtw", AppConfig.resolveLanguage());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("zhtw", AppConfig.resolveLanguage());
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zhcn", AppConfig.resolveLanguage());
        AppConfig.saveConfig("Language", "fr");
        assertEquals("fr", AppConfig.resolveLanguage());
        AppConfig.saveConfig("Language", "de");
        Locale.setDefault(Locale.GERMANY);
        // A saved fr was kept, but a saved de gives en even with a German locale.
        assertEquals("en", AppConfig.resolveLanguage());
        AppConfig.webCacheMap.clear();
        Locale.setDefault(Locale.US);
    }

    @Test
    public void languageFilesAreParsed() {
        ScriptParser.sections.clear();
        // Text before the first [section] is dropped, and |$~$| splits key from value. Lines
        // without it, such as noise, are skipped. CRLF and LF both end lines, leading spaces go,
        // and a literal \n becomes a newline.
        ScriptParser.parseSections("dropped|$~$|x\r\n[Greeting]\r\n  Hello|$~$| Hi/sthere/e%s \n[Other]\nnoise\nBye\\nnow|$~$|a\\nb", "zhcn", "M");
        assertEquals(2, ScriptParser.sections.size());
        assertEquals(1, ScriptParser.sections.get(0).entries.size());
        // /s becomes a space, /e becomes =, and %s takes the argument 1.
        assertEquals("Hi there=1", ScriptParser.format(ScriptParser.sections.get(0).entries.get(0).value, 1));
        assertEquals("Bye\nnow", ScriptParser.sections.get(1).entries.get(0).key);
        assertEquals("a\nb", ScriptParser.sections.get(1).entries.get(0).value);
    }
}
