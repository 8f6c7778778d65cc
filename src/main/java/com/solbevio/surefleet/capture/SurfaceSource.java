/*
 * Compiles and links a GLES 2 shader pair that samples an external OES texture, and draws that
 * texture over caller-supplied vertices. The constructor builds the program and looks up its
 * attribute and uniform locations, failing fast if any is missing. createTextureObject makes
 * textures of the matching target. draw binds the program, texture, matrix and vertex arrays,
 * draws a triangle strip, then unbinds everything. All calls need a current GL context on the
 * calling thread, and checkGlError turns any pending GL error into an exception.
 */
package com.solbevio.surefleet.capture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/** The GLES20 program that draws one kind of texture source. */
public class SurfaceSource {
    private static final String TAG = "SurfaceSource";

    /**
     * Only one type exists, so the constructor's default branch is reached only if a type is added
     * without a case.
     */
    public enum SourceType { TEXTURE_EXT }

    /**
     * Positions pass through unchanged; texture coordinates are multiplied by uTexMatrix, which is
     * how draw's texMatrix reaches the shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    // The camera's frames arrive as an external (OES) texture.
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Not final because release() overwrites it with -1 after deleting the program.
     */
    private int program;
    /**
     * The target used for binding here must match the sampler type in the fragment shader.
     */
    private final int textureTarget;
    private final int uTexMatrixLoc;
    private final int aPositionLoc;
    private final int aTextureCoordLoc;

    public SurfaceSource(SourceType type) {
        switch (type) {
            case TEXTURE_EXT:
                textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
                break;
            default:
                throw new RuntimeException("Unhandled type " + type);
        }
        // createProgram reports every failure as 0, so one check covers compile, creation and link
        // failures.
        if (program == 0) {
            throw new RuntimeException("Unable to create program");
        }
        aPositionLoc = attribLocation("aPosition");
        aTextureCoordLoc = attribLocation("aTextureCoord");
        // A location below zero means the name is missing from the linked program or unused in it.
        uTexMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        checkLocation(uTexMatrixLoc, "uTexMatrix");
    }

    void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }

    /** A new texture object for this source, ready for a SurfaceTexture. */
    int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(textureTarget, texId);
        checkGlError("glBindTexture " + texId);
        // Minification uses nearest sampling and magnification uses linear; clamping keeps edge
        // samples from wrapping.
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        return texId;
    }

    /** Draws the texture over the given 2D vertices, its coordinates transformed by texMatrix. */
    void draw(FloatBuffer vertexBuffer, FloatBuffer texBuffer, int vertexCount,
            int textureId, float[] texMatrix) {
        // Checking first means a GL error left by earlier code is reported here rather than blamed
        // on this draw.
        checkGlError("draw start");
        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0);
        checkGlError("glUniformMatrix4fv");

        GLES20.glEnableVertexAttribArray(aPositionLoc);
        // Each vertex is two floats, so the stride is 2 * 4 = 8 bytes; the texture buffer uses the
        // same layout.
        GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, texBuffer);
        checkGlError("glVertexAttribPointer");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        checkGlError("glDrawArrays");

        // Disabling the arrays and unbinding the texture and program restores a neutral GL state
        // for other drawing code.
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    private int attribLocation(String name) {
        int location = GLES20.glGetAttribLocation(program, name);
        checkLocation(location, name);
        return location;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        if (program == 0) {
            Log.e(TAG, "Could not create program");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The info log is read before deletion, since it is lost once the program is gone.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed shader is deleted and 0 is returned, which createProgram treats as failure of
        // the whole build.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    private static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Package-visible so other GL code can share the same throw-on-error check; glGetError also
     * clears the error it returns.
     */
    static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
