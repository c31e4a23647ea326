// The native engine's simulation rules, through its own step and click code.
#include "ParticleMix.c"

static int passed, failed;

static void check(int ok, const char *name)
{
    printf("%s: %s\n", ok ? "PASS" : "FAIL", name);
    ok ? passed++ : failed++;
}

// A 1000x1000 surface holding the given particles, blast range 2 (100 px) and power 10 (100 px a
// frame at the centre).
static void setup(Particle *a, int a_num, Particle *f, int f_num, int viscosity)
{
    memset(&g, 0, sizeof(g));
    g.w = g.h = 1000;
    g.a_size = 32;
    g.a_speed = 5;
    g.a_blast_range = 2;
    g.a_blast_power = 10;
    g.f_viscosity = viscosity;
    g.a_num = g.a.num = a_num;
    g.a.p = malloc(sizeof(Particle) * (a_num + 1));
    memcpy(g.a.p, a, sizeof(Particle) * a_num);
    g.f_num = g.f.num = f_num;
    g.f.p = malloc(sizeof(Particle) * (f_num + 1));
    memcpy(g.f.p, f, sizeof(Particle) * f_num);
}

static int frames_until_rest(int viscosity)
{
    Particle f = { 500, 500, 0, 0 };
    setup(NULL, 0, &f, 1, viscosity);
    engine_click(450, 500);
    int frames = 0;
    while (fabsf(g.f.p[0].vx) > 0.01f && frames < 10000) {
        engine_step();
        frames++;
    }
    return frames;
}

int main(void)
{
    Particle a[] = { { 450, 500, 5, 0 } };
    Particle f[] = { { 550, 500, 0, 0 }, { 500, 450, 0, 0 }, { 500, 700, 0, 0 } };
    setup(a, 1, f, 3, 10);
    engine_click(500, 500);
    check(g.f.p[0].vx > 0 && g.f.p[0].vy == 0 && g.f.p[1].vy < 0 && g.f.p[1].vx == 0
            && g.a.p[0].vx < 0 && g.f.p[0].vx == -g.f.p[1].vy,
          "a blast pushes the A and F particles within its range straight away from it");
    check(g.f.p[2].vx == 0 && g.f.p[2].vy == 0, "a blast leaves the particles beyond its range");
    float far_push = g.f.p[0].vx;
    Particle near[] = { { 510, 500, 0, 0 } };
    setup(NULL, 0, near, 1, 10);
    engine_click(500, 500);
    check(g.f.p[0].vx > far_push, "a blast pushes harder nearer its centre");

    Particle edge[] = { { 998, 500, 5, 0 } };
    setup(edge, 1, NULL, 0, 10);
    engine_step();
    check(g.a.p[0].vx == -5 && g.a.p[0].x == 997, "an A particle bounces at an edge");

    Particle crossed[] = { { 500, 500, 0, 0 } };
    Particle mover[] = { { 495, 500, 5, 0 } };
    setup(mover, 1, crossed, 1, 10);
    engine_step();
    check(g.f.p[0].x > 500, "an A particle pushes aside the F particles that it covers");

    check(frames_until_rest(20) < frames_until_rest(1),
          "a higher viscosity stops a pushed particle sooner");

    printf("native: %d passed, %d failed\n", passed, failed);
    return failed != 0;
}
