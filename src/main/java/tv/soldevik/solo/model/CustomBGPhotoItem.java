/*
 * Points a photo background at the photo folder of the backgrounds server, and checks the bundled
 * photo list by title.
 */
package tv.soldevik.solo.model;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.managers.RemoteConfigManager;

/**
 * A background for photos, read by Gson from assets/photo_backgrounds.json. Items not bundled
 * are downloaded from the backgrounds server.
 */
public class CustomBGPhotoItem extends CustomBGItem {

    public CustomBGPhotoItem(String title, String icon, String movie) {
        super(title, icon, movie);
    }

    @Override
    public boolean isAvailableByDefault() {
        return StaticResources.photoBackgroundsContains(title);
    }

    @Override
    public String getUrlToIcon() {
        // Built as base + "photo/" + icon + ".png", e.g. icon "sea" gives base + "photo/sea.png";
        // no separator is added after the base.
        return RemoteConfigManager.getBackgroundsUrl(SoloApp.getInstance()) + "photo/" + icon + ".png";
    }

    @Override
    public String getUrlToMovie() {
        return RemoteConfigManager.getBackgroundsUrl(SoloApp.getInstance()) + "photo/" + movie + ".mp4";
    }
}
