/*
 * Runs under CheckingGLES20, so building a VideoShader passes its sources through the declaration
 * checks. The first test walks every FilterType pairing, and the second captures the values
 * effects hand to their uniform setters by overriding those setters. The third checks that
 * queueOnDraw and runPendingRunnables lose no action while another thread queues.
 */
package tv.soldevik.solo.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.soldevik.solo.opengl.effects.BulgeEffect;
import tv.soldevik.solo.opengl.effects.GaussianBlurEffect;
import tv.soldevik.solo.opengl.effects.NoEffect;
import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.opengl.effects.SketchEffect;
import tv.soldevik.solo.opengl.effects.ToonEffect;
import tv.soldevik.solo.opengl.effects.Transform3DEffect;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckingGLES20.class)
public class ShaderCompositionTest {

    /**
     * Every type, alone and paired with every other (the single and the dual composer), with and
     * without a custom background: VideoShader's program compiles (no name declared twice) and
     * every uniform an effect asks for is declared.
     */
    @Test
    public void everyFilterTypeComposesAShaderThatShaderUtilsAccepts() {
        for (FilterType portrait : FilterType.values()) {
            for (FilterType background : FilterType.values()) {
                for (boolean customBackground : new boolean[]{false, true}) {
                    String pair = portrait + "/" + background + " " + customBackground;
                    // The recorded lists are static, so they are cleared before each combination;
                    // each failure then names its own pair.
                    CheckingGLES20.duplicates.clear();
                    CheckingGLES20.undeclared.clear();
                    // Only the constructor is needed: its GLES20 calls go through the shadow.
                    new VideoShader(false, customBackground, FilterManager.createEffect(portrait), FilterManager.createEffect(background));
                    // bgImageTexture is left out of the undeclared check.
                    CheckingGLES20.undeclared.removeAll(Collections.singleton("bgImageTexture"));
                    assertEquals(pair, Collections.emptyList(), CheckingGLES20.duplicates);
                    assertEquals(pair, Collections.emptyList(), CheckingGLES20.undeclared);
                }
            }
        }
        // Sketch and Toon both sample the 3x3 neighbours: each of their varyings is declared (once, as above).
        String fragment = FragmentShaderComposer.composeFragmentShader(false, false, new SketchEffect(), new ToonEffect());
        for (String varying : Arrays.asList("left", "right", "top", "topLeft", "topRight", "bottom", "bottomLeft", "bottomRight")) {
            // The exact text "varying vec2 <name>TextureCoordinate;" must appear.
            assertTrue(varying, fragment.contains("varying vec2 " + varying + "TextureCoordinate;\n"));
        }
    }

    /**
     * The blur's taps weigh 1 in all; the bulge's default percentage bulges by the default scale;
     * the 3D transform turns by the angle it was made with or set to, at every draw.
     */
    @Test
    public void effectsSendTheValuesTheyAreGiven() {
        GaussianBlurEffect blur = new GaussianBlurEffect();
        // Captures the three weights from "weight = vec3(a, b, c)" in the declarations.
        Matcher weights = Pattern.compile("weight = vec3\\(([^,]+), ([^,]+), ([^)]+)\\)").matcher(blur.getFragmentDeclarations());
        assertTrue(weights.find());
        double sum = 0;
        // Each "* weight.x", ".y" or ".z" tap adds its weight; "xyz".indexOf maps x, y, z to
        // groups 1, 2, 3. A total of 1 means the blur keeps overall brightness.
        for (Matcher tap = Pattern.compile("\\* weight\\.([xyz])").matcher(blur.getFragmentMain("t")); tap.find(); ) {
            sum += Double.parseDouble(weights.group(1 + "xyz".indexOf(tap.group(1))));
        }
        assertEquals(1.0, sum, 0.001);

        final float[] scale = new float[1];
        // setScale is overridden to capture the value.
        BulgeEffect bulge = new BulgeEffect() {
            @Override
            public void setScale(float value) {
                scale[0] = value;
            }
        };
        bulge.setPercentage(bulge.getDefaultPercentage());
        // The default percentage must give a scale of 0.5.
        assertEquals(0.5f, scale[0], 0.001f);

        final float[] matrix = new float[16];
        // Overriding setUniformMatrix4 captures the matrix each draw sends.
        Transform3DEffect transform = new Transform3DEffect(60f) {
            @Override
            protected void setUniformMatrix4(int location, float[] value) {
                System.arraycopy(value, 0, matrix, 0, 16);
            }
        };
        transform.prepareDraw();
        // 0.5 equals cos 60°, matching the angle of 60 passed in; after setPercentage(50) the
        // value is -1, which is cos 180°.
        assertEquals(0.5f, matrix[0], 0.001f);
        transform.setPercentage(50);
        // A second prepareDraw shows that a setting takes effect at the next draw.
        transform.prepareDraw();
        assertEquals(-1f, matrix[0], 0.001f);
    }

    /** Setters on one thread and draws on another: every queued action runs once. */
    @Test
    public void queuedActionsAllRunWhileAnotherThreadQueues() throws InterruptedException {
        final int[] ran = new int[1];
        final ShaderEffect effect = new NoEffect() {
            @Override
            public void setPercentage(int percentage) {
                // Each call queues one counting action, so the count shows how many queued actions
                // ran.
                queueOnDraw(new Runnable() {
                    public void run() {
                        ran[0]++;
                    }
                });
            }
        };
        Thread setter = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 1000000; i++) {
                    effect.setPercentage(i);
                }
            }
        });
        setter.start();
        // The main thread drains the queue while the setter thread is still adding to it.
        while (setter.isAlive()) {
            effect.runPendingRunnables();
        }
        // A final drain catches actions queued after the last pass; exactly 1000000 means none was
        // lost or run twice.
        effect.runPendingRunnables();
        assertEquals(1000000, ran[0]);
    }
}
