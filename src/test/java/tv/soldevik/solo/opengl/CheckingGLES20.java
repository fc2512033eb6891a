/*
 * A Robolectric shadow of GLES20. glShaderSource parses each source, records the uniforms it
 * declares and whether it passes. glGetShaderiv reports that result, glAttachShader maps programs
 * to their shaders, and glGetUniformLocation searches the attached shaders. All state is static:
 * callers clear the two lists, while the three maps, keyed by handle number, persist across
 * shaders and tests. The calls must come in GL order: source before the status query, and attach
 * before the location lookup. Otherwise a map lookup returns null and unboxing or iteration throws
 * NullPointerException.
 */
package tv.soldevik.solo.opengl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GLES20 for the tests that checks what a GLSL compiler would at the level of declarations (one
 * statement or brace a line): a shader declaring a name twice in one scope does not compile, and a uniform that no attached
 * shader declares has no location (-1). Both are recorded.
 */
@Implements(GLES20.class)
public class CheckingGLES20 extends ShadowGLES20 {

    static final List<String> duplicates = new ArrayList<>();
    static final List<String> undeclared = new ArrayList<>();
    private static final Map<Integer, Set<String>> uniforms = new HashMap<>();
    private static final Map<Integer, Boolean> compiled = new HashMap<>();
    private static final Map<Integer, List<Integer>> attached = new HashMap<>();
    /**
     * Group 2 is the last word before an optional array size and initialiser; for "uniform highp
     * vec2 offsets[9];" it is offsets.
     */
    private static final Pattern GLOBAL = Pattern.compile("^(uniform|varying|attribute|const)\\b.*?(\\w+)\\s*(\\[[^\\]]*\\])?\\s*(=.*)?;$");
    /**
     * Matches a function header; for "void main() {" group 1 is main.
     */
    private static final Pattern FUNCTION = Pattern.compile("^\\w+\\s+(\\w+)\\s*\\(.*");
    /**
     * A local needs an optional const, an optional precision and one of the listed built-in types,
     * then its name in group 5.
     */
    private static final Pattern LOCAL = Pattern.compile("^(const\\s+)?((lowp|mediump|highp)\\s+)?([bi]?vec[234]|mat[234]|float|int|bool)\\s+(\\w+).*;$");

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        Set<String> declaredUniforms = new HashSet<>();
        LinkedList<Set<String>> scopes = new LinkedList<>();
        scopes.push(new HashSet<String>());
        boolean ok = true;
        // Strips // comments, then breaks after every ; and { and sets } on its own line. For
        // example, "void main() { float a = 1.0; }" becomes "void main() {", "float a = 1.0;" and
        // "}".
        String statements = source.replaceAll("//.*", "").replace(";", ";\n").replace("{", "{\n").replace("}", "\n}\n");
        for (String line : statements.split("\n")) {
            line = line.trim();
            // Closing braces at the start of a line pop their scopes before the rest is matched.
            while (line.startsWith("}")) {
                scopes.pop();
                line = line.substring(1).trim();
            }
            Matcher global = GLOBAL.matcher(line);
            Matcher function = FUNCTION.matcher(line);
            Matcher local = LOCAL.matcher(line);
            String name = null;
            // A scope size of 1 means file level, where only globals and functions count; locals
            // are matched only inside braces.
            if (scopes.size() == 1 && global.matches()) {
                name = global.group(2);
                if (global.group(1).equals("uniform")) {
                    declaredUniforms.add(name);
                }
            } else if (scopes.size() == 1 && function.matches()) {
                name = function.group(1);
            } else if (scopes.size() > 1 && local.matches()) {
                name = local.group(5);
            }
            // Set.add returns false for a name already in the innermost scope; outer scopes are
            // not checked, so shadowing an outer name passes, as in GLSL.
            if (name != null && !scopes.peek().add(name)) {
                duplicates.add(name + " in\n" + source);
                ok = false;
            }
            // Braces are counted after the name check, so a function's name lands in the outer
            // scope and its body opens a new one.
            for (char c : line.toCharArray()) {
                if (c == '{') {
                    scopes.push(new HashSet<String>());
                } else if (c == '}') {
                    scopes.pop();
                }
            }
        }
        uniforms.put(shader, declaredUniforms);
        compiled.put(shader, ok);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // pname is not inspected: every query for a shader is answered with its compile result.
        params[offset] = compiled.get(shader) ? GLES20.GL_TRUE : GLES20.GL_FALSE;
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        if (!attached.containsKey(program)) {
            attached.put(program, new ArrayList<Integer>());
        }
        attached.get(program).add(shader);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        for (int shader : attached.get(program)) {
            if (uniforms.get(shader).contains(name)) {
                // Any location other than -1 counts as found, so 1 is returned for every declared
                // uniform.
                return 1;
            }
        }
        // Like GL, an unknown uniform gets -1; the name is also recorded for the test to assert
        // on.
        undeclared.add(name);
        return -1;
    }
}
