/*
 * A plain enum of two constants, with no fields or methods of its own.
 */
package tv.soldevik.solo.enums;

/**
 * Why MediaPickActivity is opened: to import the subject clip or to upload a custom background.
 */
public enum MediaPickType {
    IMPORT, UPLOAD
}
