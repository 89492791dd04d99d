package com.telvafen.mdm.ui;

import android.content.DialogInterface;

final class UIPrompt$10 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;

  UIPrompt$10(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  /**
   * Default button action. It closes the prompt and leaves any stored result unchanged.
   */
  public final void onClick(DialogInterface dialog, int which) {
    UIPrompt.close(this.prompt);
  }
}
