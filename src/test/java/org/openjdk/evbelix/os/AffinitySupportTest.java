/*
 * Checks on Linux, in a fresh thread so the JUnit thread keeps its CPUs, that tryBind leaves the
 * thread's allowed CPU list alone and that bind narrows it to exactly one chosen CPU.
 */
package org.openjdk.evbelix.os;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AffinitySupportTest {

    /**
     * Parses the Cpus_allowed_list line of the calling thread's /proc status, for example "0-3,8".
     */
    private static String allowedCpus() throws Exception {
        return Files.readAllLines(Path.of("/proc/thread-self/status")).stream()
                .filter(l -> l.startsWith("Cpus_allowed_list:"))
                .findFirst().orElseThrow().split(":")[1].trim();
    }

    @Test
    void bindsTheCallingThreadToOneCpu() throws Exception {
        AtomicReference<Object> seen = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                String before = allowedCpus();
                AffinitySupport.tryBind();
                String unchanged = allowedCpus();
                // Takes the first CPU of the list, "0" for "0-3,8", so the bind target is one the
                // thread is allowed to use.
                String first = before.split("[-,]")[0];
                AffinitySupport.bind(Integer.parseInt(first));
                // Stores true only when both checks hold; otherwise a message or an exception goes
                // in, so the assertion shows what went wrong.
                seen.set(before.equals(unchanged) ? allowedCpus().equals(first) : "tryBind changed " + before + " to " + unchanged);
            } catch (Throwable e) {
                seen.set(e);
            }
        });
        t.start();
        t.join();
        assertEquals(true, seen.get());
    }
}
