package com.hp.nis.discovery.agent;

import com.hp.jcore.framework.Start;
import com.hp.nis.discovery.server.DiscoveryServerConsole;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/**
 * Test helper: boots the agent once per JVM through the program's own start, on the shipped
 * settings and stand-in network, and collects every line the stand-in server console prints.
 */
final class AgentHarness {

    private static final List<String> s_lines = new ArrayList<String>();
    private static DiscoveryServerConsole s_console;

    private AgentHarness() {
    }

    /**
     * This boots on the first call only. It is synchronized so that two first callers cannot boot
     * the agent twice.
     */
    static synchronized DiscoveryServerConsole console() throws Exception {
        if (s_console == null) {
            // Bytes are collected until a newline, then the trimmed line is published and waiting
            // finders are woken. Text after the last newline is never published.
            OutputStream lines = new OutputStream() {
                private final ByteArrayOutputStream m_line = new ByteArrayOutputStream();

                public void write(int b) {
                    if (b != '\n') {
                        m_line.write(b);
                        return;
                    }
                    synchronized (s_lines) {
                        s_lines.add(m_line.toString().trim());
                        s_lines.notifyAll();
                    }
                    m_line.reset();
                }
            };
            // Every later test shares this agent and its line list for the rest of the JVM.
            s_console = Start.boot(null, null, new PrintStream(lines, true));
        }
        return s_console;
    }

    /** The number of lines printed so far: a later await from here sees only newer lines. */
    static int mark() {
        synchronized (s_lines) {
            return s_lines.size();
        }
    }

    /** Runs a console command and waits for a printed line matching regex. */
    static String send(String command, String regex, long timeoutMs) throws Exception {
        // The mark is taken before the command runs, so a reply printed before execute returns is
        // still found.
        int from = mark();
        console().execute(command);
        return await(from, regex, timeoutMs);
    }

    /** Waits for a line from index from on that contains a match of regex; fails on timeout. */
    static String await(int from, String regex, long timeoutMs) throws InterruptedException {
        String line = find(from, regex, timeoutMs);
        if (line == null)
            fail("no line matching /" + regex + "/ within " + timeoutMs + " ms; printed: " + since(from));
        return line;
    }

    /** The first line from index from on matching regex, or null when none comes within the time. */
    static String find(int from, String regex, long timeoutMs) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (s_lines) {
            // i keeps its place across waits, so lines already checked are not scanned again after
            // a wakeup.
            for (int i = from; ; ) {
                for (; i < s_lines.size(); i++)
                    if (p.matcher(s_lines.get(i)).find())
                        return s_lines.get(i);
                // The remaining time is recomputed after each wakeup, because notifyAll fires on
                // every new line, not only on matching ones.
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                // wait releases the s_lines lock so the writer can add lines. left is positive
                // here, so the wait-forever case of wait(0) never arises.
                s_lines.wait(left);
            }
        }
    }

    /** Waits until the agent has handled every message sent before: it answers in order. */
    static void sync() throws Exception {
        send("status", "^type 7 reply", 10000);
    }

    /** Waits for a condition that the agent's workers bring about; fails on timeout. */
    static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("not within " + timeoutMs + " ms: " + what);
            // This polls every 50 ms because the condition is agent state, not a printed line that
            // could be awaited.
            Thread.sleep(50);
        }
    }

    /** Boots the agent and waits until DISCO_INIT has started its controller's engines. */
    static DomainController startedController() throws Exception {
        console();
        // The search starts from 0, not from a mark, so an init line printed before this call
        // still counts.
        await(0, "^sent 1 init", 10000);
        waitFor("controller started", () -> controller() != null
                && controller().getPingSweepEngine().isActive(), 10000);
        return controller();
    }

    /** The running agent's controller. */
    static DomainController controller() throws Exception {
        // Reflection is needed because m_controller is private. The field is read on each call,
        // since it is null until the agent creates the controller.
        Field f = DiscoveryAgent.class.getDeclaredField("m_controller");
        f.setAccessible(true);
        return (DomainController) f.get(DiscoveryAgentComponent.getDiscoveryAgent());
    }

    static List<String> since(int from) {
        synchronized (s_lines) {
            // The lines are copied under the lock so the caller can iterate while the console
            // keeps adding lines.
            return new ArrayList<String>(s_lines.subList(from, s_lines.size()));
        }
    }
}
