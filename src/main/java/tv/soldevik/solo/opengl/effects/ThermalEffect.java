/*
 * Recolours the frame as a false-colour heat map: the mean of R, G and B runs from blue through
 * yellow to red, and alpha is kept. Example: a mean of 0.25 gives (0.5, 0.5, 0.5), and 0.75 gives
 * (1, 0.5, 0).
 */
package tv.soldevik.solo.opengl.effects;

public class ThermalEffect extends ShaderEffect{

    @Override
    public String getFragmentMain(String inputFrame) {
        return  "frame = texture2D(" + inputFrame + ", textureCoordinate);\n" +
                "vec3 colors[3];\n" +
                "colors[0] = vec3(0.,0.,1.);\n" +
                "colors[1] = vec3(1.,1.,0.);\n" +
                "colors[2] = vec3(1.,0.,0.);\n" +
                "float lum = (frame.r + frame.g + frame.b)/3.;\n" +
                "//    float lum = dot(vec3(0.30, 0.59, 0.11), frame.rgb);\n" +
                "int ix = (lum < 0.5)? 0:1;\n" +
                "vec3 tc = mix(colors[ix], colors[ix+1], (lum - float(ix) * 0.5) / 0.5);" +
                "frame = vec4(tc, frame.a); \n";
    }
}
