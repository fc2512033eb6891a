/*
 * Keeps every downloaded frame mask in one process-wide map keyed by frame number across all
 * clips. It tells a single optional listener each time a mask lands. Writers and readers may run
 * on different threads, hence the concurrent map and the volatile listener.
 */
package tv.soldevik.solo.managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.soldevik.solo.model.CompressedMaskModel;

/**
 * Masks that have arrived, by global frame number. Filled from the download threads.
 */
public class MaskStorageManager {

    public interface OnFrameMaskArriveListener {
        void onFrameMaskArrived(int frameNum);
    }

    private static final MaskStorageManager instance = new MaskStorageManager();

    /**
     * A second mask for the same frame replaces the first and leaves the count unchanged.
     */
    private final Map<Integer, CompressedMaskModel> masks = new ConcurrentHashMap<>();
    private volatile OnFrameMaskArriveListener listener;

    public static MaskStorageManager getInstance() {
        return instance;
    }

    /**
     * The listener is called on the caller's thread.
     */
    public void putMask(int globalFrameNum, CompressedMaskModel mask) {
        masks.put(globalFrameNum, mask);
        // Reading the field once means a listener cleared on another thread between the check and
        // the call cannot cause a null dereference.
        OnFrameMaskArriveListener current = listener;
        if (current != null) {
            current.onFrameMaskArrived(globalFrameNum);
        }
    }

    public CompressedMaskModel getMask(int globalFrameNum) {
        // Null until that frame's mask has arrived.
        return masks.get(globalFrameNum);
    }

    public int getArrivedMasksCount() {
        return masks.size();
    }

    public void setOnFrameMaskArriveListener(OnFrameMaskArriveListener listener) {
        this.listener = listener;
    }

    public void clearOnFrameMaskArriveListener() {
        listener = null;
    }

    public void clear() {
        masks.clear();
    }
}
