/*
 * Runs a two-thread stress test that calls actor1 and actor2 of FloatViewTest concurrently on
 * shared MyState objects and tallies each J_Result into a Counter. sanityCheck first runs one pair
 * of actors on a single state, then times a batch through TestResourceEstimator so config can size
 * its strides. internalRun fills parallel state and result arrays, starts one CounterThread per
 * actor, sleeps for config.time milliseconds and then raises control.stopping. The workers walk
 * the arrays stride by stride, meeting at checkpoints of a shared WorkerSync, which is swapped for
 * a new one between rounds; the round that sees stopping ends each worker.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class DirectByteBufferViewsAtomicityTests_FloatViewTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.J_Result> {
    /**
     * Shared by the runner thread and both workers and replaced between rounds, so it is volatile;
     * each worker copies it into a local at the start of a round so that both threads keep using
     * the same instance for that round's checkpoints.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public DirectByteBufferViewsAtomicityTests_FloatViewTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> r) throws Throwable {
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }

    /**
     * Runs actor1 once for the API check; it keeps r only so that purge can drop it, because
     * actor1 takes no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DirectByteBufferViewsAtomicityTests.FloatViewTest t;
        DirectByteBufferViewsAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(DirectByteBufferViewsAtomicityTests.FloatViewTest t, DirectByteBufferViewsAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s);
        }

        /**
         * Drops the references once the thread has been joined, so the finished thread object no
         * longer holds the test, state or result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DirectByteBufferViewsAtomicityTests.FloatViewTest t;
        DirectByteBufferViewsAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(DirectByteBufferViewsAtomicityTests.FloatViewTest t, DirectByteBufferViewsAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 is the only actor given the result object, so everything recorded comes from
            // what it writes into r.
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
     * Both actors share one state and one result, and the single result is recorded once. The
     * first thread is joined and its throwable rethrown before the second is joined, so a failure
     * in actor1 exits without waiting on actor2.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
        DirectByteBufferViewsAtomicityTests.MyState s = new DirectByteBufferViewsAtomicityTests.MyState();
        org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
        DirectByteBufferViewsAtomicityTests.FloatViewTest t = new DirectByteBufferViewsAtomicityTests.FloatViewTest();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
        t1.start();
        t2.start();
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
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every state in the batch and returns how many bytes this thread allocated
     * while doing so, measured as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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

        /**
         * Each call makes a fresh FloatViewTest and reads only ls; lr is passed along but not used
         * here.
         */
        private void evbelix_check_actor1(DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            DirectByteBufferViewsAtomicityTests.FloatViewTest t = new DirectByteBufferViewsAtomicityTests.FloatViewTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but each call also gets the result at the same index, so
     * state c and result c stay paired.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor2(DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            DirectByteBufferViewsAtomicityTests.FloatViewTest t = new DirectByteBufferViewsAtomicityTests.FloatViewTest();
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
     * Lets config measure one batch of a given size; runWith adds bytes into interesting[0] and
     * elapsed nanoseconds into interesting[1], accumulating across calls instead of overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> r;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> r) {
            this.r = r;
        }

        @Override
        public void runWith(int size, long[] interesting) {
            long l1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            // All states and results are allocated after a1 is read, so their allocation counts
            // toward the total added to interesting[0].
            DirectByteBufferViewsAtomicityTests.MyState[] ls = new DirectByteBufferViewsAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            DirectByteBufferViewsAtomicityTests.FloatViewTest t = new DirectByteBufferViewsAtomicityTests.FloatViewTest();
            for (int c = 0; c < size; c++) {
                DirectByteBufferViewsAtomicityTests.MyState s = new DirectByteBufferViewsAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            t1.start();
            t2.start();
            // An interrupted join skips both adding that thread's allocation and purging it; the
            // other thread is still joined.
            try {
                t1.join();
                interesting[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                interesting[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Every result in the batch is recorded into the same counter the sanity check uses,
            // one count each.
            for (int c = 0; c < size; c++) {
                r.record(lr[c], 1);
            }
            long l2 = System.nanoTime();
            long a2 =  AllocProfileSupport.getAllocatedBytes();
            // interesting[0] thus holds the per-thread allocation deltas plus the whole batch's
            // allocation, which itself includes those threads.
            interesting[0] += (a2 - a1);
            interesting[1] += (l2 - l1);
        }
    }

    /**
     * adjustStrideCount drives the estimator; what sizes it tries and how it picks a stride count
     * are decided by config.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.J_Result>> internalRun() {
        DirectByteBufferViewsAtomicityTests.FloatViewTest test = new DirectByteBufferViewsAtomicityTests.FloatViewTest();
        // The arrays hold strideSize times strideCount entries; for strideSize 4 and strideCount 3
        // that is 12 pairs walked in strides starting at 0, 4 and 8.
        int len = config.strideSize * config.strideCount;
        DirectByteBufferViewsAtomicityTests.MyState[] ls = new DirectByteBufferViewsAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new DirectByteBufferViewsAtomicityTests.MyState();
            lr[c] = new J_Result();
        }
        // The first WorkerSync is created with stopping false and a party count of 2, one per
        // actor thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding is best effort; an exception here only means the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // OK to ignore this, the test will run without it.
            }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<org.openjdk.evbelix.infra.results.J_Result> thread : threads) {
            thread.start();
        }
        // With a time of zero or less there is no sleep, so stopping is raised immediately and the
        // workers end after their first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;
        // The threads are returned still running; the caller collects their counters, and each
        // worker stops only after finishing a round under a WorkerSync created once
        // control.stopping was true.
        return threads;
    }

    /**
     * Records each result in this actor's half of the arrays without resetting anything. The half
     * is [actorIndex*len/2, (actorIndex+1)*len/2): for len 7 actor 0 takes 0..2 and actor 1 takes
     * 3..6, so every index is covered exactly once even when len is odd.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, DirectByteBufferViewsAtomicityTests.FloatViewTest test, int len, int actorIndex) {
        int f = (actorIndex * len) / 2;
        int e = ((actorIndex + 1) * len) / 2;
        for (int c = f; c < e; c++) {
            J_Result r = lr[c];
            DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as the final consume, but for the next round it swaps in a fresh MyState and
     * clears r1 after recording, so a value is counted before it is zeroed and no result carries
     * over between rounds.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, DirectByteBufferViewsAtomicityTests.FloatViewTest test, int len, int actorIndex) {
        int f = (actorIndex * len) / 2;
        int e = ((actorIndex + 1) * len) / 2;
        for (int c = f; c < e; c++) {
            J_Result r = lr[c];
            DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            ls[c] = new DirectByteBufferViewsAtomicityTests.MyState();
            cnt.record(r, 1);
            r.r1 = 0L;
        }
    }

    /**
     * Worker for actor1, bound when affinity is on to the first entry of localAffinityMap; it
     * returns its own Counter, which the caller merges.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.J_Result> {

        DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        DirectByteBufferViewsAtomicityTests.FloatViewTest test;

        public EvbelixThread_actor1(DirectByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, DirectByteBufferViewsAtomicityTests.FloatViewTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                // check grows by 2 for each finished stride, matching the two parties, so for 3
                // strides the checkpoints are 2, 4 and 6 and neither thread starts a stride before
                // the other has reached the same checkpoint.
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping is read from the round's own WorkerSync, so both workers see the same
                // value and leave on the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only the thread for which tryStartUpdate returns true installs the next
                    // WorkerSync, built from the current control.stopping; postUpdate is called by
                    // both whichever way this went.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }
        }


        /**
         * Reads the fields into locals once and applies actor1 to each state in [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            DirectByteBufferViewsAtomicityTests.FloatViewTest lt = test;
            DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
                lt.actor1(s);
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
     * Worker for actor2, bound to the second entry of localAffinityMap; apart from that it runs
     * the same round loop as actor1 and takes the upper half in the consume steps.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.J_Result> {

        DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        DirectByteBufferViewsAtomicityTests.FloatViewTest test;

        public EvbelixThread_actor2(DirectByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, DirectByteBufferViewsAtomicityTests.FloatViewTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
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
         * Applies actor2 to each index in [start, end), pairing state c with result c so results
         * line up with the indices the consume steps record.
         */
        private void evbelix_stride_actor2(int start, int end) {
            DirectByteBufferViewsAtomicityTests.FloatViewTest lt = test;
            DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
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
