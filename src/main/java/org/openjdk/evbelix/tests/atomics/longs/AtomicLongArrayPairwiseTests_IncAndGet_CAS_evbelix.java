/*
 * Runs a two-thread stress test in which actor1 and actor2 of
 * AtomicLongArrayPairwiseTests.IncAndGet_CAS are applied to the same S state and write into a
 * shared JJ_Result, and tallies how often each result appears. sanityCheck first runs the pair
 * once on a single state, then hands TestResourceEstimator to config.adjustStrideCount, which
 * measures time and allocation for batches of a given size. internalRun then fills len =
 * strideSize * strideCount state/result slots, starts EvbelixThread_actor1 and
 * EvbelixThread_actor2, sleeps config.time ms and sets control.stopping. The two workers sweep all
 * slots stride by stride through a shared WorkerSync that is replaced each round, and between
 * rounds each one counts and resets its own half of the slots.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_IncAndGet_CAS_evbelix extends Runner<JJ_Result> {

    /**
     * Shared round barrier for the two workers: internalRun builds the first one, and each later
     * one is written by whichever worker wins tryStartUpdate, while each worker reads it once at
     * the top of a round. volatile makes the replacement written by one worker visible to the
     * other.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_IncAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The single-shot API check runs first; a throwable from either actor propagates out of
        // sanityCheck, so the resource check is then never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 on the shared state and result; purge drops the references once the
     * thread is done.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.IncAndGet_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.IncAndGet_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Mirror of the actor1 wrapper that calls actor2 on the same objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.IncAndGet_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.IncAndGet_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    @SuppressWarnings("NullAway")
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<JJ_Result> counter) throws Throwable {
        // One S, one JJ_Result and one test instance are shared by both threads, so the single
        // recorded result reflects whatever interleaving the two actors had.
        AtomicLongArrayPairwiseTests.S s  = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.IncAndGet_CAS t  = new AtomicLongArrayPairwiseTests.IncAndGet_CAS();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

        actor1Thread.start();
        actor2Thread.start();
        // Joins in actor order: a throwable from actor1 is rethrown before actor2 is joined, and
        // purge runs only after a thread finished without error.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();

        // Records exactly one observation into the counter.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot of the batch and returns the difference in
     * AllocProfileSupport.getAllocatedBytes across that sweep, which runWith adds into cnts[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        @SuppressWarnings("NullAway")
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] states, JJ_Result[] results, int size) {
            // A fresh test instance per sweep; index c pairs states[c] with results[c], so both
            // resource threads touch the same S and JJ_Result for equal c.
            AtomicLongArrayPairwiseTests.IncAndGet_CAS t  = new AtomicLongArrayPairwiseTests.IncAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = states[c];
                JJ_Result r = results[c];
                t.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but applies actor2 to each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        @SuppressWarnings("NullAway")
        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] states, JJ_Result[] results, int size) {
            AtomicLongArrayPairwiseTests.IncAndGet_CAS t  = new AtomicLongArrayPairwiseTests.IncAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = states[c];
                JJ_Result r = results[c];
                t.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one batch of the given size for config.adjustStrideCount: cnts[0] gathers allocated
     * bytes and cnts[1] elapsed nanoseconds, both added to rather than overwritten, so repeated
     * calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Every slot gets its own fresh S and JJ_Result before either thread starts, so the
            // two actors meet once per slot, size times in all.
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.IncAndGet_CAS t  = new AtomicLongArrayPairwiseTests.IncAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            try {
                actor1Thread.join();
                // Adds the byte delta the actor1 thread measured around its own sweep; the outer
                // delta from alloc1 to alloc2 is added separately below.
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) { }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) { }
            // Each slot's result is recorded once, so the batch contributes size observations to
            // the same counter as the API check.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.IncAndGet_CAS test = new AtomicLongArrayPairwiseTests.IncAndGet_CAS();
        // Total slots for one round; e.g. strideSize 10 and strideCount 4 give 40 slots, swept by
        // each worker as four strides of ten.
        int len = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Two parties, one per worker. This first sync gets false as its stopping flag; later ones
        // take control.stopping when a round ends, so setting control.stopping below only ends the
        // run at a round boundary.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, since each round's replacement WorkerSync copies this
        // flag.
        control.stopping = false;
        // Binding failures are ignored, so the test still runs unbound where affinity can't be
        // set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less no sleep happens and stopping is raised at once; the workers still
        // finish the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // safe to ignore
            }
        }
        control.stopping = true;
        // The threads are returned still running; each leaves its loop only after a round whose
        // sync has its stopping flag set.
        return threads;
    }

    @SuppressWarnings("NullAway")
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<JJ_Result> cnt,
          AtomicLongArrayPairwiseTests.S[] ls,
          JJ_Result[] lr,
          AtomicLongArrayPairwiseTests.IncAndGet_CAS test,
          int len,
          int actorIndex) {
        // Splits slots so actor 0 takes [0, len/2) and actor 1 takes [len/2, len); for len 7 that
        // is 0..2 and 3..6. Because right for index 0 equals left for index 1, every slot is
        // counted exactly once.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // Records without resetting, since this is the last round and the workers return right
            // after.
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<JJ_Result> cnt,
          AtomicLongArrayPairwiseTests.S[] ls,
          JJ_Result[] lr,
          AtomicLongArrayPairwiseTests.IncAndGet_CAS test,
          int len,
          int actorIndex) {
        // Same split as evbelix_ni_consume_final, but each slot is prepared for reuse in the next
        // round.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            @SuppressWarnings("NullAway")
            JJ_Result r = lr[c];
            @SuppressWarnings("NullAway") AtomicLongArrayPairwiseTests.S s = ls[c];
            // Each slot gets a fresh S for the next round, while the result object is reused.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // Recorded before r1 and r2 are zeroed; reversing the order would count every slot as
            // zeros.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync from the
     * enclosing runner, and returns its own counter holding the lower half of every round's slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_CAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss,
              JJ_Result[] rs,
              AtomicLongArrayPairwiseTests.IncAndGet_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("NullAway")
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor1() {
            // len and stride match internalRun, so the stride loop covers exactly the allocated
            // arrays; e.g. stride 10 and len 40 give starts 0, 10, 20, 30.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Entry 0 of localAffinityMap belongs to actor1 and entry 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // enter the cycle
            while (true) {
                // Read once per round, so a new sync published by the other worker during this
                // round doesn't change which barrier this round waits on.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The target grows by 2 per stride, matching the two parties given to
                    // WorkerSync; after stride k it is 2k, e.g. 8 after the fourth stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Checked only after all strides, so the last round is never cut short. Its
                // results go to evbelix_ni_consume_final, not the reinit path.
                if (sync.stopping) {
                    break;
                }

                // Actor index 0 handles the lower half while the other worker handles the upper
                // half, so the two never touch the same slot here.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker for which tryStartUpdate returns true writes workerSync; both
                // then call postUpdate on the old sync before reading workerSync again.
                if (sync.tryStartUpdate()) {
                    // we are the finisher for this run: publish a new sync for the next round
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // pick up the new state
                sync.postUpdate();
            }

            // Reached only after a round whose sync.stopping was true; that round's results
            // skipped the reinit path, so they are counted here.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        /**
         * Runs actor1 on slots start to end-1, copying the fields to locals once per stride rather
         * than reading them per slot.
         */
        private void evbelix_stride_actor1(int start, int end) {
            // prepare instance state
            AtomicLongArrayPairwiseTests.IncAndGet_CAS localTest = this.test;
            AtomicLongArrayPairwiseTests.S[] localSs = this.ss;
            JJ_Result[] localRs = this.rs;

            for (int c = start; c < end; c++) {
                // NoTouch state trap fields
                @SuppressWarnings("NullAway") AtomicLongArrayPairwiseTests.S s = localSs[c];
                JJ_Result r = localRs[c];
                // Reading r.evbelix_trap dereferences r and requireNonNull checks s, so a null
                // slot throws NullPointerException before actor1 runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;

                localTest.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to localAffinityMap[1] and consumes
     * the upper half of the slots with actor index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_CAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss,
              JJ_Result[] rs,
              AtomicLongArrayPairwiseTests.IncAndGet_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("NullAway")
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // enter the cycle
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // As for actor1, stopping is checked only after the full sweep, so a round is
                // never cut short.
                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    // we are the finisher for this run: publish a new sync for the next round
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // pick up the new state
                sync.postUpdate();
            }

            // Counts the upper half of the final round, complementing actor1's lower half.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            // prepare instance state
            AtomicLongArrayPairwiseTests.IncAndGet_CAS localTest = this.test;
            AtomicLongArrayPairwiseTests.S[] localSs = this.ss;
            JJ_Result[] localRs = this.rs;

            for (int c = start; c < end; c++) {
                // NoTouch state trap fields
                @SuppressWarnings("NullAway") AtomicLongArrayPairwiseTests.S s = localSs[c];
                JJ_Result r = localRs[c];
                // As in actor1, a null result or state slot throws NullPointerException here
                // before actor2 runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;

                localTest.actor2(s, r);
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
