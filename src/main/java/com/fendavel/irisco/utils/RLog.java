/*
 * Prefixes log messages with the caller's file name, line number and qualified method name, then
 * writes them through android.util.Log under the given tag. Each public level method returns at
 * once while LOG_ENABLED is false. Otherwise it asks getStackTrace for the frame just after its
 * own, and the private log overloads turn that frame into the prefix and choose the Log call for
 * the numeric level.
 */
package com.fendavel.irisco.utils;

import android.util.Log;

public class RLog {
    private static final int RISCO_LOG_TRACE   = 1;
    private static final int RISCO_LOG_DEBUG   = 2;
    private static final int RISCO_LOG_INFO    = 3;
    private static final int RISCO_LOG_WARNING = 4;
    private static final int RISCO_LOG_ERROR   = 5;
    private static final int RISCO_LOG_FATAL   = 6;

    private static boolean LOG_ENABLED;

    /**
     * Levels below 1 are dropped. Each level from 1 to 6 goes to one fixed Log method, and a value
     * above 6 matches no branch and prints nothing.
     */
    private static void log(int level, String Tag, String fileName, int lineNumber, String funName, String message) {
        if (level < RISCO_LOG_TRACE)
            return;

        if(RISCO_LOG_TRACE == level) {
            // The file name and line number are joined with no separator; for example, "Foo.java",
            // 42, "com.x.Foo.bar" and "hi" give "Foo.java42, com.x.Foo.bar: hi".
            Log.d(Tag, fileName + lineNumber + ", " + funName + ": " + message);
        }
        else if(RISCO_LOG_DEBUG == level) {
            Log.i(Tag, fileName + lineNumber + ", " + funName + ": " + message);
        }
        else if(RISCO_LOG_INFO == level) {
            Log.w(Tag, fileName + lineNumber + ", " + funName + ": " + message);
        }
        else if(RISCO_LOG_WARNING == level) {
            Log.e(Tag, fileName + lineNumber + ", " + funName + ": " + message);
        }
        else if(RISCO_LOG_ERROR == level) {
            Log.v(Tag, fileName + lineNumber + ", " + funName + ": " + message);
        }
        else if(RISCO_LOG_FATAL == level) {
            Log.wtf(Tag, fileName + lineNumber + ", " + funName + ": " + message);
        }
    }

    private static String getFunName (StackTraceElement el) {
        return el.getClassName() + "." + el.getMethodName();
    }

    /**
     * Walks the current thread's stack from the innermost frame. Once a frame matches the given
     * class and method, it returns the next frame that does not match, which is the caller of the
     * RLog method. It returns null when no frame matches.
     */
    private static StackTraceElement getStackTrace(String callerClassName, String callerMethodName) {

        boolean shouldTraceNextItem = false;
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement ste = stackTraceElements[i];

            if (ste.getClassName().equals(callerClassName) && ste.getMethodName().equals(callerMethodName))
                shouldTraceNextItem = true;
            else if (shouldTraceNextItem)
                return ste;
        }
        return null;
    }
    private static void log(int level, StackTraceElement stackTrace, String Tag, String message) {

        String fileName = stackTrace.getFileName();
        int lineNumber = stackTrace.getLineNumber();
        String funName = getFunName(stackTrace);
        log(level, Tag, fileName, lineNumber, funName, message);
    }

    public static void DEBUG(String Tag, String message) {
        if(!LOG_ENABLED) return;
        // The name passed must equal this method's own name, or no frame matches.
        StackTraceElement ste = getStackTrace(RLog.class.getName(), "DEBUG");
        log(RISCO_LOG_DEBUG, ste, Tag, message);
    }

    public static void INFO(String Tag, String message) {
        if(!LOG_ENABLED) return;
        StackTraceElement ste = getStackTrace(RLog.class.getName(), "INFO");
        log(RISCO_LOG_INFO, ste, Tag, message);
    }

    public static void WARNING(String Tag, String message) {
        if(!LOG_ENABLED) return;
        StackTraceElement ste = getStackTrace(RLog.class.getName(), "WARNING");
        log(RISCO_LOG_WARNING, ste, Tag, message);
    }

    public static void ERROR(String Tag, String message) {
        if(!LOG_ENABLED) return;
        StackTraceElement ste = getStackTrace(RLog.class.getName(), "ERROR");
        log(RISCO_LOG_ERROR, ste, Tag, message);
    }

    public static void TRACE(String Tag, String message) {
        if(!LOG_ENABLED) return;
        StackTraceElement ste = getStackTrace(RLog.class.getName(), "TRACE");
        log(RISCO_LOG_TRACE, ste, Tag, message);
    }

    public static void FATAL(String Tag, String message) {
        if(!LOG_ENABLED) return;
        StackTraceElement ste = getStackTrace(RLog.class.getName(), "FATAL");
        log(RISCO_LOG_FATAL, ste, Tag, message);
    }

}
