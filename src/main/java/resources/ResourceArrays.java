package resources;

import android.content.Context;
import android.content.res.TypedArray;

public final class ResourceArrays {

    /** The resource id at the given index of a typed array. */
    public static int resourceIdAt(Context context, int arrayId, int index) {
        final TypedArray array = context.getResources().obtainTypedArray(arrayId);
        try {
            return array.getResourceId(index, 0);
        } finally {
            array.recycle();
        }
    }
}
