/*
 * Runs a four-actor concurrency test over S1__S1__S1_L1__S1_L1_Test instances and tallies each
 * III_Result outcome in a Counter. sanityCheck comes first: it runs every actor once on a single
 * instance so exceptions surface, then hands a TestResourceEstimator to config.adjustStrideCount
 * for trial runs that are timed and allocation-measured. internalRun then allocates
 * strideSize*strideCount instances with matching results, starts one CounterThread per actor and
 * raises control.stopping after config.time milliseconds. The actor threads walk the shared arrays
 * in strides and meet at WorkerSync checkpoints. Each thread then arbitrates, records and resets
 * its own quarter of the slots, and the threads repeat until the WorkerSync they share reports
 * stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * The CounterThread classes are inner (non-static) so they read config, control and workerSync of
 * this runner; the sanity-check threads are static and get everything through their constructors.
 */
public final class S1__S1__S1_L1__S1_L1_Test_jcstress extends Runner<III_Result> {

    /**
     * Round barrier shared by the four actor threads; volatile because one thread replaces it
     * between rounds and the others must see the new instance when they read the field at the top
     * of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws is reported before
     * adjustStrideCount spends time on trial runs; both record outcomes into the same counter.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; the API check always passes null for t, so only s
     * is used by the actor here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Clears the references after the join so the test instance and result can be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Single-shot check: one instance and one result shared by all four actors, started together
     * and joined in actor order. An exception from an earlier thread is rethrown before later
     * threads are joined or purged, so the check stops at the first failing actor in that order.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L1__S1_L1_Test s = new S1__S1__S1_L1__S1_L1_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, and join gives it a happens-before edge to every
        // actor's writes under the Java memory model.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and reports, through internalRun, the bytes
     * measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the reading after the loop minus the one before it; e.g. readings of
            // 1,000 and 5,000 give 4,000.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * size is a primitive and is left as is; only the arrays are released.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Estimator given to config.adjustStrideCount; each runWith call performs one complete trial
     * of the test at the given size and adds its costs into storage.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * storage[0] accumulates bytes and storage[1] nanoseconds, both with +=, so zeroing them
         * is up to the caller. storage[0] receives each actor thread's own measured bytes and then
         * the delta across this whole call.
         */
        @Override
        public void runWith(int size, long[] storage) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // Every slot gets its own fresh instance and result; with size 0 the arrays are empty
            // and the threads' loops do nothing.
            S1__S1__S1_L1__S1_L1_Test[] ss = new S1__S1__S1_L1__S1_L1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L1__S1_L1_Test s = new S1__S1__S1_L1__S1_L1_Test();
                rs[c] = new III_Result();
                ss[c] = s;
            }
            // All four threads share the same arrays, each calling its own actor on every slot in
            // index order.
            LongThread t1 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Threads are joined in actor order; an interrupt while joining one is swallowed, so
            // that thread's bytes are not added and it is not purged, but the remaining threads
            // are still joined.
            try {
                t1.join();
                storage[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                storage[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t3.join();
                storage[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t4.join();
                storage[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
            }
            // Arbitration waits until every join is done so each slot's actor writes are complete;
            // recording is a separate pass, one count per result.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // Stop readings come after recording, so the totals cover setup, thread runs,
            // arbitration and counting.
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            storage[0] += (stopAlloc - startAlloc);
            storage[1] += (stopTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new S1__S1__S1_L1__S1_L1_Test_jcstress.TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared arrays and barrier, starts the four actor threads, waits config.time
     * milliseconds and returns the threads without joining them; each thread's Counter comes from
     * its own internalRun.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Slots per round; e.g. strideSize 4 and strideCount 25 give 100 instances and 100
        // results, each visited once per round by every actor.
        int threadsToWakeup = config.strideSize * config.strideCount;
        S1__S1__S1_L1__S1_L1_Test[] ss = new S1__S1__S1_L1__S1_L1_Test[threadsToWakeup];
        III_Result[] rs = new III_Result[threadsToWakeup];
        for (int c = 0; c < threadsToWakeup; c++) {
            ss[c] = new S1__S1__S1_L1__S1_L1_Test();
            rs[c] = new III_Result();
        }
        // Built with stopping false and 4, the number of actor threads; it must exist before the
        // threads start because each reads the field on entering its loop.
        workerSync = new WorkerSync(false,  4, config.spinLoopStyle);
        // Cleared before the threads start because replacement barriers are built from
        // control.stopping, so a leftover true would carry into the first replacement.
        control.stopping = false;
        // Binding failures are ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The threads never read this flag directly; it reaches them only through the next
        // WorkerSync built by the thread that wins tryStartUpdate.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one actor thread: index 0 to 3 picks a quarter of the slots, whose results
     * are arbitrated and recorded into that thread's counter without being reset. Integer division
     * keeps the ranges contiguous and covering, e.g. 10 slots split into 0-2, 2-5, 5-7 and 7-10.
     * The products are int, so (index+1)*threadsToWakeup must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test s, int threadsToWakeup, int index) {
        int start = (index * threadsToWakeup / 4);
        int end = ((index + 1) * threadsToWakeup / 4);
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after each slot is arbitrated and
     * recorded it clears x1 and r1..r3 so the next round reuses the same objects from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test s, int threadsToWakeup, int index) {
        int start = (index * threadsToWakeup / 4);
        int end = ((index + 1) * threadsToWakeup / 4);
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            S1__S1__S1_L1__S1_L1_Test t = ss[c];
            t.arbiter(r);
            // x1 is the only field of the test instance this runner resets, and it is cleared only
            // after arbiter has read the round's state.
            t.x1 = 0;
            // Recording sits after arbiter and before the result fields are zeroed; zeroing first
            // would record 0, 0, 0 for every slot.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Actor thread for actor1, using affinity slot 0 and quarter 0; the other three thread classes
     * differ only in the actor called, the affinity slot and the quarter index.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every slot stride by stride with a checkpoint after each
         * stride, then either finishes or arbitrates and resets its quarter and rotates the
         * barrier. The counter is local to this thread and is returned only on stopping.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int threadsToWakeup = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so every checkpoint, the stopping test and postUpdate in
                // this round use the same barrier even after another thread installs a new one.
                final WorkerSync workerSync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
                int current = 0;
                // threadsToWakeup is strideSize times strideCount, so strides split evenly; e.g.
                // strideSize 4 and strideCount 3 give strides 0-4, 4-8 and 8-12.
                for (int c = 0; c < threadsToWakeup; c += localStrideSize) {
                    evbelix_stride_actor1(c, c + localStrideSize);
                    // Checkpoint targets rise by 4 per stride, the number of actor threads: 4, 8,
                    // 12 for three strides, the same sequence in every thread.
                    current += 4;
                    workerSync.awaitCheckpoint(current);
                }
                // Checked only after the whole round, so the final round's results are arbitrated
                // and recorded but never reset.
                if (workerSync.stopping) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, threadsToWakeup, 0);
                    return counter;
                }
                // Each thread handles only its own quarter, so the four threads split arbitration
                // without touching the same slots.
                S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, threadsToWakeup, 0);
                // Only a thread for which tryStartUpdate returns true installs the replacement,
                // which carries the current control.stopping into the next round.
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the barrier of the round just finished, whether or not this thread
                // installed the replacement.
                workerSync.postUpdate();
            }
        }

        /**
         * The fields are copied into locals before looping over the half-open range from to to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as the actor1 thread, with actor2, affinity slot 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int threadsToWakeup = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync workerSync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
                int current = 0;
                for (int c = 0; c < threadsToWakeup; c += localStrideSize) {
                    evbelix_stride_actor2(c, c + localStrideSize);
                    current += 4;
                    workerSync.awaitCheckpoint(current);
                }
                if (workerSync.stopping) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, threadsToWakeup, 1);
                    return counter;
                }
                S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, threadsToWakeup, 1);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as the actor1 thread, with actor3, affinity slot 2 and quarter 2;
     * actor3 receives the slot's result.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int threadsToWakeup = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync workerSync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
                int current = 0;
                for (int c = 0; c < threadsToWakeup; c += localStrideSize) {
                    evbelix_stride_actor3(c, c + localStrideSize);
                    current += 4;
                    workerSync.awaitCheckpoint(current);
                }
                if (workerSync.stopping) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, threadsToWakeup, 2);
                    return counter;
                }
                S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, threadsToWakeup, 2);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // Instance and result are paired by the same index c, as they were created and as
                // arbitration pairs them.
                S1__S1__S1_L1__S1_L1_Test s = ss[c];
                III_Result r = rs[c];
                // touch the result before the actor runs, so a missing one fails here
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as the actor1 thread, with actor4, affinity slot 3 and quarter 3;
     * actor4 receives the slot's result.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int threadsToWakeup = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync workerSync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
                int current = 0;
                for (int c = 0; c < threadsToWakeup; c += localStrideSize) {
                    evbelix_stride_actor4(c, c + localStrideSize);
                    current += 4;
                    workerSync.awaitCheckpoint(current);
                }
                if (workerSync.stopping) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, threadsToWakeup, 3);
                    return counter;
                }
                S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, threadsToWakeup, 3);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_L1_Test s = ss[c];
                III_Result r = rs[c];
                // touch the result before the actor runs, so a missing one fails here
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears the array references so the slots can be collected once the thread is no longer
         * needed.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
