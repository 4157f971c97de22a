/*
 * Runs four actor methods of L1_L1__L2_L1__S1__S2_Test at the same time on shared instances and
 * tallies the IIIIII_Result outcomes that each instance's arbiter produces. sanityCheck runs
 * first: one single concurrent pass over one instance, then a resource estimator that runs all
 * actors over arrays of a trial size while measuring time and allocation. internalRun then builds
 * arrays of strideSize * strideCount instances and starts four CounterThreads, one per actor, and
 * sets control.stopping after config.time milliseconds. Each worker walks the whole array stride
 * by stride, meets the others at WorkerSync checkpoints after each stride, then judges and records
 * its own quarter of the elements. Between rounds the workers reset that quarter and one of them
 * publishes a fresh WorkerSync, until a round ends with its sync object marked as stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * Runner for four actors whose outcome type is IIIIII_Result; config and control come from the
 * Runner base and are read by the nested worker classes below.
 */
public final class L1_L1__L2_L1__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {
    /**
     * Volatile because one worker replaces it between rounds while the other three read it at the
     * start of their next round; the main thread also writes it once before starting the workers.
     */
    volatile WorkerSync workerSync;
    public L1_L1__L2_L1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a method that throws fails the test before
     * any trial sizing is done.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // *********************************************
    // *************** SANITY CHECKS ***************
    // *********************************************

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * t is only held and cleared here; internalRun calls the actor on s with the shared result
         * r.
         */
        L1_L1__L2_L1__S1__S2_Test t;
        L1_L1__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references once the caller has joined this thread and checked its throwable.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but runs actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L2_L1__S1__S2_Test t;
        L1_L1__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor3 takes no result argument, so r is only held and
     * cleared.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L2_L1__S1__S2_Test t;
        L1_L1__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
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
     * Same shape as the actor3 checker, calling actor4 without a result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L2_L1__S1__S2_Test t;
        L1_L1__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor exactly once on one shared instance and one shared result, then lets arbiter
     * finish the result and records it once, so any exception from the actor methods or arbiter
     * surfaces here.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L1__L2_L1__S1__S2_Test s = new L1_L1__L2_L1__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();
        // t is passed as null; these checkers never read it.
        VoidThread actorThread1 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actorThread2 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actorThread3 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actorThread4 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap on the same
        // instance as they would in the real run.
        actorThread1.start();
        actorThread2.start();
        actorThread3.start();
        actorThread4.start();
        // Joins go in actor order, and the first throwable seen in that order is rethrown; a later
        // thread's failure is only seen if every earlier one ran cleanly, and threads after a
        // rethrow are not purged.
        actorThread1.join();
        if (actorThread1.throwable() != null) {
            throw actorThread1.throwable();
        }
        actorThread1.purge();
        actorThread2.join();
        if (actorThread2.throwable() != null) {
            throw actorThread2.throwable();
        }
        actorThread2.purge();
        actorThread3.join();
        if (actorThread3.throwable() != null) {
            throw actorThread3.throwable();
        }
        actorThread3.purge();
        actorThread4.join();
        if (actorThread4.throwable() != null) {
            throw actorThread4.throwable();
        }
        actorThread4.purge();
        // arbiter runs only after all four joins, so it sees every write the actors made to s and
        // r.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-check worker that runs actor1 over every element of the shared arrays and reports
     * how many bytes the run allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference of the two AllocProfileSupport readings is the result returned to the
            // caller through result().
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            L1_L1__L2_L1__S1__S2_Test s;
            IIIIII_Result r;
            // Walks indices 0 to size - 1, pairing ss[i] with rs[i]; both arrays must hold at
            // least size elements.
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
                s.actor1(r);
            }
        }

        /**
         * size is an int and stays; only the array references are cleared.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource checker, but calls actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            L1_L1__L2_L1__S1__S2_Test s;
            IIIIII_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource checker, but calls actor3, which takes no result; rs[i] is still
     * read on each step.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            L1_L1__L2_L1__S1__S2_Test s;
            IIIIII_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor3 resource checker, calling actor4 without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            L1_L1__L2_L1__S1__S2_Test s;
            IIIIII_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call also records its outcomes
     * into this counter, so trial runs add to the sanity tallies.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to res[0] and elapsed nanoseconds to res[1], so res must have at
         * least two slots; the values accumulate across calls rather than overwrite.
         */
        @Override
        public void runWith(int size, long[] res) {
            // Time and allocation readings are taken before the arrays are built, so set-up cost
            // is part of what is measured.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            // Each index gets its own fresh instance and result, as in internalRun.
            L1_L1__L2_L1__S1__S2_Test[] ss = new L1_L1__L2_L1__S1__S2_Test[size];
            IIIIII_Result[] rs = new IIIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__L2_L1__S1__S2_Test s = new L1_L1__L2_L1__S1__S2_Test();
                rs[i] = new IIIIII_Result();
                ss[i] = s;
            }
            LongThread actorThread1 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actorThread2 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actorThread3 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actorThread4 = new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four actors run over the same elements at the same time, each covering the full
            // range 0 to size - 1.
            actorThread1.start();
            actorThread2.start();
            actorThread3.start();
            actorThread4.start();
            // If a join is interrupted, that thread's bytes are not added to res[0] and its purge
            // is skipped, and the method moves on to the next thread.
            try {
                actorThread1.join();
                res[0] += actorThread1.result();
                actorThread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actorThread2.join();
                res[0] += actorThread2.result();
                actorThread2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actorThread3.join();
                res[0] += actorThread3.result();
                actorThread3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actorThread4.join();
                res[0] += actorThread4.result();
                actorThread4.purge();
            } catch (InterruptedException e) {
            }
            // arbiter runs on every element only after all four joins, so each result is complete
            // before it is judged.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each result is recorded with weight 1, so the counter grows by size entries per
            // call.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            // The end readings come after judging and recording, so those steps are in the totals
            // too.
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // res[0] gets the whole-run allocation delta on top of the per-thread deltas added
            // above.
            res[0] += a2 - a1;
            res[1] += t2 - t1;
        }
    }

    /**
     * The stride count that internalRun later uses comes from config after this adjustment.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    // *********************************************
    // ************* MAIN WORKING LOOPS ************
    // *********************************************

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 instances, walked as five strides
        // of 100; size is always a whole number of strides.
        int size = config.strideSize * config.strideCount;
        L1_L1__L2_L1__S1__S2_Test[] ss = new L1_L1__L2_L1__S1__S2_Test[size];
        IIIIII_Result[] rs = new IIIIII_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_L1__L2_L1__S1__S2_Test();
            rs[i] = new IIIIII_Result();
        }
        // The sync object is built with stopping false and a party count of 4, one for each worker
        // thread started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a flag left over from an earlier run cannot make
        // the first round the last one.
        control.stopping = false;
        // Binding the launching thread is best effort; any exception is ignored and the run goes
        // on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        // t is passed as null to each worker; it is only forwarded to the consume methods, which
        // ignore it.
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<CounterThread<IIIIII_Result>>(4);
        threads.add(new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new L1_L1__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIIII_Result> thread : threads) {
            thread.start();
        }
        // With config.time 0 or less there is no sleep, so stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers only see this flag through the next WorkerSync that one of them builds, so the
        // run ends at the end of a later round, not in the middle of one.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records one quarter of the elements without resetting them; used in the last
     * round.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test ignored, int size, int my_thread_index) {
        // Index 0 to 3 picks a quarter by integer division, e.g. size 10 gives ranges [0,2),
        // [2,5), [5,7), [7,10), which cover every index once; the products are int, so size * 4
        // must fit in an int.
        int start = (my_thread_index + 0) * size / 4;
        int stop  = (my_thread_index + 1) * size / 4;
        for (int i = start; i < stop; i++) {
            IIIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but every element is put back to zero for
     * the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test ignored, int size, int my_thread_index) {
        int start = (my_thread_index + 0) * size / 4;
        int stop  = (my_thread_index + 1) * size / 4;
        for (int i = start; i < stop; i++) {
            IIIIII_Result r = rs[i];
            L1_L1__L2_L1__S1__S2_Test s = ss[i];
            s.arbiter(r);
            // arbiter runs before the fields are reset, and record is called before r's fields are
            // cleared, so the counted outcome is the one arbiter just produced.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }

    /**
     * Inner class, not static, because the loop reads the outer runner's config, control and
     * workerSync; this worker runs actor1 and owns quarter 0 of the judging.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L1__S1__S2_Test t;

        public EvbelixThread_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns only when a round's sync object reports stopping; every round adds size / 4
         * outcomes to this thread's own counter.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            // Worker i binds to localAffinityMap[i], so the map needs at least four entries when
            // localAffinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per round into a local, so the whole round uses one sync
                // object even after another worker replaces the field.
                WorkerSync evbelix_sync_object = workerSync;
                int evbelix_expected_checkpoint = 0;
                // With five strides of 100, the thread waits for checkpoints 4, 8, 12, 16 and 20:
                // the target rises by 4 per stride, matching the four parties given to WorkerSync.
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    evbelix_stride_actor1(stride_start, stride_start + stride_size);
                    evbelix_expected_checkpoint += 4;
                    evbelix_sync_object.awaitCheckpoint(evbelix_expected_checkpoint);
                }
                // The stopping value was fixed when this sync object was built, so all four
                // workers take the same branch for the same round.
                if (evbelix_sync_object.stopping) {
                    L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 0);
                    return counter;
                }
                // Resetting this quarter gives the next round zeroed instances and results.
                L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 0);
                // Only the thread that wins tryStartUpdate builds the next sync object, taking the
                // current control.stopping so the next round can be the last.
                if (evbelix_sync_object.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after its reset of its quarter is done.
                evbelix_sync_object.postUpdate();
            }
        }

        /**
         * Runs actor1 on elements start to stop - 1; stop never passes size because size is a
         * whole number of strides.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                L1_L1__L2_L1__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                // touch the result's trap field before running the actor
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same loop as the actor1 worker, running actor2, binding to localAffinityMap[1] and judging
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L1__S1__S2_Test t;

        public EvbelixThread_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync evbelix_sync_object = workerSync;
                int evbelix_expected_checkpoint = 0;
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    evbelix_stride_actor2(stride_start, stride_start + stride_size);
                    evbelix_expected_checkpoint += 4;
                    evbelix_sync_object.awaitCheckpoint(evbelix_expected_checkpoint);
                }
                if (evbelix_sync_object.stopping) {
                    L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 1);
                    return counter;
                }
                L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 1);
                if (evbelix_sync_object.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync_object.postUpdate();
            }
        }

        /**
         * Like the actor1 stride, reads the result's trap field, then passes the result to actor2.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                L1_L1__L2_L1__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                // touch the result's trap field before running the actor
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same loop as the actor1 worker, running actor3, binding to localAffinityMap[2] and judging
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L1__S1__S2_Test t;

        public EvbelixThread_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync evbelix_sync_object = workerSync;
                int evbelix_expected_checkpoint = 0;
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    evbelix_stride_actor3(stride_start, stride_start + stride_size);
                    evbelix_expected_checkpoint += 4;
                    evbelix_sync_object.awaitCheckpoint(evbelix_expected_checkpoint);
                }
                if (evbelix_sync_object.stopping) {
                    L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 2);
                    return counter;
                }
                L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 2);
                if (evbelix_sync_object.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync_object.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so r is read from the array but not passed on.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                L1_L1__L2_L1__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same loop as the actor1 worker, running actor4, binding to localAffinityMap[3] and judging
     * the last quarter, which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L1__S1__S2_Test t;

        public EvbelixThread_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync evbelix_sync_object = workerSync;
                int evbelix_expected_checkpoint = 0;
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    evbelix_stride_actor4(stride_start, stride_start + stride_size);
                    evbelix_expected_checkpoint += 4;
                    evbelix_sync_object.awaitCheckpoint(evbelix_expected_checkpoint);
                }
                if (evbelix_sync_object.stopping) {
                    L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 3);
                    return counter;
                }
                L1_L1__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 3);
                if (evbelix_sync_object.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync_object.postUpdate();
            }
        }

        /**
         * Like the actor3 stride, calls actor4 with no result argument.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                L1_L1__L2_L1__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                s.actor4();
            }
        }

        /**
         * Clears the array and t references; the counter returned from internalRun is not held
         * here.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
