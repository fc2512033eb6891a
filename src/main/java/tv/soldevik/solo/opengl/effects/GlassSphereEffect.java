/*
 * Supplies fragment declarations and main-body code for a refracting ball, plus its four gs_
 * uniforms. After linking, onProgramLinked looks up their locations, and prepareDraw sends the
 * cached centre, radius, aspect ratio and refractive index again. Each public setter caches its
 * value and passes it straight to setUniformFloat or setUniformVec2. setSize derives the aspect
 * ratio, and the slider percentage drives only the radius.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Shows the picture refracted through a glass ball of gs_radius at gs_center, lit at the rim and
 * with a specular spot; outside the ball the frame is black.
 */
public class GlassSphereEffect extends ShaderEffect {

    private int centerLocation;
    private int radiusLocation;
    private int aspectRatioLocation;
    private int refractiveIndexLocation;

    /**
     * Cached so prepareDraw can send them again; aspectRatio stays 1 until setSize runs.
     */
    private PointF center;
    private float radius;
    private float aspectRatio;
    private float refractiveIndex;

    @Override
    public String getFragmentDeclarations() {
        // The specular light at (-0.5, 0.5, 1) sits upper left and in front of the ball; the
        // ambient light points straight at the viewer.
        return "uniform highp vec2 gs_center;\n" +
                "uniform highp float gs_radius;\n" +
                "uniform highp float gs_aspectRatio;\n" +
                "uniform highp float gs_refractiveIndex;\n" +
                "const highp vec3 gs_lightPosition = vec3(-0.5, 0.5, 1.0);\n" +
                "const highp vec3 gs_ambientLightPosition = vec3(0.0, 0.0, 1.0);\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // y is stretched about 0.5 by the aspect ratio. On a 1080 x 1920 frame the ratio is about
        // 1.78, so y = 0 maps to -0.39. gsInside is 1 within the radius and 0 outside, and depth
        // and normal follow the sphere surface. At the exact centre the normal is (0, 0, 1), so
        // the refracted xy is (0, 0) and the frame's middle (0.5, 0.5) is sampled. The rim term is
        // 0 there and reaches 2.5 at the edge, where the normal turns sideways. The power of 15
        // shrinks the specular term to a small spot.
        return "highp vec2 gsCoord = vec2(textureCoordinate.x, textureCoordinate.y * gs_aspectRatio + 0.5 - 0.5 * gs_aspectRatio);\n" +
                "highp float gsDist = distance(gs_center, gsCoord);\n" +
                "lowp float gsInside = step(gsDist, gs_radius);\n" +
                "gsDist = gsDist / gs_radius;\n" +
                "highp float gsDepth = gs_radius * sqrt(1.0 - gsDist * gsDist);\n" +
                "highp vec3 gsNormal = normalize(vec3(gsCoord - gs_center, gsDepth));\n" +
                "highp vec3 gsRefracted = 2.0 * refract(vec3(0.0, 0.0, -1.0), gsNormal, gs_refractiveIndex);\n" +
                "gsRefracted.xy = -gsRefracted.xy;\n" +
                "highp vec3 gsColor = texture2D(" + textureUniformName + ", (gsRefracted.xy + 1.0) * 0.5).rgb;\n" +
                "gsColor += 2.5 * (1.0 - pow(clamp(dot(gs_ambientLightPosition, gsNormal), 0.0, 1.0), 0.25));\n" +
                "gsColor += vec3(0.8) * pow(clamp(dot(normalize(gs_lightPosition), gsNormal), 0.0, 1.0), 15.0);\n" +
                "frame = vec4(gsColor, 1.0) * gsInside;\n";
    }

    /**
     * Defaults: ball centred in the frame, radius 0.25 in texture units, refractive index 0.71.
     */
    public GlassSphereEffect() {
        this(new PointF(0.5f, 0.5f), 0.25f, 0.71f);
    }

    public GlassSphereEffect(PointF center, float radius, float refractiveIndex) {
        this.center = center;
        this.radius = radius;
        this.refractiveIndex = refractiveIndex;
        this.aspectRatio = 1f;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        centerLocation = ShaderUtils.getUniformLocation(program, "gs_center");
        radiusLocation = ShaderUtils.getUniformLocation(program, "gs_radius");
        aspectRatioLocation = ShaderUtils.getUniformLocation(program, "gs_aspectRatio");
        refractiveIndexLocation = ShaderUtils.getUniformLocation(program, "gs_refractiveIndex");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setCenter(center);
        setRadius(radius);
        setAspectRatio(aspectRatio);
        setRefractiveIndex(refractiveIndex);
    }

    /**
     * The ball stays round on screen: y distances are scaled by height / width.
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        setAspectRatio((float) height / width);
    }

    /**
     * Set only from setSize and prepareDraw; there is no public setter.
     */
    private void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        setUniformFloat(aspectRatioLocation, aspectRatio);
    }

    public void setCenter(PointF center) {
        this.center = center;
        setUniformVec2(centerLocation, center);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        setUniformFloat(radiusLocation, radius);
    }

    public void setRefractiveIndex(float refractiveIndex) {
        this.refractiveIndex = refractiveIndex;
        setUniformFloat(refractiveIndexLocation, refractiveIndex);
    }

    @Override
    public void setPercentage(int percentage) {
        // Only the radius follows the slider, mapped into 0..1 by percentToValue; centre and index
        // keep their values.
        setRadius(percentToValue(percentage, 0f, 1f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0.25f, 0f, 1f);
    }
}
