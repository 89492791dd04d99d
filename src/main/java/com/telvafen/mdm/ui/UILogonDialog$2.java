package com.telvafen.mdm.ui;

import android.widget.CompoundButton;

final class UILogonDialog$2 implements CompoundButton.OnCheckedChangeListener
{
  final UILogonDialog dialog;

  UILogonDialog$2(UILogonDialog dialog)
  {
    this.dialog = dialog;
  }
  /**
   * Remembering the password requires remembering the user. Unchecking the user box also unchecks
   * and disables the password box.
   */
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (!isChecked)
    {
      this.dialog.rememberPassBox.setChecked(false);
      this.dialog.rememberPassBox.setEnabled(false);
    }
    else this.dialog.rememberPassBox.setEnabled(true);
  }
}
