/*
 * Drives four threads that each call one actor method on a shared array of
 * S1__S1__S1_L2__S1_S2_Test objects, then passes every object with its III_Result to arbiter and
 * counts the outcomes. sanityCheck first runs one instance on four plain threads and rethrows any
 * thread failure. It then hands an estimator that measures allocated bytes and elapsed nanoseconds
 * to config.adjustStrideCount. internalRun builds strideSize * strideCount objects, starts the
 * four CounterThreads and sets control.stopping once config.time milliseconds (if positive) have
 * passed. Each worker walks the array stride by stride, waiting at a WorkerSync checkpoint after
 * every stride, and at the end of a round consumes its own quarter of the array, zeroing it for
 * reuse unless the round's sync is stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * Runner specialised to III_Result with two entry points, sanityCheck and internalRun; the four
 * worker classes are inner classes, so they share this instance's config, control and workerSync.
 */
public final class S1__S1__S1_L2__S1_S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate; volatile so the other
     * workers see the new instance when they read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S1_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API run comes first, so a throwing actor aborts before the estimator is
     * started; both steps record outcomes into the same counter.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /* EVBELIX INTERNALS BELOW */

    /*
     * ------------------------API-----------------------------
     */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * evbelix_sanityCheck_API passes null for t; s and r are the single instance and result
         * shared by all four API threads.
         */
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Clears references after the run so the thread object no longer keeps the test
            // instance and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, III_Result r) {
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
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor handed the shared result; the other three API threads call
            // their actor with no argument.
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
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs every actor once, concurrently, on a single fresh instance, then arbitrates and records
     * that one outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L2__S1_S2_Test ss = new S1__S1__S1_L2__S1_S2_Test();
        III_Result rs = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ss, rs);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ss, rs);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, ss, rs);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, ss, rs);
        // All four threads start before any join, so the actors may overlap in time.
        t1.start();; t2.start();; t3.start();; t4.start();;
        // Joins run in order 1 to 4; the first thread found with a stored throwable has it
        // rethrown and later threads are left unjoined, so arbiter and record run only when all
        // four finished without one.
        t1.join(); if (t1.throwable() != null) throw t1.throwable();; t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable();; t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable();; t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable();; t4.purge();
        // arbiter runs after every actor thread has been joined and fills rs, which is then
        // recorded once.
        ss.arbiter(rs);
        counter.record(rs, 1L);
    }

    /**
     * Runs actor1 over the first size entries and returns the difference between two
     * AllocProfileSupport byte readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 estimator thread, calling actor2 on each entry.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, but passes rs[i] to actor3, pairing each instance with its own result
     * object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the other estimator threads, calling actor4 on each entry.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call performs one full pass over
     * size fresh instances and adds its cost into the caller's result array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * result[0] accumulates bytes and result[1] nanoseconds, added to rather than overwritten,
         * so repeated calls sum up; size 1000 allocates 1000 instances and 1000 results, runs each
         * actor 1000 times and records 1000 outcomes.
         */
        @Override
        public void runWith(int size, long[] result) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // The arrays and objects are created after startAlloc is read, so their allocation
            // falls inside the outer byte measure.
            S1__S1__S1_L2__S1_S2_Test[] ss = new S1__S1__S1_L2__S1_S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S1_S2_Test s = new S1__S1__S1_L2__S1_S2_Test();
                rs[i] = new III_Result();
                ss[i] = s;
            }
            // Every thread gets the same arrays and walks all size entries, so each instance
            // receives each of the four actors once.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();; t2.start();; t3.start();; t4.start();;
            // An interrupted join skips that thread's result and purge, and the method moves on to
            // the next thread.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until all four joins have returned, and counting follows in a
            // separate pass.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // result[0] thus receives each thread's own delta plus the startAlloc-to-stopAlloc
            // delta, while result[1] receives the whole start-to-stop span.
            result[0] += (stopAlloc - startAlloc);
            result[1] += (stopTime - startTime);
        }
    }

    /**
     * The stride count chosen from the estimate is decided inside config.adjustStrideCount; this
     * class only supplies the estimator.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*
     * --------------------------RUNNERS-----------------------------
     */

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 40 give 4000 instances, each paired with its own
        // result at the same index.
        int testSize = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S1_S2_Test[] ss = new S1__S1__S1_L2__S1_S2_Test[testSize];
        III_Result[] rs = new III_Result[testSize];
        for (int i = 0; i < testSize; i++) {
            ss[i] = new S1__S1__S1_L2__S1_S2_Test();
            rs[i] = new III_Result();
        }
        // The first sync is built with stopping false and 4 matching the four workers, so every
        // worker completes at least one full round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start because each replacement WorkerSync copies this flag; a
        // leftover true would end the run after the first round.
        control.stopping = false;
        // Binding failures are swallowed, so the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        // Each worker class uses a fixed label 0 to 3 for its quarter of the array, matching its
        // place in this list.
        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : list) t.start();
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers never read this flag directly; it reaches them only when a worker builds the
        // next WorkerSync, so each leaves only after the first round whose sync was built after
        // this assignment, and the list is returned while they may still run.
        control.stopping = true;
        return list;
    }

    /**
     * Final consume for one worker: arbitrates and records only its quarter and leaves objects as
     * they are; with testSize 10 the bounds 10*label/4 rounded down give 0..1, 2..4, 5..6 and
     * 7..9, so the quarters meet without gap or overlap even when testSize is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S1_S2_Test s, int testSize, int label) {
        int prevStrideSize = testSize * label / 4;
        int nextStrideSize = testSize * (label + 1) / 4;
        for (int i = prevStrideSize; i < nextStrideSize; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final consume, but after recording it zeroes x1 and x2 on each
     * test object and r1 to r3 on its result, so the next round starts every instance from zeroes.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S1_S2_Test s, int testSize, int label) {
        int prevStrideSize = testSize * label / 4;
        int nextStrideSize = testSize * (label + 1) / 4;
        for (int i = prevStrideSize; i < nextStrideSize; i++) {
            III_Result r = rs[i];
            S1__S1__S1_L2__S1_S2_Test s1 = ss[i];
            s1.arbiter(r);
            counter.record(r, 1L);
            // Zeroing comes after arbiter and record so this round's outcome is taken before the
            // values are cleared.
            s1.x1 = 0;
            s1.x2 = 0;
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * s is passed null by internalRun; the array fields are the same ones every worker shares.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S1_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round over the whole array until a round ends on a stopping sync, then
         * returns the outcomes it recorded for quarter 0 across all rounds.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // strideSize is the step, so a round makes strideCount passes; strideSize 100 and
            // strideCount 40 give strides 0..99, 100..199 and so on up to 3999.
            int testSize = config.strideSize * config.strideCount;
            int prevStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Affinity slot 0 belongs to actor1; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round into a local so every checkpoint and the stopping test in
                // this round use one instance, even after another worker publishes a replacement.
                WorkerSync sync = workerSync;
                int ticket = 0;
                for (int i = 0; i < testSize; i += prevStrideSize) {
                    int nextStrideSize = i + prevStrideSize;
                    evbelix_stride_actor1(i, nextStrideSize);
                    // The ticket after the k-th stride is 4k, four per stride for the four
                    // workers; with three strides the checkpoints are 4, 8 and 12.
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }
                // stopping belongs to this round's sync, not to control, so the decision reflects
                // control.stopping as it was when that sync was built.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, testSize, 0);
                    break;
                } else {
                    // Only this worker's quarter (label 0) is consumed and zeroed here; the other
                    // quarters are handled by the other workers.
                    evbelix_consume_reinit(counter, ss, rs, null, testSize, 0);
                }
                // Only a worker for which tryStartUpdate returns true builds the replacement,
                // copying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including one that built the replacement, before
                // reading workerSync again for the next round.
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array references once the thread is done so they are not kept reachable
         * through it.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S1_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 round loop with affinity slot 1 and label 1, so it consumes the
         * second quarter.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int testSize = config.strideSize * config.strideCount;
            int prevStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;
                for (int i = 0; i < testSize; i += prevStrideSize) {
                    int nextStrideSize = i + prevStrideSize;
                    evbelix_stride_actor2(i, nextStrideSize);
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, testSize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, testSize, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S1_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Mirrors the actor1 round loop with affinity slot 2 and label 2; only its stride body
         * differs, by handing each instance its own result.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int testSize = config.strideSize * config.strideCount;
            int prevStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;
                for (int i = 0; i < testSize; i += prevStrideSize) {
                    int nextStrideSize = i + prevStrideSize;
                    evbelix_stride_actor3(i, nextStrideSize);
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, testSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, testSize, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                // rs[i] pairs with ss[i], so the result given to actor3 is the one later passed to
                // arbiter with the same instance.
                S1__S1__S1_L2__S1_S2_Test s1 = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
                s1.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S1_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S1_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Mirrors the actor1 round loop with affinity slot 3 and label 3, the last quarter, which
         * ends at testSize.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int testSize = config.strideSize * config.strideCount;
            int prevStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;
                for (int i = 0; i < testSize; i += prevStrideSize) {
                    int nextStrideSize = i + prevStrideSize;
                    evbelix_stride_actor4(i, nextStrideSize);
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, testSize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, testSize, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
