package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads back the parcelables of the given kind: 15 is FullSpanItem. */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        checkKind();
        FullSpanItem item = new FullSpanItem();
        item.mPosition = parcel.readInt();
        item.mGapDir = parcel.readInt();
        item.mHasUnwantedGapAfter = parcel.readInt() == 1;
        // A length of 0 stands for a null or empty array; writeIntArray repeats the length.
        int length = parcel.readInt();
        if (length > 0) {
            item.mGapPerSpan = new int[length];
            parcel.readIntArray(item.mGapPerSpan);
        }
        return item;
    }

    @Override
    public Object[] newArray(int size) {
        checkKind();
        return new FullSpanItem[size];
    }

    private void checkKind() {
        if (kind != 15) throw new IllegalStateException("no parcelable of kind " + kind);
    }
}
