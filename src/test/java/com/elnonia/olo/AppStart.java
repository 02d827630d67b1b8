/*
 * Drives the app through Robolectric from the first screen that launch() returns until
 * ActMainWebView, calling follow() on each screen in between. It fails as soon as a dialog is
 * showing. Each visited screen is printed as a tree of its visible texts and web view HTML, then
 * drawn into a numbered PNG under target/screens. The final shot waits until the main web view has
 * received HTML through loadDataWithBaseURL.
 */
package com.elnonia.olo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnonia.olo.views.ActMainWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: `mvn -B test -Dtest=AppStart` runs the stand-in web service, launches the
 * app as the device's launcher would, follows each screen it opens up to the main web view, prints
 * what each shows and saves target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    /**
     * Counts saved shots so the file names keep the visit order.
     */
    public int shots = 0;

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        show(screen);
        while (!(screen instanceof ActMainWebView)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The screen is shown before failing, so the dialog's text is printed and saved.
            if (dialog != null && dialog.isShowing()) {
                show(screen);
                throw new AssertionError("The start stopped at a dialog");
            }
            screen = follow(screen);
        }
        WebView web = ((ActMainWebView) screen).webView.webView;
        // Only content loaded with loadDataWithBaseURL counts here, as recorded by the Robolectric
        // shadow.
        idleUntil("the first route's page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        show(screen);
    }

    public void show(Activity activity) throws Exception {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  == Dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        // A window that was never laid out has width 0, which createBitmap rejects, so the view is
        // measured and laid out at 480×800 first.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Example name: target/screens/3-ActMainWebView.png.
        File file = new File("target/screens/" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + file + ")");
    }

    public static void print(View view, String indent) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            WebView web = (WebView) view;
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                System.out.println(indent + "WebView " + shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + ":\n"
                        + shadowOf(web).getLastLoadDataWithBaseURL().data);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
