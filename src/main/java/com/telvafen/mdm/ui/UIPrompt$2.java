package com.telvafen.mdm.ui;

import android.os.Handler;
import android.os.Message;

final class UIPrompt$2 extends Handler
{
  final UIPrompt prompt;

  UIPrompt$2(UIPrompt prompt)
  {
    this.prompt = prompt;
  }
  public final void handleMessage(Message msg) {
    // Only what 0 is handled; it closes the prompt uncanceled. Other messages are ignored.
    switch (msg.what) {
    case 0:
      UIPrompt.close(this.prompt);
    }
  }
}
