/*
 * Translates key codes through a sparse table and back again, passing codes absent from the table
 * through unchanged.
 */
package app.remote;

import android.util.SparseIntArray;

public abstract class KeyMap {
  protected SparseIntArray mappings = new SparseIntArray();

  public int map(int keyCode) {
    return mappings.get(keyCode, keyCode);
  }

  public int reverseMap(int keyCode) {
    int index = mappings.indexOfValue(keyCode);
    return index < 0 ? keyCode : mappings.keyAt(index);
  }
}
