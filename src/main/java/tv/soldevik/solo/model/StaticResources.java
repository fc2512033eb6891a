/*
 * Catalogues the built-in photo and video backgrounds by short title key. Both tables are filled
 * once in the static initializer, which Java completes before any static method can run. Callers
 * only ask whether a title belongs to one of the tables; the resource IDs stored with each key are
 * not exposed here.
 */
package tv.soldevik.solo.model;

import java.util.HashMap;

import tv.soldevik.ioijie.solo.R;

public class StaticResources {
    /**
     * Ten photo entries, each pairing a drawable preview with a raw movie resource.
     */
    private static HashMap <String, BuildInBGItem> mPhotoBackgrounds = new HashMap<>();
    /**
     * Six video entries, with the same layout as the photo table.
     */
    private static HashMap <String, BuildInBGItem> mVideoBackgrounds = new HashMap<>();

    static {
        mPhotoBackgrounds.put("NYC", new BuildInBGItem(R.drawable.photo_bg_icon_new_york_buildings, R.raw.photo_bg_movie_new_york_buildings));
        mPhotoBackgrounds.put("EIFFEL", new BuildInBGItem(R.drawable.photo_bg_icon_eiffel, R.raw.photo_bg_movie_eiffel));
        mPhotoBackgrounds.put("FIELD", new BuildInBGItem(R.drawable.photo_bg_icon_field, R.raw.photo_bg_movie_field));
        mPhotoBackgrounds.put("AURORA", new BuildInBGItem(R.drawable.photo_bg_icon_radiance, R.raw.photo_bg_movie_radiance));
        mPhotoBackgrounds.put("STARS", new BuildInBGItem(R.drawable.photo_bg_icon_night_sky, R.raw.photo_bg_movie_night_sky));
        mPhotoBackgrounds.put("SUNSET", new BuildInBGItem(R.drawable.photo_bg_icon_sunset_bridge, R.raw.photo_bg_movie_sunset_bridge));
        mPhotoBackgrounds.put("SF", new BuildInBGItem(R.drawable.photo_bg_icon_bridge, R.raw.photo_bg_movie_bridge));
        // SPIRAL appears in both tables with the same preview drawable but a different raw movie
        // for photo and video mode.
        mPhotoBackgrounds.put("SPIRAL", new BuildInBGItem(R.drawable.bg_icon_spiral, R.raw.photo_bg_movie_spiral));
        mPhotoBackgrounds.put("BEACH", new BuildInBGItem(R.drawable.photo_bg_icon_sea_nature_beach, R.raw.photo_bg_movie_sea_nature_beach));
        mPhotoBackgrounds.put("OCEAN", new BuildInBGItem(R.drawable.photo_bg_icon_ocean, R.raw.photo_bg_movie_ocean));

        mVideoBackgrounds.put("AQUA", new BuildInBGItem(R.drawable.bg_icon_aqua, R.raw.bg_movie_aqua));
        mVideoBackgrounds.put("SPIRAL", new BuildInBGItem(R.drawable.bg_icon_spiral, R.raw.bg_movie_spiral));
        mVideoBackgrounds.put("FIRE", new BuildInBGItem(R.drawable.bg_icon_fire, R.raw.bg_movie_fire));
        mVideoBackgrounds.put("WAVE", new BuildInBGItem(R.drawable.bg_icon_wave, R.raw.bg_movie_wave));
        mVideoBackgrounds.put("MNTN", new BuildInBGItem(R.drawable.bg_icon_mountain_top, R.raw.bg_movie_mountain_top));
        mVideoBackgrounds.put("BEAMS", new BuildInBGItem(R.drawable.bg_icon_beams, R.raw.bg_movie_beams));
    }

    /**
     * Lookup is an exact, case-sensitive key match, so "nyc" is not found while "NYC" is.
     */
    public static boolean photoBackgroundsContains(String title) {
        return mPhotoBackgrounds.containsKey(title);
    }

    public static boolean videoBackgroundsContains(String title) {
        return mVideoBackgrounds.containsKey(title);
    }

    /**
     * Holds the preview drawable ID and the background movie raw ID for one built-in entry.
     */
    private static class BuildInBGItem {
        int previewID;
        int backgroundID;

        public BuildInBGItem(int previewID, int backgroundID) {
            this.previewID = previewID;
            this.backgroundID = backgroundID;
        }
    }
}
