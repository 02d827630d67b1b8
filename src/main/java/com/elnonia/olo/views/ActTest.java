package com.elnonia.olo.views;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.web.AppConfig;

import com.elnonia.olomobile.app.neptunepalace.R;

/**
 * Debug screen, opened instead of the start-up in debug builds with DEBUG_ENTER_TEST_ACTIVITY "Y":
 * shows the last debug URL that readHtml saved and the crash log.
 */
public class ActTest extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both texts are read once at creation; the screen must be reopened to see newer values.
        this.setContentView(R.layout.act_test_layout);
        ((TextView) findViewById(R.id.c_txtDebugUrl)).setText(AppConfig.getConfig("DebugUrl"));
        ((TextView) findViewById(R.id.c_txtErrorLog)).setText(AppConfig.getWebCache("ErrorLog"));
    }
}
