/*
 * Wraps one frame's compressed mask bytes; the array is stored and returned as given, not copied.
 */
package tv.soldevik.solo.model;

/**
 * One frame's person mask as it came from the server (a PNG, see MaskHelper.decompressMask).
 */
public class CompressedMaskModel {
    private final byte[] compressedBytes;

    public CompressedMaskModel(byte[] compressedBytes) {
        this.compressedBytes = compressedBytes;
    }

    public byte[] getCompressedBytes() {
        return compressedBytes;
    }
}
