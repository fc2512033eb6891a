/*
 * Jitters each pixel's sample position by a pseudo-random offset, which gives a frosted-glass
 * look. A hash function built from sin and cos of the texture coordinate provides the offsets. The
 * factor uniform sets how far samples move, and the scale uniform changes the pattern. Both are
 * cached on link and resent on each prepareDraw.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class FrozenEffect extends ShaderEffect {

    @Override
    public String getFragmentDeclarations() {
        // fract keeps rand in [0, 1). rnd_scale multiplies the cos term, so changing it reshuffles
        // the noise pattern without changing how far the offsets reach.
        return "uniform highp  float rnd_factor;\n"
                + "uniform highp  float rnd_scale;\n"
                + "const mediump  vec2 v1 = vec2(92.0, 80.0);\n"
                + "const mediump  vec2 v2 = vec2(41.0, 62.0);\n"
                + "//\n"
                + "float rand(vec2 co) {\n"
                + "  return fract(sin(dot(co.xy ,v1)) + cos(dot(co.xy ,v2)) * rnd_scale);\n"
                + "}\n";
    }

    @Override
    public String getFragmentMain(String texture) {
        // Swapping x and y for the second call gives the two axes different noise. The offsets are
        // never negative, so samples move only towards larger coordinates: up to 0.05 of the image
        // with the default factor.
        return "vec2 rnd = vec2(rand(textureCoordinate.xy), rand(textureCoordinate.yx));  \n"
                + "frame = vec4(texture2D(" + texture + ", textureCoordinate + rnd * rnd_factor).rgb, frame.a);\n";
    }

    private int randomFactorLocation;
    private int randomScaleLocation;
    private float randomFactor;
    private float randomScale;

    public FrozenEffect() {
        this(0.05f, 5.1f);
    }

    public FrozenEffect(float factor, float scale) {
        this.randomFactor = factor;
        this.randomScale = scale;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        randomFactorLocation = ShaderUtils.getUniformLocation(program, "rnd_factor");
        randomScaleLocation = ShaderUtils.getUniformLocation(program, "rnd_scale");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setRandomFactor(randomFactor);
        setRandomScale(randomScale);
    }

    public void setRandomFactor(float factor) {
        this.randomFactor = factor;
        setUniformFloat(randomFactorLocation, this.randomFactor);
    }

    public void setRandomScale(float scale) {
        this.randomScale = scale;
        setUniformFloat(randomScaleLocation, this.randomScale);
    }

    @Override
    public void setPercentage(int percentage) {
        // The slider changes only the scale, over 0..10. It alters the noise pattern while the
        // displacement distance stays at randomFactor.
        setRandomScale(percentToValue(percentage, 0f, 10f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(5.1f, 0f, 10f);
    }
}
