/*
 * Runs the GetAndInc_Set pair of actors concurrently against shared S states and tallies the
 * JJ_Result outcomes they produce. sanityCheck first runs the two actors once on a single state,
 * then has config size the stride count through an estimator that measures allocation and time.
 * internalRun fills len = strideSize * strideCount state/result slots and starts two
 * CounterThreads that each sweep every slot stride by stride. The threads meet at WorkerSync
 * checkpoints, and the shared workerSync field is swapped between rounds. After each round each
 * thread records and resets its own half of the slots, until a round starts with stopping set.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndInc_Set;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongPairwiseTests_GetAndInc_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Read once per round by each worker into a local, so both work against the same instance for
     * a whole round. A replacement is published between rounds by whichever worker wins
     * tryStartUpdate; volatile makes that new instance visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndInc_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failure of a single actor call surfaces
     * before any bulk sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*********** API Sanity Checks **********************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongPairwiseTests.GetAndInc_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(GetAndInc_Set t, S s, JJ_Result r) {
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

        AtomicLongPairwiseTests.GetAndInc_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(GetAndInc_Set t, S s, JJ_Result r) {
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
     * Both actors share one S and one JJ_Result, which is the smallest real concurrent run of the
     * pair.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndInc_Set t = new AtomicLongPairwiseTests.GetAndInc_Set();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // Threads are joined in start order. A Throwable caught inside an actor is rethrown here,
        // so the first failing actor aborts the check before its result is recorded.
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        // Only reached when neither actor threw; exactly one outcome is recorded.
        counter.record(r, 1);
    }

    /*********** Resource Sanity Checks **********************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled on the actor's own thread around the loop, so the returned
            // difference is the bytes that loop allocated.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * Each resource thread builds its own GetAndInc_Set but walks the same ls/lr arrays as its
         * partner, so slot c is touched by both actors.
         */
        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndInc_Set t = new AtomicLongPairwiseTests.GetAndInc_Set();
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndInc_Set t = new AtomicLongPairwiseTests.GetAndInc_Set();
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
     * Lets config time and size one bulk run of size slots, so it can choose the stride count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            GetAndInc_Set t = new GetAndInc_Set();

            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // If the join is interrupted, the thread's byte count is not added and purge is
            // skipped; the run still goes on to the next thread.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) { /* do nothing */ }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { /* do nothing */ }

            // Every slot is recorded into the shared counter, including slots whose actor thread
            // was interrupted.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // This span covers the arrays, states, threads and recording. So cnts[0] receives both
            // the per-thread figures above and this overall figure.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator's runWith is driven by config; its chosen stride count is what internalRun
        // later uses for len.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*********** Normal run **********************/

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One test instance is shared by both workers; all per-run state lives in the S and
        // JJ_Result arrays.
        AtomicLongPairwiseTests.GetAndInc_Set test = new AtomicLongPairwiseTests.GetAndInc_Set();

        // For example, strideSize 100 and strideCount 4 give 400 slots, walked in 4 checkpointed
        // strides per round.
        int len = config.strideSize * config.strideCount;

        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync starts with stopping false, so at least one round finishes with
        // reinit before a stop can take effect.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A bind failure is ignored, so the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { /* do not care */ }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time zero or negative there is no sleep, and stopping is set at once; the workers
        // then end after the round whose WorkerSync picks up the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* do nothing */ }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync when one
        // worker replaces it between rounds.
        control.stopping = true;

        // The threads are returned still running; their counters come from their internalRun
        // results.
        return threads;
    }

    /**
     * Actor index a owns slots [a*len/2, (a+1)*len/2). For len 5, actor 0 takes 0..1 and actor 1
     * takes 2..4, so the two halves cover every slot once. Final pass: results are recorded
     * without resetting.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndInc_Set test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as the final pass. Each owner records its half, then prepares those slots for the
     * next round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndInc_Set test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            // A fresh S replaces the used one, so the next round's actors start from a new state
            // object.
            ls[c] = new S();

            cnt.record(r, 1);
            // Results are zeroed after recording so the JJ_Result object can be reused in the next
            // round.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker that applies actor1 to every slot and counts outcomes for slots in the first half.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;

        AtomicLongPairwiseTests.GetAndInc_Set test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_Set test) {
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
         * Loops over rounds until a round's WorkerSync reports stopping, then returns the counter
         * holding every outcome this worker recorded.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            final Counter<JJ_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to the first entry of the affinity map; worker 1 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Snapshot taken before the strides; a replacement published later in this round
                // does not affect this round.
                WorkerSync sync = workerSync;

                int check = 0;

                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint target grows by 2 per stride, matching the two workers this
                    // WorkerSync was built for. Neither worker starts stride k+1 before both have
                    // passed stride k.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop decision comes from the round's own WorkerSync, so both workers see the
                // same answer for the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, test, len, 0);
                    return evbelix_counter;
                }

                // Consuming only half keeps the two workers from recording or resetting the same
                // slot.
                AtomicLongPairwiseTests_GetAndInc_Set_evbelix.evbelix_consume_reinit(evbelix_counter, ss, rs, test, len, 0);

                // Only one worker installs the next WorkerSync. It carries the current
                // control.stopping, so a stop requested now ends the following round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Must follow the possible replacement, so that the next loop iteration reads the
                // new workerSync.
                sync.postUpdate();
            }
        }

        /**
         * Fields are copied to locals before the hot loop over slots [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            GetAndInc_Set lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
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
     * Mirror of EvbelixThread_actor1 that runs actor2 and owns the second half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;

        AtomicLongPairwiseTests.GetAndInc_Set test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_Set test) {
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
         * Same round protocol as actor1, using affinity entry 1 and half index 1.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            final Counter<JJ_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;

                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop check reads the same shared WorkerSync as actor1, so both workers leave
                // after the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, test, len, 1);
                    return evbelix_counter;
                }

                AtomicLongPairwiseTests_GetAndInc_Set_evbelix.evbelix_consume_reinit(evbelix_counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to each slot in [start, end), using locals copied from the fields.
         */
        private void evbelix_stride_actor2(int start, int end) {
            GetAndInc_Set lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops array and test references, so a finished thread no longer holds the run's state.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
}
