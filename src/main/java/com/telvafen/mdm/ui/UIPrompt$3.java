package com.telvafen.mdm.ui;

import android.content.DialogInterface;

final class UIPrompt$3 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;

  UIPrompt$3(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  public final void onClick(DialogInterface dialog, int which) {
    // The result is stored before closing, so it is in place when DialogManager learns the dialog
    // closed.
    DialogManager.setDialogResult(this.prompt.dialogId, Boolean.valueOf(true));
    UIPrompt.close(this.prompt);
  }
}
