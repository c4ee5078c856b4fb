/*
 * Builds short crash descriptions for the analytics exception reporter from the exception's simple
 * class name, followed by the stack frame and thread name when the base parser supplies them.
 */
package units;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;

/**
 * Exception Parser which generates an exception description for optimized
 * Google Analytics crash reporting.
 */
public class AnalyticsExceptionParser extends StandardExceptionParser {
    public AnalyticsExceptionParser(Context context) {
        super(context, null);
    }

    @Override
    protected String getDescription(Throwable cause,
                                    StackTraceElement element,
                                    String threadName) {
        StringBuilder description = new StringBuilder();
        description.append(cause.getClass().getSimpleName());
        if (element != null) {
            description.append(String.format(" (@%s:%s:%s)",
                    element.getClassName(),
                    element.getMethodName(),
                    element.getLineNumber()));
        }
        if (threadName != null) {
            description.append(String.format(" {%s}", threadName));
        }
        return description.toString();
    }
}
