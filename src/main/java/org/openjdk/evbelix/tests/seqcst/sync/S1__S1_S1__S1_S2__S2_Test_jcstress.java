/*
 * Runs a four-actor concurrency test over many instances of S1__S1_S1__S1_S2__S2_Test: threads
 * call actor1 to actor4 on the same instances, then arbiter fills one II_Result per instance and
 * each result is tallied in a Counter. sanityCheck first runs one instance end to end, then hands
 * a resource estimator to the config for sizing the stride count. internalRun builds the shared
 * instance and result arrays, starts four CounterThreads, sleeps for the configured time and
 * raises control.stopping. Each actor walks the arrays stride by stride, passing a shared
 * WorkerSync checkpoint after each stride, then consumes and resets its quarter of the instances.
 * One actor per round installs a fresh WorkerSync, and a round whose sync reports stopping ends
 * the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class S1__S1_S1__S1_S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {

    /**
     * Written by internalRun and by whichever actor wins tryStartUpdate, and read by all four
     * actors at the start of every round; volatile makes a replaced sync visible to the other
     * actor threads.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        // The API check runs first; any Throwable it raises propagates out of sanityCheck, so the
        // resource check is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 exactly once on the single instance shared by all four API-check threads.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops this thread's references to the test instance and result once the caller has
         * joined it.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, II_Result r) {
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
     * Runs a single instance through all four actors concurrently and then arbiter, so an
     * exception from any actor or the arbiter surfaces before the timed run.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        S1__S1_S1__S1_S2__S2_Test s = new S1__S1_S1__S1_S2__S2_Test();
        II_Result r = new II_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so the actor calls can overlap on the one
        // instance s.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order; if an earlier thread stored a Throwable, it is rethrown
        // before the later threads are joined or purged.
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

        // arbiter runs only after all four joins, so it sees every actor's effect on s; the one
        // result is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 on every instance in turn and returns the bytes AllocProfileSupport reports as
     * allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Benchmark:
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            // Benchmark:
            long after = AllocProfileSupport.getAllocatedBytes();
            // The result is the difference of the two readings, so 0 means no allocation was seen
            // during the actor loop.
            return after - before;
        }

        /**
         * size is the length of both arrays built by runWith, so the index never runs past them.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * size is kept because it is a primitive; only the array references are cleared.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor2; its byte count is added to the same
     * results slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Benchmark:
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            // Benchmark:
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Benchmark:
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            // Benchmark:
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor4, the last of the four whose counts are
     * summed.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Benchmark:
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            // Benchmark:
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Measures, for a given number of instances, the allocation and elapsed time of one full pass,
     * and records every resulting II_Result into the counter it was built with.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<II_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to results instead of overwriting them: results[0] accumulates allocated bytes and
         * results[1] accumulates nanoseconds.
         */
        @Override
        public void runWith(int size, long[] results) {
            // Benchmark:
            long before = System.nanoTime();
            long allocBefore = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and one fresh result per index, built inside the timed and
            // allocation-measured window.
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test();
                II_Result r =  new II_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // Every thread receives the same arrays, so each instance is hit by all four actors.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation count is not added and it is not
            // purged; the remaining joins still run.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbitration waits until all four joins have returned, so each result reflects all
            // four actor calls on its instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every instance contributes exactly one record, so the counter gains size samples per
            // call.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // Benchmark:
            long after = System.nanoTime();
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // results[0] receives both the per-thread actor deltas above and this whole-pass
            // delta; results[1] receives wall time from before allocating the arrays to after
            // recording.
            results[0] += (allocAfter - allocBefore);
            results[1] += (after - before);
        }
    };

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        // The estimator is only handed over here; how and how often runWith is called is decided
        // inside adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // size is an int product; with strideSize 10 and strideCount 3 it is 30, and if either is
        // 0 the arrays are empty.
        final int size = config.strideSize * config.strideCount;

        int actors = 4;

        final S1__S1_S1__S1_S2__S2_Test[] ss = new S1__S1_S1__S1_S2__S2_Test[size];
        final II_Result[] rs = new II_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_S1__S1_S2__S2_Test();
            rs[c] = new II_Result();
        }

        // The first sync is built with false, while replacements built by the actors take
        // control.stopping instead.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        // Reset before any actor starts, since actors copy control.stopping into each replacement
        // sync.
        this.control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failure to bind is ignored and the run goes on without this binding.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        // All four threads share the same ss and rs arrays; s is null here and is only forwarded
        // to the consume methods.
        S1__S1_S1__S1_S2__S2_Test s = null;
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(actors);
        threads.add(new EvbelixThread_actor1(ss, rs, s));
        threads.add(new EvbelixThread_actor2(ss, rs, s));
        threads.add(new EvbelixThread_actor3(ss, rs, s));
        threads.add(new EvbelixThread_actor4(ss, rs, s));

        for (CounterThread t : threads) {
            t.start();
        }

        // A time of 0 or less skips the sleep and raises stopping immediately; an interrupted
        // sleep also falls through to raising it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // Actors do not read control.stopping directly; they see it only through the WorkerSync
        // created after this write, via sync.stopping.
        this.control.stopping = true;

        // The threads are returned without being joined; each one's Counter comes from its own
        // internalRun.
        return threads;
    }


    /**
     * Consumes one quarter of the instances on the last round without resetting them.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s, int size, int tid) {
        // With size 30, tid 0 to 3 get ranges [0,7), [7,15), [15,22) and [22,30), which cover
        // every index once; the int product (tid + 1) * size needs size at most Integer.MAX_VALUE
        // / 4.
        int radix0 = tid * size / 4;
        int radix1 = (tid + 1) * size / 4;

        for (int c = radix0; c < radix1; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, so no two actors record or reset the same
     * index.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s, int size, int tid) {
        int radix0 = tid * size / 4;
        int radix1 = (tid + 1) * size / 4;

        for (int c = radix0; c < radix1; c++) {
            II_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s0 = ss[c];
            s0.arbiter(r);
            counter.record(r, 1);

            // Instance fields and result fields go back to 0 after recording, so the next round
            // starts every instance and result from zero.
            s0.x1 = 0;
            s0.x2 = 0;

            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * One of four identical-shaped worker threads; this one runs actor1 and consumes the first
     * quarter, tid 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Loops round after round over all instances until a round's sync reports stopping, and
         * returns the per-thread counter.
         */
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Each actor owns its counter, so recording needs no sharing between the four threads.
            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Uses entry 0 of localAffinityMap; the four actors use entries 0 to 3, so the map
                // needs at least four entries.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Pick up the current sync; another actor may have replaced it
                WorkerSync sync = workerSync;
                // The checkpoint restarts at 0 each round because each round may use a new
                // WorkerSync.
                int checkpoint = 0;

                // size is a whole number of strides, so i1 never passes size; with strideSize 10
                // and size 30 the strides are [0,10), [10,20), [20,30).
                for (int i0 = 0; i0 < size; i0 += strideSize) {
                    int i1 = i0 + strideSize;
                    evbelix_stride_actor1(i0, i1);
                    // Grows by 4, one per actor, so all actors pass the same value for the same
                    // stride: 4, 8, 12 in the three-stride example.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop is read from the sync copied at the start of this round, so a stop
                // reaches this loop only through a sync built after control.stopping turned true.
                if (sync.stopping) {
                    // Consume this actor's share of the results on the final round.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    break;
                }

                // Records and resets this actor's quarter so the next round reuses the same
                // instances.
                evbelix_consume_reinit(counter, ss, rs, s, size, 0);

                // Only the actor that wins tryStartUpdate writes a new sync; the other actors keep
                // the old one until their next round reads workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every actor on the old sync, winner or not.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * The array fields are copied into locals before the loop; the loop only calls actor1 and
         * does not touch rs.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Clears all three references after the thread has been used.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Runs actor2 and works on the second quarter, tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Entry 1 of localAffinityMap pins this actor.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Pick up the current sync; another actor may have replaced it
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i0 = 0; i0 < size; i0 += strideSize) {
                    int i1 = i0 + strideSize;
                    evbelix_stride_actor2(i0, i1);
                    checkpoint += 4;
                    // Same checkpoint sequence as actor1, so this actor and actor1 pass 4k after
                    // their k-th stride.
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Consume this actor's share of the results on the final round.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 1);

                if (sync.tryStartUpdate()) {
                    // Any of the four actors may be the one that installs the next sync.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Same stride bounds as actor1, so both actors work on the same instances during a stride.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Runs actor3 and works on the third quarter, tid 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Entry 2 of localAffinityMap pins this actor.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Pick up the current sync; another actor may have replaced it
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i0 = 0; i0 < size; i0 += strideSize) {
                    int i1 = i0 + strideSize;
                    evbelix_stride_actor3(i0, i1);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Consume this actor's share of the results on the final round.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    break;
                }

                // Resets x1, x2, r1 and r2 only for indices in this actor's quarter.
                evbelix_consume_reinit(counter, ss, rs, s, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor3 on each instance in the stride.
         */
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Runs actor4 and works on the last quarter, tid 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Entry 3, the last one the four actors use, pins this actor.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Pick up the current sync; another actor may have replaced it
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i0 = 0; i0 < size; i0 += strideSize) {
                    int i1 = i0 + strideSize;
                    evbelix_stride_actor4(i0, i1);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Consume this actor's share of the results on the final round.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 3);

                if (sync.tryStartUpdate()) {
                    // The replacement sync is sized for four actors, matching the actors value set
                    // in internalRun.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor4 on each instance in the stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears this thread's references to the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
