/*
 * Stand-in for the native codec library that com.lanteza.wms.transcoder.model.TranscoderSessionNative declares
 * (a host that cannot be had). No real codec: it keeps the handles, buffers and return codes as the Java callers
 * read them and makes plain, well-formed output.
 *  - return codes: 0 ok, 1 unsupported codec or bad handle/index; handles: createInstance gives a non-zero pointer,
 *    encoders are numbered from 1, frame sizes from 0; every buffer index is taken modulo its count.
 *  - video decoder: videoDecoderAddFrame queues a frame, videoDecoderDecode moves it into a decoder buffer and
 *    answers FRAMEDONE|FRAMEREADY|FRAMEVALID (nothing queued: FRAMEDONE). A picture is flat gray, its level the
 *    first payload byte; overlays (BGRA) are blended into it. Pictures are read as BGRA at the asked size, else at
 *    frame size 0 (decoder) or the buffer's frame size (encoder), else 16x16.
 *  - video encoders: one packet per frame; H.264 (7): 4 byte length prefixed NAL units, SPS+PPS+IDR on key frames
 *    (the SPS carries the frame size and frame rate), a slice otherwise; VP8 (8): a frame tag (key frames with the
 *    start code and size). The first frame, a source key frame (key frame follow) or a forced key frame is key.
 *  - audio: the decoder takes sample rate/channels from the AAC config, the G.711 first-frame header, the MP3
 *    header (Speex: 16000/1); encoders make one packet per decoded buffer, timecode in samples: AAC (10) an ADTS
 *    frame, Vorbis (9) a small packet after the three headers.
 *  - vodTranscodeFrames: one H.264 frame per source frame, 5 bytes left free in front for the FLV video header.
 * Build: gcc -shared -fPIC -O2 -I$JDK/include -I$JDK/include/linux -o target/native/libtranscoderstub.so stubs/native/transcoder_native.c
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <stdio.h>

#define MAXBUF 64
#define MAXSIZE 16
#define MAXOV 8
#define MAXENC 16
#define MAXPKT 32
#define MAXLOG 32

typedef struct { int valid, level, type; jlong tc; } frame_t;
typedef struct { unsigned char *bgra; int w, h, x, y, dw, dh; } overlay_t;
typedef struct { unsigned char *data; int len, type; jlong tc; } packet_t;
typedef struct { int used, codec, w, h, keyFollow, rate, channels; double fps; long count; int npkt; packet_t pkt[MAXPKT]; } encoder_t;
typedef struct { int level; char text[160]; } log_t;

typedef struct
{
	int vcodec, ndec, pending;
	frame_t queued, dec[MAXBUF];
	overlay_t srcOverlay[MAXOV];
	int nsets, nsizes, sizeW[MAXSIZE], sizeH[MAXSIZE];
	frame_t enc[MAXBUF];
	overlay_t dstOverlay[MAXSIZE][MAXOV];
	encoder_t venc[MAXENC], aenc[MAXENC];
	int acodec, arate, achannels, aconfig, afirst, nabuf;
	jlong abuf[MAXBUF];
	int nlog;
	log_t logs[MAXLOG];
} session_t;

#define JNIF(ret, name) JNIEXPORT ret JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
#define S ((session_t *)(intptr_t)sid)

static void addLog(session_t *s, int level, const char *text)
{
	if (s == NULL || s->nlog >= MAXLOG)
		return;
	s->logs[s->nlog].level = level;
	snprintf(s->logs[s->nlog].text, sizeof(s->logs[0].text), "%s", text);
	s->nlog++;
}

static void setLongField(JNIEnv *env, jobject obj, const char *name, jlong v)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	(*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, name, "J"), v);
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, jint v)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"), v);
}

static jint getIntField(JNIEnv *env, jobject obj, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"));
}

static jlong getLongField(JNIEnv *env, jobject obj, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, c, name, "J"));
}

static void setRef(JNIEnv *env, jobject ref, jlong v)
{
	if (ref != NULL)
		setLongField(env, ref, "value", v);
}

static void listAdd(JNIEnv *env, jobject list, jobject item)
{
	jclass c = (*env)->FindClass(env, "java/util/List");
	(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), item);
}

/* adds a TranscoderPacket {buffer, offset 0, len, timecode, frameType} to the list */
static void addPacket(JNIEnv *env, jobject list, const unsigned char *data, int len, jlong tc, int type)
{
	jclass c = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderPacket");
	jobject p = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	jbyteArray b = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *)data);
	(*env)->SetObjectField(env, p, (*env)->GetFieldID(env, c, "buffer", "[B"), b);
	setLongField(env, p, "offset", 0);
	setLongField(env, p, "len", len);
	setLongField(env, p, "timecode", tc);
	setIntField(env, p, "frameType", type);
	listAdd(env, list, p);
}

static void queuePacket(encoder_t *e, const unsigned char *data, int len, jlong tc, int type)
{
	if (e->npkt >= MAXPKT)
		return;
	packet_t *p = &e->pkt[e->npkt++];
	p->data = malloc(len);
	memcpy(p->data, data, len);
	p->len = len;
	p->tc = tc;
	p->type = type;
}

static void flushPackets(JNIEnv *env, encoder_t *e, jobject list)
{
	for (int i = 0; i < e->npkt; i++)
	{
		addPacket(env, list, e->pkt[i].data, e->pkt[i].len, e->pkt[i].tc, e->pkt[i].type);
		free(e->pkt[i].data);
	}
	e->npkt = 0;
}

/* ---- bit writer for the H.264 parameter sets (ITU-T H.264 7.3.2) ---- */

typedef struct { unsigned char b[64]; int bits; } bw_t;

static void putBits(bw_t *w, unsigned int v, int n)
{
	for (int i = n - 1; i >= 0; i--, w->bits++)
		if ((v >> i) & 1)
			w->b[w->bits >> 3] |= 0x80 >> (w->bits & 7);
}

static void putUE(bw_t *w, unsigned int v)
{
	int n = 0;
	while (((v + 1) >> n) > 1)
		n++;
	putBits(w, 0, n);
	putBits(w, v + 1, n + 1);
}

/* stop bit, byte align, then emulation prevention into out (with the 4 byte length prefix); returns bytes written */
static int finishNAL(bw_t *w, unsigned char *out)
{
	putBits(w, 1, 1);
	int n = (w->bits + 7) >> 3, o = 4, zeros = 0;
	for (int i = 0; i < n; i++)
	{
		if (zeros >= 2 && w->b[i] <= 3)
		{
			out[o++] = 3;
			zeros = 0;
		}
		zeros = w->b[i] == 0 ? zeros + 1 : 0;
		out[o++] = w->b[i];
	}
	int len = o - 4;
	out[0] = len >> 24; out[1] = len >> 16; out[2] = len >> 8; out[3] = len;
	return o;
}

/* H.264 access unit: SPS+PPS+IDR slice (key) or a slice; returns length */
static int makeH264(unsigned char *out, int w, int h, double fps, int key, int level, long count)
{
	int o = 0;
	if (w <= 0) w = 16;
	if (h <= 0) h = 16;
	if (key)
	{
		bw_t s;
		memset(&s, 0, sizeof(s));
		int mbw = (w + 15) / 16, mbh = (h + 15) / 16;
		putBits(&s, 0x67, 8); putBits(&s, 66, 8); putBits(&s, 0xC0, 8); putBits(&s, 30, 8);
		putUE(&s, 0); putUE(&s, 0); putUE(&s, 2); putUE(&s, 1); putBits(&s, 0, 1);
		putUE(&s, mbw - 1); putUE(&s, mbh - 1); putBits(&s, 1, 1); putBits(&s, 1, 1);
		int cropR = (mbw * 16 - w) / 2, cropB = (mbh * 16 - h) / 2;
		putBits(&s, (cropR || cropB) ? 1 : 0, 1);
		if (cropR || cropB)
		{
			putUE(&s, 0); putUE(&s, cropR); putUE(&s, 0); putUE(&s, cropB);
		}
		putBits(&s, fps > 0 ? 1 : 0, 1);
		if (fps > 0)
		{
			putBits(&s, 0, 4);
			putBits(&s, 1, 1);
			putBits(&s, 1000, 32);
			putBits(&s, (unsigned int)(fps * 2000.0 + 0.5), 32);
			putBits(&s, 1, 1); putBits(&s, 0, 4);
		}
		o += finishNAL(&s, out + o);
		bw_t p;
		memset(&p, 0, sizeof(p));
		putBits(&p, 0x68, 8); putUE(&p, 0); putUE(&p, 0); putBits(&p, 0, 2); putUE(&p, 0); putUE(&p, 0); putUE(&p, 0);
		putBits(&p, 0, 3); putBits(&p, 1, 1); putBits(&p, 1, 1); putBits(&p, 1, 1); putBits(&p, 1, 1); putBits(&p, 0, 2);
		o += finishNAL(&p, out + o);
	}
	unsigned char slice[] = { key ? 0x65 : 0x41, 0x88, (unsigned char)level, (unsigned char)count };
	out[o] = 0; out[o + 1] = 0; out[o + 2] = 0; out[o + 3] = sizeof(slice);
	memcpy(out + o + 4, slice, sizeof(slice));
	return o + 4 + sizeof(slice);
}

/* VP8 frame tag (RFC 6386 9.1), key frames with start code and size */
static int makeVP8(unsigned char *out, int w, int h, int key, int level)
{
	int first = 1;
	unsigned int tag = (key ? 0 : 1) | (1 << 4) | (first << 5);
	out[0] = tag; out[1] = tag >> 8; out[2] = tag >> 16;
	if (!key)
	{
		out[3] = level;
		return 4;
	}
	out[3] = 0x9d; out[4] = 0x01; out[5] = 0x2a;
	out[6] = w & 0xff; out[7] = (w >> 8) & 0x3f; out[8] = h & 0xff; out[9] = (h >> 8) & 0x3f;
	out[10] = level;
	return 11;
}

/* ---- pictures ---- */

static void freeOverlay(overlay_t *ov)
{
	free(ov->bgra);
	memset(ov, 0, sizeof(*ov));
}

static void storeOverlay(JNIEnv *env, overlay_t *ov, jobject frame)
{
	freeOverlay(ov);
	if (frame == NULL)
		return;
	jclass c = (*env)->GetObjectClass(env, frame);
	jbyteArray bytes = (jbyteArray)(*env)->GetObjectField(env, frame, (*env)->GetFieldID(env, c, "bytes", "[B"));
	int w = getIntField(env, frame, "width"), h = getIntField(env, frame, "height");
	int stride = getIntField(env, frame, "stride"), start = getIntField(env, frame, "frameStartOffset");
	if (bytes == NULL || w <= 0 || h <= 0)
		return;
	if (stride <= 0)
		stride = w * 4;
	if ((*env)->GetArrayLength(env, bytes) < start + stride * (h - 1) + w * 4)
		return;
	ov->bgra = malloc(w * h * 4);
	for (int y = 0; y < h; y++)
		(*env)->GetByteArrayRegion(env, bytes, start + y * stride, w * 4, (jbyte *)ov->bgra + y * w * 4);
	ov->w = w; ov->h = h;
	ov->x = getIntField(env, frame, "dstX"); ov->y = getIntField(env, frame, "dstY");
	ov->dw = getIntField(env, frame, "dstWidth"); ov->dh = getIntField(env, frame, "dstHeight");
	if (ov->dw <= 0) ov->dw = w;
	if (ov->dh <= 0) ov->dh = h;
}

static void blend(unsigned char *pic, int w, int h, overlay_t *ov)
{
	if (ov->bgra == NULL)
		return;
	for (int y = 0; y < ov->dh; y++)
		for (int x = 0; x < ov->dw; x++)
		{
			int px = ov->x + x, py = ov->y + y;
			if (px < 0 || py < 0 || px >= w || py >= h)
				continue;
			unsigned char *s = ov->bgra + (((y * ov->h / ov->dh) * ov->w) + (x * ov->w / ov->dw)) * 4;
			unsigned char *d = pic + (py * w + px) * 4;
			for (int k = 0; k < 3; k++)
				d[k] = (s[k] * s[3] + d[k] * (255 - s[3])) / 255;
		}
}

/* fills a TranscoderNativeVideoFrame with a BGRA picture */
static void fillPicture(JNIEnv *env, jobject frame, int w, int h, int level, overlay_t *ov1, overlay_t *ov2)
{
	int rw = getIntField(env, frame, "width"), rh = getIntField(env, frame, "height");
	if (rw > 0 && rh > 0)
	{
		w = rw;
		h = rh;
	}
	if (w <= 0 || h <= 0)
		w = h = 16;
	unsigned char *pic = malloc(w * h * 4);
	for (int i = 0; i < w * h; i++)
	{
		pic[i * 4] = pic[i * 4 + 1] = pic[i * 4 + 2] = level;
		pic[i * 4 + 3] = 255;
	}
	for (int i = 0; i < MAXOV; i++)
	{
		if (ov1) blend(pic, w, h, &ov1[i]);
		if (ov2) blend(pic, w, h, &ov2[i]);
	}
	jbyteArray b = (*env)->NewByteArray(env, w * h * 4);
	(*env)->SetByteArrayRegion(env, b, 0, w * h * 4, (jbyte *)pic);
	free(pic);
	jclass c = (*env)->GetObjectClass(env, frame);
	(*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, c, "bytes", "[B"), b);
	setLongField(env, frame, "fourcc", 1095911234L);
	setIntField(env, frame, "width", w);
	setIntField(env, frame, "height", h);
	setIntField(env, frame, "stride", w * 4);
	setIntField(env, frame, "frameStartOffset", 0);
}

/* ---- session ---- */

JNIF(jlong, nativeInitialize)(JNIEnv *env, jobject self) { return 0; }

JNIF(jlong, createInstance)(JNIEnv *env, jobject self)
{
	session_t *s = calloc(1, sizeof(session_t));
	addLog(s, 1, "transcoder stand-in: session created");
	return (jlong)(intptr_t)s;
}

JNIF(jlong, destroyInstance)(JNIEnv *env, jobject self, jlong sid)
{
	if (S == NULL)
		return 1;
	for (int i = 0; i < MAXOV; i++)
	{
		freeOverlay(&S->srcOverlay[i]);
		for (int j = 0; j < MAXSIZE; j++)
			freeOverlay(&S->dstOverlay[j][i]);
	}
	for (int i = 0; i < MAXENC; i++)
	{
		for (int j = 0; j < S->venc[i].npkt; j++)
			free(S->venc[i].pkt[j].data);
		for (int j = 0; j < S->aenc[i].npkt; j++)
			free(S->aenc[i].pkt[j].data);
	}
	free(S);
	return 0;
}

JNIF(jlong, getLicenseChallenge)(JNIEnv *env, jobject self, jlong sid, jobject ref) { setRef(env, ref, 0); return 0; }
JNIF(jlong, setLicenseResponse)(JNIEnv *env, jobject self, jlong sid, jlong response) { return 0; }

JNIF(jlong, getLogStatements)(JNIEnv *env, jobject self, jlong sid, jobject list)
{
	if (S == NULL)
		return 1;
	jclass c = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderLogStatement");
	for (int i = 0; i < S->nlog; i++)
	{
		jobject st = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
		setIntField(env, st, "level", S->logs[i].level);
		setIntField(env, st, "contextType", -1);
		setIntField(env, st, "contextIndex", -1);
		(*env)->SetObjectField(env, st, (*env)->GetFieldID(env, c, "statement", "Ljava/lang/String;"), (*env)->NewStringUTF(env, S->logs[i].text));
		listAdd(env, list, st);
	}
	S->nlog = 0;
	return 0;
}

/* ---- video decoder ---- */

JNIF(jlong, videoDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong sid, jlong codec, jlong impl, jlong fourcc)
{
	if (S == NULL)
		return 1;
	if (codec != 7 && codec != 10 && codec != 11 && codec != 9)
	{
		addLog(S, 3, "transcoder stand-in: video decoder: unsupported codec");
		return 1;
	}
	S->vcodec = (int)codec;
	return 0;
}

JNIF(jlong, videoDecoderSetGPUID)(JNIEnv *env, jobject self, jlong sid, jlong id) { return 0; }
JNIF(jlong, videoDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong sid, jobjectArray v) { return 0; }
JNIF(jlong, videoDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong sid, jobjectArray v) { return 0; }
JNIF(jlong, videoDecoderInitialize)(JNIEnv *env, jobject self, jlong sid) { return S == NULL || S->vcodec == 0; }

JNIF(jlong, videoDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong sid, jlong count)
{
	if (S == NULL || count <= 0 || count > MAXBUF)
		return 1;
	S->ndec = (int)count;
	return 0;
}

JNIF(jlong, videoDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong sid, jbyteArray data, jlong off, jlong len)
{
	return S == NULL || data == NULL || len <= 0;
}

JNIF(jlong, videoDecoderAddFrame)(JNIEnv *env, jobject self, jlong sid, jbyteArray data, jlong off, jlong len, jlong tc, jlong flags)
{
	if (S == NULL || data == NULL || len <= 0)
		return 1;
	jbyte first = 0;
	(*env)->GetByteArrayRegion(env, data, (jsize)off, 1, &first);
	S->queued.level = (unsigned char)first;
	S->queued.tc = tc;
	S->queued.type = (int)flags;
	S->queued.valid = 1;
	S->pending = 1;
	return 0;
}

JNIF(jlong, videoDecoderDecode)(JNIEnv *env, jobject self, jlong sid, jlong buffer, jobject result)
{
	if (S == NULL || S->ndec <= 0)
	{
		setRef(env, result, 1);
		return 1;
	}
	if (!S->pending)
	{
		setRef(env, result, 1);
		return 0;
	}
	S->dec[buffer % S->ndec] = S->queued;
	S->pending = 0;
	setRef(env, result, 1 | 2 | 4);
	return 0;
}

JNIF(jlong, videoDecoderTransferFrame)(JNIEnv *env, jobject self, jlong sid, jlong decBuffer, jlong encBuffer)
{
	if (S == NULL || S->ndec <= 0 || S->nsets <= 0)
		return 1;
	S->enc[encBuffer % S->nsets] = S->dec[decBuffer % S->ndec];
	return 0;
}

JNIF(jlong, videoDecoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong sid, jlong buffer, jobject frame)
{
	if (S == NULL || S->ndec <= 0 || frame == NULL)
		return 1;
	frame_t *f = &S->dec[buffer % S->ndec];
	fillPicture(env, frame, S->nsizes > 0 ? S->sizeW[0] : 0, S->nsizes > 0 ? S->sizeH[0] : 0, f->level, S->srcOverlay, NULL);
	return 0;
}

JNIF(jlong, videoDecoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong sid, jlong surface, jobject frame)
{
	if (S == NULL || surface < 0 || surface >= MAXOV)
		return 1;
	storeOverlay(env, &S->srcOverlay[surface], frame);
	return 0;
}

/* ---- video encoder buffers ---- */

JNIF(jlong, videoEncoderBufferSetsCreate)(JNIEnv *env, jobject self, jlong sid, jlong count)
{
	if (S == NULL || count <= 0 || count > MAXBUF)
		return 1;
	S->nsets = (int)count;
	return 0;
}

JNIF(jlong, videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong sid, jlong w, jlong h, jlong fitMode, jlong fourcc, jobject ref)
{
	if (S == NULL || S->nsizes >= MAXSIZE || w <= 0 || h <= 0)
	{
		setRef(env, ref, -1);
		return 1;
	}
	S->sizeW[S->nsizes] = (int)w;
	S->sizeH[S->nsizes] = (int)h;
	setRef(env, ref, S->nsizes++);
	return 0;
}

JNIF(jlong, videoEncoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong sid, jlong buffer, jlong size, jobject frame)
{
	if (S == NULL || S->nsets <= 0 || size < 0 || size >= S->nsizes || frame == NULL)
		return 1;
	fillPicture(env, frame, S->sizeW[size], S->sizeH[size], S->enc[buffer % S->nsets].level, S->srcOverlay, S->dstOverlay[size]);
	return 0;
}

JNIF(jlong, videoEncoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong sid, jlong size, jlong surface, jobject frame)
{
	if (S == NULL || size < 0 || size >= MAXSIZE || surface < 0 || surface >= MAXOV)
		return 1;
	storeOverlay(env, &S->dstOverlay[size][surface], frame);
	return 0;
}

JNIF(jlong, videoEncoderBufferSetCrop)(JNIEnv *env, jobject self, jlong sid, jlong size, jlongArray r) { return S == NULL; }
JNIF(jlong, videoEncoderBufferSetSourceRect)(JNIEnv *env, jobject self, jlong sid, jlong size, jlongArray r) { return S == NULL; }
JNIF(jlong, videoEncoderBufferSetPadding)(JNIEnv *env, jobject self, jlong sid, jlong size, jlongArray r) { return S == NULL; }
JNIF(jlong, videoEncoderBufferSetDestinationRect)(JNIEnv *env, jobject self, jlong sid, jlong size, jlongArray r) { return S == NULL; }

/* ---- video encoders ---- */

static encoder_t *venc(jlong sid, jlong id)
{
	if (S == NULL || id < 1 || id > MAXENC || !S->venc[id - 1].used)
		return NULL;
	return &S->venc[id - 1];
}

JNIF(jlong, videoEncoderAdd)(JNIEnv *env, jobject self, jlong sid, jlong codec, jlong impl, jobject ref)
{
	if (S == NULL || (codec != 7 && codec != 8))
	{
		addLog(S, 3, "transcoder stand-in: video encoder: unsupported codec");
		return 1;
	}
	for (int i = 0; i < MAXENC; i++)
		if (!S->venc[i].used)
		{
			memset(&S->venc[i], 0, sizeof(encoder_t));
			S->venc[i].used = 1;
			S->venc[i].codec = (int)codec;
			S->venc[i].keyFollow = 1;
			setRef(env, ref, i + 1);
			return 0;
		}
	return 1;
}

JNIF(jlong, videoEncoderSetDefaults)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong profile, jlong start) { return venc(sid, id) == NULL; }
JNIF(jlong, videoEncoderSetBitrate)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong bitrate) { return venc(sid, id) == NULL; }
JNIF(jlong, videoEncoderSetGPUID)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong gpu) { return venc(sid, id) == NULL; }
JNIF(jlong, videoEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong sid, jlong id, jobjectArray v) { return venc(sid, id) == NULL; }
JNIF(jlong, videoEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong sid, jlong id, jobjectArray v) { return venc(sid, id) == NULL; }

JNIF(jlong, videoEncoderSetFrameSize)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong w, jlong h)
{
	encoder_t *e = venc(sid, id);
	if (e == NULL || w <= 0 || h <= 0)
		return 1;
	e->w = (int)w;
	e->h = (int)h;
	return 0;
}

JNIF(jlong, videoEncoderSetKeyFrameFollow)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong follow)
{
	encoder_t *e = venc(sid, id);
	if (e == NULL)
		return 1;
	e->keyFollow = follow != 0;
	return 0;
}

JNIF(jlong, videoEncoderSetFrameRate)(JNIEnv *env, jobject self, jlong sid, jlong id, jdouble fps)
{
	encoder_t *e = venc(sid, id);
	if (e == NULL)
		return 1;
	e->fps = fps;
	return 0;
}

JNIF(jlong, videoEncoderInitialize)(JNIEnv *env, jobject self, jlong sid, jlong id)
{
	encoder_t *e = venc(sid, id);
	return e == NULL || e->w <= 0 || e->h <= 0;
}

/* encodes the frame in encoder buffer set 'buffer' (frame size 'size'); forceKey 1: key frame, 2: no key frame */
JNIF(jlong, videoEncoderAddFrame)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong buffer, jlong size, jlong forceKey)
{
	encoder_t *e = venc(sid, id);
	if (e == NULL || S->nsets <= 0)
		return 1;
	frame_t *f = &S->enc[buffer % S->nsets];
	int key = e->count == 0 || forceKey == 1 || (forceKey == 0 && e->keyFollow && f->type == 1);
	unsigned char out[256];
	int len = e->codec == 7 ? makeH264(out, e->w, e->h, e->fps, key, f->level, e->count) : makeVP8(out, e->w, e->h, key, f->level);
	queuePacket(e, out, len, f->tc, key ? 1 : 2);
	e->count++;
	return 0;
}

JNIF(jlong, videoEncoderGetEncodedFrames)(JNIEnv *env, jobject self, jlong sid, jlong id, jobject list)
{
	encoder_t *e = venc(sid, id);
	if (e == NULL)
		return 1;
	flushPackets(env, e, list);
	return 0;
}

/* ---- file (VOD) transcode ---- */

JNIF(jlong, vodTranscodeFrames)(JNIEnv *env, jobject self, jlong sid, jobject settings, jobjectArray in, jobject out)
{
	if (S == NULL || settings == NULL || in == NULL || getIntField(env, settings, "videoCodec") != 7)
		return 1;
	int w = getIntField(env, settings, "videoWidth"), h = getIntField(env, settings, "videoHeight");
	int n = (*env)->GetArrayLength(env, in);
	unsigned char buf[256];
	for (int i = 0; i < n; i++)
	{
		jobject p = (*env)->GetObjectArrayElement(env, in, i);
		int key = i == 0 || getIntField(env, p, "frameType") == 1;
		memset(buf, 0, 5);
		int len = makeH264(buf + 5, w, h, 0, key, 0, i);
		addPacket(env, out, buf, len + 5, getLongField(env, p, "timecode"), key ? 1 : 2);
	}
	return 0;
}

/* ---- audio decoder ---- */

static const int aacRates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

JNIF(jlong, audioDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong sid, jlong codec, jlong impl)
{
	if (S == NULL || (codec != 10 && codec != 2 && codec != 7 && codec != 8 && codec != 11))
	{
		addLog(S, 3, "transcoder stand-in: audio decoder: unsupported codec");
		return 1;
	}
	S->acodec = (int)codec;
	S->afirst = 0;
	return 0;
}

JNIF(jlong, audioDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong sid, jobjectArray v) { return 0; }
JNIF(jlong, audioDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong sid, jobjectArray v) { return 0; }
JNIF(jlong, audioDecoderInitialize)(JNIEnv *env, jobject self, jlong sid) { return S == NULL || S->acodec == 0; }

/* AAC AudioSpecificConfig (ISO/IEC 14496-3 1.6.2.1): object type 5 bits, frequency index 4, channels 4 */
JNIF(jlong, audioDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong sid, jbyteArray data, jlong off, jlong len)
{
	if (S == NULL || data == NULL || len < 2)
		return 1;
	jbyte b[2];
	(*env)->GetByteArrayRegion(env, data, (jsize)off, 2, b);
	int idx = ((b[0] & 7) << 1) | ((b[1] >> 7) & 1);
	if (idx >= 13)
		return 1;
	S->arate = aacRates[idx];
	S->achannels = (b[1] >> 3) & 15;
	S->aconfig = 1;
	return 0;
}

JNIF(jlong, audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject self, jlong sid) { return S != NULL && S->afirst; }

JNIF(jlong, audioDecoderDecodeFirstFrame)(JNIEnv *env, jobject self, jlong sid, jbyteArray data, jlong off, jlong len)
{
	static const int mp3Rates[3][3] = { { 44100, 48000, 32000 }, { 22050, 24000, 16000 }, { 11025, 12000, 8000 } };
	if (S == NULL || data == NULL || len <= 0)
		return 1;
	unsigned char b[9] = { 0 };
	(*env)->GetByteArrayRegion(env, data, (jsize)off, len < 9 ? (jsize)len : 9, (jbyte *)b);
	switch (S->acodec)
	{
	case 10:
		if (!S->aconfig)
		{
			S->arate = 44100;
			S->achannels = 2;
		}
		break;
	case 7:
	case 8:
		if (len < 9 || b[0] != 1)
			return 1;
		S->arate = (b[1] << 24) | (b[2] << 16) | (b[3] << 8) | b[4];
		S->achannels = (b[5] << 24) | (b[6] << 16) | (b[7] << 8) | b[8];
		break;
	case 2:
	{
		/* MPEG audio frame header: sync 11 bits, version 2, layer 2, ..., frequency 2, ..., mode 2 */
		if (len < 4 || b[0] != 0xFF || (b[1] & 0xE0) != 0xE0 || ((b[2] >> 2) & 3) == 3)
			return 1;
		int version = (b[1] >> 3) & 3;
		S->arate = mp3Rates[version == 3 ? 0 : (version == 2 ? 1 : 2)][(b[2] >> 2) & 3];
		S->achannels = ((b[3] >> 6) & 3) == 3 ? 1 : 2;
		break;
	}
	default:
		S->arate = 16000;
		S->achannels = 1;
	}
	S->afirst = 1;
	return 0;
}

JNIF(jlong, audioDecoderDecodeFrame)(JNIEnv *env, jobject self, jlong sid, jbyteArray data, jlong off, jlong len, jlong tc, jlong buffer)
{
	if (S == NULL || !S->afirst || S->nabuf <= 0)
		return 1;
	S->abuf[buffer % S->nabuf] = tc;
	return 0;
}

JNIF(jlong, audioDecoderResetDecodedFrameState)(JNIEnv *env, jobject self, jlong sid) { return S == NULL; }

JNIF(jlong, audioDecoderGetSampleRate)(JNIEnv *env, jobject self, jlong sid, jobject ref)
{
	if (S == NULL)
		return 1;
	setRef(env, ref, S->arate);
	return 0;
}

JNIF(jlong, audioDecoderGetChannels)(JNIEnv *env, jobject self, jlong sid, jobject ref)
{
	if (S == NULL)
		return 1;
	setRef(env, ref, S->achannels);
	return 0;
}

JNIF(jlong, audioDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong sid, jlong count)
{
	if (S == NULL || count <= 0 || count > MAXBUF)
		return 1;
	S->nabuf = (int)count;
	return 0;
}

JNIF(jlong, audioDecoderBuffersAllocate)(JNIEnv *env, jobject self, jlong sid, jlong samples, jlong channels, jlong rate)
{
	return S == NULL || S->nabuf <= 0 || samples <= 0;
}

/* ---- audio encoders ---- */

static encoder_t *aenc(jlong sid, jlong id)
{
	if (S == NULL || id < 1 || id > MAXENC || !S->aenc[id - 1].used)
		return NULL;
	return &S->aenc[id - 1];
}

JNIF(jlong, audioEncoderAdd)(JNIEnv *env, jobject self, jlong sid, jlong codec, jlong impl, jobject ref)
{
	if (S == NULL || (codec != 10 && codec != 9))
	{
		addLog(S, 3, "transcoder stand-in: audio encoder: unsupported codec");
		return 1;
	}
	for (int i = 0; i < MAXENC; i++)
		if (!S->aenc[i].used)
		{
			memset(&S->aenc[i], 0, sizeof(encoder_t));
			S->aenc[i].used = 1;
			S->aenc[i].codec = (int)codec;
			setRef(env, ref, i + 1);
			return 0;
		}
	return 1;
}

JNIF(jlong, audioEncoderSetSampleRate)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong rate)
{
	encoder_t *e = aenc(sid, id);
	if (e == NULL)
		return 1;
	e->rate = (int)rate;
	return 0;
}

JNIF(jlong, audioEncoderSetChannels)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong channels)
{
	encoder_t *e = aenc(sid, id);
	if (e == NULL)
		return 1;
	e->channels = (int)channels;
	return 0;
}

JNIF(jlong, audioEncoderSetQuality)(JNIEnv *env, jobject self, jlong sid, jlong id, jdouble q) { return aenc(sid, id) == NULL; }
JNIF(jlong, audioEncoderSetBitrate)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong bitrate) { return aenc(sid, id) == NULL; }
JNIF(jlong, audioEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong sid, jlong id, jobjectArray v) { return aenc(sid, id) == NULL; }
JNIF(jlong, audioEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong sid, jlong id, jobjectArray v) { return aenc(sid, id) == NULL; }

/* takes the decoder's rate and channels where none were set */
JNIF(jlong, audioEncoderInitialize)(JNIEnv *env, jobject self, jlong sid, jlong id)
{
	encoder_t *e = aenc(sid, id);
	if (e == NULL)
		return 1;
	if (e->rate <= 0)
		e->rate = S->arate;
	if (e->channels <= 0)
		e->channels = S->achannels;
	return e->rate <= 0 || e->channels <= 0;
}

/* Vorbis (9): identification, comment and setup headers (Vorbis I spec 4.2); AAC: none */
JNIF(jlong, audioEncoderGetHeaders)(JNIEnv *env, jobject self, jlong sid, jlong id, jobject list)
{
	encoder_t *e = aenc(sid, id);
	if (e == NULL)
		return 1;
	if (e->codec != 9)
		return 0;
	unsigned char ident[30] = { 1, 'v', 'o', 'r', 'b', 'i', 's', 0, 0, 0, 0 };
	ident[11] = e->channels;
	for (int i = 0; i < 4; i++)
		ident[12 + i] = (e->rate >> (8 * i)) & 0xff;
	ident[28] = 0xB8;
	ident[29] = 1;
	unsigned char comment[] = { 3, 'v', 'o', 'r', 'b', 'i', 's', 4, 0, 0, 0, 's', 't', 'u', 'b', 0, 0, 0, 0, 1 };
	unsigned char setup[] = { 5, 'v', 'o', 'r', 'b', 'i', 's', 0, 0x42, 0x43, 0x56, 1 };
	addPacket(env, list, ident, sizeof(ident), 0, 0);
	addPacket(env, list, comment, sizeof(comment), 0, 0);
	addPacket(env, list, setup, sizeof(setup), 0, 0);
	return 0;
}

/* one packet for the decoded buffer, timecode in samples: AAC an ADTS frame (ISO/IEC 13818-7 6.2) */
JNIF(jlong, audioEncoderAddSampleBuffer)(JNIEnv *env, jobject self, jlong sid, jlong id, jlong buffer, jobject list)
{
	encoder_t *e = aenc(sid, id);
	if (e == NULL || S->nabuf <= 0 || e->rate <= 0)
		return 1;
	jlong tc = S->abuf[buffer % S->nabuf] * e->rate / 1000;
	unsigned char out[16] = { 0 };
	int len;
	if (e->codec == 10)
	{
		int idx = 4;
		for (int i = 0; i < 13; i++)
			if (aacRates[i] == e->rate)
				idx = i;
		len = 11;
		out[0] = 0xFF;
		out[1] = 0xF1;
		out[2] = (1 << 6) | (idx << 2) | ((e->channels >> 2) & 1);
		out[3] = ((e->channels & 3) << 6) | ((len >> 11) & 3);
		out[4] = (len >> 3) & 0xff;
		out[5] = ((len & 7) << 5) | 0x1F;
		out[6] = 0xFC;
		out[7] = 0x21;
		out[8] = (unsigned char)e->count;
	}
	else
	{
		len = 4;
		out[1] = (unsigned char)e->count;
	}
	e->count++;
	addPacket(env, list, out, len, tc, 1);
	return 0;
}
