/*
 * Runs a two-actor concurrency test in which each actor calls its own method of a shared
 * IncAndGet_CAS instance on the same slot objects, and the JJ_Result outcomes are tallied in
 * Counter instances. sanityCheck first runs one pair on plain threads so exceptions surface, then
 * lets the config size its strides from allocation and time measured by an estimator. internalRun
 * fills len = strideSize * strideCount slots, starts both counter threads, sleeps config.time ms
 * and sets control.stopping. The threads sweep all slots stride by stride, meet at WorkerSync
 * checkpoints, then each tallies and resets its own half of the slots before the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class AtomicLongPairwiseTests_IncAndGet_CAS_evbelix extends Runner<JJ_Result> {
    /**
     * Volatile because both worker threads read it at the start of every round and whichever
     * thread starts the update replaces it, so the replacement must be visible to the other
     * thread.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_IncAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs before sizing, so a failing actor stops the test before any stride
        // tuning takes place.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.IncAndGet_CAS t;
        AtomicLongPairwiseTests.S  s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.IncAndGet_CAS t, AtomicLongPairwiseTests.S  s, JJ_Result r) {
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
        AtomicLongPairwiseTests.IncAndGet_CAS t;
        AtomicLongPairwiseTests.S  s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.IncAndGet_CAS t, AtomicLongPairwiseTests.S  s, JJ_Result r) {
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
     * Both threads get the same s and r, so the two actor calls race on one slot once; the single
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S  s = new AtomicLongPairwiseTests.S ();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.IncAndGet_CAS t = new AtomicLongPairwiseTests.IncAndGet_CAS();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        // A failure in thread1 is rethrown before thread2 is joined or purged.
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        cnt.record(r, 1);
    }

    /**
     * Returns the bytes allocated while this actor runs over every slot, measured as the
     * difference of two readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongPairwiseTests.S [] ss;
        JJ_Result [] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S [] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S [] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test instance, so the actors in this check share
            // the slot arrays but not the test object.
            AtomicLongPairwiseTests.IncAndGet_CAS t = new AtomicLongPairwiseTests.IncAndGet_CAS();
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

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongPairwiseTests.S [] ss;
        JJ_Result [] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S [] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S [] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.IncAndGet_CAS t = new AtomicLongPairwiseTests.IncAndGet_CAS();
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
     * Feeds the config's stride sizing: each runWith call adds bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * For size 100, this allocates 100 slot objects and 100 results, runs both actors over
         * them, and records all 100 outcomes in cnt.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S [] ls = new AtomicLongPairwiseTests.S [size];
            JJ_Result[] lr = new JJ_Result[size];
            new AtomicLongPairwiseTests.IncAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S  s = new AtomicLongPairwiseTests.S ();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but recording and the outer measurements still happen.
            try {
                thread1.join();
            
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // drop out
            }
            try {
                thread2.join();
            
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // drop out
            }
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets the two threads' reported bytes plus the change measured on this thread
            // around the whole run.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The estimator records every outcome it produces into cnt, so the sizing runs also count
        // toward the sanity results.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        AtomicLongPairwiseTests.IncAndGet_CAS  test = new AtomicLongPairwiseTests.IncAndGet_CAS ();

        // For strideSize 10 and strideCount 5, this gives 50 slots, swept in five strides of ten
        // per round.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S [] ls = new AtomicLongPairwiseTests.S [len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S ();
            lr[c] = new JJ_Result();
        }
        // The first sync is built with stopping false, so at least one full round runs with reinit
        // before any stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start; each replacement WorkerSync copies this flag when a
        // thread creates it.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues without affinity.
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // drop out
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) t.start();

        // With time 0 or less, no sleep happens and stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // drop off
            }
        }

        // Threads finish at the end of the first round whose WorkerSync was created after this
        // flag was set; the caller receives the threads still running.
        control.stopping = true;
        return threads;
    }

/**
 * Records the actor's half without resetting it: actorIndex 0 covers [0, len/2) and 1 covers
 * [len/2, len), so len 5 splits into [0,2) and [2,5) with no overlap or gap.
 */
public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S [] ls, JJ_Result[] lr, AtomicLongPairwiseTests.IncAndGet_CAS  test, int len, int actorIndex) {
    int left = (actorIndex + 0) * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
        JJ_Result r = lr[c];
        AtomicLongPairwiseTests.S  s = ls[c];
        cnt.record(r, 1);
    }
}
/**
 * Same split as the final pass, but after recording each outcome it gives the slot a fresh state
 * object and zeroes r1 and r2, so the next round starts from new values.
 */
public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S [] ls, JJ_Result[] lr, AtomicLongPairwiseTests.IncAndGet_CAS  test, int len, int actorIndex) {
    int left = (actorIndex + 0) * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
        JJ_Result r = lr[c];
        AtomicLongPairwiseTests.S  s = ls[c];
        ls[c] = new AtomicLongPairwiseTests.S ();
        cnt.record(r, 1);
        r.r1 = 0;
        r.r2 = 0;
    }
}
    /**
     * An inner class so that it can read config, workerSync and control from the enclosing runner;
     * it works on the lower half of the slots when consuming.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S [] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.IncAndGet_CAS  test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S [] ss, JJ_Result[] rs, AtomicLongPairwiseTests.IncAndGet_CAS  test) {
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
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Actor 1 binds to entry 0 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per round, so the whole round uses one sync even if the other thread
                // replaces the field midway.
                WorkerSync sync = workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    // start the stride
                    evbelix_stride_actor1(start, start + stride);

                    // ...and joint up
                    check += 2;
                    // The target rises by 2 after each stride, so with strideCount 5 a round calls
                    // awaitCheckpoint with 2, 4, 6, 8 and 10.
                    sync.awaitCheckpoint(check);
                }

                // The stop decision comes from the snapshot, whose flag was fixed when that sync
                // was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                } else {
                    // Only this actor's half of the slots is reset, so the two threads never write
                    // the same slots during consume.
                    evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                }

                // try to start the update; would succeed iff we are the first to arrive
                if (sync.tryStartUpdate()) {
                    // The replacement captures control.stopping at this moment, which decides
                    // whether the next round is the last.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // advance the group to the next step
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop, then calls actor1 on each slot in [start,
         * end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.IncAndGet_CAS  lt = test;
            AtomicLongPairwiseTests.S [] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S  s = ls[c];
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
     * Mirror of the first actor: it binds to affinity entry 1, calls actor2, and consumes the
     * upper half of the slots with actorIndex 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S [] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.IncAndGet_CAS  test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S [] ss, JJ_Result[] rs, AtomicLongPairwiseTests.IncAndGet_CAS  test) {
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
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Actor 2 binds to entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    // start the stride
                    evbelix_stride_actor2(start, start + stride);

                    // ...and joint up
                    check += 2;
                    // Uses the same targets as the other actor, 2, 4, 6 and so on.
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                }

                // try to start the update; would succeed iff we are the first to arrive
                if (sync.tryStartUpdate()) {
                    // Only one of the two threads replaces the field per round; the other relies
                    // on postUpdate.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // advance the group to the next step
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop, then calls actor2 on each slot in [start,
         * end).
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.IncAndGet_CAS  lt = test;
            AtomicLongPairwiseTests.S [] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S  s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;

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
