//
// ParticleMixのネイティブエンジン
// パーティクルの動き(A、F、爆発)とOpenGL ES 2.0での描画
// jp.ixdenex.particlemix.ParticleMix の native_ メソッドから呼ばれる
//

#include <jni.h>
#include <GLES2/gl2.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    float x, y, vx, vy;
} Particle;

typedef struct {
    Particle *p;
    int num;
} ParticleSet;

// Settings arrive on the main thread while frames are drawn on the GL thread, so every entry
// point holds this lock.
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int draw_fps;
    int a_size, a_num, a_speed, a_blast_range, a_blast_power;
    int f_size, f_num, f_viscosity;
    int w, h;
    ParticleSet a, f;
    GLuint program;
    GLint u_size, u_point;
    int frames, fps;
    double second_start;
} g;

static const char *VERTEX_SHADER =
    "uniform vec2 u_size;\n"
    "uniform mediump float u_point;\n"
    "attribute vec2 a_pos;\n"
    "attribute vec2 a_uv;\n"
    "varying vec2 v_uv;\n"
    "void main() {\n"
    "  gl_Position = vec4(a_pos / u_size * vec2(2.0, -2.0) + vec2(-1.0, 1.0), 0.0, 1.0);\n"
    "  gl_PointSize = u_point;\n"
    "  v_uv = a_uv;\n"
    "}\n";

// A point size above zero draws a point sprite, otherwise a textured quad.
static const char *FRAGMENT_SHADER =
    "precision mediump float;\n"
    "uniform sampler2D u_tex;\n"
    "uniform mediump float u_point;\n"
    "varying vec2 v_uv;\n"
    "void main() {\n"
    "  gl_FragColor = texture2D(u_tex, u_point > 0.0 ? gl_PointCoord : v_uv);\n"
    "}\n";

static float frand(float max)
{
    return max * (float) rand() / (float) RAND_MAX;
}

// 数の変更: 新しいパーティクルは画面上に散らばり、速度speedでランダムな方向へ進む
static void resize_set(ParticleSet *s, int num, float speed)
{
    if (num == s->num)
        return;
    Particle *p = realloc(s->p, sizeof(Particle) * (num > 0 ? num : 1));
    if (p == NULL)
        return;
    for (int i = s->num; i < num; i++) {
        float angle = frand(2 * (float) M_PI);
        p[i].x = frand(g.w);
        p[i].y = frand(g.h);
        p[i].vx = speed * cosf(angle);
        p[i].vy = speed * sinf(angle);
    }
    s->p = p;
    s->num = num;
}

// 壁で反射し、画面内に留める
static void bounce(float *x, float *v, float max)
{
    if (*x < 0 || *x > max) {
        *v = -*v;
        *x = fminf(fmaxf(*x < 0 ? -*x : 2 * max - *x, 0), max);
    }
}

// Pushes a particle straight away from a point (dx, dy) behind it at distance d.
static void push(Particle *p, float dx, float dy, float d, float speed)
{
    if (d <= 0) {
        dx = 1;
        d = 1;
    }
    p->vx += dx / d * speed;
    p->vy += dy / d * speed;
}

// 1フレーム分の移動
static void engine_step(void)
{
    resize_set(&g.a, g.a_num, g.a_speed);
    resize_set(&g.f, g.f_num, 0);
    // Viscosity 1 keeps 97.5% of a push each frame, 20 keeps half.
    float decay = 1.0f - g.f_viscosity / 40.0f;
    for (int i = 0; i < g.a.num; i++) {
        Particle *a = &g.a.p[i];
        // A pushed A particle slows back down to its own speed, in the direction it took.
        float v = hypotf(a->vx, a->vy);
        if (v <= 0)
            a->vx = v = g.a_speed;
        float k = (v * decay > g.a_speed) ? decay : g.a_speed / v;
        a->vx *= k;
        a->vy *= k;
        a->x += a->vx;
        a->y += a->vy;
        bounce(&a->x, &a->vx, g.w);
        bounce(&a->y, &a->vy, g.h);
    }
    // An A particle pushes aside the F particles that it covers.
    float reach = g.a_size / 2.0f;
    for (int i = 0; i < g.f.num; i++) {
        Particle *f = &g.f.p[i];
        for (int j = 0; j < g.a.num; j++) {
            float dx = f->x - g.a.p[j].x, dy = f->y - g.a.p[j].y;
            if (dx * dx + dy * dy < reach * reach)
                push(f, dx, dy, hypotf(dx, dy), g.a_speed);
        }
        f->x += f->vx;
        f->y += f->vy;
        f->vx *= decay;
        f->vy *= decay;
        bounce(&f->x, &f->vx, g.w);
        bounce(&f->y, &f->vy, g.h);
    }
}

// 爆発: 範囲内のパーティクルを中心から遠ざける(近いほど強く)
static void engine_click(float x, float y)
{
    // Range and power 1-20 scale with the surface's shorter side.
    float side = (g.w < g.h) ? g.w : g.h;
    float range = g.a_blast_range * side / 20, power = g.a_blast_power * side / 100;
    ParticleSet *sets[] = { &g.a, &g.f };
    for (int s = 0; s < 2; s++) {
        for (int i = 0; i < sets[s]->num; i++) {
            Particle *p = &sets[s]->p[i];
            float dx = p->x - x, dy = p->y - y, d = hypotf(dx, dy);
            if (d < range)
                push(p, dx, dy, d, power * (1 - d / range));
        }
    }
}

// サーフェスサイズ変更: パーティクルは新しい画面に散らばり直す
static void engine_size(int w, int h)
{
    if (w != g.w || h != g.h)
        g.a.num = g.f.num = 0;
    g.w = w;
    g.h = h;
}

static GLuint compile_shader(GLenum type, const char *source)
{
    GLuint shader = glCreateShader(type);
    glShaderSource(shader, 1, &source, NULL);
    glCompileShader(shader);
    return shader;
}

// The program belongs to the current GL context: a new context has none yet.
static void create_program(void)
{
    GLuint vs = compile_shader(GL_VERTEX_SHADER, VERTEX_SHADER);
    GLuint fs = compile_shader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
    g.program = glCreateProgram();
    glAttachShader(g.program, vs);
    glAttachShader(g.program, fs);
    glBindAttribLocation(g.program, 0, "a_pos");
    glBindAttribLocation(g.program, 1, "a_uv");
    glLinkProgram(g.program);
    glDeleteShader(vs);
    glDeleteShader(fs);
    g.u_size = glGetUniformLocation(g.program, "u_size");
    g.u_point = glGetUniformLocation(g.program, "u_point");
}

// (x0,y0)-(x1,y1)の矩形に、テクスチャのu0-u1の範囲を描く
static void draw_quad(GLuint texture, float x0, float y0, float x1, float y1, float u0, float u1)
{
    float v[] = { x0, y0, u0, 0, x1, y0, u1, 0, x0, y1, u0, 1,
                  x1, y0, u1, 0, x1, y1, u1, 1, x0, y1, u0, 1 };
    glBindTexture(GL_TEXTURE_2D, texture);
    glUniform1f(g.u_point, 0);
    glEnableVertexAttribArray(1);
    glVertexAttribPointer(0, 2, GL_FLOAT, GL_FALSE, 4 * sizeof(float), v);
    glVertexAttribPointer(1, 2, GL_FLOAT, GL_FALSE, 4 * sizeof(float), v + 2);
    glDrawArrays(GL_TRIANGLES, 0, 6);
}

static void draw_points(GLuint texture, const ParticleSet *s, int size)
{
    if (s->num <= 0)
        return;
    glBindTexture(GL_TEXTURE_2D, texture);
    glUniform1f(g.u_point, size);
    glDisableVertexAttribArray(1);
    glVertexAttribPointer(0, 2, GL_FLOAT, GL_FALSE, sizeof(Particle), &s->p[0].x);
    glDrawArrays(GL_POINTS, 0, s->num);
}

// Slots: 0 F particle, 1 A particle, 2 font image, 3 background; 0 or -1 is no texture.
static void engine_draw(const jint *ids)
{
    engine_step();
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    double now = ts.tv_sec + ts.tv_nsec / 1e9;
    g.frames++;
    if (now - g.second_start >= 1.0) {
        g.fps = g.frames;
        g.frames = 0;
        g.second_start = now;
    }

    glClear(GL_COLOR_BUFFER_BIT);
    glUseProgram(g.program);
    glUniform2f(g.u_size, g.w, g.h);
    glEnable(GL_BLEND);
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    glEnableVertexAttribArray(0);
    // The background is twice the surface width: its middle half is shown.
    if (ids[3] > 0)
        draw_quad(ids[3], 0, 0, g.w, g.h, 0.25f, 0.75f);
    if (ids[0] > 0)
        draw_points(ids[0], &g.f, g.f_size);
    if (ids[1] > 0)
        draw_points(ids[1], &g.a, g.a_size);
    // FPS表示: フォント画像は'0'から'9'の10マスが横一列
    if (g.draw_fps && ids[2] > 0) {
        char digits[16];
        int n = snprintf(digits, sizeof(digits), "%d", g.fps);
        float h = ((g.w < g.h) ? g.w : g.h) / 16.0f, w = h * 2 / 3;
        for (int i = 0; i < n; i++) {
            int d = digits[i] - '0';
            draw_quad(ids[2], i * w, 0, (i + 1) * w, h, d / 10.0f, (d + 1) / 10.0f);
        }
    }
}

JNIEXPORT void JNICALL Java_jp_ixdenex_particlemix_ParticleMix_native_1updateSize(
        JNIEnv *env, jobject thiz, jint w, jint h)
{
    pthread_mutex_lock(&g_lock);
    engine_size(w, h);
    glViewport(0, 0, w, h);
    if (!glIsProgram(g.program))
        create_program();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_jp_ixdenex_particlemix_ParticleMix_native_1updateSettings(
        JNIEnv *env, jobject thiz, jboolean drawFps,
        jint aparticle_size, jint aparticle_num,
        jint aparticle_speed, jint aparticle_blast_range, jint aparticle_blast_power,
        jint fparticle_size, jint fparticle_num, jint fparticle_viscosity)
{
    pthread_mutex_lock(&g_lock);
    g.draw_fps = drawFps;
    g.a_size = aparticle_size;
    g.a_num = aparticle_num;
    g.a_speed = aparticle_speed;
    g.a_blast_range = aparticle_blast_range;
    g.a_blast_power = aparticle_blast_power;
    g.f_size = fparticle_size;
    g.f_num = fparticle_num;
    g.f_viscosity = fparticle_viscosity;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_jp_ixdenex_particlemix_ParticleMix_native_1draw(
        JNIEnv *env, jobject thiz, jintArray texture_ids)
{
    jint ids[4];
    (*env)->GetIntArrayRegion(env, texture_ids, 0, 4, ids);
    pthread_mutex_lock(&g_lock);
    engine_draw(ids);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_jp_ixdenex_particlemix_ParticleMix_native_1click(
        JNIEnv *env, jobject thiz, jfloat x, jfloat y)
{
    pthread_mutex_lock(&g_lock);
    engine_click(x, y);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_jp_ixdenex_particlemix_ParticleMix_native_1release(
        JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    if (glIsProgram(g.program))
        glDeleteProgram(g.program);
    free(g.a.p);
    free(g.f.p);
    memset(&g, 0, sizeof(g));
    pthread_mutex_unlock(&g_lock);
}
