/*
 * Plain stand-in for the maker's native codec library (libffmpeg.so, not rebuilt): see README.
 * It encodes nothing. It keeps the recording in a simple file layout that the stand-in engine
 * (engine.c) writes and that its editing tools read back:
 *
 *   RVZVIDEO 1
 *   <one line per setting the recorder received>
 *   data
 *   frame <pts_ms> <video_bytes> <audio_samples>\n<video bytes><16-bit audio samples>
 *   ...
 *   end <frame count>
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "rvz.h"

#define RVZ_MAGIC "RVZVIDEO 1\n"

FILE *rvz_create(const char *path, const char *settings) {
    FILE *out = fopen(path, "wb");
    if (out == NULL) {
        return NULL;
    }
    fputs(RVZ_MAGIC, out);
    fputs(settings, out);
    fputs("data\n", out);
    return out;
}

void rvz_write_frame(FILE *out, long long pts, const void *video, int video_len, const short *audio,
        int audio_len) {
    fprintf(out, "frame %lld %d %d\n", pts, video_len, audio_len);
    if (video_len > 0) {
        fwrite(video, 1, (size_t) video_len, out);
    }
    if (audio_len > 0) {
        fwrite(audio, sizeof(short), (size_t) audio_len, out);
    }
}

void rvz_close(FILE *out, int frames) {
    fprintf(out, "end %d\n", frames);
    fclose(out);
}

void rvz_free(rvz_file *file) {
    for (int i = 0; i < file->count; i++) {
        free(file->frames[i].video);
        free(file->frames[i].audio);
    }
    free(file->frames);
    free(file->header);
    memset(file, 0, sizeof(*file));
}

/* Reads a whole file of this layout; 0 on success, -1 when it is missing or not of this layout. */
int rvz_read(const char *path, rvz_file *file) {
    char line[4096];
    size_t header_len = 0;
    int capacity = 0;
    memset(file, 0, sizeof(*file));
    FILE *in = fopen(path, "rb");
    if (in == NULL) {
        return -1;
    }
    if (fgets(line, sizeof(line), in) == NULL || strcmp(line, RVZ_MAGIC) != 0) {
        fclose(in);
        return -1;
    }
    file->header = calloc(1, 1);
    while (fgets(line, sizeof(line), in) != NULL && strcmp(line, "data\n") != 0) {
        size_t n = strlen(line);
        file->header = realloc(file->header, header_len + n + 1);
        memcpy(file->header + header_len, line, n + 1);
        header_len += n;
    }
    while (fgets(line, sizeof(line), in) != NULL) {
        rvz_frame frame;
        memset(&frame, 0, sizeof(frame));
        if (sscanf(line, "frame %lld %d %d", &frame.pts, &frame.video_len, &frame.audio_len) != 3) {
            break;
        }
        frame.video = malloc((size_t) frame.video_len + 1);
        frame.audio = malloc(sizeof(short) * ((size_t) frame.audio_len + 1));
        if (fread(frame.video, 1, (size_t) frame.video_len, in) != (size_t) frame.video_len
                || fread(frame.audio, sizeof(short), (size_t) frame.audio_len, in) != (size_t) frame.audio_len) {
            free(frame.video);
            free(frame.audio);
            break;
        }
        if (file->count == capacity) {
            capacity = capacity ? capacity * 2 : 16;
            file->frames = realloc(file->frames, sizeof(rvz_frame) * (size_t) capacity);
        }
        file->frames[file->count++] = frame;
    }
    fclose(in);
    return 0;
}
