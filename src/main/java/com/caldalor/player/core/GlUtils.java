/*
 * Static OpenGL ES 2.0 helpers for the player's renderer. Buffers are direct and in native byte
 * order because GL reads them outside the Java heap. createProgram compiles both shaders through
 * loadShader, links them and checks the status; failures are logged and return 0, so callers must
 * treat 0 as no program. Every call here needs a current GL context on the calling thread.
 */
package com.caldalor.player.core;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * GL helpers for the player view: viewport, error check, vertex buffers and the shader program.
 */
final class GlUtils {
    private static final Logger logger = Logger.getLogger("GlUtils");

    /**
     * With keepRatio the video's aspect is kept and the picture centred in the given area.
     */
    static void setViewport(int x, int y, int width, int height, boolean keepRatio, int videoWidth, int videoHeight) {
        if (keepRatio && videoWidth > 0 && videoHeight > 0) {
            // The smaller ratio makes the whole video fit: a 1080x1920 area and 1280x720 video
            // give 0.84375, so width 1080, height 607 and y offset (1920-607)/2 = 656.
            float scale = Math.min(width / (float) videoWidth, height / (float) videoHeight);
            // The offsets are taken from the scaled size before width and height are replaced,
            // which centres the picture.
            x += (width - (int) (videoWidth * scale)) / 2;
            y += (height - (int) (videoHeight * scale)) / 2;
            width = (int) (videoWidth * scale);
            height = (int) (videoHeight * scale);
        }
        GLES20.glViewport(x, y, width, height);
    }

    /**
     * Reads one error flag from GL and logs it in hex; it does not throw.
     */
    static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            logger.error(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float; position(0) lets GL read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords).position(0);
        return buffer;
    }

    static ShortBuffer createShortBuffer(short[] values) {
        // Two bytes per short, with the same native order and rewind as the float buffer.
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Returns 0 when a shader fails to compile or the program fails to link.
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // If either shader failed no program is created, and the caller gets 0.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            logger.error("link failed: " + GLES20.glGetProgramInfoLog(program));
            // The failed program is deleted before returning 0, so none is left behind.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 (GL_FALSE) means compilation failed; the shader is deleted and 0 is
        // returned.
        if (status[0] == 0) {
            logger.error("compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
