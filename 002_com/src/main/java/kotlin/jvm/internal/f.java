/*
 * Provides null checks that throw NullPointerException, plus a null-aware equality test. Each
 * check builds the exception, trims its stack trace with f so the top frame is the caller rather
 * than this class, and throws it. The checks differ only in their message.
 */
package kotlin.jvm.internal;

import java.util.Arrays;

public class f {
    public static void b(Object value) {
        if (value == null) {
            NullPointerException e = new NullPointerException();
            f(e, f.class.getName());
            throw e;
        }
    }

    public static void c(Object value, String message) {
        if (value == null) {
            NullPointerException e = new NullPointerException(message);
            f(e, f.class.getName());
            throw e;
        }
    }

    public static void d(Object value, String message) {
        if (value == null) {
            // For example, a message of config yields config must not be null.
            String fullMessage = message + " must not be null";
            NullPointerException e = new NullPointerException(fullMessage);
            f(e, f.class.getName());
            throw e;
        }
    }

    public static void e(Object value, String paramName) {
        if (value == null) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String className = f.class.getName();

            // Skip frames until this class, then skip this class to find the caller.
            int i = 0;
            // The thread's trace begins with frames of the stack walk itself. The first loop
            // therefore finds this class, and the second steps past all its frames to land on the
            // method that called e.
            while (!stack[i].getClassName().equals(className)) {
                i++;
            }

            while (stack[i].getClassName().equals(className)) {
                i++;
            }

            StackTraceElement element = stack[i];
            String message = "Parameter specified as non-null is null: " +
                    "method " + element.getClassName() + "." + element.getMethodName() + ", parameter " + paramName;

            NullPointerException e = new NullPointerException(message);
            f(e, f.class.getName());
            throw e;
        }
    }

    public static boolean a(Object first, Object second) {
        // Two nulls count as equal; otherwise the equals method of first decides.
        return first == null ? second == null : first.equals(second);
    }

    // Drops all frames up to and including the last one of the given class.
    public static <T extends Throwable> T f(T throwable, String className) {
        // startIndex ends at the last matching frame; with no match it stays -1 and the whole
        // trace is kept. For example, frames f.d, Caller.run and Main.main become Caller.run and
        // Main.main.
        StackTraceElement[] stack = throwable.getStackTrace();
        int startIndex = -1;

        for (int i = 0, length = stack.length; i < length; i++) {
            if (className.equals(stack[i].getClassName())) {
                startIndex = i;
            }
        }

        throwable.setStackTrace(Arrays.copyOfRange(stack, startIndex + 1, stack.length));
        return throwable;
    }
}
