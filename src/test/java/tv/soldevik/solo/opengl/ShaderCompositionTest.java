package tv.soldevik.solo.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import tv.soldevik.solo.opengl.effects.SketchEffect;
import tv.soldevik.solo.opengl.effects.ToonEffect;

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
                    CheckingGLES20.duplicates.clear();
                    CheckingGLES20.undeclared.clear();
                    new VideoShader(false, customBackground, FilterManager.createEffect(portrait), FilterManager.createEffect(background));
                    CheckingGLES20.undeclared.removeAll(Collections.singleton("bgImageTexture"));
                    assertEquals(pair, Collections.emptyList(), CheckingGLES20.duplicates);
                    assertEquals(pair, Collections.emptyList(), CheckingGLES20.undeclared);
                }
            }
        }
        // Sketch and Toon both sample the 3x3 neighbours: each of their varyings is declared (once, as above).
        String fragment = FragmentShaderComposer.composeFragmentShader(false, false, new SketchEffect(), new ToonEffect());
        for (String varying : Arrays.asList("left", "right", "top", "topLeft", "topRight", "bottom", "bottomLeft", "bottomRight")) {
            assertTrue(varying, fragment.contains("varying vec2 " + varying + "TextureCoordinate;\n"));
        }
    }
}
