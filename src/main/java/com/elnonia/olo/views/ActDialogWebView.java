/*
 * Shows server-supplied HTML in a WebClientBridge, chosen by the "IsFullScreen" extra: either a
 * full-screen page drawn under the status bar, or a normal layout with a navigation bar. Callers
 * fill the intent through the static helpers and "Y"/"N" string extras. The URL travels directly,
 * but the HTML is put in the App value store and only its key is passed. onCreate reads both back
 * and loads them, onResume calls dispatchNotifications on the bridge, and onDestroy destroys the
 * bridge and removes the stored HTML.
 */
package com.elnonia.olo.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.platform.base.common.util.helper.CommonUtils;
import app.bridge.WebClientBridge;

import com.elnonia.olo.App;
import com.elnonia.olomobile.app.neptunepalace.R;

public class ActDialogWebView extends Activity {

    /**
     * Each call takes a new id from App.nextId, so each intent gets its own key. The entry stays
     * in the store until onDestroy of the activity started with this intent removes it.
     */
    public static void setHtmlExtra(Intent intent, String html){
        String key = "Html_" + App.nextId();
        App.putValue(key, html);
        intent.putExtra("HtmlCacheKey", key);
    }

    public static void setUrlExtra(Intent intent, String url){
        intent.putExtra("Url", url);
    }

    public String getUrl(){
        return this.getIntent().getStringExtra("Url");
    }

    /**
     * Only the exact string "Y" counts; a missing extra or "N" gives false, as in the two checks
     * below.
     */
    public boolean isCloseButtonHidden(){
        return "Y".equals(this.getIntent().getStringExtra("CloseButtonHidden"));
    }

    public boolean isFirstScreen(){
        return "Y".equals(this.getIntent().getStringExtra("IsFirstScreen"));
    }

    public boolean isFullScreen(){
        return "Y".equals(this.getIntent().getStringExtra("IsFullScreen"));
    }

    public WebClientBridge webView;
    /**
     * Set by the first back press on the first screen, and cleared by a delayed task two seconds
     * later.
     */
    public boolean backPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // initialized is only set during ActInit.initialize. If the process starts here without it,
        // the app is sent back through ActInit in a fresh task.
        if(!App.initialized){
            finish();
            Intent intent = new Intent(this.getApplicationContext(), ActInit.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // Both branches colour the navigation bar with the primary colour, and its border with
        // that colour passed through darkenColor with -0.2.
        if(this.isFullScreen()){
            this.setContentView(R.layout.act_dialog_full_web_view_layout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(CommonUtils.getPrimaryDarkColor(ActDialogWebView.this));
            }
            findViewById(R.id.c_lnrNavigationBar).setBackgroundColor(CommonUtils.getPrimaryColor(ActDialogWebView.this));
            findViewById(R.id.c_lnrNavigationBarBorder).setBackgroundColor(
                    CommonUtils.darkenColor(CommonUtils.getPrimaryColor(ActDialogWebView.this), -0.2f));
            findViewById(R.id.c_lnrStatusBar).setBackgroundColor(CommonUtils.getPrimaryDarkColor(ActDialogWebView.this));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The content is laid out behind a transparent status bar. The c_lnrStatusBar
                // strip is sized to the bar's height and painted the dark primary colour, so the
                // web view starts below it.
                this.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                this.getWindow().setStatusBarColor(Color.TRANSPARENT);
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.c_lnrStatusBar);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                // The height comes from the framework's own status_bar_height dimension. If that
                // id is missing or its size is 0, 25 dp converted to pixels is used instead.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = 0;
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                if (statusBarHeight == 0) {
                    statusBarHeight = CommonUtils.dpToPx(getResources(), 25);
                }
                layoutParams.height = statusBarHeight;
                linearLayout.setLayoutParams(layoutParams);
            }
            else {
                // Before Lollipop the window is not laid out under the status bar, so the strip is
                // removed rather than sized.
                findViewById(R.id.c_lnrStatusBar).setVisibility(View.GONE);
            }
            // The root is a FrameLayout here but a LinearLayout in the normal layout, so each cast
            // must match the layout chosen in its branch.
            this.webView = new WebClientBridge(this, (FrameLayout) findViewById(R.id.c_vewRoot), true, true);
        }
        else{
            this.setContentView(R.layout.act_dialog_normal_web_view_layout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(CommonUtils.getPrimaryDarkColor(ActDialogWebView.this));
            }
            findViewById(R.id.c_lnrNavigationBar).setBackgroundColor(CommonUtils.getPrimaryColor(ActDialogWebView.this));
            findViewById(R.id.c_lnrNavigationBarBorder).setBackgroundColor(
                    CommonUtils.darkenColor(CommonUtils.getPrimaryColor(ActDialogWebView.this), -0.2f));
            this.webView = new WebClientBridge(this, (LinearLayout) findViewById(R.id.c_vewRoot), true, false);
        }

        if(this.isCloseButtonHidden()){ this.webView.hideDialogClose(); }
        String html = (String) App.getValue(this.getIntent().getStringExtra("HtmlCacheKey"));
        // A missing cache entry yields an empty page body instead of a null argument.
        this.webView.loadHtml(this.getUrl(), html == null ? "" : html);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Each cleanup has its own try, so a failure while destroying the web view does not keep
        // the stored HTML from being removed.
        try{ webView.destroy(); } catch(Exception e){}
        try{ App.removeValue(this.getIntent().getStringExtra("HtmlCacheKey")); } catch(Exception e){}
    }

    @Override
    public void onBackPressed(){
        // Only the first screen needs a second press; on any other screen back behaves normally.
        if(!this.isFirstScreen()){
            super.onBackPressed();
            return;
        }
        if(this.backPressedOnce){
            super.onBackPressed();
            return;
        }
        // first press on the first screen only arms the exit for two seconds
        this.backPressedOnce = true;
        CommonUtils.showToast(this,
                 CommonUtils.localize("ActDialogWebView", "Please click BACK again to exit"));
        (new Handler()).postDelayed(new Runnable(){
            @Override
            public void run() {
                backPressedOnce=false;
            }
        }, 2000);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Any error from dispatching is ignored, so resuming the screen does not fail on it.
        try{ webView.dispatchNotifications(); } catch(Exception e){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
       String permissions[], int[] grantResults) {
            // Only the request code and the results are forwarded; the permission names are not
            // passed on.
            this.webView.onRequestPermissionsResult(requestCode, grantResults);
    }
}
