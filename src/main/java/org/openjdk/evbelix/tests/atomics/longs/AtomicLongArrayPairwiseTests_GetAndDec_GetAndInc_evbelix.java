/*
 * Runs a two-thread stress test: actor1 and actor2 of the same test object run concurrently over
 * shared state slots, and each outcome is tallied in a Counter<JJ_Result>. sanityCheck first runs
 * both actors once on a single slot, rethrowing any failure, then times a sized trial run so the
 * config can adjust its stride count. internalRun fills len = strideSize * strideCount slot pairs,
 * starts both workers, sleeps for config.time milliseconds and then raises control.stopping. The
 * workers run stride by stride in lock step through a shared WorkerSync, record and reset their
 * own half of the slots after each pass, and return their counters once a sync they read is marked
 * stopping.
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

public final class AtomicLongArrayPairwiseTests_GetAndDec_GetAndInc_evbelix extends Runner<JJ_Result> {

    /**
     * Volatile because both workers read it at the start of every pass and one of them replaces it
     * between passes; each pass keeps the instance it read.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndDec_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails the run before
     * any timing is done.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single shared slot; any exception is kept by the VoidThread base and
     * read back through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
            // Clearing the references after join lets the slot and test objects be collected while
            // the thread object itself is still reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both actors share one slot pair, so their calls overlap on the same objects, and exactly one
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S(); 
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc();

        // Both threads are started before either is joined, so the two actor calls can run at the
        // same time.
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

        actor1Thread.start();
        actor2Thread.start();

        // The first failure found is rethrown at once; if actor1 failed, actor2 is not joined here
        // and is not purged.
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

        // r is read only after both joins, so it holds what both actors wrote.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across every slot of a trial batch and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop; actor2's thread does the same for
     * actor2.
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

        /**
         * A fresh test object is made for each trial, and indices 0 to size-1 must be filled in
         * both arrays.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc();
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

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc();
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
     * Lets config.adjustStrideCount try a batch size: runWith adds allocation to cnts[0] and
     * elapsed nanoseconds to cnts[1], so repeated calls accumulate.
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

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc();
            for (int c = 0; c < size; c++) {
                // Every slot is filled before the threads start, since each actor loop reads ls[c]
                // and lr[c] for all c below size.
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            actor1Thread.start();
            actor2Thread.start();

            // If a join is interrupted, that thread's allocation result is not added and the
            // thread is not purged, but measuring continues.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Each of the size outcomes is recorded once, so a trial with size 100 adds 100 to the
            // counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // On top of the per-thread figures, cnts[0] also gets the allocation change measured
            // around the whole trial on the calling thread, and cnts[1] gets the trial's wall
            // time.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator records its outcomes into the same counter the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The returned threads are still running; setting control.stopping only takes effect once a
     * worker builds its next WorkerSync.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc test = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc();

        // With strideSize 50 and strideCount 4, len is 200, and every stride loop below covers
        // whole strides because len is an exact multiple of strideSize.
        final int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first sync is built with stopping false, so at least one full pass over all slots
        // runs before any worker can return.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        control.stopping = false;

        // A failed bind on the launching thread is ignored and the test carries on without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With config.time at zero or below, stopping is raised at once and the workers finish
        // after their first or second pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, use what we have
            }
        }

        // Workers copy this flag into the next WorkerSync they build, so the pass using that sync
        // is their last.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the final pass for one actor's half without resetting anything, since no pass
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc test, int len, int actorIndex) {
        // The halves are [actorIndex*len/2, (actorIndex+1)*len/2): for len 7, actor 0 takes 0 to 2
        // and actor 1 takes 3 to 6, so the halves never overlap and every index is covered.
        final int left = (actorIndex) * len / 2;
        final int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }
	
	/**
	 * Between passes each worker records and resets only its own half, so the two workers never
	 * write to the same index here.
	 */
	public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            // The slot gets a new object before the next pass starts, so every pass begins from
            // freshly built state.
            AtomicLongArrayPairwiseTests.S s = ls[c];
			// Reset object to its initial state
            ls[c] = new AtomicLongArrayPairwiseTests.S();

            // Recording comes before the fields are zeroed, or the counter would only ever see the
            // reset value.
            cnt.record(r, 1);

			// Reset before restarting
            r.r1 = 0;
            // Both result fields go back to zero so the next pass starts from a clean result.
            r.r2 = 0;
        }
    }

    /**
     * Worker 0 runs actor1 on every slot index in the same order worker 1 does, so both actors
     * meet on each slot within a stride.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc test;
        
        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // len and stride come from the same config fields as in internalRun, so the arrays are
            // sized to match.
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to the first entry of the affinity map and worker 1 to the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // The volatile field is read once per pass, so a replacement made by the other
                // worker mid-pass does not affect this pass.
                WorkerSync sync = workerSync;
                
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start+stride);
                    // check rises by 2 per stride, matching the two workers given to WorkerSync:
                    // after stride k it is 2k, so neither worker starts the next stride far ahead.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping was fixed when this sync was built, so both workers see the same answer
                // and leave in the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only a worker for which tryStartUpdate returns true builds the next sync; the
                // postUpdate call after it is made by every worker.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots start to end-1; the fields are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
				// Pre-touch the states before running the actor
                int trap_r = r.evbelix_trap;
                // Reading each trap field before the actor runs means both objects have been
                // touched first; a null slot throws NullPointerException here, before the actor is
                // called.
                int trap_s = Objects.requireNonNull(s).evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * After purge the thread no longer refers to the slot arrays or the test object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop as worker 0, but it runs actor2, binds to affinity map entry 1 and records the
     * upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc test;
        
        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Like localAffinityMap[0], this assumes the map has at least two entries whenever
                // localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start+stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Passing index 1 makes this worker record indices len/2 to len-1, the half worker
                // 0 leaves alone.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
				// Pre-touch the states before running the actor
                int trap_r = r.evbelix_trap;
                int trap_s = Objects.requireNonNull(s).evbelix_trap;
                lt.actor2(s, r);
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
