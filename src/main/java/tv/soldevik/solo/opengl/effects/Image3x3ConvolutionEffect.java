/*
 * Applies a 3x3 convolution kernel to each pixel, using the eight neighbour coordinates that the
 * parent class computes in the vertex stage. The fragment code reads nine texels, weights their
 * RGB by the mat3 uniform and keeps the centre texel's alpha. The kernel lives in a Java field,
 * and prepareDraw passes it again before every draw. onProgramLinked has to run before that so the
 * uniform location is known.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Weighs the 3x3 neighbourhood by a kernel given row by row, top row first.
 */
public class Image3x3ConvolutionEffect extends Image3x3TextureSamplingEffect {

    /**
     * Location of conv_convolutionMatrix; meaningful only after onProgramLinked has run for the
     * current program.
     */
    private int convolutionMatrixLocation;

    /**
     * Nine weights, row by row. The array is held by reference, so editing it after construction
     * changes what later draws use.
     */
    private float[] convolutionKernel;

    /**
     * Identity kernel: only the centre weight is 1, so the output equals the input until another
     * kernel is set.
     */
    public Image3x3ConvolutionEffect() {
        this(new float[] {
                0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f
        });
    }

    public Image3x3ConvolutionEffect(float[] convolutionKernel) {
        this.convolutionKernel = convolutionKernel;
    }

    @Override
    public String getFragmentDeclarations() {
        // Appends to the parent's declarations so the neighbour varyings stay declared. The conv_
        // prefix keeps this uniform apart from other effects' uniforms when effects share one
        // shader.
        return super.getFragmentDeclarations() +
                "uniform mediump mat3 conv_convolutionMatrix;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // The kernel is uploaded untransposed, so m[i] holds row i of the array.
        return "mediump vec4 conv_center = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "mediump vec3 conv_result = texture2D(" + textureUniformName + ", topLeftTextureCoordinate).rgb * conv_convolutionMatrix[0][0]\n" +
                " + texture2D(" + textureUniformName + ", topTextureCoordinate).rgb * conv_convolutionMatrix[0][1]\n" +
                " + texture2D(" + textureUniformName + ", topRightTextureCoordinate).rgb * conv_convolutionMatrix[0][2]\n" +
                " + texture2D(" + textureUniformName + ", leftTextureCoordinate).rgb * conv_convolutionMatrix[1][0]\n" +
                " + conv_center.rgb * conv_convolutionMatrix[1][1]\n" +
                " + texture2D(" + textureUniformName + ", rightTextureCoordinate).rgb * conv_convolutionMatrix[1][2]\n" +
                " + texture2D(" + textureUniformName + ", bottomLeftTextureCoordinate).rgb * conv_convolutionMatrix[2][0]\n" +
                " + texture2D(" + textureUniformName + ", bottomTextureCoordinate).rgb * conv_convolutionMatrix[2][1]\n" +
                " + texture2D(" + textureUniformName + ", bottomRightTextureCoordinate).rgb * conv_convolutionMatrix[2][2];\n" +
                "frame = vec4(conv_result, conv_center.a);\n";
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        convolutionMatrixLocation = ShaderUtils.getUniformLocation(program, "conv_convolutionMatrix");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        // Sends the stored kernel again before each draw, after the parent has set its texel
        // sizes.
        setConvolutionKernel(convolutionKernel);
    }

    public void setConvolutionKernel(float[] convolutionKernel) {
        this.convolutionKernel = convolutionKernel;
        // Stores the kernel as well as sending it, so the next prepareDraw repeats this kernel
        // rather than the earlier one.
        setUniformMatrix3(convolutionMatrixLocation, convolutionKernel);
    }
}
