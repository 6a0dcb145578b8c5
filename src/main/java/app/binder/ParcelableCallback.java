/*
 * A Parcelable whose parcel form is a single strong binder: writeToParcel wraps this object in a
 * CallbackStub on first use and writes that stub's binder, while onResult is an empty hook for
 * subclasses.
 */
package app.binder;

import parcel.IndexedCreator;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableCallback implements Parcelable {
  public static final Creator<ParcelableCallback> CREATOR = new IndexedCreator(5);

  public BinderInterface callback;

  public void onResult(int resultCode, Bundle resultExtras) {}

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Locking on this keeps two concurrent writes from creating two different stubs.
    synchronized(this) {
      // the binder is created lazily on first write
      if(this.callback == null) {
        this.callback = new CallbackStub(this);
      }
      parcel.writeStrongBinder(this.callback.asBinder());
    }
  }
}
