/*
 * Stand-in for the game's native library libmain, which can't be had here. It renders nothing and
 * runs no game: it keeps the pad state and the stretch flag that NarutoActivity sends, and measures
 * what it can of the stats the overlay shows.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

static jint pad[7];
static jboolean stretch;
static double lastWall = -1, lastCpu;

static double seconds(clockid_t clock)
{
	struct timespec now;
	clock_gettime(clock, &now);
	return now.tv_sec + now.tv_nsec / 1e9;
}

JNIEXPORT void JNICALL Java_com_solsarex_port_NarutoActivity_nativeSetTouch(JNIEnv *env, jclass cls,
	jint buttons, jint leftX, jint leftY, jint rightX, jint rightY, jint leftTrigger, jint rightTrigger)
{
	jint state[7] = {buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger};
	for (int i = 0; i < 7; i++)
		pad[i] = state[i];
	fprintf(stderr, "libmain: pad %d %d %d %d %d %d %d\n", pad[0], pad[1], pad[2], pad[3], pad[4], pad[5], pad[6]);
}

JNIEXPORT void JNICALL Java_com_solsarex_port_NarutoActivity_nativeSetStretch(JNIEnv *env, jclass cls, jboolean enabled)
{
	stretch = enabled;
	fprintf(stderr, "libmain: stretch %d\n", stretch);
}

/* {fps, cpuPct, cpuMhz, gpuPct, gpuMhz}; -1 where nothing can be measured. */
JNIEXPORT jfloatArray JNICALL Java_com_solsarex_port_NarutoActivity_nativeStatsValues(JNIEnv *env, jclass cls)
{
	jfloat values[5] = {-1, -1, -1, -1, -1};
	double wall = seconds(CLOCK_MONOTONIC), cpu = seconds(CLOCK_PROCESS_CPUTIME_ID);
	if (lastWall >= 0 && wall > lastWall)
		values[1] = 100 * (cpu - lastCpu) / (wall - lastWall);
	lastWall = wall;
	lastCpu = cpu;
	FILE *freq = fopen("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
	long khz;
	if (freq) {
		if (fscanf(freq, "%ld", &khz) == 1)
			values[2] = khz / 1000.0f;
		fclose(freq);
	}
	jfloatArray result = (*env)->NewFloatArray(env, 5);
	if (result)
		(*env)->SetFloatArrayRegion(env, result, 0, 5, values);
	return result;
}
