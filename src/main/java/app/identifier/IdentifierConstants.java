/*
 * Holds a Play services Feature named app_set_id at version 1, plus a one-element array containing
 * only that feature.
 */
package app.identifier;

import com.google.android.gms.common.Feature;

public abstract class IdentifierConstants {
  public static final Feature appSetIdFeature;
  public static final Feature[] features;

  static {
    appSetIdFeature = new Feature("app_set_id", 1L);
    features = new Feature[] {appSetIdFeature};
  }
}
