/*
 * Reduces each pixel to the nearest of four fixed colours: black, white, cyan and magenta.
 * Nearness is measured as the Euclidean distance in RGBA. The class has no uniforms or state of
 * its own, so it only supplies shader text to the base ShaderEffect.
 */
package tv.soldevik.solo.opengl.effects;

public class CGAColorspaceEffect extends ShaderEffect {

  @Override
  public String getFragmentDeclarations() {
    return "const highp vec4 colorCyan = vec4(85.0 / 255.0, 1.0, 1.0, 1.0);\n"
        + "const highp vec4 colorMagenta = vec4(1.0, 85.0 / 255.0, 1.0, 1.0);\n"
        + "const highp vec4 colorWhite = vec4(1.0, 1.0, 1.0, 1.0);\n"
        + "const highp vec4 colorBlack = vec4(0.0, 0.0, 0.0, 1.0);\n"
        + "const highp vec2 sampleDivisor = vec2(1.0 / 200.0, 1.0 / 320.0);\n";
  }

  @Override
  public String getFragmentMain(String texture) {
    // The nearest palette colour wins, and the if-chain breaks ties in the order black, white,
    // cyan, magenta. Because every palette colour has alpha 1, a fully opaque mid-grey (0.5, 0.5,
    // 0.5, 1) is equally far from black and white and becomes black. The output is always opaque.
    return "frame = texture2D(" + texture + ", textureCoordinate);\n"
        + "highp vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor);\n"
        + "highp float blackDistance = distance(frame, colorBlack);\n"
        + "highp float whiteDistance = distance(frame, colorWhite);\n"
        + "highp float magentaDistance = distance(frame, colorMagenta);\n"
        + "highp float cyanDistance = distance(frame, colorCyan);\n"
        + "//\n"
        + "mediump vec4 finalColor;\n"
        + "//\n"
        + "highp float colorDistance = min(magentaDistance, cyanDistance);\n"
        + "colorDistance = min(colorDistance, whiteDistance);\n"
        + "colorDistance = min(colorDistance, blackDistance); \n"
        + "//\n"
        + "if (colorDistance == blackDistance) {\n"
        + "    finalColor = colorBlack;\n"
        + "} else if (colorDistance == whiteDistance) {\n"
        + "    finalColor = colorWhite;\n"
        + "} else if (colorDistance == cyanDistance) {\n"
        + "    finalColor = colorCyan;\n"
        + "} else { finalColor = colorMagenta;}\n"
        + "//\n"
        + "frame = finalColor;\n";
  }
}
