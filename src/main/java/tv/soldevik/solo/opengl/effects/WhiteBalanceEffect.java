/*
 * Adjusts white balance in the fragment shader. Tint shifts the Q chroma axis of a YIQ conversion,
 * and temperature blends toward an overlay with a fixed warm colour. Both values are stored in
 * user units and converted to shader units in their setters. The uniforms are written right after
 * linking, not in prepareDraw, so later changes reach the shader only through the setters.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class WhiteBalanceEffect extends ShaderEffect{
    private int temperatureLocation;
    private int tintLocation;

    private float temperature;
    private float tint;

    @Override
    public String getFragmentDeclarations() {
        return    "uniform lowp float wb_temperature;\n" +
                "uniform lowp float wb_tint;\n" +
                "//\n" +
                "const lowp vec3 wb_warmFilter = vec3(0.93, 0.54, 0.0);\n" +
                "//\n" +
                "const mediump mat3 wb_RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n" +
                "const mediump mat3 wb_YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // Tint moves Q by tint * 0.05226 and is clamped to ±0.5226. Example: a tint of 50 arrives
        // as 0.5 and adds about 0.026. The overlay doubles the product below 0.5 and screens above
        // it. wb_temperature is the mix factor, so negative values push the colour away from the
        // warm filter.
        return  "frame = texture2D(" + inputFrame + ", textureCoordinate);\n" +
                "mediump vec3 yiq = wb_RGBtoYIQ * frame.rgb; //adjusting tint\n" +
                "yiq.b = clamp(yiq.b + wb_tint *0.5226*0.1, -0.5226, 0.5226);\n" +
                "lowp vec3 rgb = wb_YIQtoRGB * yiq;\n" +
                "//\n" +
                "	lowp vec3 processed = vec3(\n" +
                "		(rgb.r < 0.5 ? (2.0 * rgb.r * wb_warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - wb_warmFilter.r))), //adjusting temperature\n" +
                "		(rgb.g < 0.5 ? (2.0 * rgb.g * wb_warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - wb_warmFilter.g))), \n" +
                "		(rgb.b < 0.5 ? (2.0 * rgb.b * wb_warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - wb_warmFilter.b))));\n" +
                "//\n" +
                "frame = vec4(mix(rgb, processed, wb_temperature), frame.a);\n";
    }

    public WhiteBalanceEffect(){
        this(5000.0f, 0f);
    }

    public WhiteBalanceEffect(float temperature, float tint){
        super();
        this.temperature = temperature;
        this.tint = tint;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        this.temperatureLocation = ShaderUtils.getUniformLocation(program, "wb_temperature");
        this.tintLocation = ShaderUtils.getUniformLocation(program, "wb_tint");
        setTemperature(this.temperature);
        setTint(this.tint);
    }

    public void setTemperature(float temperature){
        this.temperature = temperature;
        // The slope differs on each side of 5000, so the shader value is 0 at 5000. Example: 2000
        // gives -1.2 and 8000 gives 0.18, making cooling far stronger than warming over this
        // range.
        setUniformFloat(this.temperatureLocation, (this.temperature < 5000) ? (float)(0.0004 * (this.temperature - 5000.0)) : (float)(0.00006 * (this.temperature - 5000.0)));
    }

    public void setTint(float tint){
        this.tint = tint;
        // Tint is divided by 100, so a tint of 100 arrives as 1.0.
        setUniformFloat(this.tintLocation, (float)(this.tint / 100.0));
    }

    @Override
    public void setPercentage(int percentage) {
        setTemperature(percentToValue(percentage, 2000f, 8000f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(5000f, 2000f, 8000f);
    }
}
