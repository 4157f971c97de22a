/*
 * Runs a four-thread concurrency test over arrays of test objects and tallies the three-int
 * results after each object's arbiter has been called on its result. Before the timed runs,
 * sanityCheck first runs the four actor methods once on one shared object. It then hands a
 * resource estimator to the config, which measures allocation and time for full passes.
 * internalRun fills size = strideSize * strideCount objects, starts one CounterThread per actor,
 * sleeps for config.time milliseconds and then raises control.stopping. Each worker walks all
 * objects stride by stride, meeting the others at checkpoints of the shared WorkerSync, then
 * records its own quarter of the objects, resetting them unless the run is the last one.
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

/**
 * Outcomes are counted as III_Result values; actor1 is the only actor that receives the result
 * object, while actor2, actor3 and actor4 take no arguments.
 */
public final class L1_S1__S1__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Barrier for the current run, shared by all four workers and replaced between runs; volatile
     * so a worker starting a run reads the replacement written by whichever worker won
     * tryStartUpdate.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so a Throwable from any actor method surfaces before the
        // estimator drives the actors over whole arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared object for the API check, passing the shared result that
     * arbiter reads afterwards.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S2__S2_S1_Test t; L1_S1__S1__S2__S2_S1_Test s; III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_S1_Test t, L1_S1__S1__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clears the references after the join so this thread no longer holds the checked
            // object or result.
            t = null; s = null; r = null;
        }

    }

    /**
     * Runs actor2 once on the shared object; the result reference is kept only so purge can clear
     * it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S2__S2_S1_Test t; L1_S1__S1__S2__S2_S1_Test s; III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_S1_Test t, L1_S1__S1__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }

    }

    /**
     * Runs actor3 once on the shared object for the API check.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S2__S2_S1_Test t; L1_S1__S1__S2__S2_S1_Test s; III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_S1_Test t, L1_S1__S1__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }

    }

    /**
     * Runs actor4 once on the shared object for the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S2__S2_S1_Test t; L1_S1__S1__S2__S2_S1_Test s; III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_S1_Test t, L1_S1__S1__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }

    }


    /**
     * Starts all four actors at once on one object and one result, then joins them in order and
     * rethrows the first stored Throwable in join order, so a failure in actor 1 wins over later
     * ones. Only after all four joins return cleanly does arbiter run and one outcome get recorded
     * with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1__S1__S2__S2_S1_Test s1__instance = new L1_S1__S1__S2__S2_S1_Test();
        III_Result s1__result = new III_Result();
        VoidThread s1__t1 = new EvbelixThread_APICheck_actor1(null, s1__instance, s1__result);
        VoidThread s1__t2 = new EvbelixThread_APICheck_actor2(null, s1__instance, s1__result);
        VoidThread s1__t3 = new EvbelixThread_APICheck_actor3(null, s1__instance, s1__result);
        VoidThread s1__t4 = new EvbelixThread_APICheck_actor4(null, s1__instance, s1__result);
        s1__t1.start(); s1__t2.start(); s1__t3.start(); s1__t4.start();
        s1__t1.join(); if (s1__t1.throwable() != null) throw s1__t1.throwable(); s1__t1.purge();
        s1__t2.join(); if (s1__t2.throwable() != null) throw s1__t2.throwable(); s1__t2.purge();
        s1__t3.join(); if (s1__t3.throwable() != null) throw s1__t3.throwable(); s1__t3.purge();
        s1__t4.join(); if (s1__t4.throwable() != null) throw s1__t4.throwable(); s1__t4.purge();
        // arbiter is reached only when no actor threw, so a recorded outcome always comes from
        // four completed actor calls.
        s1__instance.arbiter(s1__result);
        counter.record(s1__result, 1L);
    }

    /**
     * Measures the bytes allocated while actor1 runs over every object in the array and returns
     * that difference as the thread's result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S2__S2_S1_Test[] ss; III_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            // Example: 1000 bytes before and 1480 after gives 480 bytes charged to this actor.
            return (m2 - m1);
        }

        /**
         * c is the number of leading entries to drive; both arrays must hold at least c elements.
         */
        private void evbelix_check_actor1(L1_S1__S1__S2__S2_S1_Test[] s, III_Result[] r, int c) {
            for (int i = 0; i < c; i++) {
                 s[i].actor1(r[i]);
            }
        }

        @Override
        public void purge() {
            // Only the array references are cleared; size is a primitive and holds no objects
            // alive.
            ss = null; rs = null;
        }

    }

    /**
     * Same allocation measurement as the actor1 check, driving actor2 over the array.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S2__S2_S1_Test[] ss; III_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor2(L1_S1__S1__S2__S2_S1_Test[] s, III_Result[] r, int c) {
            for (int i = 0; i < c; i++) {
                 s[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Same allocation measurement, driving actor3 over the array.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S2__S2_S1_Test[] ss; III_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_S1_Test[] s, III_Result[] r, int c) {
            for (int i = 0; i < c; i++) {
                 s[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Same allocation measurement, driving actor4 over the array.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S2__S2_S1_Test[] ss; III_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_S1_Test[] s, III_Result[] r, int c) {
            for (int i = 0; i < c; i++) {
                 s[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Feeds adjustStrideCount: each runWith call runs one full pass of all four actors on size
     * fresh objects and adds its costs into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> c) {
            counter = c;
        }

        /**
         * costs[0] gathers bytes and costs[1] nanoseconds; both are only added to here, so the
         * caller can sum over several calls.
         */
        @Override
        public void runWith(int size, long[] costs) {
            // Both clocks start before the arrays are built, so creating the objects counts toward
            // the cost.
            long m = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S2__S2_S1_Test[] ss = new L1_S1__S1__S2__S2_S1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S1_Test s = new L1_S1__S1__S2__S2_S1_Test();
                III_Result r = new III_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four start before any join, so the actors run against the same objects
            // concurrently.
            t1.start(); t2.start(); t3.start(); t4.start();
            // An interrupted join skips that actor's allocation cost and its purge, and the loop
            // goes on to the next thread.
            try { t1.join(); costs[0] += t1.result(); t1.purge(); } catch (InterruptedException ex) { }
            try { t2.join(); costs[0] += t2.result(); t2.purge(); } catch (InterruptedException ex) { }
            try { t3.join(); costs[0] += t3.result(); t3.purge(); } catch (InterruptedException ex) { }
            try { t4.join(); costs[0] += t4.result(); t4.purge(); } catch (InterruptedException ex) { }
            // Arbiters run only after the joins, then every result is recorded once with weight 1
            // into the same counter the real runs use.
            for (int i = 0; i < size; i++)
                ss[i].arbiter(rs[i]);
            for (int i = 0; i < size; i++)
                counter.record(rs[i], 1L);
            long m2 = System.nanoTime();
            long m3 = AllocProfileSupport.getAllocatedBytes();
            // costs[0] gets each actor thread's own allocation plus this thread's total; for
            // example, 8000 bytes here and 300, 0, 0, 0 from the actors add 8300.
            costs[0] += (m3 - m1);
            costs[1] += (m2 - m);
        }
    }

    /**
     * Lets the config choose a stride count through the estimator; every runWith it makes also
     * records real outcomes into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    // ------------------------ TESTING INFRASTRUCTURE

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total object count; for example, strideSize 100 and strideCount 50 give 5000 objects,
        // walked by each worker in 50 strides of 100.
        int _size = (config.strideSize * config.strideCount);

        L1_S1__S1__S2__S2_S1_Test[] ss = new L1_S1__S1__S2__S2_S1_Test[_size];
        III_Result[] rs = new III_Result[_size];
        // Objects and results are created once here and reused across runs; evbelix_consume_reinit
        // zeroes them between runs.
        for (int i = 0; i < _size; i++) {
            ss[i] = new L1_S1__S1__S2__S2_S1_Test();
            rs[i] = new III_Result();
        }

        // Four parties, one per worker; built before the threads start so each worker's first read
        // of workerSync finds it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before starting so runs continue until the timer below raises it.
        control.stopping = false;

        // A failed bind is ignored and the test runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // no luck
            }
        }

        // The null third argument leaves each worker's test field null; the consume methods take
        // it as an ignored parameter.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }

        // A non-positive time skips the sleep, so stopping is raised at once and the workers stop
        // after the run that next carries it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Workers never read control.stopping directly; it reaches them only through the next
        // WorkerSync built after tryStartUpdate, so the run in progress and at least one more full
        // run complete after this.
        control.stopping = true;

        // The threads are returned still running; each ends once a run whose WorkerSync carries
        // stopping finishes.
        return threads;
    }

    /**
     * Splits size among four workers by integer division: with size 10, workers 0 to 3 get [0,2),
     * [2,5), [5,7) and [7,10), so every index is recorded exactly once and the last range ends at
     * size. It is used on the final run, where objects need no reset.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S1_Test ignore, int size, int me) {
        int start = me * size / 4;
        int end   = (me + 1) * size / 4;
        for (int i = start; i < end; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same split as the final consume, but after recording it zeroes the object's x1 and x2 and
     * the result's r1, r2 and r3 so the next run starts every object from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S1_Test ignore, int size, int me) {
        int start = me * size / 4;
        int end   = (me + 1) * size / 4;
        for (int i = start; i < end; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
            L1_S1__S1__S2__S2_S1_Test s = ss[i];
            s.x1 = 0;
            s.x2 = 0;
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1 with index 0: it runs actor1 on every object in each run and records the
     * first quarter; as an inner class it reads config, control and workerSync from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the do loop is one run; the counter lives across all runs and is returned
         * after a run whose WorkerSync carries stopping.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {

            // Initialize the local state
            int _size = (config.strideSize * config.strideCount);
            int _stride = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                // Slot 0 of localAffinityMap; each worker binds to its own index.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            nextRun: do {
                // Reads the shared field once, so the whole run, its checkpoints and its stopping
                // check use one WorkerSync even if another worker replaces the field meanwhile.
                WorkerSync s = workerSync;

                int ci = 0;
                // Example: with _size 5000 and _stride 100 the loop makes 50 strides and ci
                // reaches 200, rising by 4 per stride to match the four parties.
                for (int i = 0; i < _size; i += _stride) {
                    evbelix_stride_actor1(i, i + _stride);
                     ci += 4; s.awaitCheckpoint(ci);
                }

                // stopping is fixed when the WorkerSync is built, so all four workers of a run
                // take the same branch.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, _size, 0);
                    break nextRun;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, _size, 0);
                }

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, capturing control.stopping at that moment; every worker then calls
                // postUpdate.
                if (s.tryStartUpdate()) {
                    // Successfully opened for update
                    // Work on re-initialization, then get out of update
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                 }

                s.postUpdate();
            } while (true);

           return counter;
        }

        /**
         * Copies the array fields into final locals, then runs actor1 on each object in [from, to)
         * with its matching result.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            final L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int j = from; j < to; j++) {
                L1_S1__S1__S2__S2_S1_Test s = ss[j];
                III_Result r = rs[j];
                int trapCompensation = r.evbelix_trap;
s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Worker for actor2 with index 1; same run loop as actor1, recording the second quarter of the
     * objects.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {

            // Initialize the local state
            int _size = (config.strideSize * config.strideCount);
            int _stride = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                // Slot 1 of localAffinityMap belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            nextRun: do {
                // One read per run, so this run's checkpoints all go to the same WorkerSync.
                WorkerSync s = workerSync;

                int ci = 0;
                for (int i = 0; i < _size; i += _stride) {
                    evbelix_stride_actor2(i, i + _stride);
                     ci += 4; s.awaitCheckpoint(ci);
                }

                if (s.stopping) {
                    // Index 1 selects the second of the four ranges computed from _size.
                    evbelix_ni_consume_final(counter, ss, rs, test, _size, 1);
                    break nextRun;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, _size, 1);
                }

                // The worker that wins the update publishes the next WorkerSync; the others skip
                // straight to postUpdate.
                if (s.tryStartUpdate()) {
                    // Successfully opened for update
                    // Work on re-initialization, then get out of update
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                 }

                s.postUpdate();
            } while (true);

           return counter;
        }

        /**
         * Runs actor2 on each object in [from, to); the result is fetched but actor2 takes no
         * argument.
         */
        private void evbelix_stride_actor2(final int from, final int to) {
            final L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int j = from; j < to; j++) {
                L1_S1__S1__S2__S2_S1_Test s = ss[j];
                III_Result r = rs[j];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Worker for actor3 with index 2; same run loop, recording the third quarter of the objects.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {

            // Initialize the local state
            int _size = (config.strideSize * config.strideCount);
            int _stride = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                // Slot 2 of localAffinityMap belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            nextRun: do {
                WorkerSync s = workerSync;

                int ci = 0;
                for (int i = 0; i < _size; i += _stride) {
                    evbelix_stride_actor3(i, i + _stride);
                     ci += 4; s.awaitCheckpoint(ci);
                }

                if (s.stopping) {
                    // Index 2 selects the third range; with size 10 that is [5,7).
                    evbelix_ni_consume_final(counter, ss, rs, test, _size, 2);
                    break nextRun;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, _size, 2);
                }

                // Any of the four workers may win the update; the new WorkerSync is the same
                // whichever one builds it.
                if (s.tryStartUpdate()) {
                    // Successfully opened for update
                    // Work on re-initialization, then get out of update
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                 }

                s.postUpdate();
            } while (true);

           return counter;
        }

        /**
         * Runs actor3 on each object in [from, to).
         */
        private void evbelix_stride_actor3(final int from, final int to) {
            final L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int j = from; j < to; j++) {
                L1_S1__S1__S2__S2_S1_Test s = ss[j];
                III_Result r = rs[j];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Worker for actor4 with index 3; same run loop, recording the last quarter, which always ends
     * at _size.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {

            // Initialize the local state
            int _size = (config.strideSize * config.strideCount);
            int _stride = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                // Slot 3 of localAffinityMap belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            nextRun: do {
                WorkerSync s = workerSync;

                int ci = 0;
                for (int i = 0; i < _size; i += _stride) {
                    evbelix_stride_actor4(i, i + _stride);
                     ci += 4; s.awaitCheckpoint(ci);
                }

                if (s.stopping) {
                    // Index 3 takes [3 * size / 4, size), so any remainder of the division lands
                    // in this or an earlier range, never outside.
                    evbelix_ni_consume_final(counter, ss, rs, test, _size, 3);
                    break nextRun;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, _size, 3);
                }

                if (s.tryStartUpdate()) {
                    // Successfully opened for update
                    // Work on re-initialization, then get out of update
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                 }

                // postUpdate is called by every worker, winner or not, after any update work and
                // before the next run rereads workerSync.
                s.postUpdate();
            } while (true);

           return counter;
        }

        /**
         * Runs actor4 on each object in [from, to).
         */
        private void evbelix_stride_actor4(final int from, final int to) {
            final L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int j = from; j < to; j++) {
                L1_S1__S1__S2__S2_S1_Test s = ss[j];
                III_Result r = rs[j];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
}
