/*
 * Runs a two-thread concurrency test on CompareAndSetInt: one thread calls actor1 and the other
 * calls actor2 on the same instances, then arbiter1 fills each ZZI_Result and the outcome is
 * tallied in a Counter. sanityCheck first runs one instance end to end and then lets the config
 * tune the stride count through a resource estimator. internalRun allocates strideSize *
 * strideCount instance/result pairs and starts two CounterThreads that sweep the whole array in
 * strides, calling a checkpoint after each stride. After every full pass each thread records and
 * resets its own half of the array. A shared WorkerSync, replaced after each pass, carries the
 * stop flag that internalRun raises once config.time milliseconds have passed.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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

public final class CompareAndSetInt_evbelix extends Runner<ZZI_Result> {

    /**
     * Replaced after every pass by whichever actor wins tryStartUpdate; volatile so the other
     * actor's next read of the field sees the new object.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Used only by the API sanity check; the field t is stored and cleared but internalRun only
     * uses s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs one instance once, with the actors on two threads, so errors in the API surface before
     * any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
        CompareAndSetInt casi = new CompareAndSetInt();
        ZZI_Result r = new ZZI_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, casi, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, casi, r);

        a1.start();
        a2.start();

        // The first actor to fail has its throwable rethrown here, and the check stops at that
        // point.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();

        // Runs only after both joins, so arbiter1 sees everything both actors wrote.
        casi.arbiter1(r);

        counter.record(r, 1);
    }

    /**
     * Allocation probe: returns the change in AllocProfileSupport.getAllocatedBytes across one
     * sweep of actor1 over all entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The baseline is taken inside the thread, so the delta spans only the actor loop and
            // not the setup of the arrays.
            long baseline = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - baseline;
        }

        private void evbelix_check_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long baseline = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - baseline;
        }

        private void evbelix_check_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Handed to config.adjustStrideCount, which calls runWith with trial stride counts and reads
     * the totals back out of ns.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideCount, long[] ns) {
            // ns[0] accumulates allocated bytes, ns[1] elapsed nanoseconds
            long tStart = System.nanoTime();
            long allocatedStart = AllocProfileSupport.getAllocatedBytes();
            CompareAndSetInt[] ss = new CompareAndSetInt[strideCount];
            ZZI_Result[] rs = new ZZI_Result[strideCount];
            for (int c = 0; c < strideCount; c++) {
                CompareAndSetInt s = new CompareAndSetInt();
                ZZI_Result r = new ZZI_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
            a1.start();
            a2.start();
            // If the join is interrupted, this actor's allocation result is not added to ns[0] and
            // it is not purged.
            try { a1.join(); ns[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}
            try { a2.join(); ns[0] += a2.result(); a2.purge(); } catch (InterruptedException e) {}
            // Arbitration and recording happen only after both actors are joined; each of the
            // strideCount results is recorded once.
            for (int c = 0; c < strideCount; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < strideCount; c++) {
                counter.record(rs[c], 1);
            }
            long tEnd = System.nanoTime();
            long allocatedEnd = AllocProfileSupport.getAllocatedBytes();
            ns[0] += allocatedEnd - allocatedStart;
            ns[1] += tEnd - tStart;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {

        // Total pairs per pass: for example strideSize 100 and strideCount 10 give 1000 instances,
        // swept by each actor in 10 strides.
        int strideCount = config.strideSize * config.strideCount;

        CompareAndSetInt[] ss = new CompareAndSetInt[strideCount];
        ZZI_Result[] rs = new ZZI_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
            CompareAndSetInt test = new CompareAndSetInt();
            ZZI_Result r = new ZZI_Result();
            ss[c] = test;
            rs[c] = r;
        }

        // The first sync is always built with stopping false, so each actor makes at least one
        // reset pass before a later sync can carry the stop flag.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start; a new WorkerSync copies this value when an actor
        // replaces the shared sync.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                 // do nothing
            }
        }

        // Passes null for test; the actor loops pass null down to the consume methods as well.
        ArrayList<CounterThread<ZZI_Result>> result = new ArrayList<>(2);
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZZI_Result> t : result) {
            t.start();
        }

        // With time zero or less, the flag is raised right after the threads start, yet each actor
        // still completes at least two passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // The threads are returned while still running; each ends on its own after a pass whose
        // sync has stopping set.
        return result;
    }

    /**
     * Final pass for one actor: arbitrates and records its half without reinitialising, since no
     * further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter,
            CompareAndSetInt[] ss, ZZI_Result[] rs, 
            CompareAndSetInt test,
            int strideCount, int mod) {

        // mod 0 takes [0, n/2) and mod 1 takes [n/2, n); with n = 5 that is indices 0–1 and 2–4,
        // so every index is covered exactly once.
        int start = mod * strideCount / 2;
        int end = (mod + 1) * strideCount / 2;

        for (int c = start; c < end; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            
            counter.record(r, 1);
        }

    }

    /**
     * Between passes: arbitrates and records one half, then gives each slot a fresh
     * CompareAndSetInt and zeroes its result so the next pass starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> counter,
            CompareAndSetInt[] ss, ZZI_Result[] rs,
            CompareAndSetInt test,
            int strideCount, int mod) {

        // Uses the same half-split as evbelix_ni_consume_final, so the two actors never touch
        // each other's entries.
        int start = mod * strideCount / 2;
        int end = (mod + 1) * strideCount / 2;

        for (int c = start; c < end; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            // The arbiter has already read the old instance, so replacing it here loses nothing.
            ss[c] = new CompareAndSetInt();
            
            // Must come before the reset below; otherwise the counter would only ever see false,
            // false, 0.
            counter.record(r, 1);
            
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }

    }

    /**
     * Inner class so it can read the enclosing config, control and the shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {

        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            final int strideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<ZZI_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor1 is pinned to the first entry of the affinity map, and actor2 to the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every checkpoint, the stopping test and postUpdate in
                // this pass use the same object even after the other actor installs a new one.
                WorkerSync workerSync = CompareAndSetInt_evbelix.this.workerSync;

                int checks = 0;
                for (int c = 0; c < strideCount; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The argument grows by 2 per stride: 2, 4, …, 20 for 10 strides.
                    workerSync.awaitCheckpoint(checks += 2);
                }

                // Tests the sync captured at the start of this pass, not control.stopping
                // directly, so both actors see the same value for the same pass.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs,
                            null,
                            strideCount, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs,
                        null,
                        strideCount, 0);

                // Only the actor for which tryStartUpdate returns true builds the next sync; both
                // then call postUpdate on the old one.
                if (workerSync.tryStartUpdate()) {
                    CompareAndSetInt_evbelix.this.workerSync = new WorkerSync(control.stopping,
                            2,
                            config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor1(int c0, int c1) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = c0; c < c1; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];

                // easy volatile
                int ev = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    } // end of class-actor1

    /**
     * Mirror of actor1 with actor2 calls, affinity slot 1 and the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {

        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            final int strideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<ZZI_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Uses the second affinity-map entry, so the two actors can run on different CPUs.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = CompareAndSetInt_evbelix.this.workerSync;

                int checks = 0;
                for (int c = 0; c < strideCount; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    workerSync.awaitCheckpoint(checks += 2);
                }

                // As in actor1, this tests the sync captured at the start of the pass, so both
                // actors stop after the same pass.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs,
                            null,
                            strideCount, 1);
                    break;
                }
                // mod 1 limits this actor's arbitration and reset to the upper half, which is
                // disjoint from actor1's.
                evbelix_consume_reinit(counter, ss, rs,
                        null,
                        strideCount, 1);

                // Whichever actor wins installs the replacement; the one that loses keeps using
                // its captured copy until the next pass.
                if (workerSync.tryStartUpdate()) {
                    CompareAndSetInt_evbelix.this.workerSync = new WorkerSync(control.stopping,
                            2,
                            config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int c0, int c1) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = c0; c < c1; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];

                // easy volatile
                int ev = r.evbelix_trap;
                // Runs on every entry, including the half that actor1 later arbitrates.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    } // end of class-actor2

}
