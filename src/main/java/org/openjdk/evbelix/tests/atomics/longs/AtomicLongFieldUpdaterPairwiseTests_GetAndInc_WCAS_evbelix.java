/*
 * Drives the GetAndInc_WCAS pair of actors against shared S states, with two threads at a time,
 * and tallies each JJ_Result into a Counter. A sanity check first runs both actors once on a
 * single state. It then hands a TestResourceEstimator to config.adjustStrideCount, which measures
 * allocation and time for sized runs. The main run builds strideSize*strideCount state/result
 * pairs, starts one thread per actor, sleeps for config.time milliseconds and then raises
 * control.stopping. Each actor walks the arrays stride by stride, meeting the other at checkpoints
 * on the shared volatile workerSync. After each round it records and reinitialises its half of the
 * results, and it stops after a round whose sync reports stopping.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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
 * evbelix test runner for AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS
 */
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndInc_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both actor threads. One actor swaps in a fresh WorkerSync after each round, and
     * volatile makes the new reference visible to the other actor, which re-reads it at the top of
     * its loop.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndInc_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so an exception from the actors
     * themselves is thrown before any sized run starts.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the S and JJ_Result it shares with EvbelixThread_APICheck_actor2. Its
     * purge drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t,  AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    } 
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t,  AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    } 
    

    /**
     * Builds one S, one JJ_Result and one test instance, runs both actors concurrently on them,
     * and records the single result once. The threads are joined in order, and a throwable from
     * actor1 is rethrown before actor2 is joined.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1.start();
        actor2.start();
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        // Recorded only after both joins, so r holds what both actors wrote.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over entries 0..size-1 of the shared arrays. It returns the AllocProfileSupport
     * byte difference measured around that loop, which the estimator adds to cnts[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tmp1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long tmp2 = AllocProfileSupport.getAllocatedBytes();
            return tmp2 - tmp1;
        }

        /**
         * Creates its own GetAndInc_WCAS and applies actor1 to each pair in turn. The actor2
         * thread works on the same indices at the same time, as in the main run.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, applying actor2 to the same arrays and reporting its
     * own byte difference.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tmp1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long tmp2 = AllocProfileSupport.getAllocatedBytes();
            return tmp2 - tmp1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure one run of a chosen size. Each result is recorded into the counter
     * given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to cnts[0] and elapsed nanoseconds to cnts[1], accumulating rather than
         * assigning, so repeated calls on one array sum up. For size 3, three S/JJ_Result pairs
         * are built, both actor threads process all three, and three results are recorded.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long tmpTime1 = System.nanoTime();
            long tmpSize1 = AllocProfileSupport.getAllocatedBytes();
            // These allocations fall inside the window opened by tmpSize1, so they count toward
            // cnts[0].
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            final AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;

            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            actor1.start();
            actor2.start();
            // Each join has its own try. If waiting for actor1 is interrupted, actor2 is still
            // joined and its bytes are still counted.
            try {
                actor1.join();
                cnts[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                actor2.join();
                cnts[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ex) {
            }
            // Runs after both joins, so every recorded result carries both actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }


            long tmpTime2 = System.nanoTime();
            long tmpSize2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] thus gets both actor threads' byte counts plus this thread's own, which
            // covers the arrays, states and results built above.
            cnts[0] += (tmpSize2 - tmpSize1);
            cnts[1] += (tmpTime2 - tmpTime1);
       }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads without joining them. The sleep sets how long they run. If
     * config.time is zero or less, control.stopping is raised at once, but the threads still
     * finish at least the round run on the WorkerSync built here.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        final AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS();

        // Example: strideSize 50 and strideCount 4 give 200 pairs, which each actor walks in four
        // strides of 50.
        final int len = config.strideSize * config.strideCount;

        final AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        final JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync gets stopping false. A later one receives the value of
        // control.stopping when an actor builds it.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<JJ_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ls, lr, test));
        list.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : list) {
            t.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;

        return list;
    }

    /**
     * Records, without resetting, the results in one actor's half: index 0 takes [0, len/2) and
     * index 1 takes [len/2, len). With len 7 the ranges are 0..3 and 3..7, so an odd length still
     * covers every entry exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                        final AtomicLongFieldUpdaterPairwiseTests.S[] ls, final JJ_Result[] lr,
                        final AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS test,
                        int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same split as evbelix_ni_consume_final. After recording each result, it puts a
     * fresh S into the slot and zeroes r1 and r2, so the next round starts on new state while the
     * JJ_Result objects are reused.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                               final AtomicLongFieldUpdaterPairwiseTests.S[] ls, final JJ_Result[] lr,
                                               final AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS test,
                                               int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            // Recorded before zeroing, because r1 and r2 hold this round's observed values.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Declared as an inner class so it can read config, control and workerSync of the enclosing
     * runner. Both actor threads receive the same arrays and the same test instance.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride. The actor then either records its half and returns the
         * counter, or records and reinitialises its half and moves on to the current workerSync.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1 and slot 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            int check;

            for (;;) {
                // Read once per round, so all checkpoints and the stopping test use the same sync
                // even after the other actor replaces workerSync.
                final WorkerSync sync = workerSync;
                check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Both actors compute the same sequence 2, 4, 6, ... for the same strides, so
                    // their checkpoint values match stride by stride. With four strides the last
                    // value is 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // A round run on a sync built after control.stopping was raised ends the thread,
                // and its final half is recorded without reinitialising.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }

                // Index 0 selects the lower half of the arrays, and actor2 passes 1 for the upper
                // half.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the actor for which tryStartUpdate returns true builds the next WorkerSync.
                // Both actors then call postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop, and reads r.evbelix_trap and s.v for each
         * element ahead of the actor1 call.
         */
        private void evbelix_stride_actor1(int start, int end) {
        
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }

        /**
         * Releases this thread's references to the shared arrays and the test.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Counterpart of EvbelixThread_actor1 for actor2. It binds to localAffinityMap[1] and passes
     * index 1, so its consume steps handle [len/2, len).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same round structure and checkpoint sequence as the actor1 loop. The two
         * loops must stay in step for their checkpoint values to match.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            int check;

            for (;;) {
                final WorkerSync sync = workerSync;
                check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Reads r.evbelix_trap and s.v for each element before calling actor2, in the same way as
         * the actor1 stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
        
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_WCAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }

        /**
         * Releases this thread's references to the shared arrays and the test.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
