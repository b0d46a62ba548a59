/*
 * Plain stand-in for the maker's native video engine (libengine.so, not rebuilt): see README.
 * It implements the native methods of com.renvozo.video.lib.MediaRecorder and
 * com.renvozo.video.lib.player.MediaEncoder over the file layout of ffmpeg.c: it writes each
 * recording with the settings it received, and cuts, joins and silences such files.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "rvz.h"

#define ERROR_SAVE_PATH -250
#define MAX_TASKS 256

static char init_line[128], compress_line[160], crop_line[128], quality_line[64], path_line[1100];
static FILE *recording;
static int recorded_frames;
static int next_task = 1;
static int pending_tasks[MAX_TASKS];
static int pending_count;

static void report(JNIEnv *env, const char *method, int task) {
    jclass callback = (*env)->FindClass(env, "com/renvozo/video/lib/MediaRecorderCallBack");
    if (callback == NULL) {
        return;
    }
    jmethodID id = (*env)->GetStaticMethodID(env, callback, method, "(I)V");
    if (id != NULL) {
        (*env)->CallStaticVoidMethod(env, callback, id, (jint) task);
    }
}

static void close_recording(void) {
    if (recording != NULL) {
        rvz_close(recording, recorded_frames);
        recording = NULL;
    }
}

JNIEXPORT jint JNICALL Java_com_renvozo_video_lib_MediaRecorder_initMediaRecorder(JNIEnv *env, jobject self,
        jint width, jint height, jint format, jint fps, jint channels, jint rate) {
    snprintf(init_line, sizeof(init_line), "init %d %d %d %d %d %d\n", width, height, format, fps, channels, rate);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renvozo_video_lib_MediaRecorder_setCompress2(JNIEnv *env, jobject self,
        jint in_width, jint in_height, jint crop_x, jint crop_y, jint crop_width, jint crop_height,
        jint bitrate, jboolean limit, jint rate, jint gop) {
    snprintf(compress_line, sizeof(compress_line), "compress %d %d %d %d %d %d %d %d %d %d\n", in_width, in_height,
            crop_x, crop_y, crop_width, crop_height, bitrate, limit ? 1 : 0, rate, gop);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renvozo_video_lib_MediaRecorder_setCropRegion(JNIEnv *env, jobject self,
        jint x, jint y, jint width, jint height, jint rotation, jboolean front) {
    snprintf(crop_line, sizeof(crop_line), "crop %d %d %d %d %d %d\n", x, y, width, height, rotation, front ? 1 : 0);
    return 0;
}

JNIEXPORT void JNICALL Java_com_renvozo_video_lib_MediaRecorder_setRecorderQuality(JNIEnv *env, jobject self,
        jint quality) {
    snprintf(quality_line, sizeof(quality_line), "quality %d\n", quality);
}

JNIEXPORT void JNICALL Java_com_renvozo_video_lib_MediaRecorder_setSaveVideosPath(JNIEnv *env, jobject self,
        jstring dir) {
    const char *text = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(path_line, sizeof(path_line), "savepath %s\n", text);
    (*env)->ReleaseStringUTFChars(env, dir, text);
}

/* Opens the file for a new task; the task id, or ERROR_SAVE_PATH when the file can't be made. */
JNIEXPORT jlong JNICALL Java_com_renvozo_video_lib_MediaRecorder_start(JNIEnv *env, jobject self, jstring path) {
    char settings[2048];
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    close_recording();
    int task = next_task;
    snprintf(settings, sizeof(settings), "%s%s%s%s%stask %d\n", init_line, compress_line, crop_line, quality_line,
            path_line, task);
    recording = rvz_create(text, settings);
    (*env)->ReleaseStringUTFChars(env, path, text);
    if (recording == NULL || pending_count == MAX_TASKS) {
        close_recording();
        return ERROR_SAVE_PATH;
    }
    next_task++;
    recorded_frames = 0;
    pending_tasks[pending_count++] = task;
    report(env, "started", task);
    return task;
}

JNIEXPORT jboolean JNICALL Java_com_renvozo_video_lib_MediaRecorder_processVideoData(JNIEnv *env, jobject self,
        jbyteArray data, jlong pts, jshortArray audio, jint audio_len) {
    if (recording == NULL || data == NULL) {
        return JNI_FALSE;
    }
    jsize video_len = (*env)->GetArrayLength(env, data);
    if (audio == NULL || audio_len < 0 || audio_len > (*env)->GetArrayLength(env, audio)) {
        audio_len = 0;
    }
    jbyte *video = (*env)->GetByteArrayElements(env, data, NULL);
    jshort *samples = audio_len > 0 ? (*env)->GetShortArrayElements(env, audio, NULL) : NULL;
    rvz_write_frame(recording, (long long) pts, video, video_len, samples, audio_len);
    recorded_frames++;
    (*env)->ReleaseByteArrayElements(env, data, video, JNI_ABORT);
    if (samples != NULL) {
        (*env)->ReleaseShortArrayElements(env, audio, samples, JNI_ABORT);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_renvozo_video_lib_MediaRecorder_stop(JNIEnv *env, jobject self) {
    close_recording();
}

/* Closes the recording and finishes every task started since the last finish; their count. */
JNIEXPORT jint JNICALL Java_com_renvozo_video_lib_MediaRecorder_finish(JNIEnv *env, jobject self) {
    close_recording();
    int finished = pending_count;
    pending_count = 0;
    for (int i = 0; i < finished; i++) {
        report(env, "finish", pending_tasks[i]);
    }
    return finished;
}

JNIEXPORT void JNICALL Java_com_renvozo_video_lib_player_MediaEncoder_native_1init(JNIEnv *env, jclass type) {
}

/* Writes frames [from, to) of the file with their pts moved by shift and, unless silent, their audio. */
static void copy_frames(FILE *out, const rvz_file *file, int from, int to, long long shift, int silent) {
    for (int i = from; i < to; i++) {
        const rvz_frame *f = &file->frames[i];
        rvz_write_frame(out, f->pts + shift, f->video, f->video_len, f->audio, silent ? 0 : f->audio_len);
    }
}

static jboolean edit(JNIEnv *env, jstring input, jstring output, long long start_ms, long long stop_ms, int silent) {
    rvz_file file;
    const char *in_path = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, output, NULL);
    jboolean ok = JNI_FALSE;
    if (rvz_read(in_path, &file) == 0) {
        FILE *out = rvz_create(out_path, file.header);
        if (out != NULL) {
            int written = 0;
            for (int i = 0; i < file.count; i++) {
                if (file.frames[i].pts >= start_ms && file.frames[i].pts < stop_ms) {
                    copy_frames(out, &file, i, i + 1, start_ms < 0 ? 0 : -start_ms, silent);
                    written++;
                }
            }
            rvz_close(out, written);
            ok = JNI_TRUE;
        }
        rvz_free(&file);
    }
    (*env)->ReleaseStringUTFChars(env, input, in_path);
    (*env)->ReleaseStringUTFChars(env, output, out_path);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_renvozo_video_lib_player_MediaEncoder_removeMP4Sound(JNIEnv *env, jclass type,
        jstring input, jstring output) {
    return edit(env, input, output, -1, 0x7fffffffffffffffLL, 1);
}

JNIEXPORT jboolean JNICALL Java_com_renvozo_video_lib_player_MediaEncoder_native_1CutFile(JNIEnv *env, jclass type,
        jstring input, jfloat start_s, jfloat stop_s, jstring output) {
    if (stop_s <= start_s) {
        return JNI_FALSE;
    }
    return edit(env, input, output, (long long) (start_s * 1000), (long long) (stop_s * 1000), 0);
}

/* Joins the files one after another, each starting after the last frame of the one before; the
 * first frame's picture bytes go to the image path when one is given. */
JNIEXPORT jboolean JNICALL Java_com_renvozo_video_lib_player_MediaEncoder_native_1ConcatFile2(JNIEnv *env,
        jclass type, jobjectArray inputs, jstring image, jstring output) {
    jsize n = inputs == NULL ? 0 : (*env)->GetArrayLength(env, inputs);
    const char *out_path = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *out = NULL;
    long long shift = 0;
    int written = 0;
    jboolean ok = n > 0 ? JNI_TRUE : JNI_FALSE;
    for (jsize i = 0; i < n && ok; i++) {
        rvz_file file;
        jstring input = (jstring) (*env)->GetObjectArrayElement(env, inputs, i);
        const char *in_path = (*env)->GetStringUTFChars(env, input, NULL);
        ok = rvz_read(in_path, &file) == 0 ? JNI_TRUE : JNI_FALSE;
        (*env)->ReleaseStringUTFChars(env, input, in_path);
        if (!ok) {
            break;
        }
        if (out == NULL) {
            out = rvz_create(out_path, file.header);
            if (image != NULL && file.count > 0) {
                const char *image_path = (*env)->GetStringUTFChars(env, image, NULL);
                FILE *picture = fopen(image_path, "wb");
                if (picture != NULL) {
                    fwrite(file.frames[0].video, 1, (size_t) file.frames[0].video_len, picture);
                    fclose(picture);
                }
                (*env)->ReleaseStringUTFChars(env, image, image_path);
            }
        }
        if (out == NULL) {
            ok = JNI_FALSE;
        } else if (file.count > 0) {
            long long first = file.frames[0].pts;
            copy_frames(out, &file, 0, file.count, shift - first, 0);
            shift += file.frames[file.count - 1].pts - first + 1;
            written += file.count;
        }
        rvz_free(&file);
    }
    if (out != NULL) {
        rvz_close(out, written);
    }
    (*env)->ReleaseStringUTFChars(env, output, out_path);
    return ok;
}
