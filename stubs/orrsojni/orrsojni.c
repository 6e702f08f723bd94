/*
 * Stand-in for the native runtime library orrsojni and for the application server behind it.
 * Neither can be had here; this plain in-memory version does the work that the Java classes of
 * com.ca.openroad ask of them: per-thread runtime start-up and typed parameter sets.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#define E_POINTER ((jint) 0x80004003)
#define E_INVALIDARG ((jint) 0x80070057)
#define DISP_E_TYPEMISMATCH ((jint) 0x80020005)
#define DISP_E_UNKNOWNNAME ((jint) 0x80020006)
#define CO_E_NOTINITIALIZED ((jint) 0x800401F0)
#define RPC_E_CHANGED_MODE ((jint) 0x80010106)

/* Attribute types, in the order of their type words, and states */
enum { ANY, STR, INT, DBL, DATE, BYTES, TAB };
static const char *words[] = { "", "string", "integer", "double", "date", "bytearray", "tabular" };
enum { EMPTY, NUL, VAL, BLANK };

typedef struct { char *name; int type, state; jint i; double d; char *p; int n; } Attr;

/* The record behind an object's iptr */
typedef struct { Attr **a; int na; } Rec;

/* Records by handle: tab[h - 1]; shared by all threads */
static Rec **tab;
static int ntab;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
enum { PD };
static jfieldID fid[1];

/* Runtime start-up of this thread: its model and how many start-ups are not undone */
static __thread int model, inits;

static void thr(JNIEnv *e, jint hr, const char *fmt, const char *arg)
{
	char m[512];
	jclass c;
	if ((*e)->ExceptionCheck(e))
		return;
	snprintf(m, sizeof m, fmt, arg ? arg : "");
	c = (*e)->FindClass(e, "com/ca/openroad/COMException");
	(*e)->Throw(e, (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(ILjava/lang/String;)V"), hr, (*e)->NewStringUTF(e, m)));
}

/* A malloc'd copy of a Java string, NULL for null */
static char *dup(JNIEnv *e, jstring s)
{
	const char *u;
	char *r;
	if (!s)
		return NULL;
	u = (*e)->GetStringUTFChars(e, s, NULL);
	r = strdup(u);
	(*e)->ReleaseStringUTFChars(e, s, u);
	return r;
}

static jstring js(JNIEnv *e, const char *s)
{
	return (*e)->NewStringUTF(e, s ? s : "");
}

static void freeattr(Attr *a)
{
	free(a->name);
	free(a->p);
	free(a);
}

static void create(JNIEnv *e, jobject o, int k)
{
	int h = 0;
	if (!inits)
	{
		thr(e, CO_E_NOTINITIALIZED, "the runtime is not initialised on this thread", NULL);
		return;
	}
	pthread_mutex_lock(&mu);
	while (h < ntab && tab[h])
		h++;
	if (h == ntab)
		tab = realloc(tab, ++ntab * sizeof *tab);
	tab[h] = calloc(1, sizeof **tab);
	pthread_mutex_unlock(&mu);
	(*e)->SetIntField(e, o, fid[k], h + 1);
}

static Rec *get(JNIEnv *e, jobject o, int k)
{
	jint h = (*e)->GetIntField(e, o, fid[k]);
	Rec *r = NULL;
	pthread_mutex_lock(&mu);
	if (h > 0 && h <= ntab)
		r = tab[h - 1];
	pthread_mutex_unlock(&mu);
	if (!r)
		thr(e, E_POINTER, "the object has been released", NULL);
	return r;
}

static void release(JNIEnv *e, jobject o, int k)
{
	jint h = (*e)->GetIntField(e, o, fid[k]);
	Rec *r;
	if (!h)
		return;
	pthread_mutex_lock(&mu);
	r = tab[h - 1];
	tab[h - 1] = NULL;
	pthread_mutex_unlock(&mu);
	while (r->na)
		freeattr(r->a[--r->na]);
	free(r->a);
	free(r);
	(*e)->SetIntField(e, o, fid[k], 0);
}

/*---------------------------------------------------------------------+
|                      Runtime start-up                                |
+---------------------------------------------------------------------*/

static jboolean coinit(JNIEnv *e, int m)
{
	if (inits && model != m)
	{
		thr(e, RPC_E_CHANGED_MODE, "the thread is initialised with the other threading model", NULL);
		return JNI_FALSE;
	}
	model = m;
	return inits++ == 0;
}

JNIEXPORT jboolean JNICALL Java_com_ca_openroad_OpenROADEnv_coInitializeMTA(JNIEnv *e, jclass c)
{
	return coinit(e, 1);
}

JNIEXPORT jboolean JNICALL Java_com_ca_openroad_OpenROADEnv_coInitializeSTA(JNIEnv *e, jclass c)
{
	return coinit(e, 2);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_OpenROADEnv_coUninitialize(JNIEnv *e, jclass c)
{
	if (inits)
		inits--;
}

/*---------------------------------------------------------------------+
|                      Parameter sets                                  |
+---------------------------------------------------------------------*/

/* For a cell name "t[i].col": the length of t, and i in *row; 0 for any other name */
static int cell(const char *n, int *row)
{
	const char *b = strchr(n, '[');
	char *q;
	if (!b || b == n || !isdigit((unsigned char) b[1]))
		return 0;
	*row = strtol(b + 1, &q, 10);
	return *row >= 1 && q[0] == ']' && q[1] == '.' && q[2] ? b - n : 0;
}

/* Whether a is the attribute n or a cell of it */
static int of(Attr *a, const char *n)
{
	int row, k = strlen(n);
	return !strcasecmp(a->name, n) || (cell(a->name, &row) == k && !strncasecmp(a->name, n, k));
}

static Attr *add(Rec *p, const char *n, int type)
{
	Attr *a = calloc(1, sizeof *a);
	a->name = strdup(n);
	a->type = type;
	p->a = realloc(p->a, (p->na + 1) * sizeof *p->a);
	return p->a[p->na++] = a;
}

/* The attribute n; when there is none and n is a cell of a declared tabular, a new cell of type mk (ANY: none) */
static Attr *find(Rec *p, const char *n, int mk)
{
	int i, row, k;
	for (i = 0; i < p->na; i++)
		if (!strcasecmp(p->a[i]->name, n))
			return p->a[i];
	if (mk == ANY || !(k = cell(n, &row)))
		return NULL;
	for (i = 0; i < p->na; i++)
		if (p->a[i]->type == TAB && !strncasecmp(p->a[i]->name, n, k) && !p->a[i]->name[k])
			return add(p, n, mk);
	return NULL;
}

/* The attribute jn of o's set, found as find does; it must be of type t unless t is ANY */
static Attr *attr(JNIEnv *e, jobject o, jstring jn, int t, int mk)
{
	Rec *p = get(e, o, PD);
	char *n;
	Attr *a = NULL;
	if (!p)
		return NULL;
	n = dup(e, jn);
	if (!(a = find(p, n ? n : "", mk)))
		thr(e, DISP_E_UNKNOWNNAME, "unknown attribute '%s'", n);
	else if (t != ANY && a->type != t)
	{
		thr(e, DISP_E_TYPEMISMATCH, "attribute '%s' is of another type", a->name);
		a = NULL;
	}
	free(n);
	return a;
}

/* The attribute jn of type t, cleared to the state s; a setter of a type makes a cell of that type */
static Attr *set(JNIEnv *e, jobject o, jstring jn, int t, int s)
{
	Attr *a = attr(e, o, jn, t, t);
	if (a)
	{
		free(a->p);
		a->p = NULL;
		a->n = a->i = 0;
		a->d = 0;
		a->state = s;
	}
	return a;
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_initIDs(JNIEnv *e, jclass c)
{
	fid[PD] = (*e)->GetFieldID(e, c, "iptr", "I");
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_createInstance(JNIEnv *e, jobject o)
{
	create(e, o, PD);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_release(JNIEnv *e, jobject o)
{
	release(e, o, PD);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_declareAttr(JNIEnv *e, jobject o, jstring jn, jstring jt)
{
	Rec *p = get(e, o, PD);
	char *n, *t;
	int i, j = 0, k = TAB;
	if (!p)
		return;
	n = dup(e, jn);
	t = dup(e, jt);
	while (k && strcasecmp(words[k], t ? t : ""))
		k--;
	if (!k)
		thr(e, E_INVALIDARG, "unknown type '%s'", t);
	else
	{
		/* A new declaration drops the old one and, for a tabular, its cells */
		for (i = 0; i < p->na; i++)
			if (of(p->a[i], n ? n : ""))
				freeattr(p->a[i]);
			else
				p->a[j++] = p->a[i];
		p->na = j;
		add(p, n ? n : "", k);
	}
	free(n);
	free(t);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setString(JNIEnv *e, jobject o, jstring n, jstring v)
{
	Attr *a = set(e, o, n, STR, v ? VAL : NUL);
	if (a && v)
		a->n = strlen(a->p = dup(e, v));
}

/* The method m of v's class */
static jmethodID method(JNIEnv *e, jobject v, const char *m, const char *sig)
{
	return (*e)->GetMethodID(e, (*e)->GetObjectClass(e, v), m, sig);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setInteger(JNIEnv *e, jobject o, jstring n, jobject v)
{
	Attr *a = set(e, o, n, INT, v ? VAL : NUL);
	if (a && v)
		a->i = (*e)->CallIntMethod(e, v, method(e, v, "intValue", "()I"));
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setDouble(JNIEnv *e, jobject o, jstring n, jobject v)
{
	Attr *a = set(e, o, n, DBL, v ? VAL : NUL);
	if (a && v)
		a->d = (*e)->CallDoubleMethod(e, v, method(e, v, "doubleValue", "()D"));
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setByteArray(JNIEnv *e, jobject o, jstring n, jbyteArray v)
{
	Attr *a = set(e, o, n, BYTES, v ? VAL : NUL);
	if (a && v)
	{
		a->n = (*e)->GetArrayLength(e, v);
		a->p = malloc(a->n + 1);
		(*e)->GetByteArrayRegion(e, v, 0, a->n, (jbyte *) a->p);
	}
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setInt(JNIEnv *e, jobject o, jstring n, jint v)
{
	Attr *a = set(e, o, n, INT, VAL);
	if (a)
		a->i = v;
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setDbl(JNIEnv *e, jobject o, jstring n, jdouble v)
{
	Attr *a = set(e, o, n, DBL, VAL);
	if (a)
		a->d = v;
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setDateDbl(JNIEnv *e, jobject o, jstring n, jdouble v)
{
	Attr *a = set(e, o, n, DATE, VAL);
	if (a)
		a->d = v;
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setBlankDate(JNIEnv *e, jobject o, jstring n)
{
	set(e, o, n, DATE, BLANK);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setNull(JNIEnv *e, jobject o, jstring n)
{
	set(e, o, n, ANY, NUL);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ParameterData_setEmpty(JNIEnv *e, jobject o, jstring n)
{
	set(e, o, n, ANY, EMPTY);
}

JNIEXPORT jstring JNICALL Java_com_ca_openroad_ParameterData_getString(JNIEnv *e, jobject o, jstring n)
{
	Attr *a = attr(e, o, n, STR, ANY);
	return !a || a->state == NUL ? NULL : js(e, a->p);
}

JNIEXPORT jobject JNICALL Java_com_ca_openroad_ParameterData_getInteger(JNIEnv *e, jobject o, jstring n)
{
	Attr *a = attr(e, o, n, INT, ANY);
	jclass c;
	if (!a || a->state == NUL)
		return NULL;
	c = (*e)->FindClass(e, "java/lang/Integer");
	return (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", "(I)Ljava/lang/Integer;"), a->i);
}

JNIEXPORT jobject JNICALL Java_com_ca_openroad_ParameterData_getDouble(JNIEnv *e, jobject o, jstring n)
{
	Attr *a = attr(e, o, n, DBL, ANY);
	jclass c;
	if (!a || a->state == NUL)
		return NULL;
	c = (*e)->FindClass(e, "java/lang/Double");
	return (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", "(D)Ljava/lang/Double;"), a->d);
}

JNIEXPORT jbyteArray JNICALL Java_com_ca_openroad_ParameterData_getByteArray(JNIEnv *e, jobject o, jstring n)
{
	Attr *a = attr(e, o, n, BYTES, ANY);
	jbyteArray r;
	if (!a || a->state == NUL)
		return NULL;
	r = (*e)->NewByteArray(e, a->n);
	(*e)->SetByteArrayRegion(e, r, 0, a->n, (jbyte *) a->p);
	return r;
}

/* The attribute jn of type t for getInt and getDbl, which cannot give NULL back */
static Attr *value(JNIEnv *e, jobject o, jstring n, int t)
{
	Attr *a = attr(e, o, n, t, ANY);
	if (a && a->state == NUL)
	{
		thr(e, DISP_E_TYPEMISMATCH, "attribute '%s' is NULL", a->name);
		return NULL;
	}
	return a;
}

JNIEXPORT jint JNICALL Java_com_ca_openroad_ParameterData_getInt(JNIEnv *e, jobject o, jstring n)
{
	Attr *a = value(e, o, n, INT);
	return a ? a->i : 0;
}

JNIEXPORT jdouble JNICALL Java_com_ca_openroad_ParameterData_getDbl(JNIEnv *e, jobject o, jstring n)
{
	Attr *a = value(e, o, n, DBL);
	return a ? a->d : 0;
}

/* A day number, or at or below -1e20 for NULL and EMPTY, at or below -1e22 for a blank date */
JNIEXPORT jdouble JNICALL Java_com_ca_openroad_ParameterData_getDateDbl(JNIEnv *e, jobject o, jstring n)
{
	Attr *a = attr(e, o, n, DATE, ANY);
	return !a ? 0 : a->state == VAL ? a->d : a->state == BLANK ? -1e23 : -1e21;
}

JNIEXPORT jint JNICALL Java_com_ca_openroad_ParameterData_lastRow(JNIEnv *e, jobject o, jstring n)
{
	Attr *t = attr(e, o, n, TAB, ANY);
	Rec *p = t ? get(e, o, PD) : NULL;
	int i, row, last = 0;
	for (i = 0; p && i < p->na; i++)
		if (p->a[i] != t && of(p->a[i], t->name) && cell(p->a[i]->name, &row) && row > last)
			last = row;
	return last;
}

static jboolean is(JNIEnv *e, jobject o, jstring n, int s)
{
	Attr *a = attr(e, o, n, ANY, ANY);
	return a && a->state == s;
}

JNIEXPORT jboolean JNICALL Java_com_ca_openroad_ParameterData_isEmpty(JNIEnv *e, jobject o, jstring n)
{
	return is(e, o, n, EMPTY);
}

JNIEXPORT jboolean JNICALL Java_com_ca_openroad_ParameterData_isNull(JNIEnv *e, jobject o, jstring n)
{
	return is(e, o, n, NUL);
}

JNIEXPORT jboolean JNICALL Java_com_ca_openroad_ParameterData_isBlankDate(JNIEnv *e, jobject o, jstring n)
{
	return is(e, o, n, BLANK);
}
