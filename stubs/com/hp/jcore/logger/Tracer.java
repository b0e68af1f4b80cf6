// Stand-in for the framework's tracer: appends timestamped lines (severity 0 critical .. 4 debug)
// to one log file; tracers sharing a file share a writer.
package com.hp.jcore.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tracer {
    private static final String[] s_levels = {"CRIT", "ERROR", "WARN", "INFO", "DEBUG"};
    private final String m_name;
    private final PrintWriter m_out;

    Tracer(String name, PrintWriter out) {
        m_name = name;
        m_out = out;
    }

    private static String level(int severity) {
        return severity >= 0 && severity < s_levels.length ? s_levels[severity] : "L" + severity;
    }

    public void trace(int severity, String msg) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (m_out) {
            m_out.println(stamp + " " + level(severity) + " [" + m_name + "] " + msg);
            m_out.flush();
        }
    }

    public void stackTrace(int severity, String msg, Throwable t) {
        StringWriter sw = new StringWriter();
        if (t != null)
            t.printStackTrace(new PrintWriter(sw));
        trace(severity, msg + System.lineSeparator() + sw.toString().stripTrailing());
    }
}
