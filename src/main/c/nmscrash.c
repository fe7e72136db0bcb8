/*
 * libnmscrash64-v2.so: native crash capture for net.zalvovan.crash.impl.CrashReportNDKSupport.
 * RegisterForNativeCrash(dir) keeps the VM, the instance and the nmscrash folder, and installs
 * handlers for the fatal signals. On a signal the handler writes a dump into <dir>/ndk_crashes/
 * and <dir>/dump_last/native.stacktrace (first line "Native Crash Reason : <signal>", which
 * CrashReporterImpl.reportPreviousNdkCrash reads at the next start), calls back
 * onNativeCrashReport(dumpPath, -1), then lets the signal take its course.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define COUNT 5
static const int SIGNALS[COUNT] = { SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL };
static const char *NAMES[COUNT] = { "SIGSEGV", "SIGABRT", "SIGBUS", "SIGFPE", "SIGILL" };
static struct sigaction previous[COUNT];
static int installed;
static JavaVM *vm;
static jobject support;
static jmethodID onNativeCrashReport;
static char folder[1024];

static void write_file(const char *path, const char *text)
{
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd >= 0) {
        if (write(fd, text, strlen(text)) < 0) { /* nothing more can be done here */ }
        close(fd);
    }
}

static void handle(int sig, siginfo_t *info, void *context)
{
    char text[256], dump[1200], trace[1200];
    JNIEnv *env;
    int i = 0;

    while (i < COUNT - 1 && SIGNALS[i] != sig)
        i++;
    snprintf(text, sizeof text, "Native Crash Reason : %s\nsignal %d code %d address %p\n",
             NAMES[i], sig, info->si_code, info->si_addr);
    snprintf(dump, sizeof dump, "%s/ndk_crashes/%ld.dmp", folder, (long) time(NULL));
    snprintf(trace, sizeof trace, "%s/dump_last/native.stacktrace", folder);
    write_file(dump, text);
    write_file(trace, text);
    /* The old handlers come back first, so a fault inside the callback ends the process. */
    for (i = 0; i < COUNT; i++)
        sigaction(SIGNALS[i], &previous[i], NULL);
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK)
        (*env)->CallVoidMethod(env, support, onNativeCrashReport, (*env)->NewStringUTF(env, dump), -1);
    raise(sig);
}

JNIEXPORT jboolean JNICALL
Java_net_zalvovan_crash_impl_CrashReportNDKSupport_RegisterForNativeCrash(JNIEnv *env, jobject self, jstring dir)
{
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    struct sigaction action;
    int i;

    snprintf(folder, sizeof folder, "%s", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    (*env)->GetJavaVM(env, &vm);
    if (support != NULL)
        (*env)->DeleteGlobalRef(env, support);
    support = (*env)->NewGlobalRef(env, self);
    onNativeCrashReport = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
                                              "onNativeCrashReport", "(Ljava/lang/String;I)V");
    if (installed)
        return JNI_TRUE;
    memset(&action, 0, sizeof action);
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = handle;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (i = 0; i < COUNT; i++) {
        if (sigaction(SIGNALS[i], &action, &previous[i]) != 0)
            return JNI_FALSE;
    }
    installed = 1;
    return JNI_TRUE;
}
