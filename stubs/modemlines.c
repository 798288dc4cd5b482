/*
 * Stand-in for the modem lines of a USB serial adapter, loaded with LD_PRELOAD.
 * A pty has no modem lines: TIOCMGET and TIOCMSET fail there, and jSSC's setParams
 * then returns false. Where the real ioctl fails on one of those two requests,
 * TIOCMGET answers DTR|RTS and TIOCMSET succeeds; every other call is the real ioctl's.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list args;
	va_start(args, request);
	void *arg = va_arg(args, void *);
	va_end(args);
	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	int result = real_ioctl(fd, request, arg);
	if (result < 0 && request == TIOCMGET) {
		*(int *) arg = TIOCM_DTR | TIOCM_RTS;
		return 0;
	}
	if (result < 0 && request == TIOCMSET)
		return 0;
	return result;
}
