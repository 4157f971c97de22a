/*
 * Drives a two-actor concurrency test of ReleaseFenceString: actor1 and actor2 each run on their
 * own thread against shared ReleaseFenceString/LL_Result pairs, and each finished LL_Result is
 * tallied in a Counter. sanityCheck first runs both actors once on a single pair and rethrows any
 * failure. It then measures time and allocation over batches through an estimator handed to
 * config.adjustStrideCount. internalRun builds strideSize*strideCount pairs, starts the two
 * CounterThreads, sleeps for config.time and then raises control.stopping. Workers walk the arrays
 * stride by stride and meet at WorkerSync checkpoints; between passes each one records and resets
 * its own half of the results, and a fresh WorkerSync carries the stop flag into the next pass.
 */
package org.openjdk.evbelix.tests.fences.varHandles.LoadStoreFenceTest1;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
  * Runner specialised to LL_Result; config and control are used here without local declaration, so
  * they come from the Runner base.
  */
 public final class ReleaseFenceString_evbelix extends Runner<LL_Result> {

        public ReleaseFenceString_evbelix(ForkedTestConfig config) {
            super(config);
        }

    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws fails on a single pair before any
        // batch run or stride adjustment happens.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Volatile because each worker reads it once at the start of every pass and must see the
     * replacement WorkerSync published by whichever thread won tryStartUpdate.
     */
    volatile WorkerSync workerSync;
                /**
                 * Runs actor1 once for the API check; t is stored, but evbelix_sanityCheck_API
                 * always builds this thread with t null.
                 */
                private static class EvbelixThread_APICheck_actor1 extends VoidThread {

                    ReleaseFenceString t;
                    ReleaseFenceString s;
                    LL_Result r;

                    public EvbelixThread_APICheck_actor1 (ReleaseFenceString t, ReleaseFenceString s, LL_Result r) {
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
                            /**
                             * Mirror of the actor1 API-check thread, calling actor2 on the same
                             * shared instance and result.
                             */
                            private static class EvbelixThread_APICheck_actor2 extends VoidThread {

                    ReleaseFenceString t;
                    ReleaseFenceString s;
                    LL_Result r;

                    public EvbelixThread_APICheck_actor2 (ReleaseFenceString t, ReleaseFenceString s, LL_Result r) {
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
                         * Runs both actors concurrently on one ReleaseFenceString and one
                         * LL_Result, so the single recorded result reflects one real interleaving
                         * of the two.
                         */
                        private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {

            ReleaseFenceString s;
            LL_Result r;

            EvbelixThread_APICheck_actor1 t1;
              EvbelixThread_APICheck_actor2 t2;

            s = new ReleaseFenceString();
            r = new LL_Result();

            t1 = new EvbelixThread_APICheck_actor1(null, s, r);
              t2 = new EvbelixThread_APICheck_actor2(null, s, r);

            // Both threads are started before either join, so the actors can overlap.
            t1.start();
              t2.start();
              t1.join();
                // A throwable from actor1 is rethrown before actor2 is joined, which leaves t2
                // unjoined in that case.
                if (t1.throwable() != null) throw t1.throwable();
                 t1.purge();
                t2.join();
                if (t2.throwable() != null) throw t2.throwable();
                 t2.purge();

                // Recorded with count 1 only after both actors have finished writing into r.
                counter.record(r, 1);
        }
            /**
             * Runs actor1 over the first size pairs and returns the bytes allocated between the
             * AllocProfileSupport readings taken before and after the loop.
             */
            private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

                    ReleaseFenceString[] ss;
                    LL_Result[] rs;
                    int size;

                    public EvbelixThread_ResourceCheck_actor1(ReleaseFenceString[] ss, LL_Result[] rs, int size) {
                        super("EvbelixThread_ResourceCheck_actor1");
                        this.ss = ss;
                        this.rs = rs;
                        this.size = size;
                    }

                    @Override
                        public long internalRun() {
                        long now = AllocProfileSupport.getAllocatedBytes();
                        evbelix_check_actor1(ss, rs, size);
                        return AllocProfileSupport.getAllocatedBytes() - now;
                    }

                    /**
                     * Index c pairs ss[c] with rs[c]; both arrays must hold at least size entries.
                     */
                    private void evbelix_check_actor1(ReleaseFenceString[] ss, LL_Result[] rs, int size) {
                        for (int c = 0; c < size; c++) {
                            ss[c].actor1(rs[c]);
                        }
                    }

                    @Override
                    public void purge() {
                        ss = null;
                        rs = null;
                    }
                }
                            /**
                             * Same measurement as the actor1 resource thread but calling actor2 on
                             * the same arrays, so each pair is touched by both actors.
                             */
                            private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

                    ReleaseFenceString[] ss;
                    LL_Result[] rs;
                    int size;

                    public EvbelixThread_ResourceCheck_actor2(ReleaseFenceString[] ss, LL_Result[] rs, int size) {
                        super("EvbelixThread_ResourceCheck_actor2");
                        this.ss = ss;
                        this.rs = rs;
                        this.size = size;
                    }

                    @Override
                        public long internalRun() {
                        long now = AllocProfileSupport.getAllocatedBytes();
                        evbelix_check_actor2(ss, rs, size);
                        return AllocProfileSupport.getAllocatedBytes() - now;
                    }

                    private void evbelix_check_actor2(ReleaseFenceString[] ss, LL_Result[] rs, int size) {
                        for (int c = 0; c < size; c++) {
                            ss[c].actor2(rs[c]);
                        }
                    }

                    @Override
                    public void purge() {
                        ss = null;
                        rs = null;
                    }
                }
                    /**
                     * Hands adjustStrideCount an estimator that records into the same counter, so
                     * results from sizing runs are counted too.
                     */
                    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Runs one batch of fresh pairs on new threads and adds its cost into extra: index 0 gathers
     * allocated bytes, index 1 elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int workers, long[] extra) {
            // Both readings are taken before the arrays are filled, so object setup counts toward
            // the totals.
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            ReleaseFenceString[] ss = new ReleaseFenceString[workers];
            LL_Result[] rs = new LL_Result[workers];
            for (int c = 0; c < workers; c++) {
                ReleaseFenceString s;
                LL_Result r;

                s = new ReleaseFenceString();
                r = new LL_Result();

                rs[c] = r;
                ss[c] = s;
            }

            EvbelixThread_ResourceCheck_actor1 t1;
              EvbelixThread_ResourceCheck_actor2 t2;

            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, workers);
              t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, workers);

            t1.start();
              t2.start();
              // If a join is interrupted, that thread's result is not added and the thread is not
              // purged.
              try {
                    t1.join();
                    extra[0] += t1.result();
                     t1.purge();
                } catch (InterruptedException e) {}
                try {
                    t2.join();
                    extra[0] += t2.result();
                     t2.purge();
                } catch (InterruptedException e) {}

            // Each result is recorded once, after both joins have returned or been interrupted.
            for (int c = 0; c < workers; c++) {
                counter.record(rs[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // extra[0] thus gains both threads' own deltas plus the delta taken here over the
            // whole run; threads reporting 100 and 120 bytes with 900 measured here add 1120.
            extra[0] += (alloc2 - alloc);
            extra[1] += (time2 - time);
        }
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {

        // One pair per work unit; strideSize 256 and strideCount 4 give 1024 pairs, which both
        // workers walk in four strides.
        int workUnits = config.strideSize * config.strideCount;
        ReleaseFenceString[] s = new ReleaseFenceString[workUnits];
        LL_Result[] r = new LL_Result[workUnits];
        for (int c = 0; c < workUnits; c++) {
                ReleaseFenceString t;

                t = new ReleaseFenceString();

            s[c] = t;
            r[c] = new LL_Result();
        }
        // First sync starts with stopping false and two parties; later ones are built by the
        // workers between passes.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
            // Cleared before the workers start, since the workers copy control.stopping into each
            // new WorkerSync.
            control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures are ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(2);
        // test is null for both workers; they act only through the shared arrays.
        threads.add(new EvbelixThread_actor1(s, r, null));
            threads.add(new EvbelixThread_actor2(s, r, null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // With time zero or less there is no wait and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // Workers never read this directly; it reaches them only when one of them builds the next
        // WorkerSync after finishing its current pass.
        control.stopping = true;

        // The threads are returned without being joined.
        return threads;
    }

                /**
                 * Records this worker's half of the pairs after the last pass and leaves the
                 * values in place. idx 0 covers [0, UNITS/2) and idx 1 covers [UNITS/2, UNITS);
                 * with UNITS 5 that is [0, 2) and [2, 5), so an odd count leaves no pair out.
                 */
                public static void evbelix_ni_consume_final(Counter<LL_Result> counter, ReleaseFenceString[] s, LL_Result[] r, ReleaseFenceString t, int UNITS, int idx) {
        int begin = 0, end = 0;
        begin = (idx * UNITS / 2);
        end = ((idx + 1) * UNITS / 2);

        for (int c = begin; c < end; c++) {
            LL_Result rr = r[c];
            ReleaseFenceString tt = s[c];
            counter.record(rr, 1);
        }
    }

                /**
                 * Uses the same split as evbelix_ni_consume_final, but after recording each result
                 * it sets the instance fields x and field and the result fields r1 and r2 back to
                 * null, so the next pass starts from fresh state. Each worker clears only its own
                 * half.
                 */
                public static void evbelix_consume_reinit (Counter<LL_Result> counter, ReleaseFenceString[] s, LL_Result[] r, ReleaseFenceString t, int UNITS, int idx) {
        int begin = 0, end = 0;
        begin = (idx * UNITS / 2);
        end = ((idx + 1) * UNITS / 2);

        for (int c = begin; c < end; c++) {
            LL_Result rr = r[c];
            ReleaseFenceString tt = s[c];
            tt.x = null;
            tt.field = null;
            counter.record(rr, 1);
            rr.r1 = null;
                rr.r2 = null;
        }
    }

                    /**
                     * Worker that runs actor1 over every pair, stride by stride, repeating passes
                     * until a WorkerSync arrives with stopping set.
                     */
                    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {

                        ReleaseFenceString[] ss;
                        LL_Result[] rs;
                        ReleaseFenceString test;

                        public EvbelixThread_actor1(ReleaseFenceString[] ss, LL_Result[] rs, ReleaseFenceString test) {
                            super("EvbelixThread_actor1");
                            this.ss = ss;
                            this.rs = rs;
                            this.test = test;
                        }

                        @Override
                        public Counter<LL_Result> internalRun() {
                    return evbelix_iteration_actor1();
                        }

                        /**
                         * Returns this worker's Counter, filled with its half of the results from
                         * every completed pass plus the final one.
                         */
                        private Counter<LL_Result> evbelix_iteration_actor1() {
                            int UNITS = config.strideSize * config.strideCount;
                            int STRIDE_SIZE = config.strideSize;

                        Counter<LL_Result> counter = new Counter<>();

                        if (config.localAffinity) {
                                // Slot 0 of localAffinityMap belongs to actor1 and slot 1 to
                                // actor2.
                                AffinitySupport.bind(config.localAffinityMap[0]);
                            }
                            while (true) {

                        int checkpoint = 0;
                        // Read once per pass, so a WorkerSync replaced during this pass only
                        // applies from the next one.
                        WorkerSync sync = workerSync;

                        // Checkpoint targets step by 2 per stride in the same sequence in both
                        // workers: with UNITS 1024 and STRIDE_SIZE 256 they are 2, 4, 6 and 8.
                        // UNITS is strideSize*strideCount, so the last stride ends exactly at
                        // UNITS.
                        for (int c = 0; c < UNITS; c += STRIDE_SIZE) {
                            evbelix_stride_actor1(c, c + STRIDE_SIZE);
                            checkpoint += 2;
                            sync.awaitCheckpoint(checkpoint);
                        }

                        // Stopping is checked only after a full pass. Its results are left for
                        // evbelix_ni_consume_final rather than reset.
                        if (sync.stopping) {
                            break;
                        }

                        // This worker's half is recorded and cleared before it takes part in the
                        // WorkerSync update.
                        evbelix_consume_reinit(counter, ss, rs, null, UNITS, 0);

                        // Only the thread for which tryStartUpdate returns true builds the next
                        // WorkerSync and copies control.stopping into it; both threads then call
                        // postUpdate on the old one.
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                            sync.postUpdate();
                        }

                        // Reached only after the loop breaks on a pass whose sync had stopping
                        // set.
                        evbelix_ni_consume_final(counter, ss, rs, null, UNITS, 0);
                return counter;
            }

                        /**
                         * Runs actor1 on pairs from index from (inclusive) to index to
                         * (exclusive).
                         */
                        private void evbelix_stride_actor1(int from, int to) {
                        ReleaseFenceString[] ss = this.ss;
                        LL_Result[] rs = this.rs;
                                for (int c = from; c < to; c++) {
                    ReleaseFenceString s = ss[c];
                    LL_Result r = rs[c];
                    int evbelix_trap = r.evbelix_trap;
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
                                        /**
                                         * Counterpart to the actor1 worker, with the same pass
                                         * loop but using actor2, affinity slot 1 and the upper
                                         * half of the results.
                                         */
                                        public class EvbelixThread_actor2 extends CounterThread<LL_Result> {

                        ReleaseFenceString[] ss;
                        LL_Result[] rs;
                        ReleaseFenceString test;

                        public EvbelixThread_actor2(ReleaseFenceString[] ss, LL_Result[] rs, ReleaseFenceString test) {
                            super("EvbelixThread_actor2");
                            this.ss = ss;
                            this.rs = rs;
                            this.test = test;
                        }

                        @Override
                        public Counter<LL_Result> internalRun() {
                    return evbelix_iteration_actor2();
                        }

                        private Counter<LL_Result> evbelix_iteration_actor2() {
                            int UNITS = config.strideSize * config.strideCount;
                            int STRIDE_SIZE = config.strideSize;

                        Counter<LL_Result> counter = new Counter<>();

                        if (config.localAffinity) {
                                AffinitySupport.bind(config.localAffinityMap[1]);
                            }
                            while (true) {

                        int checkpoint = 0;
                        WorkerSync sync = workerSync;

                        for (int c = 0; c < UNITS; c += STRIDE_SIZE) {
                            evbelix_stride_actor2(c, c + STRIDE_SIZE);
                            checkpoint += 2;
                            sync.awaitCheckpoint(checkpoint);
                        }

                        if (sync.stopping) {
                            break;
                        }

                        // idx 1 selects the upper half, so the two workers never clear the same
                        // pair.
                        evbelix_consume_reinit(counter, ss, rs, null, UNITS, 1);

                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                            sync.postUpdate();
                        }

                        // Final recording of the upper half after the stopping pass.
                        evbelix_ni_consume_final(counter, ss, rs, null, UNITS, 1);
                return counter;
            }

                        /**
                         * Covers the same index range as the matching actor1 stride, so both
                         * actors reach every pair in each pass.
                         */
                        private void evbelix_stride_actor2(int from, int to) {
                        ReleaseFenceString[] ss = this.ss;
                        LL_Result[] rs = this.rs;
                                for (int c = from; c < to; c++) {
                    ReleaseFenceString s = ss[c];
                    LL_Result r = rs[c];
                    int evbelix_trap = r.evbelix_trap;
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
                                }
