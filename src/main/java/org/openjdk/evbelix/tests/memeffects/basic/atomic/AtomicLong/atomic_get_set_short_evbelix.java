/*
 * Runs a two-thread concurrency test on atomic_get_set_short: one thread calls actor1 and the
 * other calls actor2 on the same objects, and the JS_Result outcomes are tallied in a Counter.
 * sanityCheck first runs both actors once on a single object, then passes a resource estimator to
 * the config; the estimator times a batch of a given size and measures its allocation. internalRun
 * builds strideSize times strideCount object/result pairs, starts both actor threads, sleeps for
 * config.time milliseconds and then raises control.stopping. Each actor thread walks the arrays
 * stride by stride, meeting the other at WorkerSync checkpoints. After each full pass it records
 * and resets its own half of the results, until a stopping round ends it.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicLong;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JS_Result;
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

public final class atomic_get_set_short_evbelix extends Runner<JS_Result> {
    /**
     * Round barrier shared by the two actor threads. Each thread reads it at the start of a pass,
     * and whichever thread wins tryStartUpdate replaces it; volatile makes the new instance
     * visible to the other thread.
     */
    volatile WorkerSync workerSync;
    public atomic_get_set_short_evbelix(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The single-shot API check runs before the resource check, and an exception thrown by either
     * actor propagates out of here.
     */
    public void sanityCheck(Counter<JS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Sanity-check thread that runs actor1 once; internalRun uses only s, and the caller passes
     * null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {        atomic_get_set_short t;
        atomic_get_set_short s;
        JS_Result r;

        public EvbelixThread_APICheck_actor1(atomic_get_set_short t, atomic_get_set_short s, JS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart that runs actor2 once and hands it the shared result object to fill in.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {        atomic_get_set_short t;
        atomic_get_set_short s;
        JS_Result r;

        public EvbelixThread_APICheck_actor2(atomic_get_set_short t, atomic_get_set_short s, JS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads share one test object and one result, so r holds whatever actor2 observed while
     * actor1 ran. Each thread is joined and its stored throwable is rethrown before purge, so a
     * failure ends the check without recording.
     */
    private void evbelix_sanityCheck_API(Counter<JS_Result> counter) throws Throwable {
        atomic_get_set_short s = new atomic_get_set_short();
        JS_Result r = new JS_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // Recorded only after both joins, so the tally sees the finished result.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every object in the batch and reports the bytes allocated across that loop,
     * as the difference of getAllocatedBytes before and after it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_get_set_short[] ss;
        JS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_get_set_short[] ss, JS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor1(atomic_get_set_short[] ss, JS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but pairs ss[i] with rs[i] so actor2 writes into the
     * matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_get_set_short[] ss;
        JS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_get_set_short[] ss, JS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor2(atomic_get_set_short[] ss, JS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial runner given to the config. Each runWith call builds size fresh pairs and runs both
     * actors over them. It then records every result into counter and adds bytes and elapsed time
     * into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JS_Result> counter;
        public TestResourceEstimator(Counter<JS_Result> counter) {
            this.counter = counter;
        }
        /**
         * ms[0] accumulates bytes and ms[1] nanoseconds, both by addition, so repeated calls sum:
         * two calls of 3,000,000 ns each leave ms[1] 6,000,000 higher.
         */
        public void runWith(int size, long[] ms) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            atomic_get_set_short[] ss = new atomic_get_set_short[size];
            JS_Result[] rs = new JS_Result[size];
            for (int i = 0; i < size; i++) {
                atomic_get_set_short s = new atomic_get_set_short();
                JS_Result r = new JS_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's allocation figure and its purge are skipped
            // and the run continues.
            try {
                t1.join();
                ms[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                ms[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            // Results are recorded only after both threads are joined, with one count per pair.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // Adds the bytes seen by the calling thread over the whole run on top of the figures
            // the two actor threads reported.
            ms[0] += endMem - startMem;
            ms[1] += (endTime - startTime);
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount; any results it records go into the same
     * counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<JS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<JS_Result>> internalRun() {
        // Total pairs per pass: with strideSize 10 and strideCount 4 there are 40 pairs, walked as
        // four strides of 10.
        int strideSizeReal = config.strideSize * config.strideCount;
        atomic_get_set_short[] ss = new atomic_get_set_short[strideSizeReal];
        JS_Result[] rs = new JS_Result[strideSizeReal];
        for (int c = 0; c < strideSizeReal; c++) {
            ss[c] = new atomic_get_set_short();
            rs[c] = new JS_Result();
        }
        // The first barrier is built with stopping false, so the first pass always reinitialises
        // and loops again; 2 is the number of actor threads.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is ignored and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<JS_Result>> threads = new ArrayList<CounterThread<JS_Result>>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<JS_Result> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start; an interrupt just ends the sleep early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {}
        }
        // The actor loops see this flag only through a WorkerSync built after it is set, so each
        // finishes its current pass before stopping.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<JS_Result> counter, atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test, int strideSizeReal, int threadId) {
        // each of the two threads consumes its own half of the results
        int from = (threadId + 0) * strideSizeReal / 2;
        // Integer division splits an odd total with no gap or overlap: with 41 pairs, thread 0
        // takes 0 to 19 and thread 1 takes 20 to 40.
        int to = (threadId + 1) * strideSizeReal / 2;
        for (int c = from; c < to; c++) {
            JS_Result r = rs[c];
            atomic_get_set_short s = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Same halving as the final consume, but it also readies this half for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<JS_Result> counter, atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test, int strideSizeReal, int threadId) {
        int from = (threadId + 0) * strideSizeReal / 2;
        int to = (threadId + 1) * strideSizeReal / 2;
        for (int c = from; c < to; c++) {
            JS_Result r = rs[c];
            atomic_get_set_short s = ss[c];
            // The used test object is replaced by a fresh one, so the next pass starts from the
            // constructor's initial state.
            ss[c] = new atomic_get_set_short();
            counter.record(r, 1);
            // Zeroing comes after record, so the counter keeps the observed values and the reused
            // result starts the next pass at 0 and 0.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<JS_Result> {
        atomic_get_set_short[] ss;
        JS_Result[] rs;
        atomic_get_set_short test;

        public EvbelixThread_actor1(atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Walks every stride of the arrays each pass; both actors use the same loop shape, so
         * their checkpoint counts line up.
         */
        private Counter<JS_Result> evbelix_iteration_actor1() {
            int strideSizeReal = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<JS_Result> counter = new Counter<JS_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync s;
            while (true) {
                // Snapshot taken once per pass, so the checkpoints, the stopping test and
                // postUpdate all act on one barrier even if workerSync is swapped meanwhile.
                s = workerSync;
                int checkpoint = 0;
                for (int from = 0; from < strideSizeReal; from += strideSize) {
                    int to = from + strideSize;
                    evbelix_stride_actor1(from, to);
                    // The target rises by 2 per stride, one per party: with 4 strides the thread
                    // awaits 2, 4, 6 and then 8.
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                // Reads stopping from the snapshot, which captured control.stopping when that
                // barrier was built.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideSizeReal, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideSizeReal, 0);
                // Only the thread that wins tryStartUpdate publishes the next barrier, which
                // carries the current control.stopping. Each thread then calls postUpdate on the
                // old barrier.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            // The fields are copied into locals once per stride, before the loop.
            atomic_get_set_short[] ss = this.ss;
            JS_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops this thread's references to the shared arrays and the test object.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<JS_Result> {
        atomic_get_set_short[] ss;
        JS_Result[] rs;
        atomic_get_set_short test;

        public EvbelixThread_actor2(atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 loop with threadId 1, so it consumes the upper half and binds to the
         * second affinity slot.
         */
        private Counter<JS_Result> evbelix_iteration_actor2() {
            int strideSizeReal = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<JS_Result> counter = new Counter<JS_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync s;
            while (true) {
                s = workerSync;
                int checkpoint = 0;
                for (int from = 0; from < strideSizeReal; from += strideSize) {
                    int to = from + strideSize;
                    evbelix_stride_actor2(from, to);
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideSizeReal, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideSizeReal, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            atomic_get_set_short[] ss = this.ss;
            JS_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                atomic_get_set_short s = ss[c];
                JS_Result r = rs[c];
                // touch the result object before the actor runs
                int h = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
