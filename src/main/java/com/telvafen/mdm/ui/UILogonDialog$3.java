package com.telvafen.mdm.ui;

import android.content.DialogInterface;

final class UILogonDialog$3
  implements DialogInterface.OnClickListener
{
  final UILogonDialog dialog;

  UILogonDialog$3(UILogonDialog dialog)
  {
    this.dialog = dialog;
  }
  /**
   * Empty on purpose. OK just dismisses the alert and leaves the logon screen open for another
   * attempt.
   */
  public final void onClick(DialogInterface dialog, int which) {
  }
}
