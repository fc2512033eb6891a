/*
 * Maps a ShareItemType to the helper that performs that kind of share, passing each the same
 * context and file path. Callers get a BaseShareHelper and work only through its methods, so
 * adding a target means one new helper class and one case here.
 */
package tv.soldevik.solo.socials;

import android.content.Context;

import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.socials.helpers.BaseShareHelper;
import tv.soldevik.solo.socials.helpers.FacebookShareHelper;
import tv.soldevik.solo.socials.helpers.InstagramShareHelper;
import tv.soldevik.solo.socials.helpers.MessengerShareHelper;
import tv.soldevik.solo.socials.helpers.MusicallyShareHelper;
import tv.soldevik.solo.socials.helpers.SaveToDiskShareHelper;
import tv.soldevik.solo.socials.helpers.SnapChatShareHelper;
import tv.soldevik.solo.socials.helpers.TwitterShareHelper;
import tv.soldevik.solo.socials.helpers.WhatsAppShareHelper;

public class ShareFactory {

    public static BaseShareHelper create(ShareItemType itemType, Context context, String fileName) {
        final BaseShareHelper helper;
        // A null itemType makes the switch throw NullPointerException.
        switch (itemType) {
            case FACEBOOK:
                helper = new FacebookShareHelper(context, fileName);
                break;
            case MESSENGER:
                helper = new MessengerShareHelper(context, fileName);
                break;
            case MUSICALLY:
                helper = new MusicallyShareHelper(context, fileName);
                break;
            case INSTAGRAM:
                helper = new InstagramShareHelper(context, fileName);
                break;
            case WHATSAPP:
                helper = new WhatsAppShareHelper(context, fileName);
                break;
            case TWITTER:
                helper = new TwitterShareHelper(context, fileName);
                break;
            case SNAPCHAT:
                helper = new SnapChatShareHelper(context, fileName);
                break;
            // SAVE and any type without its own case fall here, so this method never returns null.
            default:
                helper = new SaveToDiskShareHelper(context, fileName);
                break;
        }

        return helper;
    }

}
