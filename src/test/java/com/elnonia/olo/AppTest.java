/*
 * Runs two Robolectric checks: that dialog labels follow the saved language setting, and that
 * uncaught exceptions are logged and then shown by ActTest.
 */
package com.elnonia.olo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import app.dialog.MessageDialog;
import app.web.AppConfig;

import com.elnonia.olo.views.ActInit;
import com.elnonia.olo.views.ActTest;
import com.elnonia.olomobile.app.neptunepalace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestBase {

    @Test
    public void labelsComeFromTheLanguageFiles() {
        AppConfig.saveConfig("Language", "zhtw");
        // Stopping the server makes the start-up fail to connect, which brings up its question
        // dialog.
        server.stop();
        ActInit init = launch();
        idleUntil("the start-up question", () -> ShadowDialog.getLatestDialog() != null);
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("無法連線到網際網路！\n請檢查網路連線後重試。", dialog.messageView.getText().toString());
        assertEquals("離開", dialog.button2.getText().toString());
        assertEquals("重試", dialog.button3.getText().toString());

        // The new setting applies to the next dialog without a relaunch.
        AppConfig.saveConfig("Language", "zhcn");
        MessageDialog.showInfo(init, "x", "", "", null);
        dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示", dialog.titleView.getText().toString());
        assertEquals("确定", dialog.button3.getText().toString());
    }

    @Test
    public void crashesAreLoggedNewestFirstAndShownInTheTestScreen() {
        App app = (App) RuntimeEnvironment.getApplication();
        Throwable[] handedOn = new Throwable[1];
        // The app's handler passes each throwable on to previousHandler, here a recorder, so after
        // two crashes the recorder holds the second.
        app.previousHandler = (thread, e) -> handedOn[0] = e;
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("second crash"));
        assertEquals("second crash", handedOn[0].getMessage());

        String log = AppConfig.getWebCache("ErrorLog");
        // The log must begin with the newest crash's timestamp and exception line, and must stay
        // within 5000 characters.
        assertTrue(log, log.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\njava.lang.IllegalStateException: second crash\n.*"));
        assertTrue(log.length() <= 5000);

        // ActTest reads the debug URL from config, so setting it first lets the screen show it.
        AppConfig.setDebugUrl("http://127.0.0.1/wc/menu.aspx?wcAppVersion=0");
        Activity screen = Robolectric.buildActivity(ActTest.class).setup().get();
        assertEquals(log, ((TextView) screen.findViewById(R.id.c_txtErrorLog)).getText().toString());
        assertEquals("http://127.0.0.1/wc/menu.aspx?wcAppVersion=0", ((TextView) screen.findViewById(R.id.c_txtDebugUrl)).getText().toString());
    }
}
