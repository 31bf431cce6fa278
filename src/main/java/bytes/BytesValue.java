/*
 * Holds a copied byte array with value semantics: equals and hashCode use its contents, not
 * identity.
 */
package bytes;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

import ocr.HexFormatter;

public final class BytesValue {
    public final byte[] data;

    /**
     * Copies the first len bytes, so later writes to the caller's array don't show here; a len
     * above data.length makes arraycopy throw.
     */
    public BytesValue(byte[] data, int len) {
        this.data = new byte[len];
        System.arraycopy(data, 0, this.data, 0, len);
    }

    public static BytesValue wrap(byte[] data) {
        if (data == null) throw new NullPointerException("data must be non-null");
        return new BytesValue(data, data.length);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof BytesValue)) return false;
        BytesValue that = (BytesValue)o;
        return Arrays.equals(that.data, this.data);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public final String toString() {
        return "Bytes(" + ArraysKt.joinToString(data, "", "", "", -1, "...", HexFormatter.INSTANCE) + ")";
    }
}
