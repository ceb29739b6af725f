/*
 * Rebuilds a NamedCountParcel from a SafeParcel-format Parcel by reading field headers up to the
 * object's end. An unknown field id is skipped rather than failing. A field missing from the
 * parcel keeps its default: null for the name, 0 for the count.
 */
package app.identifier;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back what NamedCountParcel.writeToParcel wrote: field 1 the name, field 2 the count.
 */
public final class NamedCountCreator implements Parcelable.Creator<NamedCountParcel> {

  @Override
  public NamedCountParcel createFromParcel(Parcel source) {
    // validateObjectHeader returns the offset where this object's data ends, and the loop reads
    // headers until dataPosition reaches it.
    int end = SafeParcelReader.validateObjectHeader(source);
    String name = null;
    int count = 0;
    while (source.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(source);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          name = SafeParcelReader.createString(source, header);
          break;
        case 2:
          count = SafeParcelReader.readInt(source, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(source, header);
      }
    }
    SafeParcelReader.ensureAtEnd(source, end);
    return new NamedCountParcel(name, count);
  }

  @Override
  public NamedCountParcel[] newArray(int size) {
    return new NamedCountParcel[size];
  }
}
