/*
 * Runs a four-actor concurrency test over arrays of test instances and tallies the outcomes in a
 * Counter. sanityCheck first runs each actor once on a single instance and rethrows any worker
 * failure. It then hands config.adjustStrideCount a TestResourceEstimator, whose runWith times a
 * concurrent run and measures its allocation. internalRun allocates strideSize * strideCount
 * instance/result pairs, starts one worker per actor, and sets control.stopping after config.time
 * milliseconds. Workers walk the arrays stride by stride and meet at the shared WorkerSync after
 * each stride. At the end of a pass each worker judges and records its own quarter of the pairs,
 * and unless stopping it zeroes that quarter for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Outcomes are IIII_Result objects: actor3 and arbiter receive them, and Counter tallies them.
 */
public final class S1__S1__S1_L2_L1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by the four workers of internalRun. Each worker reads it once per pass, and the
     * worker that wins tryStartUpdate swaps in a fresh instance; volatile makes that new instance
     * visible to the others on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor propagates before any resource
        // estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; evbelix_sanityCheck_API always passes null for t, and r
     * is held but actor1 takes no argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override public void internalRun() {s.actor1();
        }

        /**
         * Drops the references so the finished thread object no longer keeps the instance and
         * result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override public void internalRun() {s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor3 is the only actor in the API check that is handed the shared result.
         */
        @Override public void internalRun() {s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override public void internalRun() {s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Starts all four actors on one fresh instance, with no stride loop and no WorkerSync, then
     * joins them in order 1 to 4. The first thread found holding a throwable has it rethrown, and
     * any later threads are then neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L2_L1__S2_Test s = new S1__S1__S1_L2_L1__S2_Test();
        IIII_Result r = new IIII_Result();
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        EvbelixThread_APICheck_actor4 t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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

        // arbiter runs only after every join, so by the Java memory model it sees all four actors'
        // writes; exactly one outcome is recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over all size instances with no synchronisation and returns the bytes this
     * thread allocated meanwhile, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            // The index is advanced inside the subscript, so each of 0..size-1 is visited exactly
            // once; rs is not used by this actor.
            for (int c = 0; c < size; ) {ss[c++].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; ) {ss[c++].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the other resource workers, but it is the only one that needs rs, because
     * actor3 takes a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            // rs[c] is paired with ss[c], matching the pairing that runWith later passes to
            // arbiter.
            for (int c = 0; c < size; c++) {ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; ) {ss[c++].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the stride tuner try a run of a given size. runWith builds count fresh pairs and runs
     * all four actors over them at once. It then judges and records every outcome, and adds bytes
     * to results[0] and nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] results) {
            // Both clocks start before the arrays are built, so the totals include allocating the
            // count instance/result pairs.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            
            S1__S1__S1_L2_L1__S2_Test[] ss = new S1__S1__S1_L2_L1__S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];
            for (int i = 0; i < count; i++) {
                ss[i] = new S1__S1__S1_L2_L1__S2_Test();
                rs[i] = new IIII_Result();
            }
            
            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // An interrupted join skips that thread's result and purge; the remaining threads are
            // still joined one by one.
            try {
                t1.join();
                // results[0] receives each worker's own allocation here, and later also the
                // allocation measured across the whole runWith call.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until all joins are done, so the actors' writes are visible to
            // arbiter.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < count; i++) {
                // Outcomes go into the counter passed to sanityCheck, so every estimation run adds
                // to it.
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // Both totals are added to what results already holds rather than replacing it; e.g.
            // two calls that take 5 and 7 ms leave about 12 ms in results[1].
            results[0] += (endMem - startMem);
            results[1] += (endTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(final Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator is handed to config here; any calls it makes to runWith add outcomes to
        // counter as above.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 pairs, which are reused on
        // every pass because evbelix_consume_reinit zeroes them.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_L2_L1__S2_Test[] ss = new S1__S1__S1_L2_L1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1__S1_L2_L1__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first generation gets false where later ones get control.stopping; 4 matches the
        // number of workers that step through checkpoints.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so any WorkerSync built by tryStartUpdate carries
        // false until the sleep below ends.
        control.stopping = false;

        // A failed bind is swallowed and the run continues without that binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // Each worker gets null as its test instance; the worker only passes it through to the
        // consume helpers.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // When time is 0 or less there is no sleep and stopping is set at once; workers still
        // finish whole passes until they pick up a WorkerSync created after that point.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // ignore
            }
        }

        // Workers never read control inside their loop. The flag reaches them only through the
        // next WorkerSync made by tryStartUpdate, and each worker returns once it completes a pass
        // under such an instance.
        control.stopping = true;

        // The list is returned while the workers may still be running their last pass.
        return threads;
    }

    /**
     * Judges and records one quarter of the pairs without resetting them; it is used on the final
     * pass. For size 10, off 0 to 3 give [0,2), [2,5), [5,7) and [7,10), so the four workers cover
     * every index once with no overlap. (off + 1) * size must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test s, int size, int off) {
        int low  = off * size / 4;
        int high = (off + 1) * size / 4;
        for (int i = low; i < high; i++) {
            IIII_Result r = rs[i];
            S1__S1__S1_L2_L1__S2_Test s1 = ss[i];
            s1.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After recording a pair, it zeroes
     * the instance's x1 and x2 and the result's r1 to r4, so the next pass starts from cleared
     * values.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test s, int size, int off) {
        int low  = off * size / 4;
        int high = (off + 1) * size / 4;
        for (int i = low; i < high; i++) {
            IIII_Result r = rs[i];
            S1__S1__S1_L2_L1__S2_Test s1 = ss[i];
            s1.arbiter(r);
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1; it owns quarter 0 of the pairs and returns a Counter holding only the
     * outcomes it judged itself.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;
        public EvbelixThread_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses slot 0 of localAffinityMap; the other workers use slots 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taking a snapshot keeps the whole pass on one WorkerSync, even if another worker
                // replaces the field partway through.
                WorkerSync _workerSync = workerSync;
                checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // Grows by 4 per stride, one per worker: 4 after the first stride and 8 after
                    // the second. awaitCheckpoint always receives this running total.
                    checkpoint += 4;
                    _workerSync.awaitCheckpoint(checkpoint);
                }
                // Stopping is read from the snapshot, so all four workers make the same choice for
                // a given pass.
                if (_workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync; every worker then calls postUpdate on the old one before
                    // starting its next pass.
                    if (_workerSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    _workerSync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on indices base to off - 1; here off is the stride end, not a quarter
         * number.
         */
        private void evbelix_stride_actor1(int base,  int off) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int c = base; c < off; c++) {
                ss[c].actor1();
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
     * Worker for actor2; it owns quarter 1 and binds to affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;
        public EvbelixThread_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync _workerSync = workerSync;
                checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    checkpoint += 4;
                    // Every worker waits here after each stride, so no worker can run ahead into a
                    // later stride of the array.
                    _workerSync.awaitCheckpoint(checkpoint);
                }
                if (_workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                    if (_workerSync.tryStartUpdate()) {
                        // The new instance takes control.stopping as it stands at this moment,
                        // which is how the end of the sleep reaches the workers.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    _workerSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int base,  int off) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int c = base; c < off; c++) {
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
     * Worker for actor3; it owns quarter 2, and it is the only worker whose strides also read the
     * results array.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;
        public EvbelixThread_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync _workerSync = workerSync;
                checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    checkpoint += 4;
                    _workerSync.awaitCheckpoint(checkpoint);
                }
                if (_workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                    if (_workerSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    _workerSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int base,  int off) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int c = base; c < off; c++) {
                // The instance and the result are taken from the same index c, so each actor3 call
                // writes into its own result.
                S1__S1__S1_L2_L1__S2_Test s1 = ss[c];
                IIII_Result r = rs[c];
                // touch the result first so a missing one traps before the actor runs
                int state = r.evbelix_trap;
                s1.actor3(r);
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
     * Worker for actor4; it owns quarter 3, which ends exactly at size because (3 + 1) * size / 4
     * equals size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;
        public EvbelixThread_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync _workerSync = workerSync;
                checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    checkpoint += 4;
                    _workerSync.awaitCheckpoint(checkpoint);
                }
                if (_workerSync.stopping) {
                    // The final pass records outcomes without zeroing them, and the worker then
                    // returns its counter.
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 3);
                    if (_workerSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    _workerSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int base,  int off) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int c = base; c < off; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears the arrays and test reference so the finished worker no longer keeps them
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
