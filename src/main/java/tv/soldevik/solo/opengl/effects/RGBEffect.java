/*
 * Multiplies red, green and blue by three separate factors and leaves alpha as sampled. Each
 * setter stores its factor and queues the uniform, and prepareDraw replays all three before each
 * draw. The percentage control drives only green.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class RGBEffect extends ShaderEffect {
    private int redLocation;

    private int greenLocation;

    private int blueLocation;

    private float red;

    private float green;

    private float blue;

    @Override
    public String getFragmentDeclarations() {
        return "uniform highp float rgb_red;\n" +
                "uniform highp float rgb_green;\n" +
                "uniform highp float rgb_blue;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Example: red 0.4 with rgb_red 0.5 gives 0.2; a factor above 1 raises the channel.
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "frame = vec4(frame.r * rgb_red, frame.g * rgb_green, frame.b * rgb_blue, frame.a);\n";
    }

    public RGBEffect() {
        // With all three factors at 1 the image is unchanged.
        this(1.0f, 1.0f, 1.0f);
    }

    public RGBEffect(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);

        redLocation = ShaderUtils.getUniformLocation(program, "rgb_red");
        greenLocation = ShaderUtils.getUniformLocation(program, "rgb_green");
        blueLocation = ShaderUtils.getUniformLocation(program, "rgb_blue");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        // Factors stored before the program was linked reach the shader here.
        setRed(red);
        setGreen(green);
        setBlue(blue);
    }

    public void setRed(final float red) {
        this.red = red;
        setUniformFloat(redLocation, this.red);
    }

    public void setGreen(final float green) {
        this.green = green;
        setUniformFloat(greenLocation, this.green);
    }

    public void setBlue(final float blue) {
        this.blue = blue;
        setUniformFloat(blueLocation, this.blue);
    }


    @Override
    public void setPercentage(int percentage) {
        // Only green follows the percentage: 0–100 percent maps onto 0 to 2, so 50 percent leaves
        // green unchanged.
        setGreen(percentToValue(percentage, 0f, 2f));
    }

    @Override
    public int getDefaultPercentage() {
        // A factor of 1 corresponds to 50 percent.
        return valueToPercent(1f, 0f, 2f);
    }
}
