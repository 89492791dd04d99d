package com.telvafen.mdm.ui;

import android.content.DialogInterface;

final class UIPrompt$4 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;

  UIPrompt$4(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  public final void onClick(DialogInterface dialog, int which) {
    // Stores false before closing, which keeps a "No" answer distinct from the null a cancel
    // leaves.
    DialogManager.setDialogResult(this.prompt.dialogId, Boolean.valueOf(false));
    UIPrompt.close(this.prompt);
  }
}
