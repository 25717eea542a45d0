/*
 * Stand-in for the game's native library "empress"; it is not that library. It holds this
 * project's own pack key (player.key, the bytes PackBuilder seals the placeholder pack with) and a
 * plain match of two fighters on a line, enough for GameBridge and the placeholder page to run. The
 * game's own simulation is not rebuilt here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const jbyte KEY[16] = {
#include "player.key"
};

JNIEXPORT jbyteArray JNICALL Java_dev_empress_smash_PlayerArchive_playerKey(JNIEnv *env, jclass type) {
    jbyteArray key = (*env)->NewByteArray(env, 16);
    if (key) (*env)->SetByteArrayRegion(env, key, 0, 16, KEY);
    return key;
}

/* The roster that the placeholder page offers. */
static const char *FIGHTERS[] = {"ember", "tide", "volt", NULL};
static const char *STAGES[] = {"dojo", "skyway", NULL};

/* Input bits, frames a second, and distances in stage units. */
enum { LEFT = 1, RIGHT = 2, ATTACK = 4, FPS = 60, SPEED = 2, START = 40, EDGE = 120, REACH = 24 };
static const float HIT = 12, KO_DAMAGE = 100;

typedef struct { int frame, side, ko; } Event;

typedef struct {
    char fighter[2][32], stage[32];
    int cpu, seconds, items, rule, frame, over;
    unsigned seed;
    int x[2], held[2], lives[2];
    float damage[2];
    Event *events;
    int count, capacity;
} Match;

static int copy(JNIEnv *env, jstring value, char *target, const char **roster) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    int known = 0;
    if (!text) return 0;
    for (; *roster; roster++) if (!strcmp(text, *roster)) known = 1;
    if (known) snprintf(target, 32, "%s", text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return known;
}

JNIEXPORT jlong JNICALL Java_dev_empress_smash_GameBridge_create(JNIEnv *env, jclass type, jstring fighter1,
        jstring fighter2, jstring stage, jint stocks, jint cpu, jint seconds, jboolean items, jint seed,
        jint playerStocks, jint rivalStocks, jfloat startDamage, jint rule) {
    Match *match = calloc(1, sizeof(Match));
    if (!match) return 0;
    if (!copy(env, fighter1, match->fighter[0], FIGHTERS) || !copy(env, fighter2, match->fighter[1], FIGHTERS)
            || !copy(env, stage, match->stage, STAGES)) {
        free(match);
        return 0;
    }
    match->cpu = cpu;
    match->seconds = seconds;
    match->items = items;
    match->seed = (unsigned) seed;
    match->rule = rule;
    match->x[0] = -START;
    match->x[1] = START;
    match->lives[0] = playerStocks;
    match->lives[1] = rivalStocks;
    match->damage[0] = match->damage[1] = startDamage;
    return (jlong) (intptr_t) match;
}

static void record(Match *match, int side, int ko) {
    if (match->count == match->capacity) {
        int capacity = match->capacity ? match->capacity * 2 : 16;
        Event *events = realloc(match->events, capacity * sizeof(Event));
        if (!events) return;
        match->events = events;
        match->capacity = capacity;
    }
    match->events[match->count++] = (Event) {match->frame, side, ko};
}

/* The computer closes in, then attacks at random, more often at a higher level. */
static int rival(Match *match) {
    match->seed = match->seed * 1664525u + 1013904223u;
    int gap = match->x[0] - match->x[1];
    if (abs(gap) > REACH) return gap < 0 ? LEFT : RIGHT;
    return (int) ((match->seed >> 16) % 64) < match->cpu ? ATTACK : 0;
}

static void step(Match *match, int first, int second) {
    int input[2] = {first, second};
    match->frame++;
    for (int side = 0; side < 2; side++) {
        if (input[side] & LEFT) match->x[side] -= SPEED;
        if (input[side] & RIGHT) match->x[side] += SPEED;
        if (match->x[side] < -EDGE) match->x[side] = -EDGE;
        if (match->x[side] > EDGE) match->x[side] = EDGE;
    }
    for (int side = 0; side < 2; side++) {
        int other = 1 - side, rising = (input[side] & ATTACK) && !(match->held[side] & ATTACK);
        match->held[side] = input[side];
        if (!rising || abs(match->x[side] - match->x[other]) > REACH) continue;
        match->damage[other] += HIT;
        record(match, other, 0);
        if (match->damage[other] >= KO_DAMAGE) {
            match->lives[other]--;
            match->damage[other] = 0;
            match->x[0] = -START;
            match->x[1] = START;
            record(match, other, 1);
        }
    }
    if (match->lives[0] <= 0 || match->lives[1] <= 0 || match->frame >= match->seconds * FPS) match->over = 1;
}

JNIEXPORT jstring JNICALL Java_dev_empress_smash_GameBridge_advance(JNIEnv *env, jclass type, jlong state,
        jintArray inputs, jint since) {
    Match *match = (Match *) (intptr_t) state;
    jsize length = (*env)->GetArrayLength(env, inputs);
    jint *values = (*env)->GetIntArrayElements(env, inputs, NULL);
    if (!values) return NULL;
    for (jsize index = 0; index + 1 < length && !match->over; index += 2)
        step(match, values[index], match->cpu > 0 ? rival(match) : values[index + 1]);
    (*env)->ReleaseIntArrayElements(env, inputs, values, JNI_ABORT);

    size_t size = 512 + (size_t) match->count * 48, used = 0;
    char *json = malloc(size);
    if (!json) return NULL;
    int left = match->seconds * FPS - match->frame;
    used += snprintf(json + used, size - used,
            "{\"frame\":%d,\"time\":%d,\"over\":%s,\"stage\":\"%s\",\"rule\":%d,\"items\":%s,\"fighters\":[",
            match->frame, left > 0 ? (left + FPS - 1) / FPS : 0, match->over ? "true" : "false", match->stage,
            match->rule, match->items ? "true" : "false");
    for (int side = 0; side < 2; side++)
        used += snprintf(json + used, size - used, "%s{\"name\":\"%s\",\"x\":%d,\"damage\":%.1f,\"stocks\":%d}",
                side ? "," : "", match->fighter[side], match->x[side], match->damage[side], match->lives[side]);
    used += snprintf(json + used, size - used, "],\"events\":[");
    int listed = 0;
    for (int index = 0; index < match->count; index++) {
        Event event = match->events[index];
        if (event.frame <= since) continue;
        used += snprintf(json + used, size - used, "%s{\"type\":\"%s\",\"side\":%d,\"frame\":%d}",
                listed++ ? "," : "", event.ko ? "ko" : "hit", event.side, event.frame);
    }
    snprintf(json + used, size - used, "]}");
    jstring snapshot = (*env)->NewStringUTF(env, json);
    free(json);
    return snapshot;
}

JNIEXPORT void JNICALL Java_dev_empress_smash_GameBridge_release(JNIEnv *env, jclass type, jlong state) {
    Match *match = (Match *) (intptr_t) state;
    free(match->events);
    free(match);
}
