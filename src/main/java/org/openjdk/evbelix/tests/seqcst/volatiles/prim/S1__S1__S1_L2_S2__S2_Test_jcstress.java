/*
 * Runs four actor methods of S1__S1__S1_L2_S2__S2_Test at the same time over many fresh instances,
 * lets each instance's arbiter fill an III_Result, and counts those results in a Counter.
 * sanityCheck first drives one instance with four plain threads, then hands a
 * TestResourceEstimator to the config, which runs sized batches through four threads that measure
 * allocation. internalRun allocates strideSize × strideCount instances, starts four CounterThreads
 * that share those arrays and the volatile workerSync, sleeps for config.time and then raises
 * control.stopping. Each worker runs its actor over every stride with a checkpoint after each one,
 * then arbitrates, records and resets its own quarter of the arrays before the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1__S1__S1_L2_S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Barrier for the current round, shared by all four workers. Each worker reads it once per
     * round, and the one that wins tryStartUpdate replaces it, so the field is volatile to let the
     * others see the new instance on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        // The API check runs first on a single instance, so a failing actor rethrows its throwable
        // before the batch-sized resource runs start.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance; t and r are held only so purge can clear them, as
     * actor1 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Same shape as the actor1 check thread, calling actor2 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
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
     * The only API-check thread that passes the result object in, since actor3 is the one actor
     * whose signature takes an III_Result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Same shape as the actor1 check thread, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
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
     * All four threads act on one instance and one result, so each actor runs exactly once while
     * the others run. Joins go in order t1 to t4, and the first non-null throwable is rethrown at
     * once, which leaves later threads unjoined and unpurged. The arbiter runs only after every
     * join, so it sees the writes of all four actors, and the single outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> result) throws Throwable {
        S1__S1__S1_L2_S2__S2_Test s = new S1__S1__S1_L2_S2__S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Purge after a clean join drops the thread's references before the next thread is joined.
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
        s.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first sampleSize instances and returns the number of bytes
     * AllocProfileSupport reports as allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int sampleSize;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sampleSize = sampleSize;
        }

        @Override
        public long internalRun() {
            // Reading the counter just before and just after the loop makes the returned value the
            // allocation delta of the actor calls alone, not of building the thread.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, sampleSize);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            for (int i = 0; i < sampleSize; i++) {
                S1__S1__S1_L2_S2__S2_Test t = ss[i];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int sampleSize;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sampleSize = sampleSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, sampleSize);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            for (int i = 0; i < sampleSize; i++) {
                S1__S1__S1_L2_S2__S2_Test t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Unlike the other resource threads, this one pairs each instance with rs[i], because actor3
     * is the actor that takes a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int sampleSize;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sampleSize = sampleSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, sampleSize);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            for (int i = 0; i < sampleSize; i++) {
                S1__S1__S1_L2_S2__S2_Test t = ss[i];
                III_Result r = rs[i];
                t.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int sampleSize;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sampleSize = sampleSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, sampleSize);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int sampleSize) {
            for (int i = 0; i < sampleSize; i++) {
                S1__S1__S1_L2_S2__S2_Test t = ss[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one batch of sampleSize fresh instances through four measuring threads and adds its
     * costs into the caller's results array: index 0 collects bytes and index 1 collects
     * nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> result;

        public TestResourceEstimator(Counter<III_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int sampleSize, long[] results) {
            // Time and byte counters start before the arrays are built, so the whole-batch figures
            // include allocating the instances and results.
            long timeStart = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // Each sample gets its own instance and result, so the four threads share objects only
            // index by index.
            S1__S1__S1_L2_S2__S2_Test[] ss = new S1__S1__S1_L2_S2__S2_Test[sampleSize];
            III_Result[] rs = new III_Result[sampleSize];
            for (int i = 0; i < sampleSize; i++) {
                S1__S1__S1_L2_S2__S2_Test s = new S1__S1__S1_L2_S2__S2_Test();
                III_Result r = new III_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sampleSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sampleSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sampleSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sampleSize);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips that thread's result and purge, and the batch still goes
            // on to arbitrate and record every sample.
            try {
                t1.join();
                // results[0] gets each thread's own allocation delta here, and later also the
                // whole-batch delta measured on this thread.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // We shall be rescued
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // We shall be rescued
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // We shall be rescued
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // We shall be rescued
            }
            // Arbiters run only after all joins have returned, so each sees the final writes of
            // the four actors on its instance; recording is a separate pass after all arbiters.
            for (int i = 0; i < sampleSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < sampleSize; i++) {
                result.record(rs[i], 1);
            }
            long timeEnd = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Adds the whole-batch allocation on top of the per-thread sums; for example, threads
            // reporting 100, 0, 50 and 0 bytes and a batch delta of 4000 add 4150 to results[0].
            results[0] += endBytes - startBytes;
            results[1] += (timeEnd - timeStart);
        }
    }

    /**
     * Hands the config an estimator that records every sample it runs into the same result counter
     * that the API check fills.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Every instance gets its own result slot; for example, strideSize 50 and strideCount 4
        // give 200 instances, walked as four 50-wide strides per round.
        int totalTests = config.strideSize * config.strideCount;
        S1__S1__S1_L2_S2__S2_Test[] ss = new S1__S1__S1_L2_S2__S2_Test[totalTests];
        III_Result[] rs = new III_Result[totalTests];
        
        for (int t = 0; t < totalTests; t++) {
            ss[t] = new S1__S1__S1_L2_S2__S2_Test();
            rs[t] = new III_Result();
        }

        // Fresh barrier for four workers with stopping false, published before the threads start,
        // so each first round reads this instance.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so the WorkerSync instances built during the run carry
        // stopping false until the sleep below ends.
        control.stopping = false;
        
        // A failure to bind the launching thread is swallowed, so the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // Each worker gets the same two arrays. The third argument is null, so t in the workers is
        // null here and is only passed through to the consume methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // With config.time zero or negative, stopping is raised right after the starts; an
        // interrupt ends the sleep early with the same effect.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers don't read this flag directly; the next WorkerSync built by a tryStartUpdate
        // winner copies it, and the round that uses that instance is the last one.
        control.stopping = true;

        // The threads may still be running when the list is returned.
        return threads;
    }

    /**
     * Final pass for one actor: arbitrates and records indices from actorId*totalTests/4 up to
     * (actorId+1)*totalTests/4, with no reset since no round follows. With totalTests 10 the four
     * ranges are 0–2, 2–5, 5–7 and 7–10, end exclusive, so the quarters meet exactly and cover
     * every index once even when totalTests is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> c, S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test sample, int totalTests, int actorId) {
        int max = ((actorId + 1) * totalTests / 4);
        for (int t = actorId * totalTests / 4; t < max; t++) {
            III_Result r = rs[t];
            ss[t].arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final pass, but after recording it zeroes x1 and x2 of the
     * instance and r1 to r3 of the result, so the next round starts every sample from zero.
     * Recording comes before the result reset so the counter is given the values the arbiter
     * produced.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> c, S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test sample, int totalTests, int actorId) {
        int max = ((actorId + 1) * totalTests / 4);
        for (int t = actorId * totalTests / 4; t < max; t++) {
            III_Result r = rs[t];
            S1__S1__S1_L2_S2__S2_Test s = ss[t];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            c.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    
    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result>{
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until a round's sync reports stopping, then returns the counts for its
         * quarter gathered over all rounds.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalTests = config.strideSize * config.strideCount;
            int maxStride = config.strideSize;

            Counter<III_Result> c = new Counter<>();
            
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Captured once so every checkpoint and the stop check in this round use one
                // barrier, even if another worker replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int lastIter = 0;
                // lastIter grows by 4 per stride, one step per worker; for example, with
                // strideCount 3 the checkpoints are 4, 8 and 12.
                for (int max = 0; max < totalTests; max += maxStride) {
                    evbelix_stride_actor1(max, max + maxStride);
                    
                    // Cannot exit early: still have to update our iteration count
                    lastIter += 4;

                    // ...and then ask if we should start new iteration
                    sync.awaitCheckpoint(lastIter);
                }

                // stopping is fixed when the sync is built, so all four workers take this branch
                // in the same round and none is left waiting at a checkpoint.
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, totalTests, 0);
                    break;
                }

                // Each worker arbitrates and resets only its own quarter, whichever actor it runs,
                // so the four share the cleanup without overlapping.
                evbelix_consume_reinit(c, ss, rs, t, totalTests, 0);

                // Only one worker wins and builds the next barrier, copying the value of
                // control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Everyone waits until updated
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Runs actor1 on instances from index from up to max, exclusive; the locals copy the
         * fields so the loop reads them once.
         */
        private void evbelix_stride_actor1(int from, int max) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            
            for (int t = from; t < max; t++) {	
                S1__S1__S1_L2_S2__S2_Test s = ss[t];
                s.actor1();
            }
        }
        /**
         * Drops the array references once the thread is finished so the instances can be
         * collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Same round structure as actor1's worker, using affinity slot 1 and the second quarter for
     * consuming.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result>{
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            // totalTests and stride width are recomputed from config and match the sizes
            // internalRun used to build the arrays.
            int totalTests = config.strideSize * config.strideCount;
            int maxStride = config.strideSize;

            Counter<III_Result> c = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastIter = 0;
                for (int max = 0; max < totalTests; max += maxStride) {
                    evbelix_stride_actor2(max, max + maxStride);
                    
                    // Cannot exit early: still have to update our iteration count
                    lastIter += 4;

                    // ...and then ask if we should start new iteration
                    sync.awaitCheckpoint(lastIter);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, totalTests, 1);
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, t, totalTests, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Everyone waits until updated
                sync.postUpdate();
            }
            return c;
        }

        private void evbelix_stride_actor2(int from, int max) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            
            for (int t = from; t < max; t++) {	
                S1__S1__S1_L2_S2__S2_Test s = ss[t];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Same round structure as the other workers, with affinity slot 2 and the third quarter; its
     * stride pairs each instance with its own result.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result>{
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalTests = config.strideSize * config.strideCount;
            int maxStride = config.strideSize;

            Counter<III_Result> c = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastIter = 0;
                for (int max = 0; max < totalTests; max += maxStride) {
                    evbelix_stride_actor3(max, max + maxStride);
                    
                    // Cannot exit early: still have to update our iteration count
                    lastIter += 4;

                    // ...and then ask if we should start new iteration
                    sync.awaitCheckpoint(lastIter);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, totalTests, 2);
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, t, totalTests, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Everyone waits until updated
                sync.postUpdate();
            }
            return c;
        }

        private void evbelix_stride_actor3(int from, int max) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
        
            for (int t = from; t < max; t++) {
                S1__S1__S1_L2_S2__S2_Test s = ss[t];
                // Index t ties the instance and the result together, so the arbiter later reads
                // the result that actor3 received for that same instance.
                III_Result r = rs[t];

                int trap = r.evbelix_trap;
                s.actor3(r);
                
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Fourth worker, affinity slot 3, consuming the last quarter, which runs up to totalTests
     * exactly.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result>{
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalTests = config.strideSize * config.strideCount;
            int maxStride = config.strideSize;

            Counter<III_Result> c = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastIter = 0;
                for (int max = 0; max < totalTests; max += maxStride) {
                    evbelix_stride_actor4(max, max + maxStride);
                    
                    // Cannot exit early: still have to update our iteration count
                    lastIter += 4;

                    // ...and then ask if we should start new iteration
                    sync.awaitCheckpoint(lastIter);
                }

                // All four workers break on this same sync, so no further barrier is built after
                // this round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, totalTests, 3);
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, t, totalTests, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Everyone waits until updated
                sync.postUpdate();
            }
            return c;
        }

        private void evbelix_stride_actor4(int from, int max) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            
            for (int t = from; t < max; t++) {	
                S1__S1__S1_L2_S2__S2_Test s = ss[t];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
