package com.telvafen.mdm.ui;

import android.view.View;

final class UIMessage$1 implements View.OnClickListener
{
  final UIMessage message;

  UIMessage$1(UIMessage message)
  {
    this.message = message;
  }
  /**
   * Closes through finish(), so UIMessage's threadCall handling applies.
   */
  public final void onClick(View v) { this.message.finish(); }
}
