/*
 * Runs four actor methods of one shared test-object type concurrently and tallies the IIII_Result
 * each test instance ends with. sanityCheck first runs each actor once on a single instance, then
 * has the config size strides through a resource estimator that measures allocated bytes and
 * elapsed time. internalRun fills two parallel arrays of strideSize * strideCount instances and
 * results and starts four CounterThreads that sweep them in stride-sized chunks, pausing at a
 * shared WorkerSync after each chunk. After each full sweep every worker judges and counts its own
 * quarter of the arrays. It then either resets that quarter for another round or, once the sync
 * carries the stopping flag, returns its counter. The main thread sleeps config.time milliseconds
 * and then raises control.stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The result type parameter IIII_Result is the type each actor writes into and each arbiter call
 * finishes before counter.record sees it.
 */
public final class L1_S1__S1__S1_L2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Calls actor1 once on the shared instance s, writing into the shared result r; it is used
     * only by the one-shot API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
L1_S1__S1__S1_L2__S2_Test t;
L1_S1__S1__S1_L2__S2_Test s;
IIII_Result r;

public EvbelixThread_APICheck_actor1(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
    super("EvbelixThread_APICheck_actor1");
    this.t = t;
    this.s = s;
    this.r = r;
}

public void internalRun() {
    s.actor1(r);
}

/**
 * Clears the held references after the thread has been joined so the instance and result are no
 * longer reachable through this thread object.
 */
public void purge() {
    t = null;
    s = null;
    r = null;
}
}
/**
 * Calls actor2 once on the shared instance; actor2 takes no result argument, so r is held only to
 * match the other check threads.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
L1_S1__S1__S1_L2__S2_Test t;
L1_S1__S1__S1_L2__S2_Test s;
IIII_Result r;

public EvbelixThread_APICheck_actor2(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
    super("EvbelixThread_APICheck_actor2");
    this.t = t;
    this.s = s;
    this.r = r;
}

public void internalRun() {
    s.actor2();
}

public void purge() {
    t = null;
    s = null;
    r = null;
}
}
/**
 * Calls actor3 once on the shared instance, writing into the same result r that actor1 uses.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
L1_S1__S1__S1_L2__S2_Test t;
L1_S1__S1__S1_L2__S2_Test s;
IIII_Result r;

public EvbelixThread_APICheck_actor3(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
    super("EvbelixThread_APICheck_actor3");
    this.t = t;
    this.s = s;
    this.r = r;
}

public void internalRun() {
    s.actor3(r);
}

public void purge() {
    t = null;
    s = null;
    r = null;
}
}
/**
 * Calls actor4 once on the shared instance; like actor2 it writes nothing into r.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
L1_S1__S1__S1_L2__S2_Test t;
L1_S1__S1__S1_L2__S2_Test s;
IIII_Result r;

public EvbelixThread_APICheck_actor4(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
    super("EvbelixThread_APICheck_actor4");
    this.t = t;
    this.s = s;
    this.r = r;
}

public void internalRun() {
    s.actor4();
}

public void purge() {
    t = null;
    s = null;
    r = null;
}
}
/**
 * Runs each actor exactly once against a single instance and a single result, so any exception
 * from an actor surfaces before the timed run. The combined outcome is recorded once.
 */
private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_S1__S1__S1_L2__S2_Test s = new L1_S1__S1__S1_L2__S2_Test();
    IIII_Result r = new IIII_Result();
    EvbelixThread_APICheck_actor1 a1 = new EvbelixThread_APICheck_actor1(null, s, r);
    EvbelixThread_APICheck_actor2 a2 = new EvbelixThread_APICheck_actor2(null, s, r);
    EvbelixThread_APICheck_actor3 a3 = new EvbelixThread_APICheck_actor3(null, s, r);
    EvbelixThread_APICheck_actor4 a4 = new EvbelixThread_APICheck_actor4(null, s, r);
    // All four threads are started before any join so the actors can overlap on the same instance
    // rather than running one after another.
    a1.start();
    a2.start();
    a3.start();
    a4.start();
    // Joins happen in actor order, and the first stored throwable is rethrown at once. For
    // example, if actor1 failed, its exception propagates before a2 through a4 are joined or
    // purged.
    a1.join();
    if (a1.throwable() != null) {
        throw a1.throwable();
    }
    a1.purge();
    a2.join();
    if (a2.throwable() != null) {
        throw a2.throwable();
    }
    a2.purge();
    a3.join();
    if (a3.throwable() != null) {
        throw a3.throwable();
    }
    a3.purge();
    a4.join();
    if (a4.throwable() != null) {
        throw a4.throwable();
    }
    a4.purge();
    // The arbiter runs only after all four joins have returned, so it sees every actor's writes to
    // s and r.
    s.arbiter(r);
    counter.record(r, 1);
}
/**
 * Runs actor1 over the first size entries of the arrays and returns the number of bytes this
 * thread allocated while doing so.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S1__S1__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        // The allocation counter is read just before and just after the loop, so the difference
        // covers only the actor calls and not thread setup.
        long a1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        long a2 = AllocProfileSupport.getAllocatedBytes();
        return (a2 - a1);
    }

    private void evbelix_check_actor1(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        // Instance i is always paired with result i. size must not exceed either array's length.
        for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}
/**
 * Same measurement as the actor1 variant, but it calls actor2, which takes no result. rs is held
 * without being read.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S1__S1__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        long a1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        long a2 = AllocProfileSupport.getAllocatedBytes();
        return (a2 - a1);
    }

    private void evbelix_check_actor2(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor2();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}
/**
 * Same measurement as the actor1 variant, calling actor3 with the matching result entry.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S1__S1__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        long a1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        long a2 = AllocProfileSupport.getAllocatedBytes();
        return (a2 - a1);
    }

    private void evbelix_check_actor3(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor3(rs[i]);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}
/**
 * Same measurement as the actor2 variant, calling actor4 with no result.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S1__S1__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        long a1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, size);
        long a2 = AllocProfileSupport.getAllocatedBytes();
        return (a2 - a1);
    }

    private void evbelix_check_actor4(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor4();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}
/**
 * Sizes a trial run for the config. Each runWith call executes one full pass of size instances and
 * adds its cost into the caller's refs array.
 */
private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;
    public TestResourceEstimator(Counter<IIII_Result> counter) {
        this.counter = counter;
    }
    /**
     * refs[0] accumulates bytes and refs[1] accumulates nanoseconds across calls. The values are
     * added, not assigned, so a caller that wants per-call figures has to reset them between
     * calls.
     */
    public void runWith(int size, long[] refs) {
        // Start time and starting allocation are taken before the arrays are built, so the totals
        // include creating the instances and results.
        long a0 = System.nanoTime();
        long o0 = AllocProfileSupport.getAllocatedBytes();
        L1_S1__S1__S1_L2__S2_Test[] ss = new L1_S1__S1__S1_L2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            L1_S1__S1__S1_L2__S2_Test s = new L1_S1__S1__S1_L2__S2_Test();
            IIII_Result r = new IIII_Result();
            rs[i] = r;
            ss[i] = s;
        }
        // Every thread receives the same two arrays and walks all size entries, so all four actors
        // touch each instance.
        LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Each join is wrapped on its own. If the wait for one thread is interrupted, that
        // thread's bytes are not added and it is not purged, but the remaining threads are still
        // joined.
        try {
            a1.join();
            refs[0] += a1.result();
            a1.purge();
        } catch (InterruptedException ie) {
        }
        try {
            a2.join();
            refs[0] += a2.result();
            a2.purge();
        } catch (InterruptedException ie) {
        }
        try {
            a3.join();
            refs[0] += a3.result();
            a3.purge();
        } catch (InterruptedException ie) {
        }
        try {
            a4.join();
            refs[0] += a4.result();
            a4.purge();
        } catch (InterruptedException ie) {
        }
        // The arbiters run only after all four threads have been joined, so each result is judged
        // after every actor has run on its instance.
        for (int i = 0; i < size; i++) {
            ss[i].arbiter(rs[i]);
        }
        // Each result is recorded with weight 1, so a pass of size 1000 adds 1000 samples to the
        // shared counter.
        for (int i = 0; i < size; i++) {
            counter.record(rs[i], 1);
        }
        long a5 = System.nanoTime();
        long o4 = AllocProfileSupport.getAllocatedBytes();
        // refs[0] receives both the per-thread actor allocations summed above and this whole-pass
        // allocation delta. refs[1] receives the wall time of the whole pass, setup and recording
        // included.
        refs[0] += (o4 - o0);
        refs[1] += (a5 - a0);
    }
}
/**
 * The estimator is given to the config's adjustStrideCount. The estimator records into the same
 * counter the API check used.
 */
private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    TestResourceEstimator estimator = new TestResourceEstimator(counter);
    config.adjustStrideCount(estimator);
}

    /**
     * Shared round barrier for the four workers. It is volatile because one worker replaces it at
     * the end of a round while the others read it at the start of the next.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Builds all instances up front and starts the workers. It returns the started threads without
     * joining them, so the caller collects their counters.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        IIII_Result r;
        L1_S1__S1__S1_L2__S2_Test s;

        // Total number of instance/result pairs. For example, strideSize 100 and strideCount 5
        // give 500 pairs, swept in five chunks of 100.
        int strinde_length = config.strideSize * config.strideCount;
        L1_S1__S1__S1_L2__S2_Test[] ss = new L1_S1__S1__S1_L2__S2_Test[strinde_length];
        IIII_Result[] rs = new IIII_Result[strinde_length];
        for (int i = 0; i < strinde_length; i++) {
            s = new L1_S1__S1__S1_L2__S2_Test();
            r = new IIII_Result();
            ss[i] = s;
            rs[i] = r;

        }
        // The first barrier is built with stopping false and a party count of 4 that matches the
        // four workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is cleared before the workers start. A later barrier copies this flag
        // when it is built, which is how the stop request reaches the workers.
        control.stopping = false;
        // Binding is attempted only when local affinity is configured, and any exception from it
        // is swallowed so the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);

        // The single-instance argument is null because the workers use only the arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t: list) {
            t.start();
        }

        // The run length comes only from this sleep. With time 0 or less, stopping is raised
        // immediately and each worker finishes at the end of its first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // ignore
            }
        }
        // Raising the flag does not stop the workers directly. It takes effect when the next
        // barrier is built at a round boundary, so every worker exits after completing the same
        // round.
        control.stopping = true;
        return list;
    }
    /**
     * Judges and counts quarter k of the arrays without resetting them. Bounds use integer
     * division: with 10 pairs, k=1 covers indices 2 to 4 and k=3 covers 7 to 9. Each upper bound
     * equals the next lower bound, so the four quarters cover every index exactly once. The
     * product (k + 1) * strinde_length must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> evbelix_counter, L1_S1__S1__S1_L2__S2_Test[] evbelix_ss, IIII_Result[] evbelix_rs, L1_S1__S1__S1_L2__S2_Test evbelix_s, int strinde_length, int k) {
        int from = k * strinde_length / 4;
        int to = (k + 1) * strinde_length / 4;
        for (int i = from; i < to; i++) {
            IIII_Result evbelix_r = evbelix_rs[i];
            evbelix_ss[i].arbiter(evbelix_r);
            evbelix_counter.record(evbelix_r, 1);
        }
    }

    /**
     * Same quarter split as the final variant, but each instance and result is returned to zero
     * after counting so the next round starts from fresh values.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> evbelix_counter, L1_S1__S1__S1_L2__S2_Test[] evbelix_ss, IIII_Result[] evbelix_rs, L1_S1__S1__S1_L2__S2_Test evbelix_s, int strinde_length, int k) {
        int from = k * strinde_length / 4;
        int to = (k + 1) * strinde_length / 4;
        for (int i = from; i < to; i++) {
            IIII_Result evbelix_r = evbelix_rs[i];
            L1_S1__S1__S1_L2__S2_Test s = evbelix_ss[i];
            // The arbiter must run before x1 and x2 are cleared, since it judges the state the
            // actors left behind.
            s.arbiter(evbelix_r);
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before its fields r1 to r4 are zeroed. Zeroing first would
            // count an all-zero outcome instead of the observed one.
            evbelix_counter.record(evbelix_r, 1);
            evbelix_rs[i].r1 = 0;
            evbelix_rs[i].r2 = 0;
            evbelix_rs[i].r3 = 0;
            evbelix_rs[i].r4 = 0;
        }
    }
    /**
     * Worker for actor1. It repeats full sweeps of the arrays until a round's barrier carries the
     * stopping flag, and returns the counts it gathered from quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S1_L2__S2_Test s;
        public EvbelixThread_actor1(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Stride count and size are read from config at the start, so they match the arrays built
         * in internalRun only if config is not changed during the run.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int strinde_length = config.strideSize * config.strideCount;
            int strinde_change = config.strideSize;
            Counter<IIII_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                // Worker k binds to entry k of the affinity map, so the map needs at least four
                // entries when local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once into a local so the whole round uses one barrier instance
                // even after another worker swaps the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // The sweep advances one stride at a time. With length 500 and stride 100 it calls
                // the stride method for 0-100, 100-200 and so on up to 400-500.
                for (int c = 0; c < strinde_length; c += strinde_change) {
                    evbelix_stride_actor1(c, c + strinde_change);
                    // The checkpoint grows by the worker count each stride, giving 4, 8, 12 and so
                    // on. The value is the same in all four workers at the same stride.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stopping flag belongs to this round's barrier, which copied control.stopping
                // when it was built. All workers see the same value for a given round and leave
                // together.
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, strinde_length, 0);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, strinde_length, 0);
                }
                // Only the worker for which tryStartUpdate returns true builds the next barrier.
                // It copies the current control.stopping, so a stop request raised during this
                // round ends the next one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is called by every worker, including the one that built the new
                // barrier, before the next round reads workerSync.
                sync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * Calls actor1 on indices from up to but not including to, giving each instance its own
         * result entry.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1__S1_L2__S2_Test s;
 			L1_S1__S1__S1_L2__S2_Test[] evbelix_ss = this.ss;
 			IIII_Result[] evbelix_rs = this.rs;
            IIII_Result r;
 			for (int i = from; i < to; i++) {
 				s = evbelix_ss[i];
 				r = evbelix_rs[i];
 				int evbelix_trap = r.evbelix_trap;
 				s.actor1(r);
 			}
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it consumes quarter 1 and binds to affinity
     * map entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S1_L2__S2_Test s;
        public EvbelixThread_actor2(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int strinde_length = config.strideSize * config.strideCount;
            int strinde_change = config.strideSize;
            Counter<IIII_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strinde_length; c += strinde_change) {
                    evbelix_stride_actor2(c, c + strinde_change);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, strinde_length, 1);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, strinde_length, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * actor2 takes no result, so only the instance array is walked.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1__S1_L2__S2_Test s;
 			L1_S1__S1__S1_L2__S2_Test[] evbelix_ss = this.ss;
 			IIII_Result[] evbelix_rs = this.rs;
 			for (int i = from; i < to; i++) {
 				s = evbelix_ss[i];
 				s.actor2();
 			}
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it consumes quarter 2 and binds to affinity
     * map entry 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S1_L2__S2_Test s;
        public EvbelixThread_actor3(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int strinde_length = config.strideSize * config.strideCount;
            int strinde_change = config.strideSize;
            Counter<IIII_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strinde_length; c += strinde_change) {
                    evbelix_stride_actor3(c, c + strinde_change);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, strinde_length, 2);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, strinde_length, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * Calls actor3 on each instance in the range with the result at the same index, as the
         * actor1 stride does.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1__S1_L2__S2_Test s;
 			L1_S1__S1__S1_L2__S2_Test[] evbelix_ss = this.ss;
 			IIII_Result[] evbelix_rs = this.rs;
            IIII_Result r;
 			for (int i = from; i < to; i++) {
 				s = evbelix_ss[i];
 				r = evbelix_rs[i];
 				int evbelix_trap = r.evbelix_trap;
 				s.actor3(r);
 			}
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it consumes the last quarter, index 3, and
     * binds to affinity map entry 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S1_L2__S2_Test s;
        public EvbelixThread_actor4(L1_S1__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int strinde_length = config.strideSize * config.strideCount;
            int strinde_change = config.strideSize;
            Counter<IIII_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strinde_length; c += strinde_change) {
                    evbelix_stride_actor4(c, c + strinde_change);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, strinde_length, 3);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, strinde_length, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * Calls actor4 on each instance in the range. Like actor2 it passes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1__S1_L2__S2_Test s;
 			L1_S1__S1__S1_L2__S2_Test[] evbelix_ss = this.ss;
 			IIII_Result[] evbelix_rs = this.rs;
 			for (int i = from; i < to; i++) {
 				s = evbelix_ss[i];
 				s.actor4();
 			}
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
