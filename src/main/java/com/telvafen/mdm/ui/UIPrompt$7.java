package com.telvafen.mdm.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.telvafen.mdm.network.AdminPolicy;

final class UIPrompt$7 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;
  final Context context;

  UIPrompt$7(UIPrompt prompt, Context context)
  {
    this.prompt = prompt;
    this.context = context;
  }
  /**
   * Starts the activity from AdminPolicy.createEncryptionIntent(), then closes the prompt
   * uncanceled. The context field is not read here.
   */
  public final void onClick(DialogInterface dialog, int which) {
    this.prompt.startActivity(AdminPolicy.createEncryptionIntent());
    UIPrompt.close(this.prompt);
  }
}
