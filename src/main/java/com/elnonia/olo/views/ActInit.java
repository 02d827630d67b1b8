/*
 * Splash screen that prepares the app and decides what opens next. onCreate sets up the splash
 * views and a 0 to 100 progress bar, jumps to ActTest in some debug builds, and otherwise starts a
 * ProgressTask. initialize does the blocking work and reports progress through an InitTask: it
 * marks App.initialized, waits for a network, checks internet access, fetches the first-page
 * settings from WebApi and packs the outcome into an InitResult. showResult turns that result into
 * a retry prompt, an update prompt, a notice for a notification launch, an HTML dialog or the main
 * web view. ActDialogWebView relies on App.initialized being set here, and sends the app back to
 * this screen when it is not.
 */
package com.elnonia.olo.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.platform.base.common.util.helper.CommonUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import app.web.ApkDownloader;
import app.web.AppConfig;
import app.web.ResultCallback;
import app.web.WebApi;
import app.dialog.ConfirmFinishListener;
import app.dialog.DismissHandler;
import app.dialog.ExitPromptListener;
import app.dialog.InstallPromptListener;
import app.dialog.MessageDialog;
import app.dialog.NoticeDialog;
import app.dialog.ProgressTask;
import app.dialog.RestartPromptListener;
import app.dialog.UpdateCheckListener;
import app.dialog.UpdateConfirmListener;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elnonia.olo.App;
import com.elnonia.olomobile.app.neptunepalace.R;

import java.util.HashMap;

public class ActInit extends AppCompatActivity {

  /**
   * These fields point to this activity, so that anonymous listeners and RetryListener can reach
   * it.
   */
  public Activity activity = this;
  public Context context = this;
  /**
   * Passed unchanged as the first argument to WebApi.fetchFirstPage.
   */
  public boolean forceCheck = false;

  public TextView buildTypeText;
  public ProgressBar progressBar;
  public TextView copyRightText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // This call must come before setContentView, which fixes the window's features.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.setContentView(R.layout.act_init_layout);

      ColorDrawable backColor = new ColorDrawable();
      backColor.setColor(getResources().getColor(R.color.splashScreenBackColor));
      this.getWindow().setBackgroundDrawable(backColor);

      buildTypeText = (TextView)this.findViewById(R.id.c_txtBuildType);
      progressBar = (ProgressBar) this.findViewById(R.id.c_pgbMain);
      copyRightText = (TextView)this.findViewById(R.id.c_txtCopyRight);

      // Debug builds show the SDK level and screen size, for example "30, 1080x2340". Release
      // builds hide the text but keep its space.
      if(App.isDebugBuild()){
          String inf = Build.VERSION.SDK_INT + ", " + CommonUtils.screenWidth(getResources()) + "x" + CommonUtils.screenHeight(getResources());
          buildTypeText.setText(inf);
          buildTypeText.setVisibility(View.VISIBLE);
      }
      else{
          buildTypeText.setVisibility(View.INVISIBLE);
      }
      // The value is read from the manifest meta-data once, then kept in the static field for
      // later launches in the same process.
      if(AppConfig.companyCopyRight == null){
          AppConfig.companyCopyRight = CommonUtils.getMetaData(App.context, "COMPANY_COPY_RIGHT");
      }
      copyRightText.setText(AppConfig.companyCopyRight);
      // This path returns before the ProgressTask starts, so initialize does not run and
      // App.initialized is not set by it.
      if(App.isDebugBuild() && "Y".equals(CommonUtils.getMetaData(App.context, "DEBUG_ENTER_TEST_ACTIVITY"))){
          startActivity(new Intent(this, ActTest.class));
          finish();
          overridePendingTransition(R.animator.app_activity_slide_right_in_animator,
                  R.animator.app_activity_slide_left_out_animator);
          return;
      }

      // Progress moves through 5, then 10 to 14 while waiting for a network, then 30, 50 and 70 in
      // initialize, and reaches 100 just before the next screen opens.
      progressBar.setIndeterminate(false);
      progressBar.setMax(100);
      progressBar.setProgress(5);

      (new ProgressTask(this)).execute();
  }

  public static String translate(String msg, Object ... params){
      return CommonUtils.localize("ActInit", msg, params);
  }

  /**
   * The checks run in a fixed order, and each failure or update status returns early. The token
   * fetch, the notification notice and the start page therefore follow only a Success.
   */
  public final void showResult(InitResult result){
      if(result.status == InitStatus.Error){
          // The dialog text is the exception's message. The answer goes to RetryListener, which
          // either restarts this screen or closes it.
          MessageDialog.showYesNo(this, result.error.getMessage(),
                  translate("Exit"), translate("Try again"), null, new RetryListener(this));
          return;
      }
      else if(result.status == InitStatus.NetworkNotOpen || result.status == InitStatus.InternetNotAvailable){
          MessageDialog.showYesNo(this,
                  translate("Can't connect to the internet!\nPlease check your network connection and try again."),
                    translate("Exit"), translate("Try again"), null, new MessageDialog.ConfirmCallback(){
              @Override
              public void onConfirm(boolean yes) {
                      // Finishes this screen and starts a new ActInit, which runs the whole
                      // initialization again.
                      if(yes){
                          finish();
                          Intent intent = new Intent(activity, ActInit.class);
                          startActivity(intent);
                      }
                      else{
                          finish();
                      }
                  }
            });
          return;
      }
      if(result.status == InitStatus.ForceUpdate){
          String updateUrl = result.updateUrl;
          if(updateUrl.toLowerCase().startsWith("https://play.google") || updateUrl.toLowerCase().startsWith("market://")){
              MessageDialog.showYesNo(this, translate("Please update this app to continue."), translate("Exit"),
                      translate("Update Now"), null, new ConfirmFinishListener(this, updateUrl));
          }
          else {
              // When a download is already running, the user is asked whether to start it again
              // instead of being asked to update.
              if(ApkDownloader.isDownloading(this)){
                  MessageDialog.showYesNo(this, translate("The new version is downloading, do you want to download again?"),
                            translate("Try Later"), translate("Download Again"), null, new InstallPromptListener(this, updateUrl));
              }
              else {
                  MessageDialog.showYesNo(this, translate("Please update this app to continue."), translate("Exit"),
                            translate("Update Now"), null, new ExitPromptListener(this, updateUrl));
              }
          }
          return;
      }
      // The branching matches the forced update, but with "Skip" and different listeners.
      // Returning here leaves any move past the prompt to those listeners.
      if(result.status == InitStatus.SuggestUpdate){
          String updateUrl = result.updateUrl;
          if(updateUrl.toLowerCase().startsWith("https://play.google") || updateUrl.toLowerCase().startsWith("market://")){
              MessageDialog.showYesNo(activity, translate("A new app version is available. Do you want to update?"), translate("Skip"),
                      translate("Update Now"), null, new UpdateCheckListener(this, updateUrl));
          }
          else {
              if(ApkDownloader.isDownloading(this)){
                  MessageDialog.showYesNo(activity, translate("The new version is downloading, do you want to download again?"),
                                              translate("Try Later"), translate("Download Again"), null, new RestartPromptListener(this, updateUrl));
              }
              else {
                  MessageDialog.showYesNo(activity, translate("A new app version is available. Do you want to update?"),
                            translate("Skip"), translate("Update Now"), null, new UpdateConfirmListener(this, updateUrl));
              }
          }
          return;
      }
      // The token request completes asynchronously. The code below runs at once, and the listener
      // may fire after this screen has moved on.
      if(AppConfig.isNotificationSupported()){
          FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
                public void onComplete(Task<InstanceIdResult> task) {
                  if (!task.isSuccessful()) {
                    Log.w("ActInit", "Unable to get the device token.", task.getException());
                    return;
                  }
                  String token = task.getResult().getToken();
                  Log.w("ActInit", "Device token = "+ token);
                  // The token is cached before registration, as in FmService.onNewToken.
                  AppConfig.saveWebCache("DeviceToken", token);
                  // registerDeviceToken refuses the main thread, where this listener runs.
                  (new Thread(new Runnable(){
                    @Override
                    public void run() {
                      try{ WebApi.registerDeviceToken(); } catch(Exception ex){}
                    }
                  })).start();
                }
              });
        }
      Intent intent = getIntent();
      // A launch from a notification tap first shows that notification's title and body. The
      // dialog cannot be cancelled, and the result is handed to DismissAction for use after the
      // dialog closes.
      if("notification".equals(intent.getStringExtra("openType"))){
          String title = intent.getStringExtra("title");
          String body = intent.getStringExtra("body");
          NoticeDialog noticeDialog = new NoticeDialog(this);
          noticeDialog.messageTitle = title;
          noticeDialog.messageBody = body;
          noticeDialog.setCancelable(false);
          noticeDialog.setOnDismissListener(new DismissHandler(new DismissAction(this, result)));
          noticeDialog.show();
          return;
      }
      // Any other content type, including the empty default, opens the main web view.
      if("Dialog".equals(result.contentType)){
          this.openHtmlDialog(result.contentUrl, result.isFullScreen);
          return;
      }
      this.openMainWebView();
  }

  // the url may carry a fallback url after ';', opened when the first one cannot be handled
  public final void openUrl(String url){
      String next = "";
      // Only the first ';' splits the URL: "a;b;c" opens "a" and falls back to "b;c". Without a
      // ';', next stays empty and a failed start is ignored.
      int nextIndex = url.indexOf(";");
      if(nextIndex >= 0){
          next = url.substring(nextIndex + 1);
          url = url.substring(0, nextIndex);
      }
      try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Exception e) {
          if(!"".equals(next)){
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
          }
      }
  }

  /**
   * fullScreen is final because the anonymous callback reads it.
   */
  public final void openHtmlDialog(String url, final boolean fullScreen){
      HashMap<String,String> params = new HashMap<String,String>();
      // A POST with empty params, a 30000 ms timeout and two retries. A non-OK
      // status shows the message and stays on the splash screen.
      CommonUtils.request(this, false, "POST", WebApi.buildApiUrl(url), true,
              params, 30000, 2, new ResultCallback() {
          @Override
          public void onResult(WebApi.WebResult result) {
              if(!(result.status.equals("OK"))){
                  MessageDialog.showInfo(activity, result.message, "", "", null);
                  return;
              }
              progressBar.setProgress(100);
              // The page opens as the first screen with its close button hidden, so leaving it
              // with back needs a double press. Finishing ActInit afterwards takes the splash off
              // the back stack.
              Intent intent = new Intent(activity, ActDialogWebView.class);
              ActDialogWebView.setUrlExtra(intent, result.url);
              ActDialogWebView.setHtmlExtra(intent, result.html);
              intent.putExtra("IsFirstScreen", "Y");
              intent.putExtra("IsFullScreen", fullScreen ? "Y" : "N");
              intent.putExtra("CloseButtonHidden", "Y");
              startActivity(intent);
              finish();
              overridePendingTransition(R.animator.app_activity_slide_right_in_animator,
                      R.animator.app_activity_slide_left_out_animator);
          }
      });
  }

  /**
   * Finishing right after the start removes the splash from the back stack, so back from the main
   * view does not return here.
   */
  public final void openMainWebView(){
      progressBar.setProgress(100);
      startActivity(new Intent(ActInit.this, ActMainWebView.class));
      finish();
      overridePendingTransition(R.animator.app_activity_slide_right_in_animator,
              R.animator.app_activity_slide_left_out_animator);
  }

  /**
   * This method sleeps and waits on the network, so it belongs off the main thread.
   * App.initialized is set first, so it stays true even when a later step fails.
   */
  public final InitResult initialize(InitTask progress){
      App.initialized = true;
      progress.setProgress(10);
      try{ Thread.sleep(50); } catch (Exception e) {}

      // wait up to five seconds for a network connection
      boolean networkOpen = false;
      // Up to five checks run one second apart. If the network appears at the third check (i = 2),
      // progress 10 and 11 are published before the loop breaks.
      for(int i=0; i<5; i++){
          if(CommonUtils.isNetworkOpen(this)){
              networkOpen = true;
              break;
          }
          progress.setProgress(10 + i);
          try{ Thread.sleep(1000); } catch (Exception e) {}
      }
      if(!(networkOpen)) return InitResult.of(InitStatus.NetworkNotOpen, WebApi.createNetworkException());
      progress.setProgress(30);
      try{ Thread.sleep(50); } catch (Exception e) {}

      if(!(CommonUtils.isInternetAvailable())) return InitResult.of(InitStatus.InternetNotAvailable, WebApi.createNetworkException());
      progress.setProgress(50);
      try{ Thread.sleep(50); } catch (Exception e) {}

      // kind 2 means a forced update, 3 a suggested update and 0 an error carrying errorMessage;
      // any other kind is treated as success. For the update kinds, the notice field carries the
      // update URL.
      WebApi.StartResult startResult = WebApi.fetchFirstPage(forceCheck, null, 0);
      if(startResult.kind == 2){
          InitResult result = new InitResult();
          result.status = InitStatus.ForceUpdate;
          result.updateUrl = startResult.notice;
          return result;
      }
      if(startResult.kind == 3){
          InitResult result = new InitResult();
          result.status = InitStatus.SuggestUpdate;
          result.updateUrl = startResult.notice;
          return result;
      }
      if(startResult.kind == 0){
          return InitResult.of(InitStatus.Error, new Exception(startResult.errorMessage));
      }
      progress.setProgress(70);
      try{ Thread.sleep(50); } catch (Exception e) {}
      // A failed registration does not stop initialization.
      try{ WebApi.registerDeviceToken(); } catch(Exception ex){}

      InitResult result = new InitResult();
      result.status = InitStatus.Success;
      // showResult compares pageMode with "Dialog" to choose between the HTML dialog and the main
      // web view.
      result.contentType = startResult.pageMode;
      result.contentUrl = startResult.pageUrl;
      result.isFullScreen = startResult.fullScreen;
      return result;
  }

  /**
   * What the notice dialog opens once it is closed: the start page of the finished initialization.
   */
  public static class DismissAction implements NoticeDialog.CloseListener {

    public final ActInit activity;
    public final InitResult initResult;

    public DismissAction(ActInit activity, InitResult initResult){
        this.activity = activity;
        this.initResult = initResult;
    }
  }

  /**
   * Exposes the protected publishProgress, so initialize, which is outside the task, can report
   * progress. AsyncTask delivers those values to onProgressUpdate on the main thread. The class is
   * not static, so each instance holds its ActInit.
   */
  public abstract class InitTask extends AsyncTask<Void, Integer, InitResult> {

      public void setProgress(int progress){
            publishProgress(progress);
      }
  }
  /**
   * The defaults are status Error, empty strings and no exception. of sets only status and error,
   * so a result built by it has an empty updateUrl and contentType.
   */
  public static class InitResult {

    public InitStatus status = InitStatus.Error;
    public String updateUrl = "";
    public String contentType = "";
    public String contentUrl = "";
    public boolean isFullScreen = false;
    public Exception error;

    public static InitResult of(InitStatus status, Exception error){
        InitResult result = new InitResult();
        result.status = status;
        result.error = error;
        return result;
      }
  }
  /**
   * showResult checks Error, then the two network statuses, then ForceUpdate and SuggestUpdate,
   * and treats the remaining Success as the go-ahead.
   */
  public static enum InitStatus {
    NetworkNotOpen,
    InternetNotAvailable,
    ForceUpdate,
    SuggestUpdate,
    Error,
    Success
  }
}
