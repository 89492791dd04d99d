package com.telvafen.mdm.ui;

import android.content.DialogInterface;

final class UIPrompt$5 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;

  UIPrompt$5(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  public final void onClick(DialogInterface dialog, int which) {
    // The prompt stays open here. onActivityResult closes it when request 1 returns.
    this.prompt.startActivityForResult(DialogManager.securitySettingsIntent(), 1);
  }
}
