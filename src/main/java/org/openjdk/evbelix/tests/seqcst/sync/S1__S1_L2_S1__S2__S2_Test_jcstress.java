/*
 * Drives a four-actor concurrency test over arrays of S1__S1_L2_S1__S2__S2_Test state objects,
 * each paired with an III_Result. internalRun allocates strideSize × strideCount pairs, starts one
 * CounterThread per actor, lets them run for config.time milliseconds and then raises
 * control.stopping. Each worker walks the whole array stride by stride, calling its own actor
 * method on every element and meeting the others at WorkerSync checkpoints. After a round it
 * judges and records only its own quarter of the elements, then either resets them for another
 * round or returns its Counter once the round's WorkerSync reports stopping. Before any of this,
 * sanityCheck runs each actor once on a single instance and then hands a TestResourceEstimator to
 * the config.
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

public final class S1__S1_L2_S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers and replaced at most once per round by whichever worker wins
     * tryStartUpdate; volatile so a replacement written by one worker is visible to the others
     * when they next read the field.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable{
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; evbelix_sanityCheck_API passes null for t, and
     * purge drops all references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Of the four API check actors, only actor2 is handed the shared result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, III_Result r) {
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
     * Starts all four actors concurrently on one fresh instance and one result, then joins them in
     * order 1 to 4. The first stored throwable found in that order is rethrown, which leaves any
     * later threads unjoined and unpurged. Only when all four finish without one do the arbiter
     * and the single record run.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable{
        S1__S1_L2_S1__S2__S2_Test test = new S1__S1_L2_S1__S2__S2_Test();
        III_Result results = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, results);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, results);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, results);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, results);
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
        // The arbiter runs after every join, so it sees all actor writes; weight 1 makes this
        // check add exactly one observation to the counter.
        test.arbiter(results);
        counter.record(results, 1);
    }

    /**
     * Measures actor1 over all size instances: internalRun returns the change in getAllocatedBytes
     * across the loop, which runWith adds to stats[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 thread except that element c of ss is paired with element c of rs, so
     * both arrays must hold at least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; each runWith call performs one full round over n fresh
     * instances without checkpoints, reports its cost through stats and records its outcomes into
     * the counter shared with the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * stats[0] collects bytes and stats[1] nanoseconds, both added to rather than assigned, so
         * repeated calls accumulate. Bytes come from two places: each actor thread's own delta,
         * and the delta measured on the calling thread from before setup to after recording. With
         * n = 0 no actor work happens and only setup and thread start cost is measured.
         */
        @Override
        public void runWith(int n, long[] stats) {
            long ts = System.nanoTime();
            long as = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own state and result, so the four actors share element c but
            // different indices never share objects.
            S1__S1_L2_S1__S2__S2_Test[] t0Ref = new S1__S1_L2_S1__S2__S2_Test[n];
            III_Result[] r0Ref = new III_Result[n];
            for (int c = 0; c < n; c++) {
                S1__S1_L2_S1__S2__S2_Test tt0Ref = new S1__S1_L2_S1__S2__S2_Test();
                r0Ref[c] = new III_Result();
                t0Ref[c] = tt0Ref;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(t0Ref, r0Ref, n);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(t0Ref, r0Ref, n);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(t0Ref, r0Ref, n);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(t0Ref, r0Ref, n);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and its purge but still moves on to
            // the next thread, so stats[0] misses that thread's bytes instead of the call failing.
            try {
                t1.join();
                stats[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                stats[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                stats[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                stats[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Judging follows the four join attempts, and every outcome is then recorded with
            // weight 1, giving n records per call.
            for (int c = 0; c < n; c++) {
                t0Ref[c].arbiter(r0Ref[c]);
            }
            for (int c = 0; c < n; c++) {
                counter.record(r0Ref[c], 1);
            }

            long te = System.nanoTime();
            long ae = AllocProfileSupport.getAllocatedBytes();
            // Adds the calling thread's whole-call delta on top of the per-actor deltas already
            // added to stats[0] above.
            stats[0] += ae - as;
            stats[1] += te - ts;
        }
    }

    /**
     * The stride count is chosen by config through calls back into TestResourceEstimator.runWith.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable{
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {

        // size is the total number of state/result pairs; every worker walks all of them
        // strideSize at a time, so strideCount is also the number of checkpoints per round. For
        // example, strideSize 100 and strideCount 5 give 500 pairs and checkpoints 4, 8, 12, 16,
        // 20.
        int strideCount = config.strideCount;
        int strideSize = config.strideSize;
        int size = strideSize * strideCount;

        S1__S1_L2_S1__S2__S2_Test[] ss = new S1__S1_L2_S1__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_L2_S1__S2__S2_Test();
            rs[c] = new III_Result();
        }

        // The party count 4 matches the four actors. control.stopping is cleared before the
        // threads start because each replacement WorkerSync is built from its current value.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind is ignored, so the run goes on without affinity if tryBind throws.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // Each worker gets the same two arrays and a null test; the thread classes fix their own
        // index for affinity and for the quarter they consume, so list position does not affect
        // either.
        ArrayList<CounterThread<III_Result>> troupe = new ArrayList<>(4);
        troupe.add(new EvbelixThread_actor1(ss, rs, null));
        troupe.add(new EvbelixThread_actor2(ss, rs, null));
        troupe.add(new EvbelixThread_actor3(ss, rs, null));
        troupe.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : troupe) {
            t.start();
        }

        // With config.time of zero or less, stopping is raised right after the threads start.
        if (config.time > 0) {
            // Let the troupe run for some time:
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing to do
            }
        }

        // Workers read this flag only when building a replacement WorkerSync, so it takes effect
        // at a later round boundary and the returned threads may still be running.
        control.stopping = true;

        return troupe;
    }

    /**
     * Judges and records quarter base of the arrays; callers pass the whole array length as
     * strideSize. With integer division the quarters tile the array exactly, e.g. for length 10,
     * bases 0 to 3 cover [0,2), [2,5), [5,7) and [7,10). Objects are left as they are because the
     * calling worker returns right after, and the test argument is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test, final int strideSize, final int base) {
        int from = base * strideSize / 4;
        int to = (base + 1) * strideSize / 4;
            for (int c = from; c < to; c++) {
                III_Result result = rs[c];
                ss[c].arbiter(result);
                counter.record(result, 1);
            }
    }

    /**
     * Same split as evbelix_ni_consume_final, but it also zeroes the state and result objects so
     * the same arrays can be run again in the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test, final int strideSize, final int base) {
        int from = base * strideSize / 4;
        int to = (base + 1) * strideSize / 4;
            for (int c = from; c < to; c++) {
                III_Result result = rs[c];
                S1__S1_L2_S1__S2__S2_Test s = ss[c];
                 // The arbiter gets the object before its fields are zeroed, and record is called
                 // before the result fields are cleared; swapping either order would pass reset
                 // values instead of this round's outcome.
                 s.arbiter(result);
                 s.x1 = 0;
                 s.x2 = 0;
                counter.record(result, 1);
                 result.r1 = 0;
                 result.r2 = 0;
                 result.r3 = 0;
            }
    }

    /**
     * Non-static so it can read config, control and workerSync of the enclosing runner. Actor
     * index 0 fixes both its affinity slot and the quarter it consumes.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result>{
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2_S1__S2__S2_Test test;
        public EvbelixThread_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for(;;) {
                // Each outer pass is one round over all size elements; the round's WorkerSync is
                // read once here, so every checkpoint and the stop check of this round use the
                // same instance even if another worker replaces the field.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // The awaited value grows by 4 per stride, one per actor, e.g. 4, 8, 12 for
                    // three strides; this worker does not start its next stride until
                    // awaitCheckpoint returns.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Stopping is honoured only at a round boundary, after every stride of the round;
                // the final consume skips the reset since this worker does not run the arrays
                // again.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // Resetting this quarter means every element starts the next round from zeroed
                // state and result fields.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only a worker for which tryStartUpdate returns true installs the next
                // WorkerSync, carrying the current control.stopping; every worker calls postUpdate
                // on the old instance either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(final int from, final int to) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1 with actor index 1: affinity slot
     * localAffinityMap[1] and the second quarter of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result>{
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2_S1__S2__S2_Test test;
        public EvbelixThread_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for(;;) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Unlike the other three workers, each call here is handed the result rs[c] that belongs
         * to element c.
         */
        private void evbelix_stride_actor2(final int from, final int to) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                    s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1 with actor index 2: affinity slot
     * localAffinityMap[2] and the third quarter of the arrays.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result>{
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2_S1__S2__S2_Test test;
        public EvbelixThread_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for(;;) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor3(stride, stride + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(final int from, final int to) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1 with actor index 3, which consumes the last
     * quarter up to the array's end.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result>{
        S1__S1_L2_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2_S1__S2__S2_Test test;
        public EvbelixThread_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Slot 3 is the highest index used, so localAffinityMap needs at least four
                // entries whenever localAffinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for(;;) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor4(stride, stride + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Base 3 gives to = 4 * size / 4 = size, so any remainder from the integer
                    // division falls into this last quarter, e.g. [7,10) for size 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(final int from, final int to) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
