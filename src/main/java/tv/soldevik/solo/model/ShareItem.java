/*
 * Describes one share destination in a selectable list. It stores the destination type, an icon
 * resource ID and the Context used to look up the destination's display label.
 */
package tv.soldevik.solo.model;

import android.content.Context;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.enums.ShareItemType;

public class ShareItem extends SelectableItem {
    private static final String TAG = "ShareItem";
    /**
     * Held for the item's lifetime because getTitle resolves the label string on every call.
     */
    private final Context mContext;
    private final int mIconResID;
    private ShareItemType mItemType;

    public ShareItem(Context context, ShareItemType itemType, int iconResID) {
        this.mContext = context;
        this.mItemType = itemType;
        this.mIconResID = iconResID;
    }

    public ShareItemType getItemType() {
        return mItemType;
    }

    /**
     * Maps each listed type to its localized label string; any type without a case falls through
     * and returns the empty string.
     */
    public String getTitle() {
        String label = "";
        switch (mItemType) {
            case WHATSAPP:
                label = mContext.getString(R.string.share_whatsapp);
                break;
            case SNAPCHAT:
                label = mContext.getString(R.string.snap_chat);
                break;
            case MESSENGER:
                label = mContext.getString(R.string.share_messenger);
                break;
            case FACEBOOK:
                label = mContext.getString(R.string.share_facebook);
                break;
            case INSTAGRAM:
                label = mContext.getString(R.string.share_instagram);
                break;
            case TWITTER:
                label = mContext.getString(R.string.share_twitter);
                break;
            case MUSICALLY:
                label = mContext.getString(R.string.share_musically);
                break;
            case SAVE:
                label = mContext.getString(R.string.share_save);
                break;
        }
        return label;
    }

    public int getDrawableResId() {
        return mIconResID;
    }

    @Override
    public String toString() {
        return "ShareItem " + mItemType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equal items must also pass the superclass comparison and share the same type; the icon
        // ID and Context are not compared.
        if (!super.equals(o)) return false;

        ShareItem shareItem = (ShareItem) o;

        return mItemType == shareItem.mItemType;

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination of the superclass hash with the type's hash, using 0
        // for a null type so it stays consistent with equals.
        int result = super.hashCode();
        result = 31 * result + (mItemType != null ? mItemType.hashCode() : 0);
        return result;
    }
}
