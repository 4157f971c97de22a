/*
 * Runs a four-actor concurrency test on S1_S1__S1_S2__S2__S2_Test instances and counts the
 * II_Result outcomes. sanityCheck runs each actor once on one shared instance in four threads,
 * then hands TestResourceEstimator to the config, which runs all actors over sample arrays and
 * records every outcome. internalRun preallocates one test instance and one result per slot, then
 * starts four worker threads that share those arrays. Each worker runs its own actor over the
 * array stride by stride, meeting the others at checkpoints on the shared WorkerSync, then
 * arbitrates and records its quarter of the slots into its own Counter. The volatile workerSync is
 * replaced between rounds by whichever worker wins tryStartUpdate, and the replacement carries
 * control.stopping to the workers so they end with a final pass that does not reset.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1_S1__S1_S2__S2__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Volatile so each worker's read at the start of a round sees the instance published by
     * whichever worker replaced it last. It is first built in internalRun with stopping false and
     * a count of 4, one per worker thread.
     */
    volatile WorkerSync workerSync;

    public S1_S1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // The API run comes first and records exactly one outcome. The resource run then feeds
        // every outcome that runWith produces into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance s. The constructor is given null for t, r is never read by
     * internalRun, and purge clears all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but it calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but it calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but it calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * All four threads get the same instance t and result r, and all are started before any join,
     * so the actors may run concurrently on one object. Each thread is joined in turn and its
     * throwable, if set, is rethrown before that thread is purged.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1_S1__S1_S2__S2__S2_Test t = new S1_S1__S1_S2__S2__S2_Test();
        II_Result r = new II_Result();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, t, r);

        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, t, r);

        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, t, r);

        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, t, r);

        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();

        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) throw actor3Thread.throwable();
        actor3Thread.purge();
        actor4Thread.join();
        if (actor4Thread.throwable() != null) throw actor4Thread.throwable();
        actor4Thread.purge();

        // arbiter runs only after all four joins, and join gives a happens-before edge, so it sees
        // every actor's writes to t before filling r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures one sample run for the config. Each runWith call adds allocation figures to reds[0]
     * and elapsed nanoseconds to reds[1], and records every outcome into the counter given at
     * construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int sampleSize, long[] reds) {
            // Both start readings are taken before the sample arrays are filled, so the totals
            // include allocating the test instances and results.
            long tAllocStart = System.nanoTime();
            long mb = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ts = new org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[sampleSize];
            II_Result[] rs = new II_Result[sampleSize];
            for (int c = 0; c < sampleSize; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test();
                II_Result r = new II_Result();
                ts[c] = t;
                rs[c] = r;
            }
            // All four threads share the same two arrays, and each runs its actor over every index
            // from 0 to sampleSize minus one, so the actors race on each instance.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ts, rs, sampleSize);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ts, rs, sampleSize);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ts, rs, sampleSize);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ts, rs, sampleSize);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If a join is interrupted, the exception is swallowed and that thread's result is
            // neither added to reds[0] nor purged.
            try {
                actor1.join();
                // Adds the allocation delta that the thread measured around its own loop.
                reds[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                reds[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                reds[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                reds[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}
            // Arbitration starts only after all four joins. Recording happens in a separate loop
            // that runs once every result has been filled.
            for (int c = 0; c < sampleSize; c++) {
                ts[c].arbiter(rs[c]);
            }
            for (int c = 0; c < sampleSize; c++) {
                counter.record(rs[c], 1);
            }

            long tAllocEnd = System.nanoTime();
            long mbAllocEnd = AllocProfileSupport.getAllocatedBytes();
            // reds[0] also receives the allocation delta over the whole run. For example, if the
            // threads report 100, 200, 0 and 0 bytes and the whole-run delta is 5000, reds[0]
            // grows by 5300. reds[1] gets the wall-clock nanoseconds from start to end.
            reds[0] += (mbAllocEnd - mb);
            reds[1] += (tAllocEnd - tAllocStart);
        }

    }

    /**
     * Resource-check thread for actor1. It returns the difference of two
     * AllocProfileSupport.getAllocatedBytes readings taken around a loop that calls actor1 on the
     * first cnt instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, cnt);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            for (int c = 0; c < cnt; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the array references so the instances can be reclaimed once the estimator is done
         * with them. cnt is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but its loop calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, cnt);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            for (int c = 0; c < cnt; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but its loop calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, cnt);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            for (int c = 0; c < cnt; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but its loop calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, cnt);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int cnt) {
            for (int c = 0; c < cnt; c++) {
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
     * Binds the estimator to this counter, so every outcome recorded during resource checks joins
     * the API-check outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * sSize is strideSize times strideCount; for example, strideSize 3 and strideCount 4 give 12
     * slots. Every slot gets a fresh instance and result before any worker starts.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        int sSize = (config.strideSize * config.strideCount);
        S1_S1__S1_S2__S2__S2_Test[] ss = new S1_S1__S1_S2__S2__S2_Test[sSize];
        II_Result[] rs = new II_Result[sSize];
        for (int i = 0; i < sSize; i++) {
            ss[i] = new S1_S1__S1_S2__S2__S2_Test();
            rs[i] = new II_Result();
        }
        // Built before the threads start, so each worker's first read of workerSync is non-null.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start and set only after the sleep. Workers do not read this
        // flag directly; they see it through the WorkerSync instances built between rounds.
        this.control.stopping = false;
        if (this.config.localAffinity) {
            // If binding fails, the exception is swallowed and the run goes on without it.
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* swallow */ }
        }
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        // Workers are given null as s; their rounds use only the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<II_Result> thread : threads) {
            thread.start();
        }
        // When time is zero or negative there is no sleep, and stopping is set as soon as the
        // threads are started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* swallow */
            }
        }
        this.control.stopping = true;
        // The threads are returned still running. Each worker's outcomes are the Counter that its
        // internalRun returns once it leaves its loop.
        return threads;
    }

    /**
     * Arbitrates and records the slice of slots owned by worker index without resetting anything,
     * since no round follows. The bounds split sSize into four contiguous slices with no gaps or
     * overlap. For example, sSize 10 gives slices 0 to 2, 2 to 5, 5 to 7 and 7 to 10 for indexes 0
     * to 3.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s, int sSize, int index) {
        int o1 = (index * sSize) / 4;
        int o2 = (index + 1) * sSize / 4;
        for (int o = o1; o < o2; o++) {
            II_Result r = rs[o];
            ss[o].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slice bounds as the final pass, but also restores each instance and result to
     * zero so the next round starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s, int sSize, int index) {
        int o1 = (index * sSize) / 4;
        int o2 = (index + 1) * sSize / 4;
        for (int o = o1; o < o2; o++) {
            II_Result r = rs[o];
            S1_S1__S1_S2__S2__S2_Test t = ss[o];
            t.arbiter(r);
            // Fields are zeroed only after arbiter has read them, so the outcome reflects this
            // round's actors.
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1);
            // Results are cleared only after record has been called with them.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * An inner class rather than static, so its loop can read config, control and workerSync of
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Binds to affinity slot 0 when local affinity is on, then repeats rounds until a
         * WorkerSync reports stopping. Within a round, the checkpoint value grows by 4 per stride;
         * with sSize 12 and stride 3 the origins are 0, 3, 6 and 9 and the values passed are 4, 8,
         * 12 and 16.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int sSize = (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount);
            int stride = S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint in the round uses the same instance
                // even if another worker replaces the field meanwhile.
                WorkerSync s = S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int sync = 0;
                for (int origin = 0; origin < sSize; origin += stride) {
                    evbelix_stride_actor1(origin, origin + stride);
                    // Adds 4 per stride, matching the count of 4 given to every WorkerSync built
                    // here.
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                // Checked only after all strides are done, so the final pass always sees a fully
                // completed round.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, sSize, 0);
                    break;
                }
                // Reinit happens before the replacement below, so this worker's slice 0 is reset
                // before the next round can start on the new WorkerSync.
                evbelix_consume_reinit(counter, ss, rs, null, sSize, 0);
                // Only the worker that wins tryStartUpdate publishes the new instance, carrying
                // the current control.stopping. Every worker calls postUpdate on the old instance
                // whether it won or not.
                if (s.tryStartUpdate()) {
                    S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_S1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Reads the two array fields once into locals, then runs actor1 on each slot in the
         * half-open range from origin to bound.
         */
        private void evbelix_stride_actor1(int origin, int bound) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = origin; i < bound; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears the references held by this worker; counters already returned are not affected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    /**
     * Same round structure as the actor1 worker, but it calls actor2, binds to affinity slot 1,
     * and owns slice index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int sSize = (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount);
            int stride = S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int sync = 0;
                for (int origin = 0; origin < sSize; origin += stride) {
                    evbelix_stride_actor2(origin, origin + stride);
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                if (s.stopping) {
                    // Index 1 selects the second quarter of the slots, from sSize/4 up to
                    // 2*sSize/4.
                    evbelix_ni_consume_final(counter, ss, rs, null, sSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, sSize, 1);
                if (s.tryStartUpdate()) {
                    // Whichever of the four workers wins publishes the shared replacement. Here it
                    // is this worker only if its tryStartUpdate succeeded.
                    S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_S1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int origin, int bound) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = origin; i < bound; i++) {
                ss[i].actor2();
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
     * Same round structure as the actor1 worker, but it calls actor3, binds to affinity slot 2,
     * and owns slice index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int sSize = (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount);
            int stride = S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int sync = 0;
                for (int origin = 0; origin < sSize; origin += stride) {
                    evbelix_stride_actor3(origin, origin + stride);
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                if (s.stopping) {
                    // Index 2 selects slots from 2*sSize/4 up to 3*sSize/4.
                    evbelix_ni_consume_final(counter, ss, rs, null, sSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, sSize, 2);
                if (s.tryStartUpdate()) {
                    // Built from control.stopping at the time of replacement, so workers see the
                    // stop request only from the round that uses this instance.
                    S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_S1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int origin, int bound) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = origin; i < bound; i++) {
                ss[i].actor3();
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
     * Same round structure as the actor1 worker, but it calls actor4, binds to affinity slot 3,
     * and owns the last slice.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int sSize = (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount);
            int stride = S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int sync = 0;
                for (int origin = 0; origin < sSize; origin += stride) {
                    evbelix_stride_actor4(origin, origin + stride);
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                if (s.stopping) {
                    // Index 3 ends its slice at exactly sSize, since (3 + 1) * sSize / 4 equals
                    // sSize, so the last slot is always covered.
                    evbelix_ni_consume_final(counter, ss, rs, null, sSize, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, sSize, 3);
                if (s.tryStartUpdate()) {
                    S1_S1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_S1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_S1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called on the old snapshot even when this worker published the replacement.
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int origin, int bound) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = origin; i < bound; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
}
