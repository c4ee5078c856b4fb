// Stand-in for Google Analytics' StandardExceptionParser: describes the root cause at its first frame in the app's packages.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {
    private final List<String> packages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        packages.add(context.getPackageName());
        if (additionalPackages != null) packages.addAll(additionalPackages);
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        StackTraceElement[] trace = cause.getStackTrace();
        StackTraceElement element = trace.length > 0 ? trace[0] : null;
        for (StackTraceElement e : trace) {
            for (String p : packages) {
                if (e.getClassName().startsWith(p)) return getDescription(cause, e, threadName);
            }
        }
        return getDescription(cause, element, threadName);
    }

    protected String getDescription(Throwable cause, StackTraceElement element, String threadName) {
        // The frame is appended as the whole StackTraceElement text. The library writes only the
        // simple class name, method and line number.
        return cause.getClass().getSimpleName() + (element != null ? " (@" + element + ")" : "") + " {" + threadName + "}";
    }
}
