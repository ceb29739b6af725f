/*
 * Immutable parcelable pairing a string with an int. It is written as a SafeParcelable object with
 * the name as field 1 and the count as field 2, and read back through NamedCountCreator.
 */
package app.identifier;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamedCountParcel extends AbstractSafeParcelable {

  public static final Parcelable.Creator<NamedCountParcel> CREATOR = new NamedCountCreator();
  private final String name;
  private final int count;

  public NamedCountParcel(String name, int count) {
    this.name = name;
    this.count = count;
  }

  public final String getName() {
    return this.name;
  }

  public final int getCount() {
    return this.count;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    // beginObjectHeader reserves a header whose length finishObjectHeader fills in, so both fields
    // must be written between the two calls.
    int headerStart = SafeParcelWriter.beginObjectHeader(dest);
    // With false, a null name is left out of the parcel rather than written as an explicit null.
    SafeParcelWriter.writeString(dest, 1, this.name, false);
    SafeParcelWriter.writeInt(dest, 2, this.count);
    SafeParcelWriter.finishObjectHeader(dest, headerStart);
  }

}
