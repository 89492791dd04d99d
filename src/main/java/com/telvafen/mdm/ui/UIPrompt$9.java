package com.telvafen.mdm.ui;

import android.content.DialogInterface;

final class UIPrompt$9 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;

  UIPrompt$9(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  public final void onClick(DialogInterface dialog, int which)
  {
    // Stores the tapped item's zero-based index. Tapping an item is the only way this list dialog
    // closes.
    DialogManager.setDialogResult(this.prompt.dialogId, Integer.valueOf(which));
    UIPrompt.close(this.prompt);
  }
}
