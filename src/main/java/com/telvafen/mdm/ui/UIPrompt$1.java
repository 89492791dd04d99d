package com.telvafen.mdm.ui;

import android.content.DialogInterface;

final class UIPrompt$1 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;

  UIPrompt$1(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  /**
   * Opens location settings, then closes the prompt without marking it canceled.
   */
  public final void onClick(DialogInterface dialog, int which) {
    DialogManager.openLocationSettings(this.prompt);
    UIPrompt.close(this.prompt);
  }
}
