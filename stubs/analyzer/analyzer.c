/* Stand-in for the native marker engine (stubs/): reads the RGBA frame and classifies a 4x4 grid of colour cells; not the real engine.
 *
 * The frame is RGBA_8888 (B,G,R,A when swapRB), width = `format`, height = `orientation`.
 * resultSize[8*row+col] = colour index * 32 for the 4x4 grid, resultSize[32] = 4 for a marker.
 * Colour index: 0 none, 1 red, 2 green, 3 yellow, 4 blue, 5 magenta, 6 cyan. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LOG_CAP 256
#define MAX_PARAMS 12

static char g_log[LOG_CAP];
static int g_log_len;
static float g_params[MAX_PARAMS];
static int g_params_len;

/* 3-bit colour (R<<2 | G<<1 | B) to table index; black and white are 0. */
static const int k_bits_to_index[8] = { 0, 4, 2, 6, 1, 5, 3, 0 };

/* Average the pixels in [x0,x1) x [y0,y1) and classify the colour. */
static int classify_cell(const unsigned char *px, int width, int x0, int x1, int y0, int y1, int swap_rb)
{
    unsigned long sum[3] = { 0, 0, 0 }, n = (unsigned long)(x1 - x0) * (unsigned long)(y1 - y0);
    int r, g, b, x, y;

    for (y = y0; y < y1; y++) {
        for (x = x0; x < x1; x++) {
            const unsigned char *p = px + ((size_t)y * (size_t)width + (size_t)x) * 4;
            sum[0] += p[0];
            sum[1] += p[1];
            sum[2] += p[2];
        }
    }
    r = (int)(sum[swap_rb ? 2 : 0] / n);
    g = (int)(sum[1] / n);
    b = (int)(sum[swap_rb ? 0 : 2] / n);
    return k_bits_to_index[((r >= 128) << 2) | ((g >= 128) << 1) | (b >= 128)];
}

/* Fill idx[16] with the grid's colour indices (all 0 when the frame is unusable). */
static void sample_grid(JNIEnv *env, jobject image, int width, int height, int swap_rb, int idx[16])
{
    const unsigned char *px = NULL;
    jlong cap = -1;
    int side, x0, y0, r, c;

    memset(idx, 0, 16 * sizeof(int));
    if (image != NULL) {
        px = (const unsigned char *)(*env)->GetDirectBufferAddress(env, image);
        cap = (*env)->GetDirectBufferCapacity(env, image);
    }
    if (px == NULL || width <= 0 || height <= 0 || cap < (jlong)width * (jlong)height * 4)
        return;
    side = (width < height ? width : height) / 2;
    if (side < 4)
        return;
    x0 = (width - side) / 2;
    y0 = (height - side) / 2;
    /* Cell i spans [i*side/4, (i+1)*side/4); its central half is [(4i+1)*side/16, (4i+3)*side/16). */
    for (r = 0; r < 4; r++) {
        int ya = y0 + (4 * r + 1) * side / 16, yb = y0 + (4 * r + 3) * side / 16;
        for (c = 0; c < 4; c++) {
            int xa = x0 + (4 * c + 1) * side / 16, xb = x0 + (4 * c + 3) * side / 16;
            idx[r * 4 + c] = classify_cell(px, width, xa, xb > xa ? xb : xa + 1, ya, yb > ya ? yb : ya + 1, swap_rb);
        }
    }
}

static void analyze(JNIEnv *env, jobject image, jintArray result, int width, int height, int swap_rb)
{
    /* The Java side reads its 3x3 marker from these grid positions, in this order. */
    static const int k_cells[9] = { 8, 10, 14, 0, 2, 6, 1, 3, 7 };
    jint out[33];
    int idx[16], i, marker = 1;

    sample_grid(env, image, width, height, swap_rb, idx);
    memset(out, 0, sizeof(out));
    for (i = 0; i < 16; i++) {
        out[(i / 4) * 8 + (i % 4)] = idx[i] * 32;
        if (idx[i] == 0)
            marker = 0;
    }
    out[32] = marker ? 4 : 0;
    if (result != NULL && (*env)->GetArrayLength(env, result) >= 33)
        (*env)->SetIntArrayRegion(env, result, 0, 33, out);

    g_log_len = 0;
    for (i = 0; i < 9; i++)
        g_log_len += snprintf(g_log + g_log_len, LOG_CAP - (size_t)g_log_len, "%d%s",
                              idx[k_cells[i]], i < 8 ? "," : "\n");
}

JNIEXPORT jboolean JNICALL Java_com_brilanex_analyzer_JniConnector_isAvailable(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_analyzeBuffer(JNIEnv *env, jobject self,
        jobject image, jobject resultBuffer, jintArray resultSize, jint format, jint orientation, jboolean swapRB)
{
    (void)self; (void)resultBuffer;
    analyze(env, image, resultSize, format, orientation, swapRB == JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_analyzeProcessedBuffer(JNIEnv *env, jobject self,
        jobject processedBuffer, jobject resultBuffer, jintArray resultSize, jint format, jint orientation)
{
    (void)self; (void)resultBuffer;
    analyze(env, processedBuffer, resultSize, format, orientation, 0);
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_setDetectParams(JNIEnv *env, jobject self,
        jfloatArray params, jint length)
{
    jsize n = 0;
    (void)self;
    memset(g_params, 0, sizeof(g_params));
    if (params != NULL) {
        n = (*env)->GetArrayLength(env, params);
        if (n > length)
            n = length;
        if (n > MAX_PARAMS)
            n = MAX_PARAMS;
        if (n > 0)
            (*env)->GetFloatArrayRegion(env, params, 0, n, g_params);
    }
    g_params_len = length;
}

JNIEXPORT jstring JNICALL Java_com_brilanex_analyzer_JniConnector_getCompilationType(JNIEnv *env, jobject self)
{
    (void)self;
    return (*env)->NewStringUTF(env, "stub");
}

JNIEXPORT jint JNICALL Java_com_brilanex_analyzer_JniConnector_getCoreLogBufferSize(JNIEnv *env, jobject self,
        jobject resultBuffer)
{
    (void)self;
    if (resultBuffer != NULL && g_log_len > 0) {
        void *dst = (*env)->GetDirectBufferAddress(env, resultBuffer);
        if (dst != NULL && (*env)->GetDirectBufferCapacity(env, resultBuffer) >= g_log_len)
            memcpy(dst, g_log, (size_t)g_log_len);
    }
    return g_log_len;
}

JNIEXPORT jbyteArray JNICALL Java_com_brilanex_analyzer_JniConnector_getCoreLogBuffer(JNIEnv *env, jobject self)
{
    jbyteArray out = (*env)->NewByteArray(env, g_log_len);
    (void)self;
    if (out != NULL && g_log_len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, g_log_len, (const jbyte *)g_log);
    return out;
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_destroy(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    g_log_len = 0;
    g_log[0] = '\0';
}
