/*
 * Runs a two-thread stress test in which actor1 and actor2 of one DecAndGet_GetAndSet instance act
 * on the same S object and write into the same JJ_Result, then tallies each distinct result in a
 * Counter. sanityCheck runs first: one pass with a single S surfaces any exception from the
 * actors, then a resource estimator times repeated passes so the config can adjust the stride
 * count. internalRun allocates strideSize * strideCount S/JJ_Result pairs, starts one worker per
 * actor, sleeps for config.time and then raises control.stopping. Within each round both workers
 * sweep all pairs stride by stride, meeting at WorkerSync checkpoints; each then consumes its half
 * of the results, and one worker publishes the WorkerSync for the next round, which carries the
 * stopping flag.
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
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongFieldUpdaterPairwiseTests_DecAndGet_GetAndSet_evbelix extends Runner<JJ_Result> {

    public AtomicLongFieldUpdaterPairwiseTests_DecAndGet_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // --------------------------- API CHECK ----------------------------
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t,
                                               AtomicLongFieldUpdaterPairwiseTests.S s,
                                               JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                t.actor1(s, r);
        }

        /**
         * Drops the references so the test objects can be collected once the thread is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread but calls actor2, so both actors touch the same S and
     * JJ_Result concurrently.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t,
                                               AtomicLongFieldUpdaterPairwiseTests.S s,
                                               JJ_Result r) {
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
     * A single concurrent pass on one S, which lets an exception in either actor reach the caller
     * before any timed run; thread1's throwable is checked before thread2 is joined. The one
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s;
        s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet();
        VoidThread thread1;
        VoidThread thread2;
        thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        counter.record(r, 1);
    }

    // --------------------------- RESOURCE APIs ----------------------------
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                                    JJ_Result[] rs,
                                                    int size) {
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
         * Uses its own DecAndGet_GetAndSet instance, while ls and lr are the arrays shared with
         * the actor2 thread.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
                AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet();
                for (int c = 0; c < size; c++) {
                    t.actor1(ls[c], lr[c]);
                }
        }

        /**
         * Clears only the arrays; size is a primitive and holds nothing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                                    JJ_Result[] rs,
                                                    int size) {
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

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
                AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet();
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
     * Measures one full pass of size pairs per call, so the config can size the stride count from
     * its cost.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to cnts[0] the allocation each worker reported plus the allocation measured around
         * the whole call, and to cnts[1] the elapsed nanoseconds from before array setup to after
         * recording. If a join is interrupted, that thread's result is not added and it is not
         * purged.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet();
            // Fresh S and JJ_Result per index so no pair carries state from an earlier call.
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();

                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1;
            LongThread thread2;
            thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Recorded only after both threads have been joined (or interrupted), so each result
            // is final when counted.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    /**
     * Hands the estimator to the config, which calls runWith to adjust the stride count that
     * internalRun later reads.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads without joining them. With config.time <= 0 there is no sleep
     * and stopping is raised at once: the first round still runs under the WorkerSync built here
     * with stopping false, and the WorkerSync published after it carries true, so the next round
     * ends both workers.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet test = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet();
        // len is an exact multiple of strideSize, so the stride loops never run past the arrays.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Published before the workers start so both read the same first WorkerSync; 2 is the
        // worker count.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared here so a stopping flag left over from an earlier run does not end this one.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Only the next WorkerSync picks this up, when a worker builds it at the end of a round.
        control.stopping = true;
        return threads;
    }

    /**
     * Volatile so the instance one worker publishes at the end of a round is seen by the other
     * when it reads the field at the start of the next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Inner class so the worker can read config, control and the shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                             JJ_Result[] rs,
                                             AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads workerSync once into sync, so the whole round uses one instance even if
         * the other worker replaces the field meanwhile. Example: strideSize 4 and strideCount 3
         * give len 12, strides [0,4), [4,8), [8,12) and checkpoints 2, 4, 6; the actor2 worker
         * computes the same values, so both wait on matching checkpoints.
         */
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<JJ_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // On a stopping round the results are counted but not reset, and the loop ends
                // with this worker's half of the tally.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // When tryStartUpdate returns true, this worker publishes the next WorkerSync,
                    // taking the current control.stopping; postUpdate is called by both workers
                    // whatever the outcome.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Copies the fields into locals before the loop; reads each pair's evbelix_trap and v and
         * then runs actor1 on that pair.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet lt = test;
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

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of the actor1 worker for actor2; it binds to affinity slot 1 and consumes the upper
     * half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                             JJ_Result[] rs,
                                             AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure and checkpoint values as the actor1 worker, which is what lets the
         * two meet at each stride.
         */
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<JJ_Result>();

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
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 on the same indices the actor1 worker sweeps, so both actors meet on each S
         * and JJ_Result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet lt = test;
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

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Counts this actor's half of the results without resetting them, since no further round
     * follows. Example: len 7 gives actor 0 indices [0,3) and actor 1 [3,7), because 1 * 7 / 2 = 3
     * is where the first range ends and the second begins, so every index is counted exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final consume, so the two workers never reset the same
     * index.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndSet test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            // Replaces the S with a new object instead of resetting its fields, so the next round
            // starts from the default state.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();

            // Recorded before r1 and r2 are zeroed; reversing the order would count the cleared
            // values instead of the observed ones.
            cnt.record(r, 1);

            r.r1 = 0L;
            r.r2 = 0L;
        }
    }
}
