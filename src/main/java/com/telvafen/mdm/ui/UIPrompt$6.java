package com.telvafen.mdm.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class UIPrompt$6 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;

  UIPrompt$6(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  public final void onClick(DialogInterface dialog, int which) {
    // Opens the system screen for setting a new device password, then closes the prompt
    // uncanceled.
    this.prompt.startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
    UIPrompt.close(this.prompt);
  }
}
