/*
 * Drives a four-actor concurrency test over instances of L1_S1__S1__S1__S1_S1_Test, each paired
 * with an LL_Result, and tallies the outcomes that arbiter leaves in those results in Counter
 * objects. sanityCheck first runs every actor once on one shared instance, then hands a
 * TestResourceEstimator to the config. internalRun allocates strideSize * strideCount
 * instance/result pairs and starts four CounterThreads. Each thread sweeps the whole array stride
 * by stride, waiting at a shared WorkerSync after each stride. internalRun raises control.stopping
 * after config.time milliseconds. After each round, every thread arbitrates and records its own
 * quarter of the pairs, clearing them for reuse until a round's WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class L1_S1__S1__S1__S1_S1_Test_jcstress extends Runner<LL_Result> {
    public L1_S1__S1__S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Barrier for the current round, shared by the four worker threads. It is volatile so that a
     * replacement published by one worker at the end of a round is visible to the others when they
     * reread the field at the start of the next round.
     */
    volatile WorkerSync workerSync;
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable  {
        // The one-shot API check runs before the resource sizing step. A throwable from either one
        // propagates out of sanityCheck.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * One-shot thread that calls actor1 on the shared instance s with the shared result r. purge
     * drops all three references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);

        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, except that actor2 takes no result argument, so r is
     * stored but not passed.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, LL_Result r) {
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
    /**
     * Same shape again; it calls actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, LL_Result r) {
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
     * Same shape again; it calls actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, LL_Result r) {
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
     * Runs each actor exactly once against a single fresh instance and result, then arbitrates and
     * records that one outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable  {
        L1_S1__S1__S1__S1_S1_Test s = new L1_S1__S1__S1__S1_S1_Test();
        LL_Result r = new LL_Result();
                // The first constructor argument is null for all four threads; the runs use only s
                // and r.
                VoidThread evbelix_t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
                VoidThread evbelix_t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
                VoidThread evbelix_t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
                VoidThread evbelix_t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the same instance.
        evbelix_t_actor1.start();
        evbelix_t_actor2.start();
        evbelix_t_actor3.start();
        evbelix_t_actor4.start();
        // Joins happen in actor order. If several actors failed, the throwable from the
        // lowest-numbered one is rethrown, and the later threads are neither joined nor purged.
        evbelix_t_actor1.join();
        if (evbelix_t_actor1.throwable() != null) throw evbelix_t_actor1.throwable();
        evbelix_t_actor1.purge();
        evbelix_t_actor2.join();
        if (evbelix_t_actor2.throwable() != null) throw evbelix_t_actor2.throwable();
        evbelix_t_actor2.purge();
        evbelix_t_actor3.join();
        if (evbelix_t_actor3.throwable() != null) throw evbelix_t_actor3.throwable();
        evbelix_t_actor3.purge();
        evbelix_t_actor4.join();
        if (evbelix_t_actor4.throwable() != null) throw evbelix_t_actor4.throwable();
        evbelix_t_actor4.purge();
        // arbiter runs only after all four joins have returned, and the outcome is recorded once
        // with weight 1.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Calls actor1 on the first size instances in index order. It returns the difference between
     * two AllocProfileSupport.getAllocatedBytes readings taken around that loop, which
     * TestResourceEstimator adds into elapsed[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor1 resource thread, but actor2 takes no result, so only ss is indexed in its
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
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
     * Same loop for actor3, again indexing only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same loop for actor4, again indexing only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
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
     * For a trial count c, builds c fresh pairs and runs the four resource threads over them
     * concurrently. It then arbitrates and records every pair and adds measurements into the
     * caller's elapsed array. Index 0 gathers getAllocatedBytes differences and index 1 gathers
     * System.nanoTime differences.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;
        public TestResourceEstimator(Counter<LL_Result> counter) { this.counter = counter; }
        @Override
        public void runWith(int c, long[] elapsed) {
            // Both baselines are read before the arrays are allocated, so the final deltas include
            // setup allocation and time.
            long evbelix_check_start_nanos = System.nanoTime();
            long evbelix_check_start = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S1__S1_S1_Test[] ss = new L1_S1__S1__S1__S1_S1_Test[c];
            LL_Result[] rs = new LL_Result[c];
            for (int i = 0; i < c; i++) {
                L1_S1__S1__S1__S1_S1_Test s = new L1_S1__S1__S1__S1_S1_Test();
                rs[i] = new LL_Result();
                ss[i] = s;
            }
            LongThread evbelix_t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, c);
            LongThread evbelix_t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, c);
            LongThread evbelix_t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, c);
            LongThread evbelix_t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, c);
            evbelix_t_actor1.start();
            evbelix_t_actor2.start();
            evbelix_t_actor3.start();
            evbelix_t_actor4.start();
            // If a join is interrupted, the exception is dropped. That thread's result is then not
            // added and purge is not called.
            try {evbelix_t_actor1.join();
            elapsed[0] += evbelix_t_actor1.result();
            evbelix_t_actor1.purge(); } catch (InterruptedException e) {}
            try {evbelix_t_actor2.join();
            elapsed[0] += evbelix_t_actor2.result();
            evbelix_t_actor2.purge(); } catch (InterruptedException e) {}
            try {evbelix_t_actor3.join();
            elapsed[0] += evbelix_t_actor3.result();
            evbelix_t_actor3.purge(); } catch (InterruptedException e) {}
            try {evbelix_t_actor4.join();
            elapsed[0] += evbelix_t_actor4.result();
            evbelix_t_actor4.purge(); } catch (InterruptedException e) {}
            // Arbitration starts only after every join. Each pair is recorded with weight 1, so a
            // trial of c adds c entries to counter.
            for (int i = 0; i < c; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < c; i++) {
                counter.record(rs[i], 1);
            }
            long evbelix_check_end_nanos = System.nanoTime();
            long evbelix_check_end = AllocProfileSupport.getAllocatedBytes();
            // elapsed[0] therefore receives both the per-thread deltas and this overall delta,
            // which is read on the calling thread.
            elapsed[0] += (evbelix_check_end - evbelix_check_start);
            elapsed[1] += (evbelix_check_end_nanos - evbelix_check_start_nanos);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable  {
        // The estimator records into the same counter given to sanityCheck, so any trials that
        // config.adjustStrideCount runs through it add to that counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 4 give 200 pairs. All four workers share them,
        // and each worker walks the whole array every round.
        int actual = config.strideSize * config.strideCount;
        L1_S1__S1__S1__S1_S1_Test[] ss = new L1_S1__S1__S1__S1_S1_Test[actual];
        LL_Result[] rs = new LL_Result[actual];
        for (int i = 0; i < actual; i++) {
            L1_S1__S1__S1__S1_S1_Test s = new L1_S1__S1__S1__S1_S1_Test();
            rs[i] = new LL_Result();
            ss[i] = s;
        }

        // Created before any thread starts, so each worker's first read of workerSync sees it. The
        // 4 matches the number of workers and the checkpoint step used in their loops.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, because replacement WorkerSync objects take
        // control.stopping as their first argument when they are created.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A binding failure is ignored, and the run proceeds unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        // The third argument is null for every worker; their loops read only the shared ss and rs
        // arrays.
        EvbelixThread_actor1 evbelix_t_actor1 = new EvbelixThread_actor1(ss, rs, null);
        threads.add(evbelix_t_actor1);
        EvbelixThread_actor2 evbelix_t_actor2 = new EvbelixThread_actor2(ss, rs, null);
        threads.add(evbelix_t_actor2);
        EvbelixThread_actor3 evbelix_t_actor3 = new EvbelixThread_actor3(ss, rs, null);
        threads.add(evbelix_t_actor3);
        EvbelixThread_actor4 evbelix_t_actor4 = new EvbelixThread_actor4(ss, rs, null);
        threads.add(evbelix_t_actor4);
        for (CounterThread<LL_Result> t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep, and the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Returns without joining. A worker leaves its loop only once a round's WorkerSync reports
        // stopping, and replacements made after this point are seeded with true.
        control.stopping = true;
        return threads;
    }
    /**
     * Arbitrates and records one quarter of the pairs and leaves every field as it is; workers use
     * this on their final round. Example with actual 10: tids 0 to 3 get [0,2), [2,5), [5,7) and
     * [7,10), which together cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, L1_S1__S1__S1__S1_S1_Test s, int actual, int tid) {
        int off = (actual * tid) / 4;
        int end = (actual * (tid + 1)) / 4;
        for (int i = off; i < end; i++) {
            LL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slice arithmetic as evbelix_ni_consume_final, but after recording it clears the test
     * and result fields so the pairs can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, L1_S1__S1__S1__S1_S1_Test s, int actual, int tid) {
        int off = (actual * tid) / 4;
        int end = (actual * (tid + 1)) / 4;
        for (int i = off; i < end; i++) {
            LL_Result r = rs[i];
            L1_S1__S1__S1__S1_S1_Test test = ss[i];
            test.arbiter(r);
            // Reset after arbiter has run on this pair, so the next round's actors start with x1
            // null.
            test.x1 = null; 
            // Recording comes before r1 and r2 are nulled, so the counter receives this round's
            // values rather than the cleared ones.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * Inner class, so it can read the enclosing runner's config, control and volatile workerSync.
     * The four workers share the ss and rs arrays, and each handles a different quarter when
     * consuming.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        /**
         * Repeats rounds until stopped. Each round runs actor1 over all actual pairs in strides of
         * strideSize and waits at the round's WorkerSync after each stride. It then consumes
         * quarter 0 and returns the counter accumulated over all rounds.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int pad = config.strideSize;

            int actual = pad * config.strideCount;
            int stride = pad;

            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap; the actor2 to actor4 workers
                // use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a replacement published by another worker does not take
                // effect until the next round.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int trap = 0;
                // trap is always 0 here, so every round starts at index 0 and ends at actual.
                for (int i = trap; i < actual; i += stride) {
                    int end = i + stride;
                    evbelix_stride_actor1(i, end);
                    // Example: with strideCount 3, the waits use checkpoints 4, 8 and 12. The step
                    // of 4 equals the count passed to WorkerSync.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // On a stopping round the results are left intact by the final consume, and the
                // loop ends.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actual, 0);
                    break;
                }
                // Quarter 0 only. With each worker taking its own tid, the four workers together
                // arbitrate every pair once per round.
                evbelix_consume_reinit(counter, ss, rs, null, actual, 0);

                // When tryStartUpdate returns true, this worker publishes the next round's
                // WorkerSync, seeded with control.stopping as read now.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, whether or not it created the replacement, before
                // looping back to reread workerSync.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 for indices start through end minus one, passing each instance its own
         * result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S1__S1_S1_Test test;
                LL_Result r;
                test = ss[i];
                r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                test.actor1(r);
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
     * Same round structure as the actor1 worker, but it uses affinity entry 1 and consumes quarter
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        /**
         * Identical to the actor1 loop apart from the stride method, the affinity index 1 and the
         * consume tid 1.
         */
        private Counter<LL_Result> evbelix_iteration_actor2() {
            int pad = config.strideSize;

            int actual = pad * config.strideCount;
            int stride = pad;

            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int trap = 0;
                for (int i = trap; i < actual; i += stride) {
                    int end = i + stride;
                    evbelix_stride_actor2(i, end);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actual, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, actual, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor2 takes no result, so only ss is indexed.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S1__S1_S1_Test test;
                test = ss[i];
                test.actor2();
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
     * Same round structure, with affinity entry 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }


        /**
         * Identical to the actor1 loop apart from the stride method, the affinity index 2 and the
         * consume tid 2.
         */
        private Counter<LL_Result> evbelix_iteration_actor3() {
            int pad = config.strideSize;

            int actual = pad * config.strideCount;
            int stride = pad;

            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int trap = 0;
                for (int i = trap; i < actual; i += stride) {
                    int end = i + stride;
                    evbelix_stride_actor3(i, end);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actual, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, actual, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor3 on each instance in the stride, without results.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S1__S1_S1_Test test;
                test = ss[i];
                test.actor3();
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
     * Same round structure, with affinity entry 3 and the last quarter, whose end is always
     * actual.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        LL_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, LL_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }


        /**
         * Identical to the actor1 loop apart from the stride method, the affinity index 3 and the
         * consume tid 3.
         */
        private Counter<LL_Result> evbelix_iteration_actor4() {
            int pad = config.strideSize;

            int actual = pad * config.strideCount;
            int stride = pad;

            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int trap = 0;
                for (int i = trap; i < actual; i += stride) {
                    int end = i + stride;
                    evbelix_stride_actor4(i, end);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actual, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, actual, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor4 on each instance in the stride, without results.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S1__S1_S1_Test test;
                test = ss[i];
                test.actor4();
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
