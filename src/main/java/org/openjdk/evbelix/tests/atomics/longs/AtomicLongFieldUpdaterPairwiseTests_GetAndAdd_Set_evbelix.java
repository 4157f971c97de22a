/*
 * Runs two actor methods of a GetAndAdd_Set test object at the same time against shared S
 * instances and counts the JJ_Result values they leave behind. sanityCheck first runs each actor
 * once on a single S, then runs a timed resource pass whose figures go to
 * config.adjustStrideCount. internalRun fills len = strideSize * strideCount pairs of S and
 * JJ_Result, starts one worker per actor, sleeps for config.time milliseconds and then raises
 * control.stopping. The workers walk the arrays stride by stride, meeting at WorkerSync
 * checkpoints. After each full pass, each worker records and resets its own half of the results,
 * and one of them installs a new WorkerSync that carries the current stopping flag.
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix extends Runner<JJ_Result> {
    /**
     * Both workers read this at the top of every pass, and the one whose tryStartUpdate returns
     * true replaces it. Being volatile, a replacement made by one worker is seen by the other on
     * its next read.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first and rethrows any actor failure, so an exception raised there
        // ends sanityCheck before the resource pass starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call so it can run on its own thread in the API check. purge drops the
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Both actors share one test object, one S and one JJ_Result, so the single result recorded at
     * the end reflects one concurrent run of the pair.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set();
        VoidThread thread1 = new AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        // If thread1 failed, its throwable leaves the method here, before thread2 is joined or
        // purged and before anything is recorded.
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size slots of the shared arrays and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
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
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return alloc2 - alloc1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test object, so the two actors share the S and
            // result slots but not the test instance.
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set();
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
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return alloc2 - alloc1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set();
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
     * config.adjustStrideCount calls runWith, and each call adds to two totals: cnts[0] collects
     * allocated bytes and cnts[1] collects elapsed nanoseconds.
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
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            // A test object is built and then dropped inside the measured window, so its
            // construction counts toward the allocation and time totals.
            new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // On interruption, this thread's byte count is not added and purge is skipped, but the
            // method still goes on to thread2.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ex) {}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ex) {}
            // Each slot is recorded once. A size of 3 therefore adds 3 observations to the
            // counter, whatever values the actors left.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This adds the byte delta taken around the whole method on the calling thread, on top
            // of the per-thread figures already added above.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator records into the same counter that sanityCheck received, so its results
        // are counted alongside the API check's single result.
        config.adjustStrideCount(new AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set test = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set();
        // Every slot gets a fresh S and a fresh JJ_Result. For example, strideSize 4 and
        // strideCount 3 give 12 slots, walked as strides 0–3, 4–7 and 8–11.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync is built with stopping false and 2 workers. Because the flag only
        // reaches workers through a new WorkerSync, every run makes at least two full passes, even
        // when config.time is 0.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is cleared before the workers start. The worker that replaces workerSync copies
        // this flag into the next WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // If binding fails, the exception is ignored and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.EvbelixThread_actor1(ls, lr, test));
        threads.add(new AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // When config.time is zero or negative there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        control.stopping = true;
        // The returned threads are still running. They stop on their own once a pass begins under
        // a WorkerSync whose stopping flag is true.
        return threads;
    }

    /**
     * Records each result in this actor's share of the arrays without resetting anything. Actor 0
     * takes [0, len/2) and actor 1 takes [len/2, len) using integer division, so with len 5 the
     * shares are 0–1 and 2–4, covering every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Works on the same half-range as the final consume. Each S slot gets a new instance, each
     * result is recorded, and r1 and r2 are set back to zero before the next pass.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            // Zeroing happens after record, so the counter sees the values from the pass that just
            // ended.
            r.r1 = r.r2 = 0L;
        }
    }

    /**
     * An inner class rather than static, because it reads config, control and the outer workerSync
     * field.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 binds to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading workerSync once per pass keeps the whole pass on one WorkerSync, even if
                // the other worker replaces the field in between.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    // check grows by 2 per stride, one for each worker. After the third stride it
                    // waits at checkpoint 6, so neither worker starts the next stride until both
                    // have finished this one.
                    sync.awaitCheckpoint(check);
                }
                // The stopping flag is checked only after a complete pass, so every slot holds a
                // result from the last pass when the final consume runs.
                if (sync.stopping) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Reinit everything
                AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // The worker whose tryStartUpdate returns true builds the next WorkerSync from the
                // current control.stopping. Both workers then call postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            // Slot c holds one S and one JJ_Result that actor2 also uses at the same index, so
            // each pair of calls meets on the same objects.
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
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
     * Mirrors EvbelixThread_actor1 but calls actor2, binds to affinity entry 1 and consumes the
     * upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Actor index 1 selects the upper half, from len/2 up to len.
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Reinit everything
                AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_Set_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // postUpdate is called on the old WorkerSync whether or not this worker built the
                // replacement.
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                // actor2 runs on the same slot c that actor1 uses in its matching stride, within
                // the same checkpoint window.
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
