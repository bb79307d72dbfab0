/*
 * Shows decoded video through a GL view and turns touches into sample callback events. The nested
 * renderer owns one external texture. SWPlayerView gets it through getSurfaceTexture, wraps it for
 * the decoder, and calls requestRender on each new frame, which makes onDrawFrame latch and draw
 * it. onSurfaceChanged records the surface size and calls configure, which builds the shader
 * program; setGrayscale rebuilds it once a size is known. On the UI side, onTouchEvent passes each
 * MotionEvent to dispatchTouch, which scales pointers from the view's size into viewSize and hands
 * the shared coordinate arrays to the listener.
 */
package com.caldalor.player.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view that draws the decoded video texture and maps touch points into viewSize coordinates for
 * the touch listener.
 */
public class PlaySurfaceView extends GLSurfaceView {
    private static final Logger logger = Logger.getLogger("PlaySurfaceView");
    /**
     * Receives the scaled touches; while it is null, dispatchTouch still fills the arrays but
     * sends nothing.
     */
    private SampleCallback touchListener;
    /**
     * Created in initView and set to null by release; setGrayscale is the only use that checks for
     * null.
     */
    private VideoRenderer renderer;
    /**
     * Target size for touch coordinates, held as the caller's own Point object, so later changes
     * to that Point take effect on the next touch.
     */
    private Point viewSize;

    private KeyEventListener keyListener;

    /**
     * Wall-clock millis of the last sent move; it starts at 0, so the first move always passes the
     * 8 ms check.
     */
    private long lastMoveTime;

    /**
     * Written by onSurfaceChanged on the GL thread and read by drawFrame and setGrayscale; both
     * stay 0 until the first surface size arrives, which stops setGrayscale from configuring
     * early.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Only the value 1 changes the touch mapping and the shader. Any other value, including the
     * default -1, follows the view's width and height.
     */
    private int rotation = -1;

    /**
     * Up to ten pointers are tracked. Further pointers in an event are ignored.
     */
    private final int[] touchXs = new int[10];
    private final int[] touchYs = new int[10];
    private final float[] touchPressures = new float[10];

    public PlaySurfaceView(Context context) {
        super(context);
        ViewConfiguration.get(getContext()).getScaledTouchSlop();
        initView();
    }

    private void initView() {
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setFocusable(true);
        setKeepScreenOn(true);
        // Must come before setRenderer, because GLSurfaceView fixes the context version once a
        // renderer is set; version 2 is what the GLES20 calls and shaders here need.
        setEGLContextClientVersion(2);
        setRenderer(renderer = new VideoRenderer());
        // In render-when-dirty mode a frame is drawn only on requestRender or a surface change, so
        // drawing follows the decoder's frames.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyListener != null) {
            keyListener.onKeyDown(keyCode, event);
        }
        // Returning true even without a listener means this view consumes every key press it gets.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyListener != null) {
            keyListener.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The current size is read on every event, so a resized view is handled on the next touch;
        // returning true keeps the rest of the gesture coming here.
        dispatchTouch(getWidth(), getHeight(), event);
        return true;
    }

    /**
     * After this call the renderer is null, so getSurfaceTexture must not be called again.
     */
    public void release() {
        // Releases the renderer's SurfaceTexture before the reference is dropped.
        renderer.releaseTexture();
        renderer = null;
    }

    /**
     * Generates a new GL texture on each call, which needs a current GL context on the calling
     * thread.
     */
    public SurfaceTexture getSurfaceTexture() {
        return renderer.createSurfaceTexture();
    }

    public void setSampleCallback(SampleCallback touchListener) {
        this.touchListener = touchListener;
    }

    public void setKeyEventListener(KeyEventListener keyListener) {
        this.keyListener = keyListener;
    }

    void setGrayscale(boolean enabled) {
        if (renderer != null) {
            // The view's rotation is passed in, so the rebuilt shader keeps the same vertex
            // matrix.
            renderer.setGrayscale(rotation, enabled);
        }
    }

    public void setSurfaceSize(Point size) {
        viewSize = size;
    }

    /**
     * Keeps the EGL context across onPause, so the texture behind the decoder's surface survives.
     */
    public void setKeepEglContext(boolean keep) {
        setPreserveEGLContextOnPause(keep);
    }

    /**
     * Each pointer is normalised to 0..1 of the view and scaled into viewSize. In landscape the
     * axes are turned a quarter. Example: view 1920x1080, viewSize 720x1280, touch (480,270) gives
     * rx 0.25 and ry 0.25, so x = 720*0.75 = 540 and y = 1280*0.25 = 320.
     */
    private void dispatchTouch(int w, int h, MotionEvent event) {
        // Guards the x / w and y / h divisions below, which would otherwise give infinite ratios.
        if (w == 0 || h == 0 || event == null) {
            return;
        }
        // Until a non-zero viewSize is set, no touch is sent.
        if (viewSize == null || viewSize.x == 0) {
            return;
        }
        int vw = viewSize.x;
        int vh = viewSize.y;

        // Masking drops the pointer index that getAction packs into its upper bits, so
        // POINTER_DOWN and POINTER_UP match whichever pointer caused them.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // 初始进入、移动，都必须传pointCount个点
        int pointCount = Math.min(event.getPointerCount(), 10);
        for (int i = 0; i < pointCount; i++) {
            float x = event.getX(i);
            float y = event.getY(i);
            // Ratios run from 0 at the left or top edge to 1 at the right or bottom edge.
            float rx = x / w;
            float ry = y / h;

            // Example: view 1080x1920, viewSize 720x1280, touch (540,960) gives rx = ry = 0.5, so
            // (360,640). A square view takes the landscape branch.
            if (w < h) {
                // 竖屏，竖屏始终无旋转
                touchXs[i] = (int) (vw * rx);
                touchYs[i] = (int) (vh * ry);
            } else {
                // ry is flipped, so a touch on the view's bottom edge (ry = 1) lands at x = 0.
                touchXs[i] = (int) (vw * (1f - ry));
                touchYs[i] = (int) (vh * rx);
                // Rotation 1 swaps the scale factors, using vh for x and vw for y.
                if (rotation == 1) {
                    // With the overview example (view 1920x1080, viewSize 720x1280, touch
                    // (480,270)), this gives x = 1280*0.75 = 960 and y = 720*0.25 = 180.
                    touchXs[i] = (int) (vh * (1f - ry));
                    touchYs[i] = (int) (vw * rx);
                }
            }
            touchPressures[i] = event.getPressure(i);
        }
        // The listener receives an action code (0 down, 1 up, 2 move) and the first pointCount
        // entries of the shared arrays. The arrays are reused for every event, so a listener must
        // copy anything it keeps.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchListener != null) {
                    // Every down, first or added, sends code 0 with all current pointers, not only
                    // the new one.
                    touchListener.onTouch(0, pointCount, touchXs, touchYs, touchPressures);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer's slot is set to -1 while the others stay in place, so slots
                // keep matching the event's pointer indices.
                int removedIndex = event.getActionIndex();
                if (removedIndex >= 0 && removedIndex < pointCount) {
                    touchXs[removedIndex] = -1;
                    touchYs[removedIndex] = -1;
                    touchPressures[removedIndex] = -1;
                }
                if (touchListener != null) {
                    touchListener.onTouch(1, pointCount, touchXs, touchYs, touchPressures);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                long now = System.currentTimeMillis();
                // Moves are sent at most once per 8 ms. Skipped moves are not queued; the next
                // sent move carries the current positions.
                if (now - lastMoveTime >= 8) {
                    if (touchListener != null) {
                        touchListener.onTouch(2, pointCount, touchXs, touchYs, touchPressures);
                    }
                    // The clock is read again after the listener returns, so a slow listener
                    // pushes the next allowed move later.
                    lastMoveTime = System.currentTimeMillis();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On the last pointer up or a cancel, every used slot is cleared to -1 and a count
                // of 0 is sent.
                Arrays.fill(touchXs, 0, pointCount, -1);
                Arrays.fill(touchYs, 0, pointCount, -1);
                Arrays.fill(touchPressures, 0, pointCount, -1);
                if (touchListener != null) {
                    // The count of 0 tells the listener that no pointer is left.
                    touchListener.onTouch(1, 0, touchXs, touchYs, touchPressures);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the external OES texture fed by surfaceTexture as a full-screen quad.
     */
    class VideoRenderer implements GLSurfaceView.Renderer {
        /**
         * Quad corners in clip space, in the order top-left, bottom-left, bottom-right, top-right;
         * the vertex shader then rotates them.
         */
        private final float[] vertexCoords = new float[]{
                -1f, 1f,
                -1f, -1f,
                1f, -1f,
                1f, 1f,
        };

        /**
         * Pair i goes with vertex i, so the top-left corner samples (0,1) and the bottom-right
         * corner samples (1,0).
         */
        private final float[] texCoords = new float[]{
                0f, 1f,
                1f, 1f,
                1f, 0f,
                0f, 0f
        };
        /**
         * Indices 0,1,2 and 0,2,3 split the quad into two triangles that share the 0-2 diagonal.
         */
        private final short[] drawOrder = new short[]{0, 1, 2, 0, 2, 3};
        private FloatBuffer vertexBuffer;
        private FloatBuffer texCoordBuffer;
        private ShortBuffer indexBuffer;
        private String vertexSource;
        private String fragmentSource;
        /**
         * Stays 0 until the first configure. Deleting program 0 is ignored by GL, so the first
         * rebuild deletes nothing.
         */
        private int program;
        /**
         * Name of the texture from the latest createSurfaceTexture; drawFrame binds this one.
         */
        private int textureId;
        private int positionLocation;
        private int texCoordLocation;
        private SurfaceTexture surfaceTexture;
        /**
         * Read only by configure, so a change shows after the next rebuild.
         */
        private boolean grayscale = false;

        private SurfaceTexture createSurfaceTexture() {
            // Runs GL calls, so the texture belongs to the context current on the calling thread.
            textureId = createTexture();
            surfaceTexture = new SurfaceTexture(textureId);

            return surfaceTexture;
        }

        private int createTexture() {
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            // Binding first makes the parameter calls below apply to this new texture.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);

            // Linear filtering, no mipmaps
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // Clamp to edge is the only option
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            return texture[0];
        }

        private void drawFrame() {
            GLES20.glUseProgram(program);

            GLES20.glEnableVertexAttribArray(positionLocation);
            // Stride 2*4 bytes: two floats of 4 bytes each per vertex.
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);

            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);

            // Unit 0 is made active and the sampler uniform is set to 0, so the shader samples the
            // texture bound here.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sampler2d"), 0);
            GlUtils.setViewport(0, 0, viewWidth, viewHeight, false, 0, 0);
            // Six indices make the two triangles of drawOrder.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            GlUtils.checkGlError("glDrawElements");
            // Disabling the arrays afterwards leaves no attribute state on for the next GL user.
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // No depth test is enabled here, so clearing depth only resets the buffer.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            try {
                // Latches the newest producer frame. A failure is only printed, and drawing still
                // goes ahead.
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // drawFrame runs even when latching failed, so the texture's last latched image is
            // drawn again.
            drawFrame();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            logger.info("onSurfaceChanged. (" + width + "," + height + ")");
            // Kept for drawFrame's viewport and for setGrayscale, which can rebuild only once
            // these are non-zero.
            viewWidth = width;
            viewHeight = height;
            configure(rotation, viewWidth, viewHeight);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // This gray lasts only until the first onSurfaceChanged, where configure sets its own
            // clear color.
            GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
            logger.info("onSurfaceCreated");
        }

        void releaseTexture() {
            program = -1;
            if (surfaceTexture != null) {
                // Once released, the SurfaceTexture no longer takes frames from the Surface that
                // SWPlayerView built on it.
                surfaceTexture.release();
            }
        }

        /**
         * Picks the vertex rotation and fragment shader, then deletes the previous program and
         * compiles a new one; it must run with a current GL context. Rotation 1 and portrait share
         * the quarter-turn matrix, which maps vertex (-1,1) to (-1,-1); landscape otherwise uses a
         * half turn.
         */
        void configure(int rotation, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(1f, 0.5f, 0.5f, 1f);
            // The buffers are rebuilt from the constant arrays on every call, so a rebuild never
            // depends on earlier GPU-side state.
            vertexBuffer = GlUtils.createFloatBuffer(vertexCoords);
            texCoordBuffer = GlUtils.createFloatBuffer(texCoords);
            indexBuffer = GlUtils.createShortBuffer(drawOrder);

            // The parameter shadows the field, so the caller's value decides the matrix.
            if (rotation == 1) {
                vertexSource = "attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "varying vec2 vTexCoord;\n" +
                        "void main() {\n" +
                        "\tmat4 RotationMatrix = mat4(0.0, 1.0, 0.0, 0.0, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0);\n" +
                        "\tgl_Position = RotationMatrix * position;\n" +
                        "\tvTexCoord = inputTextureCoordinate;\n" +
                        "}\n";
            } else if (width > height) {
                // 横屏需要旋转180度
                vertexSource = "attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "varying vec2 vTexCoord;\n" +
                        "void main() {\n" +
                        "\tmat4 RotationMatrix = mat4(-1.0, 0.0, 0.0, 0.0, 0.0, -1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0);\n" +
                        "\tgl_Position = RotationMatrix * position;\n" +
                        "\tvTexCoord = inputTextureCoordinate;\n" +
                        "}\n";
            } else {
                vertexSource = "attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "varying vec2 vTexCoord;\n" +
                        "void main() {\n" +
                        "\tmat4 RotationMatrix = mat4(0.0, 1.0, 0.0, 0.0, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0);\n" +
                        "\tgl_Position = RotationMatrix * position;\n" +
                        "\tvTexCoord = inputTextureCoordinate;\n" +
                        "}\n";
            }
            // The gray weights 0.3, 0.59 and 0.11 sum to 1.0, so white stays white.
            if (grayscale) {
                fragmentSource = "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTexCoord;\n" +
                        "uniform samplerExternalOES sampler2d;\n" +
                        "void main() {\n" +
                        "  vec4 vCameraColor = texture2D(sampler2d, vTexCoord);\n" +
                        "  float fGrayColor = (0.3*vCameraColor.r + 0.59*vCameraColor.g + 0.11*vCameraColor.b);\n" +
                        "  gl_FragColor = vec4(fGrayColor, fGrayColor, fGrayColor, 1.0);\n" +
                        "}\n";
            } else {
                fragmentSource = "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTexCoord;\n" +
                        "uniform samplerExternalOES sampler2d;\n" +
                        "void main() {\n" +
                        "\tgl_FragColor  = texture2D(sampler2d, vTexCoord);\n" +
                        "}\n";
            }

            // The old program is deleted before the new one is linked, so repeated rebuilds keep
            // only one program.
            GLES20.glDeleteProgram(program);
            // The attribute names must match the shader sources above. The sampler uniform
            // "sampler2d" is looked up in drawFrame.
            program = GlUtils.createProgram(vertexSource, fragmentSource);
            // drawFrame uses these locations, so they must come from the same program it binds.
            positionLocation = GLES20.glGetAttribLocation(program, "position");
            texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        }

        /**
         * Stores the flag, but rebuilds the program only once a surface size is known. Before
         * that, the first configure picks the flag up.
         */
        void setGrayscale(int rotation, boolean enabled) {
            grayscale = enabled;
            if (viewWidth > 0 && viewHeight > 0) {
                configure(rotation, viewWidth, viewHeight);
            }
        }
    }
}
