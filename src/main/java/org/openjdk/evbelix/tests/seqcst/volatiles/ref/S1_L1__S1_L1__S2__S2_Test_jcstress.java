/*
 * Runs a four-actor concurrency test over instances of S1_L1__S1_L1__S2__S2_Test and collects
 * LLLL_Result outcomes into counters. sanityCheck first runs each actor once, on its own thread,
 * against one shared instance, and then hands the config a resource estimator that times a batch
 * run and measures its allocation. internalRun then starts four long-lived worker threads over
 * shared arrays of strideSize*strideCount instances and sets the stop flag after config.time
 * milliseconds. Workers walk the arrays in strides and meet at checkpoints of the shared volatile
 * workerSync. After each pass, each worker judges and records its own quarter of the slots with
 * arbiter, then either resets them for another pass or finishes.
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

/**
 * Every counter and thread here is typed on LLLL_Result. The literal 4 used for seqCount steps,
 * WorkerSync party counts and the slice arithmetic must match the four actor threads.
 */
public final class S1_L1__S1_L1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by internalRun and all four workers. Each worker reads it once per pass, and one
     * actor may swap in a new instance at the end of a pass; volatile makes that replacement
     * visible to the other workers at their next read.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first. If any actor or the arbiter throws, the exception leaves
        // sanityCheck and the resource estimator is never run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /* ============================== APIs checks ============================== */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs on its own thread against the single instance and result supplied by
            // evbelix_sanityCheck_API.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Cleared after the join, so the finished thread no longer holds the instance or the
            // result.
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Same shared instance and result as the other three API-check threads.
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is called without the result object.
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor4 is called without the result object.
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
     * One fresh instance and one result are shared by all four actors for a single run. The
     * outcome is recorded with weight 1 into the same counter that the resource check later fills.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1_L1__S1_L1__S2__S2_Test s = new S1_L1__S1_L1__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();

        // Call testing methods
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors may overlap on the shared
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order. The first thread, in that order, with a stored throwable
        // has it rethrown; any later threads are then neither joined nor purged.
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // Call arbiter
        s.arbiter(r);

        // Record to the counter
        counter.record(r, 1);
    }

    /* =========================== Resource checks =========================== */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * ss and rs are index-aligned: rs[i] is the result slot for ss[i].
         */
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // The allocation counter is read before and after the actor loop, and the difference
            // in bytes is returned as this thread's result.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            // count must not exceed the length of either array. Slots are visited in ascending
            // index order.
            for (int i = 0; i < count; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            // Only the array references are dropped; count is kept.
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                // Same arrays and index order as the actor1 resource thread.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                // actor3 takes no result slot, so rs is not read in this loop.
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                // Like actor3, actor4 is called without a result slot.
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }


    /**
     * Runs count fresh instances through all four actors, the arbiter and the counter. It adds
     * allocated bytes to extras[0] and elapsed nanoseconds to extras[1], so extras needs at least
     * two slots and is added to, not overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * This is the counter sanityCheck received, so each estimator run adds its outcomes to it.
         */
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @SuppressWarnings("all")
        @Override
        public void runWith(int count, long[] extras) {
            // start the timer as close to the consumption as possible
            long currentTime = System.nanoTime();
            // The allocation baseline is taken right after the clock, so the measured window
            // covers all the setup below.
            long currentAlloc = AllocProfileSupport.getAllocatedBytes();

            // Instances and results are built inside the measured window, so their construction
            // counts toward time and allocation. With count 0 the arrays are empty and each actor
            // thread loops zero times.
            S1_L1__S1_L1__S2__S2_Test[] ss = new S1_L1__S1_L1__S2__S2_Test[count];
            LLLL_Result[] rs = new LLLL_Result[count];

            for (int i = 0; i < count; i++) {
                S1_L1__S1_L1__S2__S2_Test s = new S1_L1__S1_L1__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();

                rs[i] = r;
                ss[i] = s;
            }

            // All four threads receive the same arrays and count, so every actor touches every
            // slot.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's result is not added and it is not purged;
            // execution continues with the next join.
            try {
                t1.join();
                extras[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }
            try {
                t2.join();
                extras[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }
            try {
                t3.join();
                extras[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }
            try {
                t4.join();
                extras[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }


            // Run the arbiter on all intermediate results
            for (int t = 0; t < count; t++) {
                // Runs only after all four joins have returned or been interrupted, then judges
                // every slot in index order.
                ss[t].arbiter(rs[t]);
            }

            // Record all results to the counter
            Counter<LLLL_Result> localCounter = counter;
            {
                for (int t = 0; t < count; t++) {
                    // Weight 1 per slot, so one call records exactly count outcomes.
                    localCounter.record(rs[t], 1);
                }
            }

            // stop the timer and record the allocation
            long newTime = System.nanoTime();
            long newAlloc = AllocProfileSupport.getAllocatedBytes();
            // This thread's own allocation is added on top of the per-actor amounts already summed
            // above. It covers the arrays, instances, results, arbiter calls and recording.
            extras[0] += (newAlloc - currentAlloc);
            // Elapsed time spans setup, the threaded run, the arbiter and recording. Example: a
            // start of 1000 ns and an end of 51000 ns add 50000 to extras[1].
            extras[1] += (newTime - currentTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        // How often runWith is called, and with which count, is decided inside
        // config.adjustStrideCount; this method only supplies the estimator bound to counter.
        config.adjustStrideCount(est);
    }

    /* ============================= Running test ============================= */

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Must match the four worker threads added below and the literal 4 used inside the workers
        // and the consume methods.
        int actorCount = 4;

        // Initialize test instances
        S1_L1__S1_L1__S2__S2_Test[] ss = new S1_L1__S1_L1__S2__S2_Test[config.strideSize * config.strideCount];
        // ss and rs have the same length. Example: strideSize 5 and strideCount 4 give 20 slots,
        // which each worker walks as strides [0,5), [5,10), [10,15) and [15,20).
        LLLL_Result[] rs = new LLLL_Result[config.strideSize * config.strideCount];
        for (int t = 0; t < ss.length; t++) {
            S1_L1__S1_L1__S2__S2_Test s = new S1_L1__S1_L1__S2__S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[t] = s;
            rs[t] = r;
        }

        // Initialize workers sync object
        workerSync = new WorkerSync(false, actorCount, config.spinLoopStyle);

        // Cleared before the workers start. A worker copies its value into each WorkerSync it
        // creates at the end of a pass. The first WorkerSync is built with stopping false, so
        // every worker completes at least one pass and one reinit.
        control.stopping = false;

        // Binding failures here are swallowed. Each worker calls AffinitySupport.bind itself,
        // without a catch.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is optional
            }
        }
        // Actors
        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(actorCount);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        // Run the set of threads
        for (CounterThread<LLLL_Result> thread : list) {
            thread.start();
        }

        // If time is 0 or less, the stop flag is set right after start. Even then, each worker
        // runs at least two full passes: one under the initial sync and a final one.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do here
            }
        }
        // Workers do not read this flag directly. It takes effect when a worker next builds a
        // WorkerSync at the end of a pass; every worker then runs one more full pass, records its
        // quarter and exits.
        control.stopping = true;
        return list;
    }

    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1_L1__S1_L1__S2__S2_Test[] ss,
    		LLLL_Result[] rs, S1_L1__S1_L1__S2__S2_Test s, int length, int index) {
        // Integer slices assigned by index. For length 10: index 0 gets [0,2), 1 gets [2,5), 2
        // gets [5,7) and 3 gets [7,10). Each end equals the next start, and index 3 ends at
        // length, so every slot is handled exactly once.
        int start = index * length / 4;
        int end = (index + 1) * length / 4;

        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            // On the final pass, slots are judged and recorded but not reset, since no further
            // pass reuses them.
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1_L1__S1_L1__S2__S2_Test[] ss,
    		LLLL_Result[] rs, S1_L1__S1_L1__S2__S2_Test s, int length, int index) {
        // Same slice arithmetic as evbelix_ni_consume_final, so the four actors together cover
        // every slot exactly once.
        int start = index * length / 4;
        int end = (index + 1) * length / 4;

        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            S1_L1__S1_L1__S2__S2_Test t = ss[i];
            // The arbiter runs before any field of the slot is cleared.
            t.arbiter(r);


// The instance fields are reset to null before the next pass reuses this instance.
ss[i].x1 = null;
ss[i].x2 = null;
            // Recorded before r1..r4 are cleared, so the counter is handed the values this pass
            // produced.
            counter.record(r, 1);
// The result fields are cleared so the next pass fills a reused object.
r.r1 = null;
r.r2 = null;
r.r3 = null;
r.r4 = null;
        }
    }

    /*
     * Worker threads
     */

    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // actorPos 0 selects the first quarter in the consume methods. Affinity entry 0 is
            // looked up separately below.
            final int actorPos = 0;

            // Because totalLength is strideSize*strideCount, the last stride ends exactly at the
            // array end.
            int totalLength = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int seqCount;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Bound once, before the loop; localAffinityMap needs at least four entries across
                // the four workers.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass. A replacement published during the pass is picked up only at
                // the next loop start.
                WorkerSync sync = workerSync;

                // Run all strides, syncing with other actors after each one
                seqCount = 0;
                // With strideCount 3, the checkpoints passed in one pass are 4, 8 and 12.
                for (int c = 0; c < totalLength; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    seqCount += 4;
                    // seqCount steps by 4, the party count given to WorkerSync, once per stride.
                    sync.awaitCheckpoint(seqCount);
                }

                // Check if we want to stop
                if (sync.stopping) {
                    // Final pass: this actor's quarter is judged and recorded without reset, then
                    // the loop ends and the counter is returned.
                    S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalLength, actorPos);
                    break;
                }

                // This actor's quarter is judged, recorded and reset before the update step, so
                // the next pass reuses the same objects.
                S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalLength, actorPos);

                // Finishing this iteration, submit the update to main thread.
                if (sync.tryStartUpdate()) {
                    // Only the actor for which tryStartUpdate returns true builds the next
                    // WorkerSync, copying control.stopping at this moment.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every actor on the sync of the finished pass, including the actor that
                // replaced workerSync.
                sync.postUpdate();
            }
            // Holds only the outcomes this actor recorded from its own quarter, across all passes.
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            // Visits from up to, but not including, to. The evbelix_trap read precedes each actor1
            // call, and its value is discarded.
            for (int i = from; i < to; i++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[i];
                LLLL_Result r = rs[i];

                // prepare
                int ignore = r.evbelix_trap;

                // testing
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Purge the references
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            // actorPos 1 selects the second quarter and affinity entry 1. The rest of the loop
            // mirrors actor1's.
            final int actorPos = 1;

            int totalLength = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int seqCount;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                // Run all strides, syncing with other actors after each one
                seqCount = 0;
                for (int c = 0; c < totalLength; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    seqCount += 4;
                    sync.awaitCheckpoint(seqCount);
                }

                // Check if we want to stop
                if (sync.stopping) {
                    S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalLength, actorPos);
                    break;
                }

                S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalLength, actorPos);

                // Finishing this iteration, submit the update to main thread.
                if (sync.tryStartUpdate()) {
                    // Same single-winner replacement as in actor1. The new sync copies
                    // control.stopping at this moment.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            // Same traversal and discarded evbelix_trap read as actor1, followed by actor2(r).
            for (int i = from; i < to; i++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[i];
                LLLL_Result r = rs[i];

                // prepare
                int ignore = r.evbelix_trap;

                // testing
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            // Purge the references
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            // actorPos 2 selects the third quarter and affinity entry 2.
            final int actorPos = 2;

            int totalLength = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int seqCount;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                // Run all strides, syncing with other actors after each one
                seqCount = 0;
                for (int c = 0; c < totalLength; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    seqCount += 4;
                    sync.awaitCheckpoint(seqCount);
                }

                // Check if we want to stop
                if (sync.stopping) {
                    S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalLength, actorPos);
                    break;
                }

                S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalLength, actorPos);

                // Finishing this iteration, submit the update to main thread.
                if (sync.tryStartUpdate()) {
                    // Same single-winner replacement as in the other actors.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            // actor3 needs no result slot, so only ss is read.
            for (int i = from; i < to; i++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[i];

                // testing
                t.actor3();
            }
        }

        @Override
        public void purge() {
            // Purge the references
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            // actorPos 3 selects the last quarter, which ends at totalLength, and affinity entry
            // 3.
            final int actorPos = 3;

            int totalLength = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int seqCount;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                // Run all strides, syncing with other actors after each one
                seqCount = 0;
                for (int c = 0; c < totalLength; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    seqCount += 4;
                    sync.awaitCheckpoint(seqCount);
                }

                // Check if we want to stop
                if (sync.stopping) {
                    S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalLength, actorPos);
                    break;
                }

                S1_L1__S1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalLength, actorPos);

                // Finishing this iteration, submit the update to main thread.
                if (sync.tryStartUpdate()) {
                    // Same single-winner replacement as in the other actors.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            // Like actor3, only ss is read, because actor4 takes no result.
            for (int i = from; i < to; i++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[i];

                // testing
                t.actor4();
            }
        }

        @Override
        public void purge() {
            // Purge the references
            ss = null;
            // Clears the references, so a finished worker does not keep the shared arrays
            // reachable.
            rs = null;
            s = null;
        }
    }

}
