/*
 * Builds the main screen: it colours the status and navigation bars from the primary colours,
 * creates a non-dialog WebClientBridge in the root layout and adds one tab per configured web
 * route. A tab click recolours the tab names and posts to the route's API URL, and a
 * JsRedirectCallback with showMessage off takes the result. The activity drives the bridge from
 * its lifecycle: stored notifications on each resume, destroy on teardown, and permission results
 * for the location request.
 */
package com.elnonia.olo.views;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bridge.JsRedirectCallback;
import app.bridge.WebClientBridge;
import app.dialog.ClickForwarder;
import app.platform.base.common.util.helper.CommonUtils;
import app.web.AppConfig;
import app.web.WebApi;

import com.elnonia.olo.App;
import com.elnonia.olomobile.app.neptunepalace.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: one web view and a tab for each route that the start page sent. A tab loads its
 * route page into the web view; the first one opens at start.
 */
public class ActMainWebView extends Activity {

    /**
     * A route tab; its click goes to the listener it holds at click time.
     */
    public static class TabButton {
        public final AppConfig.WebRoute route;
        public final View view;
        public View.OnClickListener clickListener = null;

        public TabButton(AppConfig.WebRoute route, View view) {
            this.route = route;
            this.view = view;
        }
    }

    /**
     * Holds the bridge, not the WebView; the WebView itself is webView.webView.
     */
    public WebClientBridge webView;
    public List<TabButton> tabs = new ArrayList<TabButton>();
    public boolean backPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_main_web_view_layout);
        this.getWindow().setStatusBarColor(CommonUtils.getPrimaryDarkColor(this));
        findViewById(R.id.c_lnrNavigationBar).setBackgroundColor(CommonUtils.getPrimaryColor(this));
        // The border is the primary colour with each channel scaled by 0.8.
        findViewById(R.id.c_lnrNavigationBarBorder).setBackgroundColor(
                CommonUtils.darkenColor(CommonUtils.getPrimaryColor(this), -0.2f));
        ((TextView) findViewById(R.id.c_txtTitle)).setText(App.getAppName());
        this.webView = new WebClientBridge(this, (LinearLayout) findViewById(R.id.c_vewRoot), false, false);

        LinearLayout tabBar = (LinearLayout) findViewById(R.id.c_lnrTabBar);
        for (AppConfig.WebRoute route : AppConfig.getWebRoutes()) {
            // The final local lets the click listener below capture this tab.
            final TabButton tab = new TabButton(route, getLayoutInflater().inflate(R.layout.act_main_tab_item_layout, tabBar, false));
            ((TextView) tab.view.findViewById(R.id.c_txtName)).setText(route.name);
            // Invalid Base64 throws here. Bytes that are not an image make decodeByteArray return
            // null, which leaves the icon empty.
            byte[] icon = Base64.decode(route.iconBase64, Base64.DEFAULT);
            ((ImageView) tab.view.findViewById(R.id.c_imgIcon)).setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
            tab.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTab(tab);
                }
            };
            // ClickForwarder receives the whole tab, whose clickListener is set just above.
            tab.view.setOnClickListener(new ClickForwarder(tab));
            tabBar.addView(tab.view);
            tabs.add(tab);
        }
        // With no routes, no page loads.
        if (!tabs.isEmpty()) openTab(tabs.get(0));
    }

    // The chosen tab is drawn in the primary colour and the others in grey.
    public void openTab(TabButton tab) {
        for (TabButton other : tabs) {
            ((TextView) other.view.findViewById(R.id.c_txtName)).setTextColor(
                    other == tab ? CommonUtils.getPrimaryColor(this) : Color.GRAY);
        }
        // Every click sends a new request, even for the tab already open.
        CommonUtils.request(this, true, "POST", WebApi.buildApiUrl(tab.route.url), true,
                new HashMap<String, String>(), 30000, 2, new JsRedirectCallback(webView, false));
    }

    @Override
    public void onBackPressed() {
        if (this.backPressedOnce) {
            super.onBackPressed();
            return;
        }
        // The first press only arms the exit for two seconds.
        this.backPressedOnce = true;
        CommonUtils.showToast(this, CommonUtils.localize("ActMainWebView", "Please click BACK again to exit"));
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so messages stored while away are handed on at that
        // point.
        webView.dispatchNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The bridge ignores any request code other than its own.
        this.webView.onRequestPermissionsResult(requestCode, grantResults);
    }
}
