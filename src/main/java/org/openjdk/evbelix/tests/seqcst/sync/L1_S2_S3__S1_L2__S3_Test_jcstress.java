/*
 * Runs the three-actor test across many state objects and counts the result tuples the arbiter
 * produces. sanityCheck first runs each actor once on a single shared instance, then measures
 * allocation and time through a resource estimator. internalRun allocates strideSize*strideCount
 * states, starts one worker per actor, sleeps for the configured time and then raises the stopping
 * flag. Each worker sweeps its actor over every state in strides, meeting the others at WorkerSync
 * checkpoints after each stride. After a full sweep each worker judges and counts its third of the
 * states, then resets them for another sweep or stops.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_S2_S3__S1_L2__S3_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * A new instance replaces this one after every full sweep, and volatile lets all three workers
     * see the replacement.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__S1_L2__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API run happens before the resource estimate, so an exception thrown by an actor
        // surfaces from a single simple run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__S1_L2__S3_Test t;
        L1_S2_S3__S1_L2__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__S1_L2__S3_Test t, L1_S2_S3__S1_L2__S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
    s.actor1(r);
        }

        /**
         * Drops the references so the state and result can be collected once the thread has been
         * joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__S1_L2__S3_Test t;
        L1_S2_S3__S1_L2__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__S1_L2__S3_Test t, L1_S2_S3__S1_L2__S3_Test s, IIIII_Result r) {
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
        L1_S2_S3__S1_L2__S3_Test t;
        L1_S2_S3__S1_L2__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__S1_L2__S3_Test t, L1_S2_S3__S1_L2__S3_Test s, IIIII_Result r) {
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

    /**
     * All three actors share one state and one result, so this checks that the actors run at all,
     * not how they interleave. The threads are joined in order, and the first stored throwable
     * found is rethrown. The arbiter runs only after all three joins, so it reads the final field
     * values. It then records exactly one result.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable{
    L1_S2_S3__S1_L2__S3_Test s = new L1_S2_S3__S1_L2__S3_Test();
    IIIII_Result r = new IIIII_Result();
    final VoidThread actor1Thr = new EvbelixThread_APICheck_actor1(null, s, r);
    final VoidThread actor2Thr = new EvbelixThread_APICheck_actor2(null, s, r);
    final VoidThread actor3Thr = new EvbelixThread_APICheck_actor3(null, s, r);
    actor1Thr.start();
    actor2Thr.start();
    actor3Thr.start();
    actor1Thr.join();
    if (actor1Thr.throwable() != null) throw actor1Thr.throwable();
    actor1Thr.purge();
    actor2Thr.join();
    if (actor2Thr.throwable() != null) throw actor2Thr.throwable();
    actor2Thr.purge();
    actor3Thr.join();
    if (actor3Thr.throwable() != null) throw actor3Thr.throwable();
    actor3Thr.purge();
    s.arbiter(r);
    counter.record(r, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__S1_L2__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the change in the allocated-bytes counter across the loop, which is the
         * allocation made while this actor ran over size states.
         */
        @Override
        public long internalRun() {
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startedBytes);
        }

        /**
         * Calls this actor on every state in order. Index c pairs state ss[c] with result rs[c],
         * the same pairing the other checker threads use.
         */
        private void evbelix_check_actor1(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__S1_L2__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startedBytes);
        }

        private void evbelix_check_actor2(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, int size) {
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
        L1_S2_S3__S1_L2__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startedBytes);
        }

        /**
         * actor3 writes no result, so only the state array is used.
         */
        private void evbelix_check_actor3(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, int size) {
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

    /**
     * Each call to runWith times one full run of size states and adds to two totals: sink[0]
     * collects bytes allocated and sink[1] collects elapsed nanoseconds. Its results go into the
     * same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
    
            // The start values are taken before the arrays are allocated, so the array setup
            // counts toward both totals.
            final long startTime = System.nanoTime();
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
            final L1_S2_S3__S1_L2__S3_Test[] ss = new L1_S2_S3__S1_L2__S3_Test[size];
            final IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2_S3__S1_L2__S3_Test s = new L1_S2_S3__S1_L2__S3_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }
    final LongThread actor1Thr = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
    final LongThread actor2Thr = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
    final LongThread actor3Thr = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
    actor1Thr.start();
    actor2Thr.start();
    actor3Thr.start();
    // If a join is interrupted, that actor's bytes are not added and its purge is skipped. The run
    // still goes on to the arbiter.
    try {
        actor1Thr.join();
        sink[0] += actor1Thr.result();
        actor1Thr.purge();
    } catch (InterruptedException e) {
    }
    try {
        actor2Thr.join();
        sink[0] += actor2Thr.result();
        actor2Thr.purge();
    } catch (InterruptedException e) {
    }
    try {
        actor3Thr.join();
        sink[0] += actor3Thr.result();
        actor3Thr.purge();
    } catch (InterruptedException e) {
    }
    // The arbiter runs only after all three joins, so every state is judged after all actor writes
    // are done.
    for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
    }
    for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1L);
    }
            final long endTime = System.nanoTime();
            long finishedBytes = AllocProfileSupport.getAllocatedBytes();
            // The bytes this thread allocated are added on top of each actor thread's own delta.
            sink[0] += (finishedBytes - startedBytes);
            sink[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator is handed to config.adjustStrideCount. Any results its runs produce are
     * recorded into the given counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable{
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 64 and strideCount 10 give 640 states. Each state is used by all
        // three workers, and each worker reads the same product from config, so all of them cover
        // the same range.
        int size = config.strideSize * config.strideCount;
        final L1_S2_S3__S1_L2__S3_Test[] ss = new L1_S2_S3__S1_L2__S3_Test[size];
        final IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S2_S3__S1_L2__S3_Test s = new L1_S2_S3__S1_L2__S3_Test();
            rs[c] = new IIIII_Result();
            ss[c] = s;
        }
        // The first sync is built with stopping false and 3 parties, one per actor thread.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        
        // The flag is cleared before the workers start, so any sync they build carries false until
        // the sleep below ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding errors are ignored, and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {

            }
        }
        ArrayList<CounterThread<IIIII_Result>> wt = new ArrayList<>(3);
        // A null is passed for test. Workers reach the states only through ss.
        wt.add(new EvbelixThread_actor1(ss, rs, null));
        wt.add(new EvbelixThread_actor2(ss, rs, null));
        wt.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIIII_Result> t : wt) {
            t.start();
        }
        
        // An interrupt cuts the sleep short, which shortens the run but does not abort it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers take this flag into the next WorkerSync they build, so each finishes after at
        // most one more sweep. The returned threads are left for the caller to join.
        control.stopping = true;
        return wt;
    }

    /**
     * Judges and counts this actor's share of the states without resetting them, because no sweep
     * follows. Actor k owns indices from size*k/3 to size*(k+1)/3. With size 640 that gives
     * 0..213, 213..426 and 426..640. The ranges are contiguous and cover every index once, and the
     * last one takes the remainder.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_S3__S1_L2__S3_Test s,
                                                       int size, int actor) {
        int our = size * actor / 3;
        int next = size * (actor + 1) / 3;
        {
            for (int c = our; c < next; c++) {
                IIIII_Result r = rs[c];
                
                ss[c].arbiter(r);
                counter.record(r, 1L);
            }
        }
    }

    /**
     * Uses the same thirds as the final consume. It runs the arbiter, then zeroes the state fields
     * so the next sweep starts from the same zero values the outcomes assume. The result is
     * recorded before its five fields are zeroed for reuse.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_S3__S1_L2__S3_Test s, int size,
                                                     int actor) {
        int our = size * actor / 3;
        int next = size * (actor + 1) / 3;
        {
            for (int c = our; c < next; c++) {
                IIIII_Result r = rs[c];
                L1_S2_S3__S1_L2__S3_Test rr = ss[c];
                rr.arbiter(r);
                rr.x1 = 0;
                rr.x2 = 0;
                rr.x3 = 0;
                
                counter.record(r, 1L);
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
                r.r4 = 0;
                r.r5 = 0;
            }
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_S2_S3__S1_L2__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__S1_L2__S3_Test test;

        public EvbelixThread_actor1(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_S3__S1_L2__S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * The counter is local to this worker and is returned when the loop ends. Results from the
         * three workers are kept in separate counters.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {

            int size = L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideSize * L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideCount;
            int stride = L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1, and slots 1 and 2 belong to actor2
                // and actor3.
                AffinitySupport.bind(L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per sweep, so the whole sweep uses the same instance even
                // after another worker publishes a new one.
                WorkerSync sync = L1_S2_S3__S1_L2__S3_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                // After each stride the checkpoint grows by the party count, 3. With 10 strides
                // awaitCheckpoint gets 3, 6, ..., 30, so no worker runs ahead of the shared stride
                // sequence.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                // stopping comes from the sync that was current during this sweep. The first sweep
                // after internalRun raises control.stopping still sees false, and the next one
                // ends the loop.
                if (sync.stopping) {
                    // Actor index 0 picks the first third of the states for this worker to judge.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                    // Only the worker whose tryStartUpdate returns true builds the next sync, with
                    // control.stopping copied into it. Every worker then calls postUpdate on the
                    // old sync.
                    if (sync.tryStartUpdate()) {
                        L1_S2_S3__S1_L2__S3_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__S1_L2__S3_Test_jcstress.this.control.stopping, 3, L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        /**
         * Runs actor1 on states start to end-1 with their matching results. The caller keeps end
         * at or below size by stepping in whole strides.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2_S3__S1_L2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S2_S3__S1_L2__S3_Test s = ss[c];
                IIIII_Result r = rs[c];
                int t = r.evbelix_trap;
                
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }
    
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S2_S3__S1_L2__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__S1_L2__S3_Test test;

        public EvbelixThread_actor2(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_S3__S1_L2__S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop, but binds to affinity slot 1 and consumes the middle third of the
         * states.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {

            int size = L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideSize * L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideCount;
            int stride = L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = L1_S2_S3__S1_L2__S3_Test_jcstress.this.workerSync;
                // Checkpoints here follow the same 3, 6, ... sequence as the other workers, so the
                // same sync can line all three up.
                int checkpoint = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    // Actor index 1 gives this worker the range size/3 to 2*size/3.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        // The same tryStartUpdate race decides which worker builds the next sync.
                        // The loser keeps its old local reference until the next sweep reads the
                        // field again.
                        L1_S2_S3__S1_L2__S3_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__S1_L2__S3_Test_jcstress.this.control.stopping, 3, L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2_S3__S1_L2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S2_S3__S1_L2__S3_Test s = ss[c];
                IIIII_Result r = rs[c];
                int t = r.evbelix_trap;
                
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }
    
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S2_S3__S1_L2__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__S1_L2__S3_Test test;

        public EvbelixThread_actor3(L1_S2_S3__S1_L2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_S3__S1_L2__S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Mirrors the other loops, but binds to affinity slot 2 and owns the last third of the
         * states, which takes any remainder left by the integer division.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {

            int size = L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideSize * L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideCount;
            int stride = L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = L1_S2_S3__S1_L2__S3_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    // Actor index 2 picks indices from 2*size/3 up to size. With size 640 that is
                    // 426 to 639.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                } else {
                    // This worker also judges and resets its third of the states, even though
                    // actor3 itself writes no result fields.
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        L1_S2_S3__S1_L2__S3_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__S1_L2__S3_Test_jcstress.this.control.stopping, 3, L1_S2_S3__S1_L2__S3_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        /**
         * actor3 takes no result, so only states are indexed here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2_S3__S1_L2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S2_S3__S1_L2__S3_Test s = ss[c];
                
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }
    
}
