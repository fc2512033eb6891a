/*
 * Five source kinds; renaming a constant changes the text that gets logged.
 */
package tv.soldevik.solo.enums;

/**
 * Where a video comes from. The name is what analytics log.
 */
public enum VideoType {
    RECORDED, BACKGROUND, IMPORTED, BUILD_IN, FILTERED
}
