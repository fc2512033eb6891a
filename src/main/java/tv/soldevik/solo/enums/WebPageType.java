/*
 * Reordering these constants changes stored ordinals, and so which page gets restored.
 */
package tv.soldevik.solo.enums;

/**
 * Stored by ordinal (WebPageFragment), in the order of the settings list.
 */
public enum WebPageType {
    PRIVACY_POLICY, TERMS_OF_SERVICE, ABOUT
}
