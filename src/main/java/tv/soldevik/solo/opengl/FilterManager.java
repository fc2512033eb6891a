/*
 * Turns a FilterType into a new ShaderEffect and into short text labels, using stateless static
 * switches. createEffect builds the effect object. getFilterName gives the label for one filter.
 * getFilterLabel either returns the label for one side or names a portrait and background pair
 * through getCombinedLabel. The methods share no state and can be called in any order. Effect
 * creation and labels live in separate switches, so a new FilterType value must be added to both,
 * or it falls back to NoEffect and an empty name.
 */
package tv.soldevik.solo.opengl;

import tv.soldevik.solo.opengl.effects.BrightnessEffect;
import tv.soldevik.solo.opengl.effects.BulgeEffect;
import tv.soldevik.solo.opengl.effects.CGAColorspaceEffect;
import tv.soldevik.solo.opengl.effects.ContrastEffect;
import tv.soldevik.solo.opengl.effects.CrossStitchEffect;
import tv.soldevik.solo.opengl.effects.CrosshatchEffect;
import tv.soldevik.solo.opengl.effects.EmbossEffect;
import tv.soldevik.solo.opengl.effects.ExposureEffect;
import tv.soldevik.solo.opengl.effects.FalseColorEffect;
import tv.soldevik.solo.opengl.effects.FishEyeEffect;
import tv.soldevik.solo.opengl.effects.FrozenEffect;
import tv.soldevik.solo.opengl.effects.GaussianBlurEffect;
import tv.soldevik.solo.opengl.effects.GlassSphereEffect;
import tv.soldevik.solo.opengl.effects.GreyScaleEffect;
import tv.soldevik.solo.opengl.effects.HazeEffect;
import tv.soldevik.solo.opengl.effects.HighLightShadowEffect;
import tv.soldevik.solo.opengl.effects.HueEffect;
import tv.soldevik.solo.opengl.effects.InvertColorsEffect;
import tv.soldevik.solo.opengl.effects.LevelsEffect;
import tv.soldevik.solo.opengl.effects.MonochromeEffect;
import tv.soldevik.solo.opengl.effects.MotionBlurEffect;
import tv.soldevik.solo.opengl.effects.NoEffect;
import tv.soldevik.solo.opengl.effects.PinchDistortionEffect;
import tv.soldevik.solo.opengl.effects.PixellateEffect;
import tv.soldevik.solo.opengl.effects.PolarPixelateEffect;
import tv.soldevik.solo.opengl.effects.PolkaDotEffect;
import tv.soldevik.solo.opengl.effects.PosterizeEffect;
import tv.soldevik.solo.opengl.effects.RGBEffect;
import tv.soldevik.solo.opengl.effects.SaturationEffect;
import tv.soldevik.solo.opengl.effects.SepiaEffect;
import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.opengl.effects.SketchEffect;
import tv.soldevik.solo.opengl.effects.SobelEdgeDetection;
import tv.soldevik.solo.opengl.effects.StretchDistortionEffect;
import tv.soldevik.solo.opengl.effects.SwirlEffect;
import tv.soldevik.solo.opengl.effects.ThermalEffect;
import tv.soldevik.solo.opengl.effects.ThresholdEdgeDetectionEffect;
import tv.soldevik.solo.opengl.effects.ToonEffect;
import tv.soldevik.solo.opengl.effects.Transform3DEffect;
import tv.soldevik.solo.opengl.effects.VignetteEffect;
import tv.soldevik.solo.opengl.effects.WhiteBalanceEffect;

/**
 * Has only static methods and no fields, so callers never need an instance.
 */
public class FilterManager {
    /**
     * Builds a new object on every call, so two calls with the same type give two distinct
     * effects. Whether those objects compare equal depends on ShaderEffect.equals, which
     * composeFragmentShader uses to choose between a single and a dual shader.
     */
    public static ShaderEffect createEffect(FilterType filterType) {
        // Switching on an enum dereferences it, so a null filterType throws NullPointerException
        // here instead of reaching the default branch.
        switch (filterType) {
            case NORMAL:
                return new NoEffect();
            case SEPIA:
                return new SepiaEffect();
            case INVERT_COLOR:
                return new InvertColorsEffect();
            case GRAY_SCALE:
                return new GreyScaleEffect();
            case HUE:
                return new HueEffect();
            case FALSE:
                return new FalseColorEffect();
            case BULGE:
                return new BulgeEffect();
            case SOBEL_EDGE_DETECTION:
                return new SobelEdgeDetection();
            case GLASS_SPHERE:
                return new GlassSphereEffect();
            case TOON:
                return new ToonEffect();
            case POSTERIZE:
                return new PosterizeEffect();
            case HAZE:
                return new HazeEffect();
            case LEVELS:
                return new LevelsEffect();
            case VIGNETTE:
                return new VignetteEffect();
            case MONOCHROME:
                return new MonochromeEffect();
            case SKETCH:
                return new SketchEffect();
            case EMBOSS:
                return new EmbossEffect();
            case PIXELLATE:
                return new PixellateEffect();
            case FROZEN:
                return new FrozenEffect();
            case CONTRAST:
                return new ContrastEffect();
            case THERMAL:
                return new ThermalEffect();
            case BRIGHTNESS:
                return new BrightnessEffect();
            case EXPOSURE:
                return new ExposureEffect();
            case CGA:
                return new CGAColorspaceEffect();
            case SWIRL:
                return new SwirlEffect();
            case CROSSHATCH:
                return new CrosshatchEffect();
            case CROSSSTITCH:
                return new CrossStitchEffect();
            case GAUS_BLUR:
                return new GaussianBlurEffect();
            case WHITE_BALANCE:
                return new WhiteBalanceEffect();
            case HIGHLIGHT_SHADOW:
                return new HighLightShadowEffect();
            case SATURATION:
                return new SaturationEffect();
            case THRESHOLD_EDGE_DETECTION:
                return new ThresholdEdgeDetectionEffect();
            case FISH_EYE:
                return new FishEyeEffect();
            case POLAR_PIXEL:
                return new PolarPixelateEffect();
            case POLKA_DOT:
                return new PolkaDotEffect();
            case TRANSFORM_3D:
                return new Transform3DEffect();
            case RGB:
                return new RGBEffect();
            case PINCH:
                return new PinchDistortionEffect();
            case STRETCH:
                return new StretchDistortionEffect();
            case MOTION_BLUR:
                return new MotionBlurEffect();
            // Catches every constant without a case above, including BLUR. getFilterName names
            // BLUR, but BLUR has no effect of its own here, so it renders as NoEffect, the same as
            // NORMAL.
            default:
                return new NoEffect();
        }
    }

    /**
     * Maps a filter to its label text. The strings mix title case and upper case and are often
     * shorter than the constant name, so code that compares labels has to use these exact values
     * rather than FilterType.name().
     */
    public static String getFilterName(FilterType filterType) {
        // As in createEffect, a null filterType throws NullPointerException at this switch.
        switch (filterType) {
            case NORMAL:
                return "Normal";
            case SEPIA:
                return "Sepia";
            case INVERT_COLOR:
                // A label is not derived from the enum name: INVERT_COLOR yields "COLOR" and
                // CROSSSTITCH yields "STITCH", so no rule computes one from the other.
                return "COLOR";
            case GRAY_SCALE:
                return "GRAYSCALE";
            case HUE:
                return "Hue";
            case FALSE:
                return "False";
            case BULGE:
                return "Bulge";
            case SOBEL_EDGE_DETECTION:
                return "SOBEL";
            // BLUR has a label here even though createEffect has no case for it.
            case BLUR:
                return "Blur";
            case GLASS_SPHERE:
                return "GLASS";
            case TOON:
                return "TOON";
            case POSTERIZE:
                return "Posteriz";
            case HAZE:
                return "Haze";
            case LEVELS:
                return "Levels";
            case VIGNETTE:
                return "Vignette";
            case MONOCHROME:
                return "MONOCHROME";
            case SKETCH:
                return "SKETCH";
            case EMBOSS:
                return "Emboss";
            case PIXELLATE:
                return "Pixellate";
            case FROZEN:
                return "Frozen";
            case CONTRAST:
                return "Contrast";
            case THERMAL:
                return "THERMAL";
            case BRIGHTNESS:
                return "BRIGHTNESS";
            case EXPOSURE:
                return "EXPOSURE";
            case CGA:
                return "CGA";
            case SWIRL:
                return "SWIRL";
            case CROSSHATCH:
                return "CROSSHATCH";
            case CROSSSTITCH:
                return "STITCH";
            case GAUS_BLUR:
                return "GAUSS";
            case WHITE_BALANCE:
                return "WHITE";
            case HIGHLIGHT_SHADOW:
                return "HIGHLIGHT";
            case SATURATION:
                return "SATURATION";
            case THRESHOLD_EDGE_DETECTION:
                return "THRESHOLD_EDGE";
            case FISH_EYE:
                return "FISH_EYE";
            case POLAR_PIXEL:
                return "POLAR";
            case POLKA_DOT:
                return "POLKA";
            case TRANSFORM_3D:
                return "TRANSFORM";
            case RGB:
                return "RGB";
            case PINCH:
                return "Pinch";
            case STRETCH:
                return "STRETCH";
            case MOTION_BLUR:
                return "MOTION";
        }

        // Reached only for a constant with no case above, since every listed case returns. The
        // switch has no default, so a new FilterType value quietly gets an empty label until a
        // case is added.
        return "";
    }

    /**
     * category decides which label is shown. 0 and 2 both use portraitFilter, 1 uses
     * backgroundFilter, 3 names the pair, and any other value returns "". Cases 0 to 2 throw on a
     * null filter for the side they read; case 3 does not.
     */
    public static String getFilterLabel(FilterType portraitFilter, FilterType backgroundFilter, int category) {
        switch (category) {
            case 0:
                return getFilterName(portraitFilter);
            case 1:
                return getFilterName(backgroundFilter);
            case 2:
                return getFilterName(portraitFilter);
            case 3:
                return getCombinedLabel(portraitFilter, backgroundFilter);
            default:
                return "";
        }
    }

    /**
     * Looks up a fixed name for an exact portrait and background pair. It tests the pairs from top
     * to bottom and returns the first match. Comparison uses ==, so null arguments simply fail
     * every test and yield "".
     */
    private static String getCombinedLabel(FilterType portraitFilter, FilterType backgroundFilter) {
        // Only NORMAL on both sides gives "NORMAL". NORMAL paired with a background not listed
        // below falls through to "".
        if (portraitFilter == FilterType.NORMAL && backgroundFilter == FilterType.NORMAL) {
            return "NORMAL";
        } else if (portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.HUE) {
            return "SWELL";
        } else if (portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.TOON) {
            return "DUKE";
        } else if (portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.MONOCHROME) {
            return "RUSTY";
        } else if (portraitFilter == FilterType.SEPIA && backgroundFilter == FilterType.POLKA_DOT) {
            // The name depends on both sides, not on the background alone. SEPIA with POLKA_DOT
            // and TOON with POLKA_DOT are separate pairs with different names.
            return "ABIG";
        } else if (portraitFilter == FilterType.HUE && backgroundFilter == FilterType.GRAY_SCALE) {
            return "WAVE";
        } else if (portraitFilter == FilterType.CGA && backgroundFilter == FilterType.POLAR_PIXEL) {
            return "COCO";
        } else if (portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.SKETCH) {
            return "ROXY";
        } else if (portraitFilter == FilterType.NORMAL && backgroundFilter == FilterType.SOBEL_EDGE_DETECTION) {
            return "COWA";
        } else if (portraitFilter == FilterType.SOBEL_EDGE_DETECTION && backgroundFilter == FilterType.PIXELLATE) {
            return "XTRM";
        } else if (portraitFilter == FilterType.VIGNETTE && backgroundFilter == FilterType.VIGNETTE) {
            return "SANTA";
        } else if (portraitFilter == FilterType.CROSSHATCH && backgroundFilter == FilterType.VIGNETTE) {
            return "SLATER";
        } else if (portraitFilter == FilterType.MONOCHROME && backgroundFilter == FilterType.MOTION_BLUR) {
            return "OCEAN";
        } else if (portraitFilter == FilterType.TOON && backgroundFilter == FilterType.POLKA_DOT) {
            return "EPIC";
        } else if (portraitFilter == FilterType.PIXELLATE && backgroundFilter == FilterType.SATURATION) {
            return "GLASSY";
        } else if (portraitFilter == FilterType.POLAR_PIXEL && backgroundFilter == FilterType.TOON) {
            return "WAHINE";
        } else if (portraitFilter == FilterType.NORMAL && backgroundFilter == FilterType.SEPIA) {
            return "COOK";
        } else if (portraitFilter == FilterType.INVERT_COLOR && backgroundFilter == FilterType.SATURATION) {
            return "SWITCH";
        } else if (portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.SOBEL_EDGE_DETECTION) {
            return "AKAW";
        } else if (portraitFilter == FilterType.SKETCH && backgroundFilter == FilterType.TOON) {
            return "RAD";
        } else if (portraitFilter == FilterType.SKETCH && backgroundFilter == FilterType.PIXELLATE) {
            return "SHAKA";
        } else if (portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.PIXELLATE) {
            return "DAMKA";
        } else if (portraitFilter == FilterType.THERMAL && backgroundFilter == FilterType.HUE) {
            return "PIPE";
        }
        // A pair not listed above, such as SEPIA with SEPIA, gets an empty string. getFilterLabel
        // also returns "" for an unknown category, so callers cannot tell the two cases apart from
        // the result.
        return "";
    }
}
