/*
 * Parcelable record of a full-span item's position, gap direction, unwanted-gap flag and per-span
 * gap array, with a readable toString.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class FullSpanItem implements Parcelable {
    public static final Parcelable.Creator<FullSpanItem> CREATOR = new ParcelCreator(15);

    public int mPosition;
    public int mGapDir;
    public boolean mHasUnwantedGapAfter;
    public int[] mGapPerSpan;

    @Override
    public final String toString() {
        return "FullSpanItem{" +
                "mPosition=" + this.mPosition +
                ", mGapDir=" + this.mGapDir +
                ", mHasUnwantedGapAfter=" + this.mHasUnwantedGapAfter +
                ", mGapPerSpan=" + Arrays.toString(this.mGapPerSpan) +
                '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.mPosition);
        parcel.writeInt(this.mGapDir);
        parcel.writeInt(this.mHasUnwantedGapAfter ? 1 : 0);
        int[] gapPerSpan = this.mGapPerSpan;
        // Null and empty arrays are both written as a single 0, so a reader cannot tell them
        // apart; a non-empty array writes its length here, then writeIntArray writes its own
        // length prefix before the values.
        if (gapPerSpan != null && gapPerSpan.length > 0) {
            parcel.writeInt(gapPerSpan.length);
            parcel.writeIntArray(this.mGapPerSpan);
        } else {
            parcel.writeInt(0);
        }
    }
}
