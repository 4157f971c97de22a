/*
 * Runs a four-actor concurrency test for S1_L2__S1_L2__S2__S2_Test and tallies the four-value
 * outcomes in Counter objects. sanityCheck first runs each actor once on one shared instance, then
 * lets the config adjust its stride count through an estimator that times full rounds and measures
 * their allocation. internalRun allocates one test instance and one result per slot, starts four
 * CounterThreads that sweep the slots in strides gated by the shared volatile WorkerSync, sleeps
 * for the configured time, and then raises the stop flag. At the end of each round, each worker
 * runs arbiter on its own quarter of the slots and records the outcomes. Unless stopping, it then
 * resets those slots for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class S1_L2__S1_L2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Workers copy this into a local at the top of each round, so a round always finishes on the
     * object it started with. At a round end it is replaced by the worker for which tryStartUpdate
     * returns true. Being volatile, the new object is visible to the other three workers.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first and rethrows any actor failure. Only then does the resource check
     * let the config adjust the stride count using the estimator.
     */
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared result. The API check passes null for t, so only s and r
     * are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        LLLL_Result r;
    
        public EvbelixThread_APICheck_actor1(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, LLLL_Result r) {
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
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        LLLL_Result r;
    
        public EvbelixThread_APICheck_actor2(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, LLLL_Result r) {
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
     * actor3 takes no result argument, so r is held here only to be dropped by purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        LLLL_Result r;
    
        public EvbelixThread_APICheck_actor3(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            s.actor3();
        }
    
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Like actor3, actor4 runs without a result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        LLLL_Result r;
    
        public EvbelixThread_APICheck_actor4(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            s.actor4();
        }
    
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * All four actors act on one instance and one result, so their effects interleave. arbiter
     * sees the combined outcome only after every thread has been joined.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1_L2__S1_L2__S2__S2_Test s = new S1_L2__S1_L2__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
    
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
 
        // Joins happen in actor order. If t1 failed, its throwable is rethrown before t2 to t4 are
        // joined or purged, so a later failure is reported only when the earlier threads
        // succeeded.
        t1.join();
        if (t1.throwable() != null)
            throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null)
            throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null)
            throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null)
            throw t4.throwable();
        t4.purge();
 
        // Reached only when no thread threw. The single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Sweeps all size slots with actor1 and returns the difference in the byte count reported by
     * AllocProfileSupport, taken before and after the sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
 
        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Subtracting the starting reading leaves only what was counted during the sweep.
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        /**
         * Slot c pairs ss[c] with rs[c], so both arrays need at least size entries.
         */
        private void evbelix_check_actor1(S1_L2__S1_L2__S2__S2_Test ss[], LLLL_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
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
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
 
        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        private void evbelix_check_actor2(S1_L2__S1_L2__S2__S2_Test ss[], LLLL_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
 
        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        /**
         * actor3 uses no result, so rs is not read during the sweep.
         */
        private void evbelix_check_actor3(S1_L2__S1_L2__S2__S2_Test ss[], LLLL_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
 
        public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        /**
         * As with actor3, only the test instances are touched.
         */
        private void evbelix_check_actor4(S1_L2__S1_L2__S2__S2_Test ss[], LLLL_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Gives the config a way to time and measure one full round at a trial size. Outcomes are
     * recorded into the real counter, so trial rounds also add to the tally.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res[0] (bytes) and res[1] (nanoseconds) rather than overwriting them, so a
         * caller can sum several runs. Example: with size 1000, it builds 1000 instance/result
         * pairs, runs all four actors over them, and records 1000 outcomes.
         */
        @Override
        public void runWith(int size, long[] res) {
            long start = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            
            S1_L2__S1_L2__S2__S2_Test s[] = new S1_L2__S1_L2__S2__S2_Test[size];
            LLLL_Result r[] = new LLLL_Result[size];
            // Each slot gets a fresh instance and result, so actors never see values left over
            // from an earlier slot.
            for (int c = 0; c < size; c++) {
                S1_L2__S1_L2__S2__S2_Test _s = new S1_L2__S1_L2__S2__S2_Test();
                LLLL_Result _r = new LLLL_Result();
                r[c] = _r;
                s[c] = _s;
            }
    
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(s, r, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(s, r, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(s, r, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(s, r, size);
    
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's result is not added and it is not purged.
            // The remaining threads are still joined.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after every actor thread has been joined, so each result
            // reflects all four actors for its slot.
            for (int c = 0; c < size; c++) {
                s[c].arbiter(r[c]);
            }

            for (int v = 0; v < size; v++) {
                counter.record(r[v], 1);
            }

            // The elapsed time covers allocation, the actor threads, arbitration and recording.
            // The outer allocation delta is added to res[0] on top of the per-thread sums.
            long stop = System.nanoTime();
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            res[0] += alloc;
            res[1] += (stop - start);
        }
    }
 
    /**
     * The estimator records into the same counter passed to sanityCheck.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
 
        // Example: strideSize 4 and strideCount 3 give 12 slots, swept as three strides of 4 per
        // round.
        int totalStrideCount = config.strideSize * config.strideCount;
        S1_L2__S1_L2__S2__S2_Test[] ss = new S1_L2__S1_L2__S2__S2_Test[totalStrideCount];
        LLLL_Result[] rs = new LLLL_Result[totalStrideCount];
        for (int c = 0; c < totalStrideCount; c++) {
            ss[c] = new S1_L2__S1_L2__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // Created before any worker starts, with stopping false and 4 parties, because each worker
        // reads this field at the top of its first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
 
        // Cleared before the workers start, so a WorkerSync built at an early round end copies
        // false.
        control.stopping = false;
 
        // A bind failure is swallowed here. Each worker binds separately later when localAffinity
        // is set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort.
            }
        }
    
        // Each worker class uses a fixed id: 0 to 3 for its affinity map entry and for its quarter
        // in the consume methods. Every worker gets the same ss and rs arrays.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
 
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }
  
        // A time of 0 or less skips the sleep entirely. An interrupted sleep goes straight on to
        // raising the stop flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Proceed to stopping.
            }
        }
    
        // Workers do not read this flag directly. It reaches them only through the next WorkerSync
        // built at a round end, which copies control.stopping.
        control.stopping = true;
        // Returns the started threads without joining them. Each thread produces its own Counter.
        return threads;
    }
 
    /**
     * Quarter bounds use integer division. Example: with totalStrideCount 10, ids 0, 1, 2, 3 get
     * slots 0–2, 2–5, 5–7 and 7–10 (end exclusive). The bounds never decrease, so the quarters
     * cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2__S2_Test test, int totalStrideCount, int id) {
        int strideFrom = totalStrideCount * id / 4;
        int strideTo = totalStrideCount * (id + 1) / 4;
        // Slots are judged and recorded but not reset, since no further round follows.
        for (int c = strideFrom; c < strideTo; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
 
    /**
     * Uses the same quarter bounds as the final consume, so the four workers never touch the same
     * slot while resetting.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2__S2_Test test, int totalStrideCount, int id) {
        int strideFrom = totalStrideCount * id / 4;
        int strideTo = totalStrideCount * (id + 1) / 4;
        for (int c = strideFrom; c < strideTo; c++) {
            LLLL_Result r = rs[c];
            S1_L2__S1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // Cleared only after arbiter has read the instance, so the next round starts from null
            // fields.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // Cleared after record, so the tally holds this round's values and the next round's
            // actors start with null results.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }
 
    /**
     * One of four workers. Each repeats rounds of strided sweeps over the shared arrays until a
     * round's WorkerSync reports stopping, and returns its own counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps every slot, then consumes quarter 0 and either exits or resets that
         * quarter and hands over to the next WorkerSync. postUpdate is called at the end of each
         * non-final round, after any replacement has been published.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int claimStrideCount = config.strideSize;
 
            final Counter<LLLL_Result> counter = new Counter<>();
 
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
    
            while (true) {
                // Control part:
                WorkerSync myWorkerSync = workerSync;
                // Counts completed strides times 4 workers. Example: with strideCount 3, the
                // awaits use 4, 8 and 12. The count restarts at 0 each round, matching the fresh
                // WorkerSync.
                int wsCheckpoint = 0;
    
                // Main loop:
                for (int c = 0; c < totalStrideCount; c += claimStrideCount) {
                    // totalStrideCount is a whole multiple of claimStrideCount, so the last stride
                    // ends exactly at the array end.
                    evbelix_stride_actor1(c, c + claimStrideCount);
 
                    // Advertise we are done with this one
                    wsCheckpoint += 4;
                    // Passing the cumulative count is what lets the four workers advance through
                    // the strides in step on this round's WorkerSync.
                    myWorkerSync.awaitCheckpoint(wsCheckpoint);
                }
    
                // Checked only after the full sweep, so a stopping round still runs every stride
                // before recording.
                if (myWorkerSync.stopping) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 0);
                    break;
                }
    
                // The reset comes before the update step, so this quarter is ready before the next
                // round can begin.
                S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 0);
 
                // Initiate next update, if needed
                if (myWorkerSync.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate returns true publishes the next
                    // WorkerSync. It copies control.stopping, which is how the stop raised by
                    // internalRun reaches the workers.
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
 
                // Completing
                myWorkerSync.postUpdate();
            }
    
            return counter;
        }

        /**
         * Runs actor1 on slots from (inclusive) to (exclusive) of the shared arrays.
         */
        private void evbelix_stride_actor1(int from, int to)
        {
            // The fields are copied to locals once, so the loop does not reread them on every
            // slot.
            S1_L2__S1_L2__S2__S2_Test[] _ss = ss;
            LLLL_Result[] _rs = rs;
    
            for (int c = from; c < to; c++) {
                S1_L2__S1_L2__S2__S2_Test s = _ss[c];
                LLLL_Result r = _rs[c];
    
                // Read the trap field before running the actor.
                int trap = r.evbelix_trap;
    
                // The result for slot c is written by actor1 and read later by arbiter in
                // whichever worker owns that quarter.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
 
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, using affinity entry 1 and quarter 1.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int claimStrideCount = config.strideSize;
 
            final Counter<LLLL_Result> counter = new Counter<>();
 
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
    
            while (true) {
                // Control part:
                WorkerSync myWorkerSync = workerSync;
                int wsCheckpoint = 0;
    
                // Main loop:
                for (int c = 0; c < totalStrideCount; c += claimStrideCount) {
                    evbelix_stride_actor2(c, c + claimStrideCount);
 
                    // Advertise we are done with this one
                    wsCheckpoint += 4;
                    myWorkerSync.awaitCheckpoint(wsCheckpoint);
                }
    
                if (myWorkerSync.stopping) {
                    // Quarter 1 of the slots is judged and recorded on the stopping round.
                    S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 1);
                    break;
                }
    
                S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 1);
 
                // Initiate next update, if needed
                if (myWorkerSync.tryStartUpdate()) {
                    // Any of the four workers may be the one that publishes the next WorkerSync.
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
 
                // Completing
                myWorkerSync.postUpdate();
            }
    
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to)
        {
            S1_L2__S1_L2__S2__S2_Test[] _ss = ss;
            LLLL_Result[] _rs = rs;
    
            for (int c = from; c < to; c++) {
                S1_L2__S1_L2__S2__S2_Test s = _ss[c];
                LLLL_Result r = _rs[c];
    
                // Read the trap field before running the actor.
                int trap = r.evbelix_trap;
    
                s.actor2(r);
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
     * Runs actor3, which takes no result. It still consumes quarter 2 of the results at each round
     * end.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure, using affinity entry 2 and quarter 2.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int claimStrideCount = config.strideSize;
 
            final Counter<LLLL_Result> counter = new Counter<>();
 
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
    
            while (true) {
                // Control part:
                WorkerSync myWorkerSync = workerSync;
                int wsCheckpoint = 0;
    
                // Main loop:
                for (int c = 0; c < totalStrideCount; c += claimStrideCount) {
                    evbelix_stride_actor3(c, c + claimStrideCount);
 
                    // Advertise we are done with this one
                    wsCheckpoint += 4;
                    myWorkerSync.awaitCheckpoint(wsCheckpoint);
                }
    
                if (myWorkerSync.stopping) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 2);
                    break;
                }
    
                S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 2);
 
                // Initiate next update, if needed
                if (myWorkerSync.tryStartUpdate()) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
 
                // Completing
                myWorkerSync.postUpdate();
            }
    
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to)
        {
            S1_L2__S1_L2__S2__S2_Test[] _ss = ss;
            LLLL_Result[] _rs = rs;
    
            for (int c = from; c < to; c++) {
                // Only the test instance is touched; the results are read later by arbiter.
                _ss[c].actor3();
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
     * Runs actor4 without a result and consumes quarter 3 at each round end.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L2__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure, using affinity entry 3 and quarter 3.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int claimStrideCount = config.strideSize;
 
            final Counter<LLLL_Result> counter = new Counter<>();
 
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
    
            while (true) {
                // Control part:
                WorkerSync myWorkerSync = workerSync;
                int wsCheckpoint = 0;
    
                // Main loop:
                for (int c = 0; c < totalStrideCount; c += claimStrideCount) {
                    evbelix_stride_actor4(c, c + claimStrideCount);
 
                    // Advertise we are done with this one
                    wsCheckpoint += 4;
                    myWorkerSync.awaitCheckpoint(wsCheckpoint);
                }
    
                if (myWorkerSync.stopping) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 3);
                    break;
                }
    
                S1_L2__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 3);
 
                // Initiate next update, if needed
                if (myWorkerSync.tryStartUpdate()) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
 
                // Completing
                myWorkerSync.postUpdate();
            }
    
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to)
        {
            S1_L2__S1_L2__S2__S2_Test[] _ss = ss;
            LLLL_Result[] _rs = rs;
    
            for (int c = from; c < to; c++) {
                // As with actor3, results are left for arbiter in the consume step.
                _ss[c].actor4();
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
