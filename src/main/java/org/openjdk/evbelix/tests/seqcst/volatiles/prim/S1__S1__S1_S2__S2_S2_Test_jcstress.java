/*
 * Runs four actor methods concurrently over many instances of S1__S1__S1_S2__S2_S2_Test and
 * tallies the II_Result outcomes each instance ends with. internalRun fills sz = strideSize *
 * strideCount slots, publishes a WorkerSync, starts four CounterThreads, sleeps for config.time
 * milliseconds and then raises control.stopping. Each worker runs its actor over every slot in
 * strides, meeting the others at checkpoints, then arbitrates, records and resets its own quarter
 * of the slots. The worker whose tryStartUpdate succeeds installs the next round's WorkerSync.
 * sanityCheck first runs each actor once on plain threads so exceptions surface, then gives config
 * an estimator that measures allocation and time for a given rep count.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class S1__S1__S1_S2__S2_S2_Test_jcstress
       extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.II_Result> {

    /**
     * Volatile because every worker reads it at the start of each round and any worker may replace
     * it, so the new instance must be visible to the other three.
     */
    volatile WorkerSync          workerSync;

    public S1__S1__S1_S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> results) throws Throwable {
        // The API check runs first; an exception thrown by an actor propagates out of sanityCheck,
        // so the resource check is then never reached.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 exactly once on the instance s shared with the other three check threads.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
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
         * Dropping the references after join lets the test and result objects be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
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

    @SuppressWarnings("unchecked")
    private void evbelix_sanityCheck_API(Counter<II_Result> results) throws Throwable {
        S1__S1__S1_S2__S2_S2_Test s = new S1__S1__S1_S2__S2_S2_Test();
        II_Result r = new II_Result();

        // All four threads get the same s and r and a null t, so the actors race on one instance.
        VoidThread th1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread th2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread th3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread th4 = new EvbelixThread_APICheck_actor4(null, s, r);

        th1.start();
        th2.start();
        th3.start();
        th4.start();

        // Joins in actor order and rethrows the first throwable found, which ends the method
        // before arbiter or record runs.
        th1.join();
        if (th1.throwable() != null)  throw th1.throwable();
        th1.purge();
        th2.join();
        if (th2.throwable() != null)  throw th2.throwable();
        th2.purge();
        th3.join();
        if (th3.throwable() != null)  throw th3.throwable();
        th3.purge();
        th4.join();
        if (th4.throwable() != null)  throw th4.throwable();
        th4.purge();

        // arbiter is called only after all four joins, so it sees every actor's writes; the single
        // outcome is then recorded with count 1.
        s.arbiter(r);
        results.record(r, 1);
    }

    /**
     * Measures the bytes allocated while running actor1 on the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the change in getAllocatedBytes around the loop; a reading of 1000
            // before and 1400 after returns 400.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * size must not exceed ss.length, or the loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; runWith runs reps full rounds of the test and
     * adds bytes into usage[0] and elapsed nanoseconds into usage[1].
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void runWith(int reps, long[] usage) {
            // Holds System.nanoTime despite its name, so the amount added to usage[1] is in
            // nanoseconds.
            long origMs = System.nanoTime();
            long origAlloc = AllocProfileSupport.getAllocatedBytes();

            // Allocating the arrays and objects happens after origAlloc is read, so it is counted
            // in the final delta.
            S1__S1__S1_S2__S2_S2_Test[] ss = new S1__S1__S1_S2__S2_S2_Test[reps];
            II_Result[] rs = new II_Result[reps];
            for (int i = 0; i < reps; i++) {
                S1__S1__S1_S2__S2_S2_Test s = new S1__S1__S1_S2__S2_S2_Test();
                II_Result r = new II_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, reps);
            LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, reps);
            LongThread th3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, reps);
            LongThread th4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, reps);

            th1.start();
            th2.start();
            th3.start();
            th4.start();

            // Each join adds that thread's own allocation delta to usage[0]; if the join is
            // interrupted, that thread's result and purge are skipped.
            try {
                th1.join();
                usage[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                th2.join();
                usage[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                th3.join();
                usage[0] += th3.result();
                th3.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                th4.join();
                usage[0] += th4.result();
                th4.purge();
            } catch (InterruptedException e) {
                // swallow
            }

            // Arbitration waits for all joins so each instance has received the writes of all four
            // actors.
            for (int i = 0; i < reps; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Records every outcome into the counter sanityCheck was given, with count 1 each.
            for (int i = 0; i < reps; i++) {
                counter.record(rs[i], 1L);
            }

            long newMs = System.nanoTime();
            long newAlloc = AllocProfileSupport.getAllocatedBytes();

            // usage[0] gets the workers' reported deltas plus the whole-run delta seen here;
            // workers reporting 100 each and a local change of 5000 add 5400.
            usage[0] += (newAlloc - origAlloc);
            usage[1] += (newMs - origMs);
        }
    }

    @SuppressWarnings("unchecked")
    private void evbelix_sanityCheck_Resource(Counter<II_Result> results) throws Throwable {
        // The estimator records into the same results counter passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // With strideSize 100 and strideCount 40, sz is 4000, and each worker runs its actor on
        // all 4000 instances in every round.
        int sz = config.strideSize * config.strideCount;
        S1__S1__S1_S2__S2_S2_Test[] ss = new S1__S1__S1_S2__S2_S2_Test[sz];
        II_Result[] rs = new II_Result[sz];
        for (int c = 0; c < sz; c++) {
            ss[c] = new S1__S1__S1_S2__S2_S2_Test();
            rs[c] = new II_Result();
        }

        // Created with stopping false and a party count of 4 matching the four workers; it must be
        // set before the threads start because each reads the field at the top of its loop.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start so any WorkerSync they create carries false until the
        // sleep ends.
        control.stopping = false;

        // A failed tryBind is ignored and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow the exception.
            }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        // All four workers share the same ss and rs arrays and get a null test.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> thread : threads) {
            thread.start();
        }

        // With time at zero or below the sleep is skipped and stopping is raised at once; workers
        // finish the round they are in and stop after a round whose WorkerSync was created with
        // stopping true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break the execution to the end
            }
        }

        // Workers see this only through the next WorkerSync they build, so the returned threads
        // may still be running.
        control.stopping = true;

        return threads;
    }

    /**
     * Splits the sz slots into four contiguous ranges by id; for sz = 10 the ranges are [0,2),
     * [2,5), [5,7) and [7,10), covering every slot once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter,
                                        S1__S1__S1_S2__S2_S2_Test[] ss,
                                        II_Result[] rs,
                                        S1__S1__S1_S2__S2_S2_Test s, int sz, int id) {
        // Arbitrates and records each slot of this range without resetting it, since no further
        // round follows.
        for (int c = (id * sz) / 4; c < ((id + 1) * sz) / 4; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same ranges as the final consume, but after recording it zeroes x1 and x2 of the
     * test object and r1 and r2 of the result so the next round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter,
                                        S1__S1__S1_S2__S2_S2_Test[] ss,
                                        II_Result[] rs,
                                        S1__S1__S1_S2__S2_S2_Test s, int sz, int id) {
        for (int c = (id * sz) / 4; c < ((id + 1) * sz) / 4; c++) {
            II_Result r = rs[c];
            S1__S1__S1_S2__S2_S2_Test s2 = ss[c];
            s2.arbiter(r);
            s2.x1 = 0;
            s2.x2 = 0;
            // record is called before r1 and r2 are cleared.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker that runs actor1 over the whole shared array, stride by stride, in step with the
     * other three workers.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        @SuppressWarnings("unused")
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            // Read from config again here; these match the sizes internalRun used to fill the
            // arrays.
            int _sz = config.strideSize * config.strideCount;
            int _ss = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Actor1 uses entry 0 of the affinity map, and the other workers use entries 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken into a local so the whole round uses one WorkerSync even if another worker
                // replaces the field partway through.
                WorkerSync sync = workerSync;
                int cp = 0;
                // After each stride the worker waits at checkpoint cp, which rises by 4 per
                // stride; with strideCount 3 the checkpoints are 4, 8 and 12.
                for (int c = 0; c < _sz; c += _ss) {
                    evbelix_stride_actor1(c, c + _ss);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                // The stopping flag of this round's WorkerSync decides the exit: the final consume
                // records without resetting and then leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, _sz, 0);
                    break;
                }
                // Each worker consumes only its own quarter (id 0 here), so the four workers
                // together cover every slot once per round.
                evbelix_consume_reinit(cnt, ss, rs, null, _sz, 0);
                // The replacement carries control.stopping as read at this moment, which is how
                // the main thread's stop request reaches the workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it built the replacement.
                sync.postUpdate();
            }
            // Holds only the outcomes from this worker's quarter of the slots.
            return cnt;
        }

        private void evbelix_stride_actor1(int from, int to) {
            // The fields are copied into locals before the loop.
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            // Clears the array references held by this thread once it is done.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker that runs actor2 over the whole shared array; apart from the actor it has the same
     * structure as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        @SuppressWarnings("unused")
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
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
            int _sz = config.strideSize * config.strideCount;
            int _ss = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Actor2 binds to entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Local copy keeps the round on one WorkerSync.
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int c = 0; c < _sz; c += _ss) {
                    evbelix_stride_actor2(c, c + _ss);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                    // Consumes quarter id 1 on the final round.
                    evbelix_ni_consume_final(cnt, ss, rs, null, _sz, 1);
                    break;
                }
                // Resets quarter id 1 for the next round.
                evbelix_consume_reinit(cnt, ss, rs, null, _sz, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including the one whose tryStartUpdate succeeded.
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker that runs actor3 over the whole shared array; apart from the actor it has the same
     * structure as the actor1 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        @SuppressWarnings("unused")
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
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
            int _sz = config.strideSize * config.strideCount;
            int _ss = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Actor3 binds to entry 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int c = 0; c < _sz; c += _ss) {
                    evbelix_stride_actor3(c, c + _ss);
                    // Checkpoint step of 4 matches the party count given to every WorkerSync.
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                    // Consumes quarter id 2 on the final round.
                    evbelix_ni_consume_final(cnt, ss, rs, null, _sz, 2);
                    break;
                }
                // Resets quarter id 2 for the next round.
                evbelix_consume_reinit(cnt, ss, rs, null, _sz, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker that runs actor4 over the whole shared array; apart from the actor it has the same
     * structure as the actor1 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        @SuppressWarnings("unused")
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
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
            int _sz = config.strideSize * config.strideCount;
            int _ss = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Actor4 binds to entry 3, the last of the four affinity entries used.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int c = 0; c < _sz; c += _ss) {
                    evbelix_stride_actor4(c, c + _ss);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                    // Quarter id 3 ends at ((3 + 1) * sz) / 4, which equals sz, so this worker
                    // covers the last slot.
                    evbelix_ni_consume_final(cnt, ss, rs, null, _sz, 3);
                    break;
                }
                // Resets quarter id 3 for the next round.
                evbelix_consume_reinit(cnt, ss, rs, null, _sz, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Returned once a round with stopping set has been consumed.
            return cnt;
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            // Clears this thread's references after it finishes.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
