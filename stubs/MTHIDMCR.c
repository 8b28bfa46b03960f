/*
 * Stand-in for the USB card reader and its native library MTHIDMCR.DLL: not the reader's own
 * library. The reader is the text file that the environment variable CARD_READER names: plugged
 * in while the file exists, one swipe a line. A line is a card's stripe as read, tracks one after
 * another, each ending at '?': '%' starts track 1, the first ';' track 2, a next ';' or '+' track 3.
 * Nothing is encrypted; the reader answers each command with the command itself.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char swipe[4096];  /* the current swipe, as read */
static long readPos = 0;  /* how far the reader file has been read */
static long swipes = 0;
static int reading = 1;

static FILE *openReader(void) {
	const char *path = getenv("CARD_READER");
	return path ? fopen(path, "r") : NULL;
}

JNIEXPORT jlong JNICALL Java_JMTCardReader_GetCRStatus(JNIEnv *env, jobject self) {
	const char *path = getenv("CARD_READER");
	return path && access(path, F_OK) == 0;
}

JNIEXPORT jlong JNICALL Java_JMTCardReader_DataChangedEventNotify(JNIEnv *env, jobject self) {
	char line[sizeof swipe];
	int found = 0;
	FILE *f = reading ? openReader() : NULL;
	if (!f) return 0;
	fseek(f, 0, SEEK_END);
	if (ftell(f) < readPos) readPos = 0; /* the file was replaced */
	fseek(f, readPos, SEEK_SET);
	if (fgets(line, sizeof line, f) && strchr(line, '\n')) {
		readPos = ftell(f);
		line[strcspn(line, "\r\n")] = '\0';
		strcpy(swipe, line);
		found = 1;
		swipes++;
	}
	fclose(f);
	return found;
}

/* Copies what follows from up to the first stop (all of it when stop is '\0'), at most size - 1 chars. */
static void field(char *out, size_t size, const char *from, char stop) {
	size_t n = from ? strcspn(from, (char[]){stop, '\0'}) : 0;
	snprintf(out, size, "%.*s", (int)n, from ? from : "");
}

static void setString(JNIEnv *env, jobject data, const char *name, const char *value) {
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, data, id, (*env)->NewStringUTF(env, value));
}

static void setLong(JNIEnv *env, jobject data, const char *name, jlong value) {
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), name, "J");
	(*env)->SetLongField(env, data, id, value);
}

JNIEXPORT void JNICALL Java_JMTCardReader_GetCardData(JNIEnv *env, jobject self, jobject data) {
	char track[3][sizeof swipe] = {"", "", ""}, masked[sizeof swipe], name[sizeof swipe];
	char pan[sizeof swipe] = "", last[sizeof swipe], first[sizeof swipe], year[3], month[3];
	const char *p, *end, *caret, *slash, *expiry = "";
	char buf[32];
	int hasTrack = 0;
	for (p = swipe; (end = strchr(p, '?')) != NULL; p = end + 1) {
		int t = *p == '%' ? 0 : *p == ';' && !track[1][0] ? 1 : *p == ';' || *p == '+' ? 2 : -1;
		if (t >= 0) snprintf(track[t], sizeof track[t], "%.*s", (int)(end + 1 - p), p);
		hasTrack = 1;
	}
	if (strncmp(track[0], "%B", 2) == 0) field(pan, sizeof pan, track[0] + 2, '^');
	else if (track[1][0]) field(pan, sizeof pan, track[1] + 1, '=');
	caret = strchr(track[0], '^');
	field(name, sizeof name, caret ? caret + 1 : NULL, '^');
	field(last, sizeof last, name, '/');
	slash = strchr(name, '/');
	field(first, sizeof first, slash ? slash + 1 : NULL, '\0');
	if (caret && (end = strchr(caret + 1, '^')) != NULL) expiry = end + 1;
	else if ((end = strchr(track[1], '=')) != NULL) expiry = end + 1;
	snprintf(year, sizeof year, "%.2s", expiry);
	snprintf(month, sizeof month, "%.2s", expiry + strnlen(expiry, 2));

	for (int t = 0; t < 3; t++) {
		char *at;
		strcpy(masked, track[t]);
		if (pan[0] && (at = strstr(masked, pan)) != NULL) {
			for (size_t i = 6; i + 4 < strlen(pan); i++) at[i] = '0';
		}
		snprintf(buf, sizeof buf, "strTrack%dData", t + 1);
		setString(env, data, buf, track[t]);
		snprintf(buf, sizeof buf, "ulTrack%dLen", t + 1);
		setLong(env, data, buf, strlen(track[t]));
		snprintf(buf, sizeof buf, "ulTrack%dStatus", t + 1);
		setLong(env, data, buf, track[t][0] ? 0 : 1);
		snprintf(buf, sizeof buf, "strTrack%dMaskedData", t + 1);
		setString(env, data, buf, masked);
		snprintf(buf, sizeof buf, "ulTrack%dMaskedLen", t + 1);
		setLong(env, data, buf, strlen(masked));
	}
	setString(env, data, "strPAN", pan);
	setString(env, data, "strLastName", last);
	setString(env, data, "strFirstName", first);
	setString(env, data, "strYear", year);
	setString(env, data, "strMonth", month);
	setString(env, data, "strCardData", swipe);
	setLong(env, data, "ulSequenceNumber", swipes);
	setLong(env, data, "ulCardSwipeStatus", hasTrack ? 0 : 1);
}

JNIEXPORT jstring JNICALL Java_JMTCardReader_USBSwipe_1Command(JNIEnv *env, jobject self, jstring command, jlong withLength) {
	return command;
}

JNIEXPORT void JNICALL Java_JMTCardReader_StopMSR(JNIEnv *env, jobject self) {
	reading = 0;
}

/* Lines that came while stopped are passed over: reading goes on from the file's end. */
JNIEXPORT void JNICALL Java_JMTCardReader_StartMSR(JNIEnv *env, jobject self) {
	FILE *f = openReader();
	if (f) {
		fseek(f, 0, SEEK_END);
		readPos = ftell(f);
		fclose(f);
	}
	reading = 1;
}

JNIEXPORT jstring JNICALL Java_JMTCardReader_GetDLLVersion(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, "MTHIDMCR.DLL stand-in 1.0 (no card reader, reads the CARD_READER file)");
}
