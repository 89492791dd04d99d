package com.telvafen.mdm.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.telvafen.mdm.network.AdminPolicy;

final class UIPrompt$8 implements DialogInterface.OnClickListener
{
  final UIPrompt prompt;
  final Context context;

  UIPrompt$8(UIPrompt prompt, Context context)
  {
    this.prompt = prompt;
    this.context = context;
  }
  /**
   * Starts the same AdminPolicy.createEncryptionIntent() activity as the encryption prompt, then
   * closes the prompt uncanceled.
   */
  public final void onClick(DialogInterface dialog, int which) {
    this.prompt.startActivity(AdminPolicy.createEncryptionIntent());
    UIPrompt.close(this.prompt);
  }
}
