package gl;

import android.opengl.GLES20;

/** Compiles and links the GL shader programs of the player's renderer. */
public class ShaderUtil {
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // Needs a current GL context on this thread; the handle is returned as it is.
        return shader;
    }

    /** Binds attribute location i to attributes[i], then links the two shaders. */
    public static int linkProgram(int vertexShader, int fragmentShader, String[] attributes) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        for (int i = 0; i < attributes.length; i++) {
            // Bindings take effect only at link time, so they must come before glLinkProgram.
            GLES20.glBindAttribLocation(program, i, attributes[i]);
        }
        GLES20.glLinkProgram(program);
        return program;
    }
}
