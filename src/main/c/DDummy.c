/*
 * DDummy: the JNI side of MyNative, over Debian's libdds (DDS 2.9).
 * A slot is the Coordinator's threadTable index; it is DDS's threadIndex too.
 */
#include <jni.h>
#include <stdbool.h>
#include <dds/dll.h>
#include <stdio.h>
#include <string.h>

#define SLOTS 8
#define ANSWER_SIZE 4096

static volatile int abortFlag[SLOTS];

static const char *STRAINS = "SHDCN";   /* DDS's trump encoding: S H D C NT */
static const char *SUITS = "SHDC";
static const char *HANDS = "NESW";      /* DDS's hand encoding */
static const char *RANKS = "23456789TJQKA";
static const int DECLARERS[4] = {0, 2, 1, 3};   /* N S E W in DDS's hand encoding */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    SetMaxThreads(0);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_uk_co_welnolio_DDummy_MyNative_abort(JNIEnv *env, jobject obj, jint thread)
{
    abortFlag[thread] = 1;
}

JNIEXPORT void JNICALL Java_uk_co_welnolio_DDummy_MyNative_reset(JNIEnv *env, jobject obj, jint thread)
{
    abortFlag[thread] = 0;
}

static int indexOf(const char *set, const char *s)
{
    const char *p = strchr(set, s[0]);
    return (s[0] != '\0' && p != NULL) ? (int)(p - set) : -1;
}

/* the cards in the first hand of a PBN deal "N:AKQ.JT9.8765.432 ..." */
static int cardsInHand(const char *deal)
{
    int n = 0;
    const char *p = strchr(deal, ':');
    for (p = (p == NULL) ? deal : p + 1; *p != '\0' && *p != ' '; p++)
        if (*p != '.')
            n++;
    return n;
}

/* "sess":{...} with the session's status; members are appended by the caller when status is 0 */
static void startAnswer(char *out, int status, int err, const char *msg, const char *session)
{
    snprintf(out, ANSWER_SIZE, "{\"sess\":{\"status\":\"%d\",\"errno\":\"%d\",\"errmsg\":\"%s\",\"sockref\":\"%s\"",
             status, err, msg, session);
}

static void ddsError(char *out, int code, const char *session)
{
    char line[80];
    ErrorMessage(code, line);
    startAnswer(out, 1, code, line, session);
}

static void writeTempFiles(const char *filesDir, const char *session, const char *hands[4])
{
    char path[1024];
    FILE *f;
    snprintf(path, sizeof(path), "%stmp/ddd_%s.gib", filesDir, session);
    if ((f = fopen(path, "w")) != NULL)
    {
        /* giblib order W N E S */
        fprintf(f, "%s %s %s %s:--------------------\n", hands[3], hands[0], hands[1], hands[2]);
        fclose(f);
    }
    snprintf(path, sizeof(path), "%stmp/ddd_%s.lck", filesDir, session);
    if ((f = fopen(path, "w")) != NULL)
        fclose(f);
}

/* makeable <session> <strain> <deal of four words>: tricks for declarers N, S, E, W */
static void makeable(char *out, const char *filesDir, int slot, const char **a)
{
    struct dealPBN dl;
    struct futureTricks fut;
    const char *hands[4];
    char tricks[5];
    int i, res, cards;

    memset(&dl, 0, sizeof(dl));
    snprintf(dl.remainCards, sizeof(dl.remainCards), "%s %s %s %s", a[3], a[4], a[5], a[6]);
    hands[0] = strchr(a[3], ':') ? strchr(a[3], ':') + 1 : a[3];
    for (i = 1; i < 4; i++)
        hands[i] = a[3 + i];
    writeTempFiles(filesDir, a[1], hands);

    dl.trump = indexOf(STRAINS, a[2]);
    cards = cardsInHand(a[3]);
    for (i = 0; i < 4; i++)
    {
        if (abortFlag[slot])
        {
            startAnswer(out, 1, 0, "aborted", a[1]);
            return;
        }
        dl.first = (DECLARERS[i] + 1) % 4;
        res = SolveBoardPBN(dl, -1, 1, 1, &fut, slot);
        if (res != RETURN_NO_FAULT)
        {
            ddsError(out, res, a[1]);
            return;
        }
        snprintf(tricks + i, 2, "%x", cards - fut.score[0]);
    }
    startAnswer(out, 0, 0, "", a[1]);
    snprintf(out + strlen(out), ANSWER_SIZE - strlen(out), ",\"strain\":\"%s\",\"tricks\":\"%s\"", a[2], tricks);
}

/* new <session> <strain> <first> <deal of four words> [<card> ...]: every playable card with its tricks */
static void newPosition(char *out, int slot, const char **a, int n)
{
    struct dealPBN dl;
    struct futureTricks fut;
    int i, r, res, first = 1;

    memset(&dl, 0, sizeof(dl));
    snprintf(dl.remainCards, sizeof(dl.remainCards), "%s %s %s %s", a[4], a[5], a[6], a[7]);
    dl.trump = indexOf(STRAINS, a[2]);
    dl.first = indexOf(HANDS, a[3]);
    for (i = 0; i < 3 && 8 + i < n; i++)
    {
        dl.currentTrickSuit[i] = indexOf(SUITS, a[8 + i]);
        dl.currentTrickRank[i] = indexOf(RANKS, a[8 + i] + (a[8 + i][0] ? 1 : 0)) + 2;
    }
    res = SolveBoardPBN(dl, -1, 3, 1, &fut, slot);
    if (res != RETURN_NO_FAULT)
    {
        ddsError(out, res, a[1]);
        return;
    }
    startAnswer(out, 0, 0, "", a[1]);
    strncat(out, ",\"cards\":{", ANSWER_SIZE - strlen(out) - 1);
    for (i = 0; i < fut.cards; i++)
    {
        for (r = 14; r >= 2; r--)
        {
            if (r == fut.rank[i] || (fut.equals[i] & (1 << r)))
            {
                snprintf(out + strlen(out), ANSWER_SIZE - strlen(out), "%s\"%c%c\":%d", first ? "" : ",",
                         SUITS[fut.suit[i]], RANKS[r - 2], fut.score[i]);
                first = 0;
            }
        }
    }
    strncat(out, "}", ANSWER_SIZE - strlen(out) - 1);
}

JNIEXPORT jstring JNICALL Java_uk_co_welnolio_DDummy_MyNative_invokeNativeFunction(JNIEnv *env, jobject obj,
        jstring envString, jint thread, jobjectArray x)
{
    char out[ANSWER_SIZE];
    const char *a[32];
    jstring js[32];
    int i, n = (*env)->GetArrayLength(env, x);
    const char *filesDir = (*env)->GetStringUTFChars(env, envString, NULL);

    if (n > 32)
        n = 32;
    for (i = 0; i < n; i++)
    {
        js[i] = (jstring)(*env)->GetObjectArrayElement(env, x, i);
        a[i] = (*env)->GetStringUTFChars(env, js[i], NULL);
    }

    if (n > 0 && strcmp(a[0], "makeable") == 0 && n >= 7)
        makeable(out, filesDir, thread, a);
    else if (n > 0 && strcmp(a[0], "new") == 0 && n >= 8)
        newPosition(out, thread, a, n);
    else if (n > 0 && (strcmp(a[0], "makeable") == 0 || strcmp(a[0], "new") == 0))
        startAnswer(out, 1, 0, "too few arguments", n > 1 ? a[1] : "");
    else
    {
        char msg[128];
        snprintf(msg, sizeof(msg), "unknown command %.100s", n > 0 ? a[0] : "");
        startAnswer(out, 1, 0, msg, n > 1 ? a[1] : "");
    }
    strncat(out, "}}", ANSWER_SIZE - strlen(out) - 1);

    for (i = 0; i < n; i++)
        (*env)->ReleaseStringUTFChars(env, js[i], a[i]);
    (*env)->ReleaseStringUTFChars(env, envString, filesDir);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_uk_co_welnolio_DDummy_MyNative_getPar(JNIEnv *env, jobject obj, jintArray pints)
{
    static const int strain[5] = {4, 0, 1, 2, 3}; /* NT S H D C */
    struct ddTableResults table;
    struct parResults par;
    char out[ANSWER_SIZE], line[80];
    jint v[21];
    int d, s, res;

    (*env)->GetIntArrayRegion(env, pints, 0, 21, v);
    for (d = 0; d < 4; d++)
        for (s = 0; s < 5; s++)
            table.resTable[strain[s]][DECLARERS[d]] = v[d * 5 + s];
    res = Par(&table, &par, v[20]);
    if (res != RETURN_NO_FAULT)
    {
        ErrorMessage(res, line);
        snprintf(out, sizeof(out), "\"par\":{\"error\":\"%s\"}", line);
    }
    else
        snprintf(out, sizeof(out), "\"par\":{\"score\":[\"%s\",\"%s\"],\"contracts\":[\"%s\",\"%s\"]}",
                 par.parScore[0], par.parScore[1], par.parContractsString[0], par.parContractsString[1]);
    return (*env)->NewStringUTF(env, out);
}
