/*
 * Activity whose onCreate only calls the base class and sets no layout.
 */
package com.telvafen.mdm.ui;

import android.app.Activity;
import android.os.Bundle;

public class ShortcutHandler extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
