/*
 * Keeps one SegmentationLogModel per file UUID in a static map shared by all callers. create
 * stores a new model and replaces any earlier one for that UUID. get returns the stored model, or
 * for an unknown UUID a fresh model with isPhoto false that is not stored, so changes to it are
 * not kept.
 */
package tv.soldevik.solo.helpers.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tv.soldevik.solo.model.SegmentationLogModel;

public class SegmentationLogHelper {

    private static final Map<UUID, SegmentationLogModel> models = new HashMap<>();

    public static SegmentationLogModel create(boolean isPhoto, UUID fileUUID) {
        SegmentationLogModel logModel = new SegmentationLogModel(isPhoto, fileUUID);
        models.put(fileUUID, logModel);
        return logModel;
    }

    public static SegmentationLogModel get(UUID fileUUID) {
        return models.containsKey(fileUUID) ? models.get(fileUUID) : new SegmentationLogModel(false, fileUUID);
    }
}
