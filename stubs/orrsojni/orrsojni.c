/*
 * Stand-in for the native runtime library orrsojni and for the application server behind it.
 * Neither can be had here; this plain in-memory version does the work that the Java classes of
 * com.ca.openroad ask of them: per-thread runtime start-up, typed parameter sets, remote servers
 * and client sessions. Its server runs in process and has no procedures of its own: every procedure
 * gives its parameters back. It checks no password or token: sign-in is not rebuilt.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#define E_FAIL ((jint) 0x80004005)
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

/* The strings and numbers of a RemoteServer, then of an ASOSession */
enum { AKA, IMAGE, FLAGS, LOC, ROUTING, USER, PW };
enum { PRIV, ASOLIB, ACTIVE, CONN };
enum { UNAME, IP, OSCAMSG, TOKEN, BPM };
enum { CTYPE, UID, OSCANO, OSCATYPE };

/* The record behind an object's iptr: a parameter set's attributes, or an RSO's or a session's fields */
typedef struct { Attr **a; int na; char *s[7]; jint n[4]; jobject rso; } Rec;

/* Records by handle: tab[h - 1]; shared by all threads */
static Rec **tab;
static int ntab;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
enum { PD, RS, AS };
static jfieldID fid[3];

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
	int i;
	if (!h)
		return;
	pthread_mutex_lock(&mu);
	r = tab[h - 1];
	tab[h - 1] = NULL;
	pthread_mutex_unlock(&mu);
	while (r->na)
		freeattr(r->a[--r->na]);
	free(r->a);
	for (i = 0; i < (int) (sizeof r->s / sizeof *r->s); i++)
		free(r->s[i]);
	if (r->rso)
		(*e)->DeleteGlobalRef(e, r->rso);
	free(r);
	(*e)->SetIntField(e, o, fid[k], 0);
}

/* initIDs, createInstance and release of the class C, whose records are of kind K */
#define RECORD(C, K) \
	JNIEXPORT void JNICALL Java_com_ca_openroad_##C##_initIDs(JNIEnv *e, jclass c) \
	{ fid[K] = (*e)->GetFieldID(e, c, "iptr", "I"); } \
	JNIEXPORT void JNICALL Java_com_ca_openroad_##C##_createInstance(JNIEnv *e, jobject o) \
	{ create(e, o, K); } \
	JNIEXPORT void JNICALL Java_com_ca_openroad_##C##_release(JNIEnv *e, jobject o) \
	{ release(e, o, K); }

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

RECORD(ParameterData, PD)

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
		a->p = calloc(a->n + 1, 1);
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

/*---------------------------------------------------------------------+
|                      Remote servers                                  |
+---------------------------------------------------------------------*/

static void keep(JNIEnv *e, char **s, jstring v)
{
	free(*s);
	*s = dup(e, v);
}

static int blank(JNIEnv *e, jstring s)
{
	return !s || !(*e)->GetStringLength(e, s);
}

/* A getter and a setter of the string I or of the number I of class C, whose records are of kind K */
#define GETSTR(C, K, Name, I) \
	JNIEXPORT jstring JNICALL Java_com_ca_openroad_##C##_get##Name(JNIEnv *e, jobject o) \
	{ Rec *r = get(e, o, K); return r ? js(e, r->s[I]) : NULL; }
#define GETNUM(C, K, Name, I) \
	JNIEXPORT jint JNICALL Java_com_ca_openroad_##C##_get##Name(JNIEnv *e, jobject o) \
	{ Rec *r = get(e, o, K); return r ? r->n[I] : 0; }
#define STRING(C, K, Name, I) GETSTR(C, K, Name, I) \
	JNIEXPORT void JNICALL Java_com_ca_openroad_##C##_set##Name(JNIEnv *e, jobject o, jstring v) \
	{ Rec *r = get(e, o, K); if (r) keep(e, &r->s[I], v); }
#define NUMBER(C, K, Name, I) GETNUM(C, K, Name, I) \
	JNIEXPORT void JNICALL Java_com_ca_openroad_##C##_set##Name(JNIEnv *e, jobject o, jint v) \
	{ Rec *r = get(e, o, K); if (r) r->n[I] = v; }

STRING(RemoteServer, RS, AkaName, AKA)
STRING(RemoteServer, RS, ImageFile, IMAGE)
STRING(RemoteServer, RS, CmdFlags, FLAGS)
STRING(RemoteServer, RS, Location, LOC)
STRING(RemoteServer, RS, Routing, ROUTING)
NUMBER(RemoteServer, RS, PrivateOrShared, PRIV)
NUMBER(RemoteServer, RS, UseASOLib, ASOLIB)

RECORD(RemoteServer, RS)

JNIEXPORT void JNICALL Java_com_ca_openroad_RemoteServer_initiate(JNIEnv *e, jobject o, jstring aka, jstring image,
	jstring flags, jstring loc, jint priv)
{
	Rec *r = get(e, o, RS);
	if (!r)
		return;
	if (blank(e, aka))
	{
		thr(e, E_INVALIDARG, "the aka name is empty", NULL);
		return;
	}
	keep(e, &r->s[AKA], aka);
	keep(e, &r->s[IMAGE], image);
	keep(e, &r->s[FLAGS], flags);
	keep(e, &r->s[LOC], loc);
	r->n[PRIV] = priv;
	r->n[ACTIVE] = r->n[CONN] = 1;
}

/* The stand-in server's every procedure: the parameters of in that out declares are copied into out */
JNIEXPORT void JNICALL Java_com_ca_openroad_RemoteServer_callProc(JNIEnv *e, jobject o, jstring proc, jobject in, jobject out)
{
	Rec *r = get(e, o, RS), *pi, *po;
	int i;
	if (!r)
		return;
	if (!r->n[CONN])
		thr(e, E_FAIL, "the RSO is not connected", NULL);
	else if (blank(e, proc))
		thr(e, E_INVALIDARG, "the procedure name is empty", NULL);
	if ((*e)->ExceptionCheck(e) || !in || !out || !(pi = get(e, in, PD)) || !(po = get(e, out, PD)))
		return;
	for (i = 0; i < pi->na; i++)
	{
		Attr *x = pi->a[i], *y = find(po, x->name, x->type);
		if (!y || y == x)
			continue;
		if (y->type != x->type)
		{
			thr(e, DISP_E_TYPEMISMATCH, "attribute '%s' is of another type in outData", x->name);
			return;
		}
		free(y->p);
		y->state = x->state;
		y->i = x->i;
		y->d = x->d;
		y->n = x->n;
		y->p = x->p ? memcpy(malloc(x->n + 1), x->p, x->n + 1) : NULL;
	}
}

JNIEXPORT void JNICALL Java_com_ca_openroad_RemoteServer_connect(JNIEnv *e, jobject o, jstring server, jstring user, jstring pw)
{
	Rec *r = get(e, o, RS);
	if (r && !r->n[ACTIVE])
		thr(e, E_FAIL, "no RSO is active", NULL);
	else if (r && blank(e, server))
		thr(e, E_INVALIDARG, "the server name is empty", NULL);
	else if (r)
	{
		keep(e, &r->s[LOC], server);
		keep(e, &r->s[USER], user);
		keep(e, &r->s[PW], pw);
		r->n[CONN] = 1;
	}
}

JNIEXPORT void JNICALL Java_com_ca_openroad_RemoteServer_disconnect(JNIEnv *e, jobject o)
{
	Rec *r = get(e, o, RS);
	if (r)
		r->n[CONN] = 0;
}

JNIEXPORT void JNICALL Java_com_ca_openroad_RemoteServer_terminate(JNIEnv *e, jobject o)
{
	Rec *r = get(e, o, RS);
	if (r)
		r->n[ACTIVE] = r->n[CONN] = 0;
}

JNIEXPORT jboolean JNICALL Java_com_ca_openroad_RemoteServer_isConnected(JNIEnv *e, jobject o)
{
	Rec *r = get(e, o, RS);
	return r && r->n[CONN];
}

/* Puts v into the string buffer b in place of what it held */
static void put(JNIEnv *e, jobject b, const char *v)
{
	(*e)->CallVoidMethod(e, b, method(e, b, "setLength", "(I)V"), 0);
	(*e)->CallObjectMethod(e, b, method(e, b, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), js(e, v));
}

JNIEXPORT void JNICALL Java_com_ca_openroad_RemoteServer_getConnectionDetails(JNIEnv *e, jobject o, jobject server,
	jobject user, jobject pw)
{
	Rec *r = get(e, o, RS);
	if (r && !r->n[CONN])
		thr(e, E_FAIL, "the RSO is not connected", NULL);
	else if (r)
	{
		put(e, server, r->s[LOC]);
		put(e, user, r->s[USER]);
		put(e, pw, r->s[PW]);
	}
}

/*---------------------------------------------------------------------+
|                      Client sessions                                 |
+---------------------------------------------------------------------*/

STRING(ASOSession, AS, ClientUserName, UNAME)
STRING(ASOSession, AS, ClientIpAddress, IP)
NUMBER(ASOSession, AS, ClientType, CTYPE)
NUMBER(ASOSession, AS, ClientUserId, UID)
GETNUM(ASOSession, AS, OscaErrorNo, OSCANO)
GETNUM(ASOSession, AS, OscaErrorType, OSCATYPE)
GETSTR(ASOSession, AS, OscaMsgTxt, OSCAMSG)

/* Calls the Java method n of o, which gives back nothing */
static void call(JNIEnv *e, jobject o, const char *n, const char *sig, ...)
{
	va_list v;
	va_start(v, sig);
	(*e)->CallVoidMethodV(e, o, method(e, o, n, sig), v);
	va_end(v);
}

/* Whether the session has an RSO and it is connected */
static jboolean connected(JNIEnv *e, Rec *r)
{
	return r->rso && (*e)->CallBooleanMethod(e, r->rso, method(e, r->rso, "isConnected", "()Z"));
}

RECORD(ASOSession, AS)

JNIEXPORT void JNICALL Java_com_ca_openroad_ASOSession_connect(JNIEnv *e, jobject o, jstring svw, jstring aka, jstring token)
{
	Rec *r = get(e, o, AS);
	jclass c;
	jobject rso;
	if (!r)
		return;
	if (blank(e, svw) || blank(e, aka))
	{
		thr(e, E_INVALIDARG, "the SVW name or the aka name is empty", NULL);
		return;
	}
	if (!r->rso)
	{
		c = (*e)->FindClass(e, "com/ca/openroad/RemoteServer");
		if (!(rso = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"))))
			return;
		r->rso = (*e)->NewGlobalRef(e, rso);
	}
	call(e, r->rso, "initiate", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
		aka, NULL, NULL, svw, 0);
	keep(e, &r->s[TOKEN], token);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ASOSession_attachRSO(JNIEnv *e, jobject o, jobject rso)
{
	Rec *r = get(e, o, AS);
	if (r && !rso)
		thr(e, E_INVALIDARG, "the RSO is null", NULL);
	else if (r)
	{
		if (r->rso)
			(*e)->DeleteGlobalRef(e, r->rso);
		r->rso = (*e)->NewGlobalRef(e, rso);
	}
}

JNIEXPORT jobject JNICALL Java_com_ca_openroad_ASOSession_getRSO(JNIEnv *e, jobject o)
{
	Rec *r = get(e, o, AS);
	return r && r->rso ? (*e)->NewLocalRef(e, r->rso) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ca_openroad_ASOSession_isConnected(JNIEnv *e, jobject o)
{
	Rec *r = get(e, o, AS);
	return r && connected(e, r);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ASOSession_defineBPM(JNIEnv *e, jobject o, jstring bpl)
{
	Rec *r = get(e, o, AS);
	if (r && !connected(e, r))
		thr(e, E_FAIL, "the session is not connected", NULL);
	else if (r)
		keep(e, &r->s[BPM], bpl);
}

/* The RSO's callProc; the OSCA fields then tell how it went */
JNIEXPORT void JNICALL Java_com_ca_openroad_ASOSession_callProc(JNIEnv *e, jobject o, jstring proc, jobject in, jobject out)
{
	Rec *r = get(e, o, AS);
	jthrowable x;
	if (!r)
		return;
	if (r->rso)
		call(e, r->rso, "callProc", "(Ljava/lang/String;Lcom/ca/openroad/ParameterData;Lcom/ca/openroad/ParameterData;)V",
			proc, in, out);
	else
		thr(e, E_FAIL, "the session has no RSO", NULL);
	x = (*e)->ExceptionOccurred(e);
	free(r->s[OSCAMSG]);
	r->s[OSCAMSG] = NULL;
	r->n[OSCANO] = r->n[OSCATYPE] = 0;
	if (!x)
		return;
	(*e)->ExceptionClear(e);
	r->n[OSCANO] = (*e)->IsInstanceOf(e, x, (*e)->FindClass(e, "com/ca/openroad/COMException"))
		? (*e)->CallIntMethod(e, x, method(e, x, "getHRESULT", "()I")) : E_FAIL;
	r->n[OSCATYPE] = 1;
	r->s[OSCAMSG] = dup(e, (*e)->CallObjectMethod(e, x, method(e, x, "getMessage", "()Ljava/lang/String;")));
	(*e)->Throw(e, x);
}

JNIEXPORT void JNICALL Java_com_ca_openroad_ASOSession_disconnect(JNIEnv *e, jobject o)
{
	Rec *r = get(e, o, AS);
	if (r && !connected(e, r))
		thr(e, E_FAIL, "the session is not connected", NULL);
	else if (r)
		call(e, r->rso, "disconnect", "()V");
}
