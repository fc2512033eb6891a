/*
 * Points a video background at the video folder of the backgrounds server, and checks the bundled
 * video list by title.
 */
package tv.soldevik.solo.model;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.managers.RemoteConfigManager;

/**
 * A background for videos, read by Gson from assets/video_backgrounds.json. Items not bundled
 * are downloaded from the backgrounds server.
 */
public class CustomBGVideoItem extends CustomBGItem {

    public CustomBGVideoItem(String title, String icon, String movie) {
        super(title, icon, movie);
    }

    @Override
    public boolean isAvailableByDefault() {
        return StaticResources.videoBackgroundsContains(title);
    }

    @Override
    public String getUrlToIcon() {
        // Built as base + "video/" + icon + ".png", e.g. icon "sea" gives base + "video/sea.png";
        // no separator is added after the base.
        return RemoteConfigManager.getBackgroundsUrl(SoloApp.getInstance()) + "video/" + icon + ".png";
    }

    @Override
    public String getUrlToMovie() {
        return RemoteConfigManager.getBackgroundsUrl(SoloApp.getInstance()) + "video/" + movie + ".mp4";
    }
}
