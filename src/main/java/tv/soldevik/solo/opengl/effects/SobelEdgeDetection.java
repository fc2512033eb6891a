/*
 * Builds a Sobel edge filter as GLSL fragment source. The 3x3 sampling parent supplies the eight
 * neighbour coordinates, and each pixel becomes an opaque grey value equal to its gradient
 * magnitude. The single control percentage becomes a line size between 0 and 5 through the
 * parent's helpers.
 */
package tv.soldevik.solo.opengl.effects;

public class SobelEdgeDetection extends Image3x3TextureSamplingEffect{

    @Override
    public String getFragmentDeclarations() {
        // GLSL pairs varyings with the vertex stage by name, so these names must match what that
        // stage writes. The centre pixel is not sampled because the Sobel kernel gives it weight
        // zero.
        return "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 topLeftTextureCoordinate;\n" +
                "varying vec2 topRightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying vec2 bottomLeftTextureCoordinate;\n" +
                "varying vec2 bottomRightTextureCoordinate;\n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // Only red is read, so colour input is judged by its red channel alone. sobel_h is the
        // bottom row minus the top row, weighted 1,2,1, and sobel_v is the right column minus the
        // left column. Example: a flat patch gives 0 and 0, so black. A top row of 0 with middle
        // and bottom rows of 1 gives sobel_h = 4, sobel_v = 0 and a magnitude of 4, so strong
        // edges exceed 1.
        return  "float bottomLeftIntensity = texture2D(" + inputFrame + ", bottomLeftTextureCoordinate).r;\n" +
                "float topRightIntensity = texture2D(" + inputFrame + ", topRightTextureCoordinate).r;\n" +
                "float topLeftIntensity = texture2D(" + inputFrame + ", topLeftTextureCoordinate).r;\n" +
                "float bottomRightIntensity = texture2D(" + inputFrame + ", bottomRightTextureCoordinate).r;\n" +
                "float leftIntensity = texture2D(" + inputFrame + ", leftTextureCoordinate).r;\n" +
                "float rightIntensity = texture2D(" + inputFrame + ", rightTextureCoordinate).r;\n" +
                "float bottomIntensity = texture2D(" + inputFrame + ", bottomTextureCoordinate).r;\n" +
                "float topIntensity = texture2D(" + inputFrame + ", topTextureCoordinate).r;\n" +
                "float sobel_h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                "float sobel_v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                "//\n" +
                "float sobelMag = length(vec2(sobel_h, sobel_v));\n" +
                "//\n" +
                "frame = vec4(vec3(sobelMag), 1.);\n";
    }

    @Override
    public void setPercentage(int percentage) {
        setLineSize(percentToValue(percentage, 0f, 5f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(1f, 0f, 5f);
    }
}
