package com.telvafen.mdm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.telvafen.mdm.R;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;

/**
 * OK-button handler. It validates both fields, then persists or caches the credentials depending
 * on the remember boxes.
 */
final class UILogonDialog$1 implements View.OnClickListener
{
  final UILogonDialog dialog;

  UILogonDialog$1(UILogonDialog dialog)
  {
    this.dialog = dialog;
  }
  public final void onClick(View v) {
    boolean isValid = true;
    String errMsg = "";

    // Only emptiness is checked, so whitespace passes. The username is tested first: with both
    // fields empty, only its error shows and it gets focus.
    if (dialog.usernameField.getText().toString().length() == 0) {
      isValid = false;
      dialog.usernameField.requestFocus();
      errMsg = (String)dialog.getText(R.string.err_empty_usrname);
    } else if (dialog.passwordField.getText().toString().length() == 0) {
      isValid = false;
      dialog.passwordField.requestFocus();
      errMsg = (String)dialog.getText(R.string.err_empty_password);
    }

    // The alert only informs. Its OK listener does nothing, so the logon screen stays open for
    // correction.
    if (errMsg.length() > 0) {
      ContextThemeWrapper ctw = new ContextThemeWrapper(this.dialog, R.style.dialogTheme);

      AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
      builder.setMessage(errMsg).setCancelable(false).setPositiveButton(this.dialog.getString(R.string.btn_ok), new UILogonDialog$3(this.dialog));
      AlertDialog alert = builder.create();
      alert.show();
    }

    if (isValid)
    {
      if (dialog.rememberUserBox.isChecked())
      {
        // Both boxes checked: username and password are saved untrimmed. User box only: stored
        // credentials are cleared, the username is saved, and the trimmed password is kept in
        // memory only.
        if (dialog.rememberPassBox.isChecked())
        {
          Prefs.instance.resetStrings();
          Prefs.setCredentials(this.dialog, dialog.usernameField.getText().toString(), dialog.passwordField.getText().toString());
        } else
        {
          Context context = this.dialog;
          Prefs.clearCredentials(context);
          Prefs.instance.resetStrings();
          Prefs.saveUser(this.dialog, dialog.usernameField.getText().toString());
          Prefs.instance.cachedPassword = dialog.passwordField.getText().toString().trim();
        }
      }
      else
      {
        // Nothing remembered: stored credentials are cleared and both values are held in memory
        // only, trimmed.
        Context context = this.dialog;
        Prefs.clearCredentials(context);
        Prefs.instance.setCachedUser(dialog.usernameField.getText().toString().trim());
        Prefs.instance.cachedPassword = dialog.passwordField.getText().toString().trim();
      }
      // Queued only after the credentials are stored or cached. The dialog then closes as not
      // canceled.
      ForcedCommands.queueCommand(this.dialog, 8, true);
      dialog.finishLogon(false);
    }
  }
}
