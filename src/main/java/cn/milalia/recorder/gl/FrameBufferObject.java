/*
 * An offscreen render target: a framebuffer object with an RGBA texture and a depth buffer of its
 * size (prepare), made in the GL context of the thread that prepares it. bind makes it the target
 * of the drawing that follows; unbind(target) draws its texture into the target, filling the
 * target's size (null: the default framebuffer; a target of unknown size: this buffer's size), and
 * leaves the target bound.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Use runs prepare, then bind/unbind, then delete, all on the thread that holds the GL context.
 * The framebuffer, width and height fields are protected so that subclasses can set or read them.
 */
public abstract class FrameBufferObject {
    /**
     * Maps clip space -1..1 to texture space 0..1. With flip -1, y is mirrored: position.y 1 gives
     * coord.y 0, so the top is drawn from the texture's bottom row.
     */
    private static final String VERTEX_SHADER = "attribute vec2 position;\n"
            + "uniform float flip;\n"
            + "varying vec2 coord;\n"
            + "void main() {\n"
            + "  coord = vec2(position.x, position.y * flip) * 0.5 + 0.5;\n"
            + "  gl_Position = vec4(position, 0.0, 1.0);\n"
            + "}\n";
    /**
     * Copies each texel unchanged.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D texture;\n"
            + "varying vec2 coord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(texture, coord);\n"
            + "}\n";
    /** Two triangles covering the target, as a strip. */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});

    /**
     * A value of 0 means the default framebuffer; subclasses may set this without calling prepare.
     */
    protected int framebuffer;
    protected int width;
    protected int height;
    private int texture;
    private int depthBuffer;
    private int program;

    /**
     * The texture is allocated with no data, so its content is undefined until something is drawn
     * into it.
     */
    public void prepare(int width, int height) {
        this.width = width;
        this.height = height;
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        texture = id[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Linear filtering with no mipmaps, plus clamping to the edge, is what OpenGL ES 2.0
        // allows for textures whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenRenderbuffers(1, id, 0);
        depthBuffer = id[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer);
        // Adds a 16-bit depth buffer of the same size, so drawing into this buffer can use depth
        // testing.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        int[] bound = new int[1];
        // Saves the current binding and restores it once the attachments are made, so prepare
        // leaves drawing where it was.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        GLES20.glGenFramebuffers(1, id, 0);
        framebuffer = id[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, depthBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);

        // Builds the copy program that drawTexture uses.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void delete() {
        GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
        GLES20.glDeleteRenderbuffers(1, new int[] {depthBuffer}, 0);
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        GLES20.glDeleteProgram(program);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Without matching the viewport to this buffer, drawing would keep the size of the
        // previous target.
        GLES20.glViewport(0, 0, width, height);
    }

    public void unbind(FrameBufferObject target) {
        // A target whose width is 0, such as one wrapping an outside framebuffer id and never
        // prepared, is drawn at this buffer's size instead.
        boolean sized = target != null && target.width > 0;
        // A null target binds framebuffer 0, which is the default one.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target == null ? 0 : target.framebuffer);
        GLES20.glViewport(0, 0, sized ? target.width : width, sized ? target.height : height);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // No flip is applied, so the texture is copied upright.
        drawTexture(false);
    }

    /** Draws the texture bound on unit 0 over the whole viewport, upside down when flip is set. */
    protected void drawTexture(boolean flip) {
        // Turning off depth testing and blending makes the copy overwrite every pixel of the
        // target.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(position);
        // put left QUAD's position at its end (8), and the pointer reads from the current
        // position, so it must be rewound to 0 first.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, ((Buffer) QUAD).position(0));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "flip"), flip ? -1 : 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture"), 0);
        // Four vertices in a strip make two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTexture() {
        return texture;
    }
}
