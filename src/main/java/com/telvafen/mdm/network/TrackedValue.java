/*
 * Holds one value with a dirty flag. Construction and each change accepted by setValue set the
 * flag, takeValue and asString read the value and clear it, and peekValue reads without clearing.
 * Whether a new value counts as a change depends on the type of the value already held.
 */
package com.telvafen.mdm.network;

import android.location.Location;

public final class TrackedValue {

  private boolean changed;
  private Object value;

  public TrackedValue() {
    this(null);
  }

  public TrackedValue(Object aValue) {
    value = aValue;
    // Starts marked changed, so the first takeValue reports even the constructor's value.
    changed = true;
  }

  public boolean isChanged() {
    return changed;
  }

  public void markChanged() {
    changed = true;
  }

  public void setValue(Object value) {
    boolean c = false;
    // The new value must be of the held value's type, or the cast throws. Strings compare ignoring
    // case, so "abc" to "ABC" is no change and "abc" stays. A Location compares only longitude and
    // latitude. For any other held type c stays false, and the new value is dropped.
    if (value == null)
      c = this.value != null;
    else if (this.value == null)
      c = value != null;
    else if (this.value.getClass() == String.class)
      c = !((String) this.value).equalsIgnoreCase((String) value);
    else if (this.value.getClass() == Integer.class)
      c = ((Integer) this.value).intValue() != ((Integer) value).intValue();
    else if (this.value.getClass() == Double.class)
      c = isDifferent(((Double) this.value).doubleValue(), ((Double) value).doubleValue());
    else if (this.value.getClass() == Float.class)
      c = ((Float) this.value).floatValue() != ((Float) value).floatValue();      
    else if (this.value.getClass() == Boolean.class)
      c = ((Boolean) this.value).booleanValue() != ((Boolean) value).booleanValue();
    else if (this.value.getClass() == Location.class) {
      Location vl = (Location) this.value;
      Location nl = (Location) value;
      c =
        isDifferent(vl.getLongitude(), nl.getLongitude()) ||
        isDifferent(vl.getLatitude(), nl.getLatitude());
    }
    if (c) {
      this.value = value;
      changed = true;
    }
  }

  /**
   * Clears the flag, so a later isChanged is true only after another accepted change or
   * markChanged.
   */
  public Object takeValue() {
    changed = false;
    return value;
  }

  public Object peekValue() {
    return value;
  }

  public String asString() {
    Object v = takeValue();
    // Also clears the flag. null gives "", a Boolean gives "1" or "0", and anything else gives
    // String.valueOf.
    return v == null ? "" : (v.getClass() == Boolean.class ? ((Boolean) v).booleanValue() ? "1" : "0" : String.valueOf(v));
  }
  
  private static boolean isDifferent(double oldCoord, double newCoord) {
    return oldCoord != newCoord;
  }

}
