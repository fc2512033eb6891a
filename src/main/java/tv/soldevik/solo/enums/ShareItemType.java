/*
 * Each constant names one share item, and declaration order fixes its ordinal.
 */
package tv.soldevik.solo.enums;

public enum ShareItemType {
    FACEBOOK, MESSENGER, SNAPCHAT, MUSICALLY, INSTAGRAM, WHATSAPP, TWITTER, SAVE
}
