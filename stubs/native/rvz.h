/*
 * The file layout shared by the native stand-ins ffmpeg.c and engine.c: see ffmpeg.c.
 */
#ifndef RVZ_H
#define RVZ_H

#include <stdio.h>

typedef struct {
    long long pts;
    int video_len;
    int audio_len;
    unsigned char *video;
    short *audio;
} rvz_frame;

typedef struct {
    char *header;      /* the setting lines between the magic line and "data" */
    rvz_frame *frames;
    int count;
} rvz_file;

FILE *rvz_create(const char *path, const char *settings);
void rvz_write_frame(FILE *out, long long pts, const void *video, int video_len, const short *audio,
        int audio_len);
void rvz_close(FILE *out, int frames);
int rvz_read(const char *path, rvz_file *file);
void rvz_free(rvz_file *file);

#endif
