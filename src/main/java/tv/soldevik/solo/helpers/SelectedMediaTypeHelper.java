/*
 * A static flag that stays false until setPhoto(true), so video is the default; isVideo is its
 * negation.
 */
package tv.soldevik.solo.helpers;

/**
 * Whether the session works on a photo or a video; one flag for the whole app.
 */
public class SelectedMediaTypeHelper {
    private static boolean photo;

    public static void setPhoto(boolean isPhoto) {
        photo = isPhoto;
    }

    public static boolean isPhotoSelected() {
        return photo;
    }

    public static boolean isVideo() {
        return !photo;
    }
}
