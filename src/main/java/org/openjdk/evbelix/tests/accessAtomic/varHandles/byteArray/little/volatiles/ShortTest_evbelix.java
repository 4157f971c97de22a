/*
 * Runs the actor1 and actor2 methods of ShortTest at the same time on many fresh instances and
 * tallies the S_Result each pair leaves behind. sanityCheck first runs one pair to surface
 * exceptions, then hands a resource estimator to the config so the stride count can be sized.
 * internalRun allocates strideSize × strideCount instance/result pairs and starts two
 * CounterThreads that walk the arrays stride by stride, meeting at the shared WorkerSync after
 * every stride. After config.time milliseconds it sets control.stopping. Each thread tallies and
 * reinitializes its half of the arrays after every pass, and returns its Counter once a pass runs
 * under a WorkerSync built with stopping set.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner parameterized by S_Result; config and control come from the superclass and are read by
 * the inner actor threads.
 */
public final class ShortTest_evbelix extends Runner<org.openjdk.evbelix.infra.results.S_Result> {

    /**
     * Barrier for the current pass, shared by both actor threads and replaced between passes by
     * whichever thread wins tryStartUpdate; volatile so the other thread sees the replacement when
     * it rereads the field at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> counter) throws Throwable {
        // The API check runs first; if it rethrows an actor's throwable, the resource sizing is
        // never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    @SuppressWarnings("unchecked")
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s;
        org.openjdk.evbelix.infra.results.S_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s, org.openjdk.evbelix.infra.results.S_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Clearing the references after the join lets the test instance and result be
            // collected, since the thread object itself may stay reachable.
            t = null; s = null; r = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s;
        org.openjdk.evbelix.infra.results.S_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s, org.openjdk.evbelix.infra.results.S_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs one actor1/actor2 pair on a single fresh instance in two threads, then records the
     * single result with count 1, so a failing actor shows up before any long run starts.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter) throws Throwable
    {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest();
        org.openjdk.evbelix.infra.results.S_Result r = new org.openjdk.evbelix.infra.results.S_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        // actor1 is joined and checked first; if it threw, its throwable is rethrown without
        // waiting for actor2.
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
        // Reached only when neither thread threw, so exactly one observation enters the counter
        // from this check.
        counter.record(r, 1L);
    }

    @SuppressWarnings("unchecked")
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = ss[i];
                s.actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount; each runWith call is a trial with a candidate
     * count, and its results go into the same counter as the real run.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<org.openjdk.evbelix.infra.results.S_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.S_Result> counter) {
            this.counter = counter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void runWith(int cnt, long[] garbage) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[cnt];
            org.openjdk.evbelix.infra.results.S_Result[] rs = new org.openjdk.evbelix.infra.results.S_Result[cnt];
            for (int i = 0; i < cnt; i++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest();
                rs[i] = new org.openjdk.evbelix.infra.results.S_Result();
                ss[i] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1_ = new EvbelixThread_ResourceCheck_actor1(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread t2_ = new EvbelixThread_ResourceCheck_actor2(ss, rs, cnt);
            t1_.start();
            t2_.start();
            // An interrupted join skips that thread's result and purge, but the trial still goes
            // on to record results and timings.
            try {
                t1_.join();
                garbage[0] += t1_.result();
                t1_.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t2_.join();
                garbage[0] += t2_.result();
                t2_.purge();
            } catch (InterruptedException e) {
                // continue
            }
            // Results are recorded only after both joins have been tried, so each rs[i] has had
            // both actors applied unless a join was interrupted.
            for (int i = 0; i < cnt; i++) {
                counter.record(rs[i], 1L);
            }
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            garbage[0] += (a2 - a1);
            garbage[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter) throws Throwable
    {
        // The config owns the sizing decision; this method only supplies the estimator that
        // adjustStrideCount calls with its candidate counts.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.S_Result>> internalRun() {
        // Total pairs per pass; for example strideSize 10 and strideCount 5 give 50 pairs, walked
        // as five strides of 10.
        int size = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[size];
            org.openjdk.evbelix.infra.results.S_Result[] rs = new org.openjdk.evbelix.infra.results.S_Result[size];
            for (int i = 0; i < size; i++) {
                ss[i] = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest();
                rs[i] = new org.openjdk.evbelix.infra.results.S_Result();
            }
            // The first barrier is built with stopping false and two parties, so at least one full
            // pass runs before any thread can return.
            workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
            // Reset before the threads start so every WorkerSync built during the timed window
            // carries false.
            control.stopping = false;
            if (config.localAffinity) {
                try {
                    // A failed bind is ignored; the run goes on without local affinity.
                    AffinitySupport.tryBind();
                } catch (Exception ex) {
                    // continue
                }
            }
            ArrayList<CounterThread<org.openjdk.evbelix.infra.results.S_Result>> threads = new ArrayList<>(2);
            threads.add(new EvbelixThread_actor1(ss, rs, null));
            threads.add(new EvbelixThread_actor2(ss, rs, null));
            for (CounterThread<org.openjdk.evbelix.infra.results.S_Result> t : threads) {
                t.start();
            }
            // With time <= 0 stopping is set right away: pass one runs under the initial false
            // barrier, its replacement is built with true, and both threads return after pass two.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException ex) {
                    // continue
                }
            }
            control.stopping = true;
        // Returns the threads while they may still be running; the stopping flag set above ends
        // them after their current pass.
        return threads;
    }

    /**
     * Records the results of thread tnum's half of the arrays; with integer division and size 7,
     * tnum 0 gets indices 0 to 2 and tnum 1 gets 3 to 6, so odd sizes split without gap or
     * overlap.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.S_Result> counter, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest unused, int size, int tnum) {
        int start = tnum * size / 2;
        int end = (tnum + 1) * size / 2;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.S_Result r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Same split as the final consume, but also puts a new ShortTest into each slot and clears
     * r.r1 so the next pass starts from fresh state; record is called before r1 is cleared.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.S_Result> counter, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest unused, int size, int tnum) {
        int start = tnum * size / 2;
        int end = (tnum + 1) * size / 2;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.S_Result r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = ss[c];
            ss[c] = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest();
            counter.record(r, 1L);
            r.r1 = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.S_Result> {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.t = t;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes: run every stride with a checkpoint after each, then either do the
         * final tally and return, or tally, reinitialize and take part in swapping the barrier.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> evbelix_iteration_actor1() {
                        int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // actor1 binds to slot 0 of the affinity map and actor2 to slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so every checkpoint and the stopping test in this pass use
                // the same barrier, even if the other thread installs a new one meanwhile.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint grows by the party count each stride, so with strideCount 3
                    // the thread waits at 2, 4 and 6 within a pass.
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                // stopping belongs to this pass's barrier and was copied from control.stopping
                // when the barrier was built, so both threads take the same branch for the pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                    // Only a thread whose tryStartUpdate returns true builds the next barrier,
                    // copying the current control.stopping into it; postUpdate is called either
                    // way.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Applies actor1 to instances start through end minus one; its result objects are left to
         * actor2.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss = this.ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }

    @SuppressWarnings("unchecked")
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.S_Result> {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.t = t;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> evbelix_iteration_actor2() {
                        int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map, the partner of actor1's slot 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // tnum 1 selects the half from size/2 to size, so each result is recorded by
                    // exactly one thread.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Passes rs[c] together with ss[c], keeping the pairing built in internalRun and renewed
         * by the reinit step.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest[] ss = this.ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.volatiles.ShortTest s = ss[c];
                org.openjdk.evbelix.infra.results.S_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }

}
