/*
 * Runs the three actors of S1__S1__S1_S1_S1_Test over many instances and gathers the arbiter's
 * results into counters. sanityCheck runs each actor once on one instance, then passes an
 * estimator of timed batch runs to config.adjustStrideCount. internalRun builds strideSize *
 * strideCount instances, starts one worker per actor, and raises control.stopping after
 * config.time. Each worker walks every instance stride by stride, meeting the others at WorkerSync
 * checkpoints. At a round's end it runs the arbiter on its own third, then either resets that
 * third for the next round or, once the round's sync says stopping, returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.I_Result;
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
 * Runner for S1__S1__S1_S1_S1_Test. Three actor threads each call one actor method across a
 * shared array of instances, then the arbiter fills one I_Result per instance.
 */
public final class S1__S1__S1_S1_S1_Test_evbelix extends Runner<I_Result> {
    public S1__S1__S1_S1_S1_Test_evbelix(ForkedTestConfig config) {
        // Every tuning value read later, from strideSize to spinLoopStyle, comes from this config.
        super(config);
    }

    @Override
    public void sanityCheck(Counter<I_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor stops the sanity check
        // before any stride-count tuning.
        evbelix_sanityCheck_API(counter);
        // adjustStrideCount gets an estimator whose runs record into this same counter, so batch
        // outcomes join the sanity results.
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s. internalRun reads only s, and purge clears all three references after
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S1_S1_Test t;
        S1__S1__S1_S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_S1_Test t, S1__S1__S1_S1_S1_Test s, I_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S1_S1_Test t;
        S1__S1__S1_S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_S1_Test t, S1__S1__S1_S1_S1_Test s, I_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S1_S1_Test t;
        S1__S1__S1_S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_S1_Test t, S1__S1__S1_S1_S1_Test s, I_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor once, in its own thread, against one shared instance. Joins go in t1, t2, t3
     * order and the first stored throwable is rethrown, so a failure in t1 hides any failure in t2
     * or t3.
     */
    private void evbelix_sanityCheck_API(Counter<I_Result> counter) throws Throwable {
        // One instance and one result are shared by all three threads, so their actor calls
        // contend on the same object.
        final S1__S1__S1_S1_S1_Test s = new S1__S1__S1_S1_S1_Test();
        final I_Result r = new I_Result();
        final VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        final VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        final VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three are started before any join, so the actor calls can overlap.
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // A thread is purged only after a clean join. Once one throws, the threads after it are
        // left unjoined and unpurged.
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

        // The arbiter runs only after all three joins. Join gives it a happens-before view of
        // every actor write.
        s.arbiter(r);
        // Exactly one result is recorded, with count 1, and only if no actor threw.
        counter.record(r, 1);
    }
    /**
     * Calls actor1 once on each of the first size instances, with no checkpoints, so this thread
     * can finish well before or after the other two.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the change in AllocProfileSupport.getAllocatedBytes() around the loop, which
         * runner 1 adds to res[0].
         */
        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor1(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            // Each of ss[0] to ss[size-1] is visited once, in index order, and rs is not read.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            // size stays set; only the array references are dropped.
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor2(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor3(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Each runWith call adds bytes to res[0] and elapsed nanoseconds to res[1]. Because it adds
     * rather than assigns, repeated calls accumulate into the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * The counter given to sanityCheck. Every runWith call adds size results to it.
         */
        final Counter<I_Result> counter;

        public TestResourceEstimator(Counter<I_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Both baselines are taken before the arrays are built, so setup time and setup
            // allocation count in res.
            long begin = System.nanoTime();
            long mem_begin = AllocProfileSupport.getAllocatedBytes();
            // Size 0 gives empty arrays, threads that loop zero times, and no recorded results.
            S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1_S1_S1_Test[size];
            I_Result[] rs = new I_Result[size];
            for (int c = 0; c < size; c++) {
                final S1__S1__S1_S1_S1_Test s = new S1__S1__S1_S1_S1_Test();
                final I_Result r = new I_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // Each thread walks the whole array with its own actor, and none of them splits the
            // work.
            final LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            final LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            final LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's result and purge are skipped and the next
            // thread is still joined.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }

            // All arbiters run before any result is recorded, and only after every actor thread
            // has been joined.
            for (int c = 0; c < size; c++) {
                I_Result r = rs[c];
                S1__S1__S1_S1_S1_Test s = ss[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                // Each slot counts once, so a call with size 50 adds 50 results.
                counter.record(rs[c], 1);
            }
            // The timed span covers setup, all three threads, the arbiters and the recording.
            long end = System.nanoTime();
            long mem_end = AllocProfileSupport.getAllocatedBytes();
            // res[0] receives both the actors' own deltas and this method's overall delta.
            res[0] += mem_end - mem_begin;
            // Example: begin at 1,000 ns and end at 4,500 ns adds 3,500 to res[1].
            res[1] += end - begin;
        }
    }

    /**
     * The field is volatile so that a WorkerSync published by one worker is seen by the others
     * when they read it at the start of the next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Any runWith calls that adjustStrideCount makes on this estimator record their results into
     * counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<I_Result> counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    

    @Override
    public ArrayList<CounterThread<I_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 4 give 400 instances, walked in 4 strides of
        // 100.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1_S1_S1_Test[size];
        I_Result[] rs = new I_Result[size];
        // These same objects serve every round. evbelix_consume_reinit clears them between rounds
        // instead of building new ones.
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1__S1_S1_S1_Test();
            rs[c] = new I_Result();
        }

        // The first sync is built with stopping false. Workers therefore always finish at least
        // one full round, even when time is 0.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so any sync they build during the timed phase captures
        // false.
        control.stopping = false;

        // This binds the calling thread. Each worker later binds itself to its own
        // localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* It is Okay, just try */
            }
        }

        // The test argument is null, and the consume methods take it but never read it. Each
        // worker class has a fixed consume offset, 0, 1 or 2, so together they cover the array.
        ArrayList<CounterThread<I_Result>> threads = new ArrayList<CounterThread<I_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<I_Result> thread : threads) {
            thread.start();
        }

        // When time is 0 or less there is no sleep, and stopping is set at once. An interrupted
        // sleep also ends the timed phase early.
        if (config.time > 0) {
            try {
                // Only the driver thread sleeps. The workers keep running rounds meanwhile.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers do not read this flag directly. It reaches them only through the next WorkerSync
        // one of them builds. The returned threads may still be running.
        control.stopping = true;

        return threads;
    }

    

    /**
     * Each of the 3 workers consumes its own third of the array. For example, with size 10,
     * offsets 0, 1 and 2 cover [0,3), [3,6) and [6,10). Integer division gives 0, 3, 6 and 10, so
     * no index is skipped or repeated.
     */
    public static void evbelix_ni_consume_final(Counter<I_Result> counter, S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1_S1_Test s, int size, int offset) {
        for (int c = offset * size / 3; c < (offset + 1) * size / 3; c++) {
            I_Result r = rs[c];
            // The arbiter runs before record, so the result holds the values it read. The
            // instances are left as they are, since the worker returns right after.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as the final consume. The arbiter reads the test fields before they are zeroed,
     * and the result is recorded before its fields are cleared, so the objects can be reused in
     * the next round.
     */
    public static void evbelix_consume_reinit(Counter<I_Result> counter, S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1_S1_Test s, int size, int offset) {
        // Same bounds as the final consume, so a worker consumes the same third in every round.
        for (int c = offset * size / 3; c < (offset + 1) * size / 3; c++) {
            I_Result r = rs[c];
            S1__S1__S1_S1_S1_Test t = ss[c];
            t.arbiter(r);
            // Zeroing x1 gives every round the same starting value for it.
            t.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
        }
    }
    /**
     * An inner class, so it reads the runner's config, control and workerSync directly. It runs
     * actor1 on every instance and returns the counter of arbiter results for the first third of
     * the array.
     */
    public class EvbelixThread_actor1 extends CounterThread<I_Result> {
        S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1_S1_S1_Test test;

        public EvbelixThread_actor1(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops one round at a time until a round's sync reports stopping. Each round runs all
         * strides with checkpoints and consumes this worker's third. The worker then either
         * returns or takes part in swapping in the next sync.
         */
        private Counter<I_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int threadSize = config.strideSize;
            // A new Counter per call, holding only this worker's results.
            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actors 1, 2 and 3 bind to localAffinityMap entries 0, 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync lastSync;
            do {
                // workerSync is read once per round, so every stride in this round waits on the
                // same sync even if another worker replaces the field.
                WorkerSync sync = workerSync;
                lastSync = sync;
                // checkpoint restarts at 0 each round, so the targets run 3, 6 and onward again on
                // every round's sync.
                int checkpoint = 0;
                // Because size is strideSize * strideCount, the last stride ends exactly at size.
                // Example: size 400 and threadSize 100 give starts 0, 100, 200 and 300.
                for (int start = 0; start < size; start += threadSize) {
                    evbelix_stride_actor1(start, start + threadSize);
                    // The target grows by the worker count passed to WorkerSync, 3. The k-th
                    // stride waits for 3k, so with 4 strides the targets are 3, 6, 9 and 12.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The decision comes from this round's sync, not from control.stopping, so a stop
                // takes effect only at a round boundary.
                if (sync.stopping) {
                    // Offset 0 covers [0, size/3). No reset happens, because the worker returns
                    // right after.
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    return counter;
                } else {
                    // The reset of [0, size/3) is done before the sync swap, so it is finished
                    // before this worker starts its next round.
                    evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                    // Only when tryStartUpdate returns true does this thread publish a
                    // replacement. The replacement captures control.stopping as it reads at that
                    // moment.
                    if (lastSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    // Called whether or not this thread published the new sync.
                    lastSync.postUpdate();
                }
            } while(true);
        }

        /**
         * ss and rs are copied to locals once per stride, and only ss is read in the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                // There is no checkpoint inside a stride. The three workers meet only at stride
                // ends.
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            // Clears this thread's references to the arrays and the test.
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same as EvbelixThread_actor1, but calls actor2 and consumes offset 1, the range [size/3,
     * 2*size/3).
     */
    public class EvbelixThread_actor2 extends CounterThread<I_Result> {
        S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1_S1_S1_Test test;

        public EvbelixThread_actor2(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<I_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int threadSize = config.strideSize;
            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Same round protocol as actor1, using affinity entry 1 and consume offset 1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync lastSync;
            do {
                WorkerSync sync = workerSync;
                lastSync = sync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += threadSize) {
                    evbelix_stride_actor2(start, start + threadSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Example with size 10: this worker's final consume covers indexes 3 to 5.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                    if (lastSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    lastSync.postUpdate();
                }
            } while(true);
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor2();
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
     * Same as EvbelixThread_actor1, but calls actor3 and consumes offset 2, the range [2*size/3,
     * size).
     */
    public class EvbelixThread_actor3 extends CounterThread<I_Result> {
        S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1_S1_S1_Test test;

        public EvbelixThread_actor3(S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<I_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int threadSize = config.strideSize;
            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Same round protocol as actor1, using affinity entry 2 and consume offset 2.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync lastSync;
            do {
                WorkerSync sync = workerSync;
                lastSync = sync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += threadSize) {
                    evbelix_stride_actor3(start, start + threadSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Offset 2 takes the remainder. With size 10 it covers indexes 6 to 9, one more
                // than each of the other workers.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                    if (lastSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    lastSync.postUpdate();
                }
            } while(true);
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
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
