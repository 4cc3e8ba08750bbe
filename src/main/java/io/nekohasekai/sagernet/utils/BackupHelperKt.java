/*
 * Serializes a Parcelable to a URL-safe Base64 string: the object is written into a pooled Parcel,
 * marshalled to bytes and encoded, and the Parcel is returned to the pool by the finally block
 * even if encoding throws.
 */
package io.nekohasekai.sagernet.utils;

import android.os.Parcel;
import android.os.Parcelable;

import moe.landaro.nb4a.utils.Util;

public final class BackupHelperKt {
    static final String toBase64Str(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        try {
            return Util.INSTANCE.b64EncodeUrlSafe(parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }
}
