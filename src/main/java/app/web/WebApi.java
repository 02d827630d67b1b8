/*
 * Sends the app's blocking requests to the web service and turns each outcome into a plain result
 * object. fetchFirstPage posts the startup request and stores the routes, global values and
 * colours that the server returns. When the server answers new_time or new_token, fetchFirstPage
 * calls itself again. readHtml fetches a page either as raw AJAX text or, in window mode, rebuilds
 * it into one HTML5 document, inlining its stylesheets and scripts through loadStyle and
 * loadScript, which keep downloaded files in AppConfig. Failures pass through handleNetworkError,
 * checkResult and throwServerError as typed exceptions, which the two entry points map to status
 * codes such as "_NETWORK" or "_SERVER_BIZ".
 */
package app.web;

import android.os.Build;

import app.errors.BridgeException;
import app.errors.DialogException;
import app.errors.NetworkException;
import app.errors.ScriptException;
import app.model.JsonWrapper;
import app.model.ResponseData;
import app.web.AppConfig.WebRoute;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olo.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通过WebApi与服务器进行通信的功能函数
 * readHtml是读取普通的HTML
 */
public class WebApi {

    // 描述信息
    public static class WebResult {
        /**
         * Set to "OK" by ofSuccess; on failure readHtml sets it to one of "_NETWORK",
         * "_SERVER_AVAILABLE", "_SERVER_SYSTEM", "_SERVER_BIZ" or "_APP_SYSTEM", and message then
         * holds the exception text.
         */
        public String status = "";
        public String message = "";
        public String html = "";
        public String url = "";  // 请求后的URL

        public static WebResult ofError(String status, String message) {
            WebResult w = new WebResult();
            w.status = status;
            w.message = message;
            return w;
        }

        public static WebResult ofSuccess(String html, String newUrl) {
            WebResult w = new WebResult();
            w.status = "OK";
            w.html = html;
            w.url = newUrl;
            return w;
        }
    }

    // 开始操作的结果描述
    public static class StartResult {
        // 0:Error 1:FirstPage 2:ForceUpdate 3:SuggestUpdate
        public int kind = 0;
        /**
         * Only meaningful when kind is 0; the status code given to ofError is not stored anywhere
         * in the result.
         */
        public String errorMessage = "";

        // 通知信息，强制更新和建议更新使用
        public String notice = "";

        // 第一页信息
        public String pageMode = "";
        /**
         * pageMode, pageUrl and the flags below are filled only by ofFirstPage, so they keep their
         * empty or false defaults for the other kinds.
         */
        public String pageUrl = "";
        public boolean fullScreen = false;
        public boolean locationEnabled = false;
        public String locationPageUrl = "";

        public static StartResult ofError(String status, String message) {
            StartResult s = new StartResult();
            s.kind = 0;
            s.errorMessage = message;
            return s;
        }

        public static StartResult ofFirstPage(String mode, String url, boolean fullScreen, boolean locationEnabled, String locationPageUrl) {
            StartResult s = new StartResult();
            s.kind = 1;
            s.pageMode = mode;
            s.pageUrl = url;
            s.fullScreen = fullScreen;
            s.locationEnabled = locationEnabled;
            s.locationPageUrl = locationPageUrl;
            return s;
        }

        public static StartResult ofForceUpdate(String message) {
            StartResult s = new StartResult();
            s.kind = 2;
            s.notice = message;
            return s;
        }

        public static StartResult ofSuggestUpdate(String message) {
            StartResult s = new StartResult();
            s.kind = 3;
            s.notice = message;
            return s;
        }
    }


    /**
     * 通过服务器获取第一页的信息，包括第一页地址、全屏与否、是否需要定位、提示升级等。
     */
    public static StartResult fetchFirstPage(boolean ignoreSuggestUpdate, String timeKey, int attempt) {
        try {
            // CommonUtils.request is called synchronously below, so calling from the Android main
            // thread is refused up front; the resulting plain Exception ends up as an
            // "_APP_SYSTEM" error.
            if (CommonUtils.isMainThread())
                throw new Exception("Can't call it in main thread.");

            // 1.准备请求地址和参数
            String url = CommonUtils.addUrlParam(AppConfig.getWebApiUrl(), "AccessType", "First");
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Requested-With", "XMLHttpRequest");
            Map<String, String> params = new HashMap<>();
            if (ignoreSuggestUpdate) params.put("IgnoreSuggestUpdate", "Y");
            if (timeKey != null) params.put("TimeKey", timeKey);
            // Only cache entries whose key starts with "First_" are sent, each under its own key;
            // any other cached value stays local.
            Map<String, String> caches = AppConfig.getWebCaches();       // 所有的第一次缓存信息需要传入到服务器端
            for (String k : caches.keySet()) {
                if (k.startsWith("First_")) {
                    params.put(k, caches.get(k));
                }
            }

            // 传入公共的信息，比如语言，版本等等参数
            addCommonParams(params);


            // 3.向服务器提交请求
            ResponseData data = null;
            try {
                // The request gets a timeout value of 15000 and 3 retries; any failure is handed
                // to handleNetworkError, which always throws, so data is never null past this
                // block.
                data = CommonUtils.request(App.context, "POST", url, params, headers, 15000, 3);
            } catch (Exception ex) {
                handleNetworkError(ex);
            }

            // 2.解析数据
            JSONObject mainJson = null;
            try {
                // A body that is not JSON becomes a BridgeException from createSystemException,
                // which the catch below reports as "_SERVER_SYSTEM".
                mainJson = new JSONObject(data.body);
            } catch (Exception ex) {
                throw createSystemException("Invalid json data.");
            }
            // checkResult throws for the "_SERVER_BIZ" and "_SERVER_SYSTEM" statuses and for an
            // "OK" reply without a result object; any other top-level status falls through to the
            // parsing below.
            checkResult(mainJson);
            JsonWrapper o = null;
            // If "result" is missing or unreadable, o stays null, status becomes "" and the final
            // else branch raises the unknown error.
            try {
                JSONObject c = mainJson.getJSONObject("result");
                if (c != null) o = new JsonWrapper(c);
            } catch (Exception ex) {
                o = null;
            }

            // 3.需要向发出提示信息 suggest_update force_update new_token new_time
            String status = o != null ? o.getString("status") : "";
            // The inner status is compared in lower case ("ok"), unlike the top-level "OK" tested
            // by checkResult.
            if ("ok".equals(status)) {
                // 清除旧的路由并且保存新路由
                AppConfig.clearWebRoutes();
                List<WebRoute> r = new ArrayList<>();
                for (JsonWrapper w : o.getObjectArray("routes")) {
                    WebRoute t = new WebRoute();
                    t.key = w.getString("Key");
                    t.name = w.getString("Name");
                    t.url = w.getString("Url");
                    t.iconBase64 = w.getString("Icon");
                    r.add(t);
                }
                AppConfig.saveWebRoutes(r);

                // 保存全局参数
                JsonWrapper[] globalParams = o.getObjectArray("globalParams");
                // Each global parameter is saved under the server-given Key; keys such as
                // "First_..." are then posted back on the next startup call.
                for (JsonWrapper w : globalParams) {
                    AppConfig.saveWebCache(w.getString("Key"), w.getString("Value"));
                }

                // 保存颜色信息到缓存中
                AppConfig.saveWebCache("PrimaryColor", o.getString("primaryColor"));
                AppConfig.saveWebCache("PrimaryDarkColor", o.getString("primaryDarkColor"));

                // Flags arrive as strings, and only an exact "Y" counts as true; "y", "yes" or a
                // missing value all give false.
                return StartResult.ofFirstPage(o.getString("firstPageMode"), o.getString("firstPageUrl"),
                        "Y".equals(o.getString("firstPageFullScreen")), "Y".equals(o.getString("location")),
                        o.getString("locationPageUrl"));
            } else if ("force_update".equals(status)) {
                // 是一条通知信息
                return StartResult.ofForceUpdate(o.getString("msg"));
            } else if ("suggest_update".equals(status)) {
                return StartResult.ofSuggestUpdate(o.getString("msg"));
            } else if ("new_time".equals(status)) {
                // 需要重新调用First，传入新的TimeKey
                if (attempt > 5) throw createUnknownException();
                // The message, passed through App.encrypt, becomes the new TimeKey. Each retry
                // passes attempt + 1, so a call made with attempt 5 may still retry once, while a
                // further retry request at attempt 6 ends as an unknown error.
                return fetchFirstPage(ignoreSuggestUpdate, App.encrypt(o.getString("msg")), attempt + 1);
            } else if ("new_token".equals(status)) {
                // 需要重新调用 First
                if (attempt > 5) throw createUnknownException();
                // The token is saved before the retry because addCommonParams reads "WebToken"
                // into wcToken on the next call; the TimeKey is dropped (null) for that call.
                AppConfig.saveConfig("WebToken", o.getString("msg"));
                return fetchFirstPage(ignoreSuggestUpdate, null, attempt + 1);
            } else {
                // 其他错误，统一的Unknown错误
                throw createUnknownException();
            }
        } catch (ScriptException exc) {
            // Each exception type maps to one status code: ScriptException means no connection,
            // NetworkException means the service could not be reached, BridgeException a system or
            // unknown error, and DialogException a business message meant for the user.
            return StartResult.ofError("_NETWORK", exc.getMessage());
        } catch (NetworkException exc) {
            return StartResult.ofError("_SERVER_AVAILABLE", exc.getMessage());
        } catch (BridgeException exc) {
            return StartResult.ofError("_SERVER_SYSTEM", exc.getMessage());
        } catch (DialogException exc) {
            return StartResult.ofError("_SERVER_BIZ", exc.getMessage());
        } catch (Exception exc) {
            return StartResult.ofError("_APP_SYSTEM", exc.getMessage()); // 其他处理过的错误
        }
    }


    /**
     * 请求操作页面，结果存储到WebResult中
     * 需要POST需要的params参数、附加的Cache数据
     */
    public static WebResult readHtml(String method, String url, boolean window, Map<String, String> params, int timeout, int retries) {
        try {
            if (CommonUtils.isMainThread())
                throw new Exception("Can't call it in main thread for readHtml.");
            Map<String, String> headers = new HashMap<>();

            // 1.按照缓存数据情况，将Cache数据直接复制出来
            String cacheKeys = CommonUtils.decodeUrl(CommonUtils.getUrlParam(url, "wcCacheDataKeys"), true);
            if (!cacheKeys.equals("")) {
                String[] keys = cacheKeys.split(",");
                Map<String, String> caches = AppConfig.getWebCaches();
                for (String cacheKey : keys) {
                    for (String cacheKey2 : caches.keySet()) {
                        // Matching ignores case but the value is posted under the cache's own key
                        // spelling, and only the first match is taken. For example, the name
                        // "userid" copies a cached "UserId" entry as "UserId". The caller's params
                        // map is filled in place.
                        if (cacheKey2.toLowerCase().equals(cacheKey.toLowerCase())) {
                            params.put(cacheKey2, caches.get(cacheKey2));
                            break;
                        }
                    }
                }
            }

            // 2. Window模式下传入公共参数
            if (window) addCommonParams(params);


            // 调试信息
            if (App.isDebugBuild()) {
                String debugUrl = url;
                for (String key : params.keySet()) {
                    // The debug URL lists every posted parameter as a query value, except that
                    // wcAppVersion is always shown as "0".
                    debugUrl = CommonUtils.addUrlParam(debugUrl, key, key.equals("wcAppVersion") ? "0" : params.get(key));
                }
                AppConfig.setDebugUrl(debugUrl);
            }
            // 2.向服务器发起的数据请求
            ResponseData data = null;
            try {

                // Unlike fetchFirstPage, the method, timeout and retry count come from the caller.
                data = CommonUtils.request(App.getContext(), method, url, params, headers, timeout, retries);
            } catch (Exception exc) {
                handleNetworkError(exc);
            }

            // AJAX mode returns the body untouched, with no marker checks, and data.url holds the
            // URL reported after the request.
            if (!window) {
                // 如果是AJAX的，则直接返回
                return WebResult.ofSuccess(data.body, data.url);
            } else {
                // 3.如果是Window的,将Html信息进行拼凑，获得是否可以直接显示在Html5的内容，将js等文件读取过来一起输出
                String sTarget = "";  // 拼凑后的Html5数据
                String originalHtml = data.body; // 服务端返回的数据
                // Only the path of the final URL is kept, and it serves as the base against which
                // the relative style and script links below are fetched.
                String endUrlPath = CommonUtils.getUrlPath(data.url);  // 最终的URL中的路径信息

                // The page must carry a head block between WEBCLIENT HEAD markers; inside it, a
                // SUCCESS or ERROR marker decides how the rest is read, and a page with neither
                // marker ends as an unknown error.
                String sHeads = CommonUtils.substringBetween(originalHtml, "<!--WEBCLIENT HEAD START-->", "<!--WEBCLIENT HEAD END-->", false);

                if (sHeads.indexOf("<!--WEBCLIENT SUCCESS-->") >= 0) {
                    // 分别是A部分和B部分内容
                    String sHeadA = CommonUtils.substringBetween(sHeads, "<!--WEBCLIENT PARTA START-->", "<!--WEBCLIENT PARTA END-->", false);
                    String sHeadB = CommonUtils.substringBetween(sHeads, "<!--WEBCLIENT PARTB START-->", "<!--WEBCLIENT PARTB END-->", false);

                    StringBuilder sbCsses = new StringBuilder();
                    StringBuilder sbScripts = new StringBuilder();
                    // Line endings are normalised in this order so that "a\r\nb" becomes "a\nb";
                    // replacing lone "\r" first would turn "\r\n" into "\n\n".
                    String sIncludes = CommonUtils.substringBetween(sHeads, "<!--WEBCLIENT INCLUDE START-->", "<!--WEBCLIENT INCLUDE END-->", false).
                            replace("\n\r", "\n").replace("\r\n", "\n").replace("\r", "\n");

                    // 加载style和script
                    for (String link : CommonUtils.split(sIncludes, '\n', true)) {
                        // Each include line is handled by its first tag: "<link" goes to loadStyle
                        // and "<script" to loadScript, while any other line is dropped.
                        if (link.trim().startsWith("<link")) {
                            sbCsses.append(loadStyle(endUrlPath, link.trim())).append("\n");
                        } else if (link.trim().startsWith("<script")) {
                            sbScripts.append(loadScript(endUrlPath, link.trim())).append("\n");
                        }
                    }

                    // Html5框架
                    sTarget = "<!doctype html>\n" +
                            "<html>\n" +
                            "<head>\n" +
                            sHeadA + "\n" +
                            "<style type=\"text/css\">\n" +
                            sbCsses.toString() + "\n" +
                            "</style>\n" +
                            "<script type=\"text/javascript\">\n" +
                            sbScripts.toString() + "\n" +
                            "</script>\n" +
                            sHeadB + "\n" +
                            "</head>\n" +
                            "<body>\n" +
                            CommonUtils.substringBetween(originalHtml, "<!--WEBCLIENT BODY START-->", "<!--WEBCLIENT BODY END-->", false) + "\n" +
                            "</body>\n" +
                            "</html>\n";

                } else if (sHeads.indexOf("<!--WEBCLIENT ERROR-->") >= 0) {
                    // 是由于Exception或者是Error处理而来
                    String errorContent = CommonUtils.substringBetween(originalHtml, "<!--WEBCLIENT ERROR BEGIN-->", "<!--WEBCLIENT ERROR END-->", false);
                    // An ERROR marker with an empty error block cannot be interpreted, so it is
                    // treated as an unknown server error.
                    if ("".equals(errorContent)) throw createUnknownException();
                    // The error block is HTML-decoded before it is read as JSON by
                    // throwServerError.
                    errorContent = CommonUtils.decodeHtml(errorContent);
                    // throwServerError always throws, so the return below is reached only from the
                    // SUCCESS branch.
                    throwServerError(errorContent);
                } else {
                    // 处理出错
                    throw createUnknownException();
                }

                return WebResult.ofSuccess(sTarget, data.url);
            }
        } catch (ScriptException exc) {
            return WebResult.ofError("_NETWORK", exc.getMessage());
        } catch (NetworkException exc) {
            return WebResult.ofError("_SERVER_AVAILABLE", exc.getMessage());
        } catch (BridgeException exc) {
            return WebResult.ofError("_SERVER_SYSTEM", exc.getMessage());
        } catch (DialogException exc) {
            return WebResult.ofError("_SERVER_BIZ", exc.getMessage());
        } catch (Exception exc) {
            return WebResult.ofError("_APP_SYSTEM", exc.getMessage()); // 其他处理过的错误
        }
    }


    // 向服务器提交注册令牌，Inner的方式
    public static void registerDeviceToken() throws Exception {
        // Unlike the two readers, this method catches nothing; a main-thread call or a request
        // failure reaches the caller as a raw exception, not as a status code.
        if (CommonUtils.isMainThread())
            throw new Exception("Can't call it in main thread.");
        String url = CommonUtils.addUrlParam(AppConfig.getWebApiUrl(), "AccessType", "RegisterDeviceToken");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", "XMLHttpRequest");
        Map<String, String> params = new HashMap<>();

        // 发送First缓存中所有数据到服务器端
        Map<String, String> caches = AppConfig.getWebCaches();
        for (String k : caches.keySet()) {
            if (k.startsWith("First_")) {
                params.put(k, caches.get(k));
            }
        }

        // 自动发送服务器令牌，方便校验
        params.put("DeviceToken", AppConfig.getWebCache("DeviceToken"));

        // 传入公共的信息，比如语言，版本等等参数
        addCommonParams(params);

        // The response body is ignored; success means only that CommonUtils.request returned
        // without throwing.
        CommonUtils.request(App.context, "POST", url, params, headers, 15000, 3);

        // 不进行数据解析
    }


    /**
     * Writes fixed wc* keys into the given map, replacing any existing values with those names, so
     * callers add it after their own parameters.
     */
    public static void addCommonParams(Map<String, String> params) {
        params.put("wcAppCode", App.getCardName());
        params.put("wcAppVersion", "" + App.getVersionCode());
        params.put("wcSysVersion", "" + Build.VERSION.SDK_INT);
        params.put("wcToken", AppConfig.getConfig("WebToken"));
        // 缓存到静态变量中
        if (AppConfig.encryptVersion == null) AppConfig.encryptVersion = CommonUtils.getMetaData(App.context, "ENCRYPT_VERSION");
        params.put("wcENV", AppConfig.encryptVersion);

        params.put("wcAppLanguage", AppConfig.resolveLanguage());

        // 传入语言设定
        String menuLang = AppConfig.getMenuLanguage();
        // A menu language other than en, fr, zhcn or zhtw, including null, is replaced by the
        // general language setting.
        if (!("en".equals(menuLang) || "fr".equals(menuLang) || "zhcn".equals(menuLang) || "zhtw".equals(menuLang)))
            menuLang = AppConfig.getLanguageSetting();
        params.put("wcMenuLanguage", menuLang);

        // 使用缓存
        if (AppConfig.companyCode == null)
            AppConfig.companyCode = CommonUtils.getMetaData(App.context, "COMPANY_CODE");
        params.put("wcCompany", AppConfig.companyCode);
    }

    // 读取js文件和版本验证
    public static String loadScript(String endUrlPath, String link) throws Exception {
        // 将URL分解，获取版本和文件信息
        if (link.equals("")) return "";
        // The src value is cut at the first following quote, so only double-quoted attributes are
        // found; a link without one returns "".
        String url = CommonUtils.substringBetween(link, "src=\"", "\"", false).trim();
        if (url.equals("")) return "";

        String file = url;
        String version = "";
        String path = "";

        // For example, "js/app.js?v=3a" gives version "3a", path "js/" and file "app.js", is
        // fetched from endUrlPath + "js/app.js" and is cached under "JsCache.APP.JS.3A".
        int verIndex = url.indexOf("?v=");
        if (verIndex >= 0) {
            version = url.substring(verIndex + 3).trim();
            file = url.substring(0, verIndex).trim();
        }

        int index2 = file.lastIndexOf('/');
        if (index2 >= 0) {
            path = file.substring(0, index2 + 1).trim(); // 保留末尾的 /
            file = file.substring(index2 + 1).trim();
        }

        // 读取缓存
        String cacheName = "JsCache." + file.toUpperCase() + ".";
        // The key holds the file name and version in upper case, so a changed ?v= value changes
        // the key that is looked up, and the download below runs again.
        String cacheName2 = cacheName + version.toUpperCase(); // 包含版本的信息
        String result = AppConfig.getWebFile(cacheName2);
        // An empty cached value counts as a miss, so a file that came back empty is requested
        // again on every call.
        if (result == null || result.equals("")) {
            ResponseData data = null;
            try {
                data = CommonUtils.request(App.context, "GET", endUrlPath + path + file, new HashMap<String, String>(), new HashMap<String, String>(), 15000, 2);
            } catch (Exception exc) {
                handleNetworkError(exc);
            }

            // 截取 /*START*/ 之后的内容
            String s1 = "/*START*/";
            int c = data.body.indexOf(s1);
            if (c >= 0) data.body = data.body.substring(c);
            result = data.body;

            // The version-less prefix is passed to clearWebFiles before the new versioned entry is
            // saved under "WebFile." plus the versioned key.
            AppConfig.clearWebFiles(cacheName);
            AppConfig.saveConfig("WebFile." + cacheName2, result);
        }
        return result;
    }

    // 读取Style，返回读取后的
    public static String loadStyle(String endUrlPath, String link) throws Exception {
        // 将URL分解，获取版本和文件信息
        if (link.equals("")) return "";
        // Same parsing as loadScript, but from the href attribute and under the "CssCache."
        // prefix, so styles and scripts with equal names get separate keys.
        String url = CommonUtils.substringBetween(link, "href=\"", "\"", false).trim();
        if (url.equals("")) return "";

        String file = url;
        String version = "";
        String path = "";

        int verIndex = url.indexOf("?v=");
        if (verIndex >= 0) {
            version = url.substring(verIndex + 3).trim();
            file = url.substring(0, verIndex).trim();
        }

        int index2 = file.lastIndexOf('/');
        if (index2 >= 0) {
            path = file.substring(0, index2 + 1).trim(); // 保留末尾的 /
            file = file.substring(index2 + 1).trim();
        }

        // 读取缓存
        String cacheName = "CssCache." + file.toUpperCase() + ".";
        String cacheName2 = cacheName + version.toUpperCase(); // 包含版本的信息
        String result = AppConfig.getWebFile(cacheName2);
        if (result == null || result.equals("")) {
            ResponseData data = null;
            try {
                data = CommonUtils.request(App.context, "GET", endUrlPath + path + file, new HashMap<String, String>(), new HashMap<String, String>(), 15000, 2);
            } catch (Exception exc) {
                handleNetworkError(exc);
            }

            // 截取 /*START*/ 之后的内容
            String s1 = "/*START*/";
            int c = data.body.indexOf(s1);
            if (c >= 0) data.body = data.body.substring(c);
            // Relative "url(../" references are prefixed with the stylesheet's folder because the
            // CSS is inlined into the page. With path "css/", "url(../img/a.png)" becomes
            // "url(css/../img/a.png)".
            result = data.body.replace("url(../", "url(" + path + "../");

            AppConfig.clearWebFiles(cacheName);
            AppConfig.saveConfig("WebFile." + cacheName2, result);
        }
        return result;
    }

    // 一般请求第一页信息、权限信息需要找到描述对应的错误信息，让调用者看见
    public static void checkResult(JSONObject obj) throws Exception {
        // 提取描述
        String status = "", msg = "";
        try {
            status = obj.getString("status");
            if (status == null) status = "";
        } catch (Exception ex) {
            status = "";
        }
        try {
            msg = obj.getString("error_message");
            if (msg == null) msg = "";
        } catch (Exception ex) {
            msg = "";
        }

        // A status of "OK" counts only when a "result" object is also present; statuses other than
        // the three checked here return without throwing.
        if ("OK".equals(status)) {
            // 提取主体信息
            JSONObject c = null;
            try {
                c = obj.getJSONObject("result");
            } catch (Exception ex) {
                c = null;
            }
            if (c == null) throw createUnknownException();
        } else if ("_SERVER_BIZ".equals(status)) {

            // 抛出Biz错误信息
            throw new DialogException(msg);
        } else if ("_SERVER_SYSTEM".equals(status)) {
            throw createSystemException(msg);
        }
    }


    // 服务器端发送的错误
    public static void throwServerError(String json) throws Exception {
        // 提取描述
        JSONObject obj = new JSONObject(json);

        String status = "", msg = "";
        try {
            status = obj.getString("status");
            if (status == null) status = "";
        } catch (Exception ex) {
            status = "";
        }
        try {
            msg = obj.getString("error_message");
            if (msg == null) msg = "";
        } catch (Exception ex) {
            msg = "";
        }

        // Unlike checkResult, any status other than the two server error codes, including "OK",
        // ends in the unknown error, so this method never returns normally.
        if ("_SERVER_BIZ".equals(status)) {
            throw new DialogException(msg);
        } else if ("_SERVER_SYSTEM".equals(status)) {
            throw createSystemException(msg);
        } else {
            throw createUnknownException();
        }
    }


    // 响应一个JSON字符串
    public static JSONObject wrapOkResponse(JSONObject ob) {
        // Builds the {status:"OK", result:...} shape that checkResult accepts; if building fails,
        // an empty object is returned instead.
        try {
            JSONObject z = new JSONObject();
            z.put("status", "OK");
            z.put("result", ob);
            return z;
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    // 响应一个JSON错误信息
    public static JSONObject buildErrorResponse(String status, String message) {
        // Builds the {status, error_message} shape read by checkResult and throwServerError, so
        // passing "_SERVER_BIZ" here leads there to a DialogException carrying the message.
        try {
            JSONObject z = new JSONObject();
            z.put("status", status);
            z.put("error_message", message);
            return z;
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    // 根据一个业务路径获取完毕的连接信息，这个在界面显示中经常使用
    public static String buildApiUrl(String sub) {
        // The last path segment of the API URL is replaced by sub. For example, a base of
        // "a/b/api" with sub "page" or "/page" gives "a/b/page"; a base with no "/" throws a
        // RuntimeException.
        String baseUrl = AppConfig.getWebApiUrl();
        int index = baseUrl.lastIndexOf("/");
        if (index < 0)
            throw new RuntimeException("Invalid Web Api Url, Please try to upgrade your app and try again.");
        baseUrl = baseUrl.substring(0, index);

        if (sub.startsWith("/")) {
            return baseUrl + sub;
        } else {
            return baseUrl + "/" + sub;
        }
    }

    // 格式化附加消息
    public static String formatMessage(String format, Object... args) {
        // Message text and arguments go to CommonUtils.localize under the "AppWebApi" name; the
        // English text is the format passed to it.
        return CommonUtils.localize("AppWebApi", format, args);
    }

    public static Exception createNetworkException() {
        // ScriptException stands for no connection; fetchFirstPage and readHtml report it as
        // "_NETWORK".
        return new ScriptException(formatMessage("Can't connect to the internet."));
    }
    public static Exception createSystemException(String body) {
        // The server's own message is appended on a new line after the generic text; this and
        // createUnknownException both give BridgeException, reported as "_SERVER_SYSTEM".
        return new BridgeException(formatMessage("An unknown error occurred in web service.\n%s", body));
    }
    public static Exception createUnknownException() {
        return new BridgeException(formatMessage("An unknown error occurred in web service."));
    }
    /**
     * handleNetworkError never returns normally. With no connectivity it throws ScriptException.
     * If CommonUtils.isInternetAvailable() holds it throws NetworkException carrying the cause message when there is one, and
     * otherwise it throws ScriptException.
     */
    public static void handleNetworkError(Exception ex) throws Exception {
        // 转换为Exception类型
        if (!CommonUtils.isNetworkOpen(App.context)) throw createNetworkException();
        // The network connection check comes first, so isInternetAvailable is consulted only when
        // a network connection is present.
        if (CommonUtils.isInternetAvailable()) {
            // 赋予网络连接中断的错误
            String msg = ex.getMessage();
            if (msg != null && msg.length() > 0)
                throw new NetworkException(formatMessage("Web service is not available.\n%s", msg));
            else
                throw new NetworkException(formatMessage("Web service is not available."));
        } else {
            // 即不可以连接到任何它发送请求
            throw createNetworkException();
        }
    }
}
