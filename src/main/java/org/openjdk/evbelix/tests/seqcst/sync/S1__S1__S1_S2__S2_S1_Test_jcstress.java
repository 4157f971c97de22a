/*
 * Runs a four-thread stress test over instances of S1__S1__S1_S2__S2_S1_Test, where each thread
 * calls one of actor1 to actor4, and tallies the II_Result outcomes that arbiter fills in.
 * sanityCheck first runs every actor once on a single instance so that exceptions surface early.
 * It then hands a TestResourceEstimator to the config so the stride count can be tuned from
 * measured allocation and time. internalRun allocates one array of instances and one of results,
 * shared by all four workers, starts the workers, sleeps for the configured time and then raises
 * control.stopping. Workers walk the array in batches, waiting at WorkerSync checkpoints, and
 * after each round each worker arbitrates, records and resets its own quarter of the array until a
 * round whose sync carries the stopping flag ends its loop.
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

/**
 * Runner for II_Result outcomes that owns the shared workerSync and reads config and control,
 * which the inner worker classes also read through the enclosing instance.
 */
public final class S1__S1__S1_S2__S2_S1_Test_jcstress extends Runner<II_Result> {

    /**
     * Barrier for the current round, shared by the four workers; volatile so that a replacement
     * installed by one worker between rounds is seen by the others when they read it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Passes the forked test configuration up to Runner; stride sizes, timing, spin style and
     * affinity settings are all read from it later.
     */
    public S1__S1__S1_S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from any actor or from
        // arbiter propagates before any stride tuning takes place.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // sanity test -- API usage
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Calls actor1 once on the same instance the other three API-check threads use.
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references so this thread object no longer keeps the test instance and
            // result reachable.
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 API-check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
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
     * Same shape as the actor1 API-check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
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
     * Same shape as the actor1 API-check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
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
     * Exercises all four actors concurrently on one fresh instance and records exactly one
     * outcome.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1_S2__S2_S1_Test s = new S1__S1__S1_S2__S2_S1_Test();
        II_Result r = new II_Result();
        S1__S1__S1_S2__S2_S1_Test t = null;
        VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(t, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(t, s, r);
        // All four threads are started before any join, so the actors can overlap on the shared
        // instance.
        t1.start(); t2.start(); t3.start(); t4.start();
        // Joins run in order from actor1 to actor4, so if several threads failed, the throwable of
        // the first in that order is rethrown, and the threads after it are neither joined nor
        // purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins have succeeded, so it sees the state every actor
        // left; the single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    // sanity test -- resource usage
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the difference between the AllocProfileSupport readings taken before and after
         * the loop, which brackets only the actor1 calls.
         */
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Calls actor1 on indices 0 to size-1; with size equal to stride, every instance in the
         * array is visited once.
         */
        private void evbelix_check_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears the array references; size is a primitive and keeps its value.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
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
     * Same shape as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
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
     * Same shape as the actor1 resource thread, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount; each call runs all four actors over a fresh
     * batch of stride instances and reports its cost.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Every outcome produced during estimation is recorded here, the same counter sanityCheck
         * received.
         */
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to results[0] and nanoseconds to results[1] with +=, so results must have at
         * least two slots, and a caller can sum several calls into one array.
         */
        @Override
        public void runWith(int stride, long[] results) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // A fresh array of instances and results for every call, so each estimate starts from
            // newly constructed state; with stride 0 the threads do no actor calls and nothing is
            // recorded.
            S1__S1__S1_S2__S2_S1_Test[] ss = new S1__S1__S1_S2__S2_S1_Test[stride];
            II_Result[] rs = new II_Result[stride];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = new S1__S1__S1_S2__S2_S1_Test();
                rs[i] = new II_Result();
            }
            // Each thread starts as soon as it is created, so actor1 may already be running while
            // the later threads are being built.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride); t1.start();
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride); t2.start();
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride); t3.start();
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride); t4.start();
            // An InterruptedException during a join is swallowed: that thread's byte count is not
            // added and its purge is skipped, but the remaining joins still proceed.
            try {
                t1.join(); results[0] += t1.result(); t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join(); results[0] += t2.result(); t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join(); results[0] += t3.result(); t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join(); results[0] += t4.result(); t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration starts only after every join has been attempted; each instance is
            // judged, and afterwards all outcomes are recorded with count 1.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < stride; i++) {
                counter.record(rs[i], 1);
            }

            // The end readings are taken after recording, so results[0] also gets the bytes
            // measured across the whole call on top of the per-thread sums, and the time covers
            // allocation, thread start, joins, arbitration and recording.
            long realEnd = System.nanoTime();
            long realEndBytes = AllocProfileSupport.getAllocatedBytes();

            // Basic measurement overhead
            results[0] += realEndBytes - startBytes;
            results[1] += realEnd - start;
        }

    }

    /**
     * Lets the configuration adjust its stride count from the estimator's measurements.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Instances per round; for example, strideSize 10 and strideCount 3 give 30, which each
        // worker processes in three batches of 10.
        int stride = config.strideSize * config.strideCount;
        // All four workers share these same two arrays, and index c pairs ss[c] with rs[c].
        S1__S1__S1_S2__S2_S1_Test[] ss = new S1__S1__S1_S2__S2_S1_Test[stride];
        II_Result[] rs = new II_Result[stride];
        for (int c = 0; c < ss.length; c++) {
            ss[c] = new S1__S1__S1_S2__S2_S1_Test();
            rs[c] = new II_Result();
        }

        // The first sync is built with stopping false and a count of 4, matching the four workers
        // added below, so the first round always ends in a reset rather than a final pass.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because every later sync takes its stopping value from
        // this flag.
        control.stopping = false;
        if (config.localAffinity) {
            // A failure to bind the launching thread is ignored; each worker still binds itself
            // when localAffinity is set.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        final ArrayList<CounterThread<II_Result>> results = new ArrayList<>(4);
        // main actors section
        results.add(new EvbelixThread_actor1(ss, rs, null));
        results.add(new EvbelixThread_actor2(ss, rs, null));
        results.add(new EvbelixThread_actor3(ss, rs, null));
        results.add(new EvbelixThread_actor4(ss, rs, null));
        // The threads start only after all four exist, in order from actor1 to actor4.
        for (CounterThread<II_Result> e : results) e.start();

        // With time 0 or less there is no sleep, and stopping is raised at once; the workers still
        // finish the first round, whose sync was built with false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control.stopping directly; it reaches them only when a new WorkerSync
        // is built from it between rounds, so each worker runs at least one more round after this
        // point.
        control.stopping = true;

        // Returns the started threads without joining them.
        return results;
    }

    /**
     * Worker for actor1; an inner, non-static class because it reads config, workerSync and
     * control from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test test;

        public EvbelixThread_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until it finishes one whose sync has stopping set, then returns a counter
         * holding every outcome from its quarter of the array across all rounds.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int totalStride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                // Binds to slot 0 of the affinity map; the workers for actor2 to actor4 use slots
                // 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per round, so the batches, the stopping check
                // and the update in this round all use one sync even if another worker installs a
                // new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Because totalStride is strideSize times strideCount, the batches tile the array
                // exactly; with 30 and 10, base takes 0, 10 and 20, and checkpoint goes 4, 8, 12,
                // rising by the worker count given to WorkerSync.
                for (int base = 0; base < totalStride; base += batchStride) {
                    evbelix_stride_actor1(base, base + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stopping value belongs to this round's sync, and all four workers read the
                // same object, so they all take the same branch in that round.
                if (sync.stopping) {
                    // Last pass for worker 0: its slice is arbitrated and recorded without any
                    // reset, and then the loop ends.
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                    break;
                } else {
                    // Otherwise the slice is arbitrated, recorded and reset, so the next round
                    // starts from zeroed instances and results.
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
                }

                // Only a worker for which tryStartUpdate returns true installs the next sync,
                // built from the current control.stopping; every worker then calls postUpdate on
                // the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on indices s to e-1 of the shared array, reading the fields into locals
         * first.
         */
        private void evbelix_stride_actor1(int s, int e) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                S1__S1__S1_S2__S2_S1_Test s1 = ss[c];
                s1.actor1();
            }
        }

        /**
         * Clears the arrays and the test reference so this thread object no longer keeps them
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it calls actor2, binds to affinity slot 1 and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test test;

        public EvbelixThread_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalStride; base += batchStride) {
                    evbelix_stride_actor2(base, base + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Worker offset 1 selects the second quarter of the array for this worker's
                    // final pass.
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                    break;
                } else {
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int s, int e) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                S1__S1__S1_S2__S2_S1_Test s2 = ss[c];
                s2.actor2();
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
     * Same round structure as the actor1 worker, but it calls actor3, binds to affinity slot 2 and
     * consumes slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test test;

        public EvbelixThread_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalStride; base += batchStride) {
                    evbelix_stride_actor3(base, base + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                    break;
                } else {
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int s, int e) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                S1__S1__S1_S2__S2_S1_Test s3 = ss[c];
                s3.actor3();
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
     * Same round structure as the actor1 worker, but it calls actor4, binds to affinity slot 3 and
     * consumes the last slice.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test test;

        public EvbelixThread_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalStride; base += batchStride) {
                    evbelix_stride_actor4(base, base + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                    break;
                } else {
                    S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int s, int e) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                S1__S1__S1_S2__S2_S1_Test s4 = ss[c];
                s4.actor4();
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
     * Final pass for one worker: arbitrates its quarter of the array and records each outcome with
     * count 1, leaving the state as it is because no further round follows for this worker.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test test, int totalStride, int workerOffset) {
        // Slice bounds are workerOffset*totalStride/4 up to (workerOffset+1)*totalStride/4,
        // rounded down; with 30 the slices are 0–7, 7–15, 15–22 and 22–30 (end exclusive), so
        // together they cover every index exactly once even when the total is not divisible by 4.
        int myStride = (workerOffset + 0) * totalStride / 4;
        int myStrideEnd = (workerOffset + 1) * totalStride / 4;

        for (int c = myStride; c < myStrideEnd; c++) {
            II_Result r = rs[c];
            S1__S1__S1_S2__S2_S1_Test s = ss[c];
            // arbiter fills r from the instance's state after all actors have run before the
            // outcome is recorded.
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slice arithmetic as the final pass, but each instance and result is also returned to
     * zero for the next round.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test test, int totalStride, int workerOffset) {
        int myStride = (workerOffset + 0) * totalStride / 4;
        int myStrideEnd = (workerOffset + 1) * totalStride / 4;

        for (int c = myStride; c < myStrideEnd; c++) {
            II_Result r = rs[c];
            S1__S1__S1_S2__S2_S1_Test s = ss[c];
            s.arbiter(r);

            // Reset the test state for the next round
            s.x1 = 0;
            // Both instance fields go back to zero, so every round's actors start from the same
            // state.
            s.x2 = 0;

            // record is called while r still holds this round's values; r1 and r2 are cleared only
            // afterwards.
            counter.record(r, 1);

            // Clearing the result fields means each result enters the next round at zero, just
            // like the x1 and x2 fields of its instance.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

}
