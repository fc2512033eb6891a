/*
 * Limits every channel, alpha included, to colorLevels + 1 evenly spaced values. It rounds channel
 * × levels to the nearest integer and divides back. prepareDraw queues the level count before each
 * draw.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PosterizeEffect extends ShaderEffect {

    private int colorLevelsLocation;

    /**
     * Kept as an int but sent to the shader as a float.
     */
    private int colorLevels;

    @Override
    public String getFragmentDeclarations() {
        return "uniform highp float p_colorLevels;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Example with 16 levels: 0.52 × 16 + 0.5 = 8.82, which floors to 8 and gives 0.5.
        return "frame = texture2D(" + textureUniformName +
                ", textureCoordinate);\n" +
                "frame = floor((frame * p_colorLevels) + vec4(0.5)) / p_colorLevels;\n";
    }

    public PosterizeEffect() {
        // The default is 16 levels.
        this(16);
    }

    public PosterizeEffect(int colorLevels) {
        this.colorLevels = colorLevels;
    }

    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        colorLevelsLocation = ShaderUtils.getUniformLocation(program, "p_colorLevels");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setColorLevels(colorLevels);
    }

    public void setColorLevels(final int colorLevels) {
        this.colorLevels = colorLevels;
        // The int is widened to float for glUniform1f.
        setUniformFloat(colorLevelsLocation, colorLevels);
    }

    @Override
    public void setPercentage(int percentage) {
        // 28 × percentage / 100 + 4 is rounded to the nearest level.
        setColorLevels(Math.round(percentToValue(percentage, 4f, 32f)));
    }

    @Override
    public int getDefaultPercentage() {
        // Truncation makes 16 map to 42 percent, which setPercentage rounds back to 16.
        return valueToPercent(16, 4, 32);
    }
}
