/*
 * Rebuilds a StringPairParcel from a SafeParcel-format Parcel, walking field headers up to the end
 * offset the object header gives. Field 1 fills the key and field 2 the value. Any other id is
 * skipped, and either string stays null when its field is absent.
 */
package app.identifier;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back what StringPairParcel.writeToParcel wrote: field 1 the key, field 2 the value.
 */
public final class StringPairCreator implements Parcelable.Creator<StringPairParcel> {

  @Override
  public StringPairParcel createFromParcel(Parcel source) {
    int end = SafeParcelReader.validateObjectHeader(source);
    String key = null;
    String value = null;
    while (source.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(source);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          key = SafeParcelReader.createString(source, header);
          break;
        case 2:
          value = SafeParcelReader.createString(source, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(source, header);
      }
    }
    // ensureAtEnd checks that the reads stopped exactly at the end offset, so an overlong last
    // field is caught here.
    SafeParcelReader.ensureAtEnd(source, end);
    return new StringPairParcel(key, value);
  }

  @Override
  public StringPairParcel[] newArray(int size) {
    return new StringPairParcel[size];
  }
}
