// Stand-in for the framework's local logger service: hands out tracers writing to
// <log dir>/<file>.log; the log dir is "logs" under the working directory unless the system
// property "log.dir" names another one. Created as needed.
package com.hp.jcore.logger;

import com.hp.jcore.framework.ComponentMgr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class LocalLoggerService {
    private static final LocalLoggerService s_instance = new LocalLoggerService();
    private final Map<String, Tracer> m_tracers = new HashMap<>();
    private final Map<String, PrintWriter> m_files = new HashMap<>();

    private LocalLoggerService() {}

    public static LocalLoggerService getLocalLoggerService(ComponentMgr mgr) {
        return s_instance;
    }

    /** The tracer called name, writing to file fileName.log in the group. */
    public synchronized Tracer getTracer(String group, String name, String fileName) {
        String key = group + "/" + name + "/" + fileName;
        Tracer t = m_tracers.get(key);
        if (t == null) {
            PrintWriter out = m_files.get(fileName);
            if (out == null) {
                File dir = new File(System.getProperty("log.dir", "logs"));
                dir.mkdirs();
                try {
                    out = new PrintWriter(new FileWriter(new File(dir, fileName + ".log"), true));
                } catch (IOException e) {
                    throw new IllegalStateException("cannot open log file in " + dir, e);
                }
                m_files.put(fileName, out);
            }
            t = new Tracer(name, out);
            m_tracers.put(key, t);
        }
        return t;
    }
}
