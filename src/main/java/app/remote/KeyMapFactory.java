/*
 * Chooses one KeyMap implementation for the running device from Build fields and returns a new
 * instance on every call. The hardware and incremental-build checks run first and take precedence.
 * Only when none of them match is Build.MODEL compared against the case labels, exactly and
 * case-sensitively. A model matching no label keeps DefaultKeyMap.
 */
package app.remote;

import app.remote.keymap.AlternateKeyMap;
import app.remote.keymap.BoxKeyMap;
import app.remote.keymap.CompactKeyMap;
import app.remote.keymap.DefaultKeyMap;
import app.remote.keymap.ExtendedKeyMap;
import app.remote.keymap.ExtendedKeyMapB;
import app.remote.keymap.ExtendedStbKeyMap;
import app.remote.keymap.HubKeyMap;
import app.remote.keymap.LegacyKeyMap;
import app.remote.keymap.ReferenceKeyMap;
import app.remote.keymap.SecondaryKeyMap;
import app.remote.keymap.StbExtendedKeyMap;
import app.remote.keymap.StbKeyMap;
import app.remote.keymap.TertiaryKeyMap;

import android.os.Build;

public class KeyMapFactory {

  public KeyMap createKeyMap() {
    // the emulator and two firmware builds use the legacy mapping
    boolean isHubEmulator = "goldfish".equals(Build.HARDWARE);
    // The null check keeps equals from being called on a null INCREMENTAL; each comparison is
    // against one exact string.
    boolean isGeviUs = Build.VERSION.INCREMENTAL != null && Build.VERSION.INCREMENTAL.equals("N8000XXCMB3");
    boolean isHubLegacyAndroid = Build.VERSION.INCREMENTAL != null && Build.VERSION.INCREMENTAL.equals("20120705");
    boolean useLegacyKeyMap = (isHubEmulator || isGeviUs || isHubLegacyAndroid);

    // Set before the branch so the switch needs no default: any unlisted model returns this
    // instance.
    KeyMap map = new DefaultKeyMap();
    if (useLegacyKeyMap) {
      map = new LegacyKeyMap();
    } else {
      // Switching on a String compares with equals, so Build.MODEL must be non-null here or the
      // switch throws NullPointerException.
      switch (Build.MODEL) {

        case "MBX reference board (g02ref)": {
          map = new ReferenceKeyMap();
          break;
        }
        // Labels with no statements fall through to the shared block, so all five models get
        // ExtendedKeyMap.
        case "IM4303":
        case "IM4410":
        case "IM4410VT":
        case "IM4410VTS":
        case "MAG410": {
          map = new ExtendedKeyMap();
          break;
        }
        case "TPM171E":
        case "QM151E":
        case "QM152E":
        case "QM164E":
        case "QM163E":
        case "QM161E":
        case "QV151E": {
          map = new AlternateKeyMap();
          break;
        }
        case "MBX reference board (g18ref)": {
          map = new DefaultKeyMap();
          break;
        }
        case "Play 2":
        case "Hub": {
          map = new HubKeyMap();
          break;
        }

        case "AOSP on p201": {
          map = new TertiaryKeyMap();
          break;
        }

        case "MCM4000": {
          map = new StbKeyMap();
          break;
        }

        case "SN6B6KD_SF001":
        case "AOSP on ST6B5G_EU088_A": {
          map = new StbExtendedKeyMap();
          break;
        }

        case "SH6B7C_SF001": {
          map = new ExtendedStbKeyMap();
          break;
        }

        case "IM4410VM":
          map = new ExtendedKeyMapB();
          break;

        case "Hi3796MV100": {
          map = new BoxKeyMap();
          break;
        }

        case "berlin_bg2_nand": {
          map = new SecondaryKeyMap();
          break;
        }

        case "XS":
        case "MX Enjoy TV BOX": {
          map = new CompactKeyMap();
          break;
        }
      }
    }

    return map;
  }
}
