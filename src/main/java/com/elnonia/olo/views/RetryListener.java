/*
 * Answers ActInit's error dialog: a yes finishes the screen and starts a new ActInit to run
 * initialization again, and any other answer just finishes it.
 */
package com.elnonia.olo.views;

import android.content.Intent;

import app.dialog.MessageDialog;

public class RetryListener implements MessageDialog.ConfirmCallback {

  public final ActInit init;

  public RetryListener(ActInit init){
      this.init = init;
  }

  @Override
  public void onConfirm(boolean yes) {
        if(yes){
            init.finish();
            Intent intent = new Intent(init.activity, ActInit.class);
            init.startActivity(intent);
        }
        else{
            init.finish();
        }
    }
}
