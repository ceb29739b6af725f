/*
 * Immutable parcelable holding two strings, written as SafeParcelable fields 1 (key) and 2 (value)
 * and read back through StringPairCreator.
 */
package app.identifier;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringPairParcel extends AbstractSafeParcelable {

  public static final Parcelable.Creator<StringPairParcel> CREATOR = new StringPairCreator();
  private final String key;
  private final String value;

  public StringPairParcel(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    int safeStart = SafeParcelWriter.beginObjectHeader(dest);
    // Both writes pass false, so a null key or value is omitted from the parcel instead of written
    // as null; the header wraps both fields.
    SafeParcelWriter.writeString(dest, 1, this.key, false);
    SafeParcelWriter.writeString(dest, 2, this.value, false);
    SafeParcelWriter.finishObjectHeader(dest, safeStart);
  }
}
