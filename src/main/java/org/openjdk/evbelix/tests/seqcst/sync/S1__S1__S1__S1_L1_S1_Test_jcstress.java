/*
 * Runs a four-actor concurrency test on S1__S1__S1__S1_L1_S1_Test objects and tallies each arbiter
 * outcome, an II_Result, in a Counter. sanityCheck first runs every actor once on a single object
 * in separate threads, then passes a resource estimator to the config that runs all four actors
 * over arrays of fresh objects. internalRun then fills two parallel arrays of max test objects and
 * results and starts four CounterThread workers, one per actor. Each worker runs its actor across
 * every object stride by stride, meeting the others at checkpoints on the shared workerSync. After
 * each round, each worker arbitrates and records its own quarter of the arrays. The shared state
 * is the volatile workerSync, control.stopping, and the config values read by every worker.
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

public final class S1__S1__S1__S1_L1_S1_Test_jcstress extends Runner<II_Result> {
    /**
     * All four main workers share this; each reads it once at the start of a round. The worker
     * whose tryStartUpdate succeeds replaces it, and volatile makes that replacement visible to
     * the other workers' next read.
     */
    volatile WorkerSync workerSync;
    public S1__S1__S1__S1_L1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, and any throwable from one of its actor threads propagates before
     * the resource estimate starts; both steps record into the given counter.
     */
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Calls actor1 once on the shared test object s; its only caller passes null for t, and purge
     * drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        /**
         * Clears the references once the thread has been joined, so this thread object no longer
         * keeps the test object and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }



    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }



    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }



    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // Of the four API-check threads, only this one passes the result object to its actor;
            // the other three actors take no arguments.
            s.actor4(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }



    }
    /**
     * One test object and one result are shared by four threads, each calling a single actor once;
     * the threads start together and are joined in order t0 to t3.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1__S1_L1_S1_Test l = new S1__S1__S1__S1_L1_S1_Test();
        II_Result r = new II_Result();
        VoidThread t0 = new EvbelixThread_APICheck_actor1(null, l, r);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(null, l, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor3(null, l, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor4(null, l, r);

        t0.start();
        t1.start();
        t2.start();
        t3.start();

        t0.join();
        // The joins run in order, so the first non-null throwable is rethrown; a failure in t0
        // hides any later failure and leaves t1 to t3 unpurged.
        if (t0.throwable() != null) {
            throw t0.throwable();
        }

        t0.purge();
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
        // The arbiter runs only after all four joins, so it sees the effects of every actor; the
        // single outcome is recorded once with count 1.
        l.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over every object in the arrays and reports two getAllocatedBytes readings taken
     * in this thread, one before the loop and one after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            // The return value is the difference between the two readings, which runWith adds to
            // cooks[0].
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }

        @SuppressWarnings("unchecked")
        private void evbelix_check_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            // strideSize is the full array length passed by runWith, so each object gets exactly
            // one actor1 call.
            for (int i = 0; i < strideSize; i++) {
                ss[i].actor1();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }

        @SuppressWarnings("unchecked")
        private void evbelix_check_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                ss[i].actor2();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }

        @SuppressWarnings("unchecked")
        private void evbelix_check_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                ss[i].actor3();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }

        @SuppressWarnings("unchecked")
        private void evbelix_check_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                // actor4 is the only actor given a result, and it receives rs[i], the result
                // paired with ss[i].
                ss[i].actor4(rs[i]);

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Estimator used by the config while sizing strides; each runWith call also records real
     * outcomes into the counter it is given.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;
        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @SuppressWarnings("unchecked")
        public void runWith(int size, long[] cooks) {
            long startNanos = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1__S1_L1_S1_Test[] ss = new S1__S1__S1__S1_L1_S1_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int j = 0; j < size; j++) {
                S1__S1__S1__S1_L1_S1_Test s = new S1__S1__S1__S1_L1_S1_Test();
                II_Result r = new II_Result();
                ss[j] = s;
                rs[j] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads are started before any join, so the actors can overlap on the same
            // objects.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the method continues with the next thread.
            try {
                t1.join();
                cooks[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {  }  
            try {
                t2.join();
                cooks[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {  }  
            try {
                t3.join();
                cooks[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {  }  
            try {
                t4.join();
                cooks[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {  }  
            // Arbitration starts only after every join, so each result reflects all four actors on
            // its object.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endNanos = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // cooks[0] ends up holding the four worker readings plus this thread's reading over
            // the whole call, array setup included.
            cooks[0] += (endBytes - startBytes);
            cooks[1] += (endNanos - startNanos);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        // The estimator passed here records into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Main worker for actor1; it runs its actor over the whole shared array each round but
     * consumes only slice 0, and its returned counter holds those outcomes.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test t;

        public EvbelixThread_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<II_Result> internalRun() {
            Counter<II_Result> counter = evbelix_iteration_actor1();
            return counter;
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            // max is strideSize times strideCount, so the strides cover it exactly. For example,
            // strideSize 100 and strideCount 3 give [0,100), [100,200), [200,300), with
            // checkpoints 4, 8 and 12.
            int max = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            // Binds this worker to entry 0 of the affinity map; the other workers use entries 1 to
            // 3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);

            do {
                // Read once per round, so a WorkerSync installed during the previous round's
                // update takes effect only here.
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                // checkpoint grows by the number of actors after every stride
                int check = 0;
                for (int start = 0; start < max; start += batchSize) {

                    evbelix_stride_actor1(start, start + batchSize);

                    check += 4;
                    // After each stride the checkpoint value grows by 4, which matches the worker
                    // count of 4 given to every WorkerSync.
                    workerSync.awaitCheckpoint(check);
                }

                // Each later round's WorkerSync is built from control.stopping, which internalRun
                // sets after the run time. Once stopping is seen, the slice is consumed without
                // reinitialising and the counter is returned.
                if (workerSync.stopping) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, max, 0);
                    return counter;
                }

                // Consumes slice 0 and clears the fields that the next round reuses, so the same
                // arrays can run again.
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, max, 0);
                // Only the worker whose tryStartUpdate returns true installs the next round's
                // WorkerSync; every worker then calls postUpdate on the instance it read at the
                // start of this round.
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            } while (true);
        }

        /**
         * Calls actor1 on indices from lastStride inclusive to nextStride exclusive; the fields
         * are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int lastStride, int nextStride) {
                S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
                II_Result[] rs = this.rs;
                for (int i = lastStride; i < nextStride; i++) {
                    ss[i].actor1();
                }
        }

        /**
         * Nulls the array and test references after the run, so the thread object no longer keeps
         * them reachable.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }



    }
    /**
     * This worker works the same way as EvbelixThread_actor1, but runs actor2 and uses slice
     * index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test t;

        public EvbelixThread_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<II_Result> internalRun() {
            Counter<II_Result> counter = evbelix_iteration_actor2();
            return counter;
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int max = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            // Entry 1 of the affinity map, following the same index-per-actor scheme as actor1.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);

            do {
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                // checkpoint grows by the number of actors after every stride
                int check = 0;
                for (int start = 0; start < max; start += batchSize) {

                    evbelix_stride_actor2(start, start + batchSize);

                    check += 4;
                    workerSync.awaitCheckpoint(check);
                }

                if (workerSync.stopping) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, max, 1);
                    return counter;
                }

                // Slice 1 runs from max/4 up to 2*max/4 in integer division; for max 300 that is
                // indices 75 to 149.
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, max, 1);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            } while (true);
        }

        private void evbelix_stride_actor2(int lastStride, int nextStride) {
                S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
                II_Result[] rs = this.rs;
                for (int i = lastStride; i < nextStride; i++) {
                    ss[i].actor2();
                }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }



    }
    /**
     * This worker works the same way as EvbelixThread_actor1, but runs actor3 and uses slice
     * index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test t;

        public EvbelixThread_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<II_Result> internalRun() {
            Counter<II_Result> counter = evbelix_iteration_actor3();
            return counter;
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int max = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);

            do {
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                // checkpoint grows by the number of actors after every stride
                int check = 0;
                for (int start = 0; start < max; start += batchSize) {

                    evbelix_stride_actor3(start, start + batchSize);

                    check += 4;
                    workerSync.awaitCheckpoint(check);
                }

                if (workerSync.stopping) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, max, 2);
                    return counter;
                }

                // Slice 2 runs from 2*max/4 up to 3*max/4; for max 10 that is indices 5 and 6.
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, max, 2);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            } while (true);
        }

        private void evbelix_stride_actor3(int lastStride, int nextStride) {
                S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
                II_Result[] rs = this.rs;
                for (int i = lastStride; i < nextStride; i++) {
                    ss[i].actor3();
                }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }



    }
    /**
     * This worker works the same way as EvbelixThread_actor1, but runs actor4 with its result
     * object and uses slice index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test t;

        public EvbelixThread_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<II_Result> internalRun() {
            Counter<II_Result> counter = evbelix_iteration_actor4();
            return counter;
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int max = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);

            do {
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                // checkpoint grows by the number of actors after every stride
                int check = 0;
                for (int start = 0; start < max; start += batchSize) {

                    evbelix_stride_actor4(start, start + batchSize);

                    check += 4;
                    workerSync.awaitCheckpoint(check);
                }

                if (workerSync.stopping) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, max, 3);
                    return counter;
                }

                // Slice 3 runs from 3*max/4 up to max itself, so the last index is always
                // included; for max 10 it covers indices 7 to 9.
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, max, 3);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            } while (true);
        }

        private void evbelix_stride_actor4(int lastStride, int nextStride) {
                S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
                II_Result[] rs = this.rs;
                // Each object is passed its own result from the parallel array, so no result is
                // shared between two test objects.
                for (int i = lastStride; i < nextStride; i++) {
                    final S1__S1__S1__S1_L1_S1_Test t1 = ss[i];
                    final II_Result r = rs[i];
                    final int trap = r.evbelix_trap;
                    t1.actor4(r);
                }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }



    }
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // The arrays hold one test object and one result per index across all strides, and all
        // four workers share them.
        int max = config.strideSize * config.strideCount;
        S1__S1__S1__S1_L1_S1_Test[] ss = new S1__S1__S1__S1_L1_S1_Test[max];
        II_Result[] rs = new II_Result[max];
        for (int j = 0; j < max; j++) {
            S1__S1__S1__S1_L1_S1_Test s = new S1__S1__S1__S1_L1_S1_Test();
            II_Result r = new II_Result();
            ss[j] = s;
            rs[j] = r;
        }

        // A fresh WorkerSync and a cleared stop flag are installed before any worker starts, so
        // the first round begins with stopping false.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Any exception from this binding attempt is ignored, and each worker still calls
                // bind itself when localAffinity is set.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

        ArrayList<CounterThread<II_Result>> workers = new ArrayList<>(4);
        // Each worker gets the same two arrays and a null t.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> worker : workers) {
            worker.start();
        }


        // When time is zero or less, there is no wait before the stop flag is set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Later WorkerSync instances copy this flag when they are built, and that is how the
        // workers learn the run has ended.
        control.stopping = true;


        // The workers are returned without being joined here; each one's outcomes come from the
        // counter returned by its internalRun.
        return workers;
    }
    /**
     * This is the final consumption, using the same slice split as evbelix_consume_reinit.
     * Nothing is reset because the arrays are not reused after this.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test t, int max, int actor) {
        int threads = 4;
        // Uses the same integer split as evbelix_consume_reinit, so across actors 0 to 3 the
        // slices are contiguous and cover 0 to max without overlap.
        int stride_start = actor * max / threads;
        int stride_end = (actor + 1) * max / threads;
        for (int i = stride_start; i < stride_end; i++) {
            II_Result r = rs[i];
            // Each result is paired with the test object at the same index, and the arbiter runs
            // before recording.
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Per-round consumption for one actor's slice: each result is arbitrated and recorded, then
     * the test object's x1 and the result's r1 and r2 are set to 0 for the next round.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test t, int max, int actor) {
        int threads = 4;
        // Integer division splits max into four contiguous ranges; for max 10 the actors get
        // [0,2), [2,5), [5,7) and [7,10), so every index is consumed exactly once.
        int stride_start = actor * max / threads;
        int stride_end = (actor + 1) * max / threads;
        for (int i = stride_start; i < stride_end; i++) {
            II_Result r = rs[i];
            S1__S1__S1__S1_L1_S1_Test t2 = ss[i];
            // The arbiter reads the object and its result before any field is cleared.
            t2.arbiter(r);
            t2.x1 = 0;
            counter.record(r, 1);
            // r1 and r2 are cleared only after the record call, and the same result objects are
            // reused in the next round.
            r.r1 = 0;
            r.r2 = 0;
        }
    }
}
