/*
 * Runs a four-thread concurrency test over shared arrays of L1_S1__S1__S2__S2_L1_Test objects and
 * IIII_Result holders, and records each arbiter outcome into a Counter. Before the real run,
 * sanityCheck calls all four actors once on a single object. It then builds a ResourceEstimator
 * whose runWith measures bytes and nanoseconds for a given iteration count, and passes it to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount slots, starts four
 * workers, sleeps config.time milliseconds and then raises control.stopping. Each worker calls its
 * own actor on every slot stride by stride, meeting the others at WorkerSync checkpoints. After
 * each full pass it arbitrates and records its own quarter of the slots, and a replacement
 * WorkerSync is published through the volatile workerSync field until one carrying stopping ends
 * the loop.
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

public final class L1_S1__S1__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by the four workers for the current pass. Each worker copies it into a local at the
     * start of a pass, so every stride in that pass uses the same instance. It is volatile so that
     * a replacement written by one worker is seen by the others on their next read.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first on a single object. The resource check then has the config size
        // strides based on measured cost.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the single shared object s, writing into r. purge drops the
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor4 receive the result holder, while actor2 and actor3 take no
            // arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Starts all four actor threads before joining any, so the actors can overlap on one object.
     * The joins run in order t1 to t4, so the first rethrown throwable is chosen by thread order,
     * not by which failed first. If t1 throws, the later threads are neither joined nor purged
     * here.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1__S1__S2__S2_L1_Test s = new L1_S1__S1__S2__S2_L1_Test();
        IIII_Result r = new IIII_Result();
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
        // arbiter runs only after all four joins, so every actor has finished and its writes are
        // visible through join. Exactly one result is recorded.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size slots. It returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Example: readings of 1000 before and 1640 after give 640 bytes for this actor's
            // loop.
            return (endBytes - startBytes);
        }
        
        private void evbelix_check_actor1(L1_S1__S1__S2__S2_L1_Test[] s, IIII_Result[] r, int size) {
            // Both arrays must hold at least size entries; slot c pairs ss[c] with rs[c].
            for (int c = 0; c < size; c++) {
                s[c].actor1(r[c]);
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 check, but calls actor2, which takes no result holder.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }
        
        private void evbelix_check_actor2(L1_S1__S1__S2__S2_L1_Test[] s, IIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                s[c].actor2();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 check, calling actor3 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }
        
        private void evbelix_check_actor3(L1_S1__S1__S2__S2_L1_Test[] s, IIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                s[c].actor3();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 check, calling actor4 with each slot's result holder.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }
        
        private void evbelix_check_actor4(L1_S1__S1__S2__S2_L1_Test[] s, IIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                s[c].actor4(r[c]);
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Cost probe given to config.adjustStrideCount. Each runWith call adds bytes into estimates[0]
     * and elapsed nanoseconds into estimates[1]. Results go to the same counter the sanity check
     * uses.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] estimates) {
            // Both readings are taken before the arrays are allocated, so the setup cost is part
            // of the estimate.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S2__S2_L1_Test[] ss = new L1_S1__S1__S2__S2_L1_Test[iters];
            IIII_Result[] rs = new IIII_Result[iters];
            // Every slot gets its own fresh object and result, so no two iterations share state.
            for (int c = 0; c < iters; c++) {
                L1_S1__S1__S2__S2_L1_Test s;
                IIII_Result r1;
                    s = new L1_S1__S1__S2__S2_L1_Test();
                    r1 = new IIII_Result();
                ss[c] = s;
                rs[c] = r1;
            }
            // All four threads walk the same iters slots. Slot c therefore sees one call of each
            // actor, as in the real run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged. The remaining threads are still joined.
            try {
                t1.join();
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                estimates[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                estimates[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until all four joins have been attempted. Each result is
            // arbitrated before any is recorded.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1L);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // estimates[0] gains the four per-thread byte counts plus this method's own
            // before-and-after difference. Example: four threads reporting 100 each and a 2000
            // difference here add 2400.
            estimates[0] += (endBytes - startBytes);
            estimates[1] += (endTime - startTime);
        }
    }
    /**
     * Only the stride count is adjusted here. The estimator's runWith is invoked from
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slots, e.g. strideSize 10 and strideCount 50 give 500. Every worker walks all of
        // them in strides of 10.
        int actors = config.strideSize * config.strideCount;
        L1_S1__S1__S2__S2_L1_Test[] ss = new L1_S1__S1__S2__S2_L1_Test[actors];
        IIII_Result[] rs = new IIII_Result[actors];
        // Each slot gets a fresh object and result. These same instances are reused across passes
        // and zeroed by evbelix_consume_reinit.
        for (int c = 0; c < actors; c++) {
            L1_S1__S1__S2__S2_L1_Test s1;
            IIII_Result r1;
                s1 = new L1_S1__S1__S2__S2_L1_Test();
                r1 = new IIII_Result();
            ss[c] = s1;
            rs[c] = r1;
        }
        // The first WorkerSync is created with stopping false and four parties, matching the four
        // workers started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before starting, because workers copy control.stopping into each replacement
        // WorkerSync. A leftover true would end the run after the next pass.
        control.stopping = false;
        // Binding failures are ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // The shared s argument is null; workers operate only on the ss and rs arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // With config.time at zero or below, the sleep is skipped and stopping is raised at once.
        if (config.time > 0) {
        try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
        }
        }
        // Workers do not read this flag directly. It takes effect when a worker next creates a
        // WorkerSync from it, so passes already under way finish first. The threads are returned
        // without being joined here.
        control.stopping = true;
        return threads;
    }

    /**
     * Handles worker id's share of the slots, from actors*id/4 up to actors*(id+1)/4. With actors
     * 10, the ids 0 to 3 get 0-2, 2-5, 5-7 and 7-10, which together cover every slot once. Each
     * slot is arbitrated and recorded once, and nothing is reset because no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test s, int actors, int id) {
        for (int c = actors * id / 4, off = actors * (id+1) / 4; c < off; c++) {
            IIII_Result r = rs[c];
            L1_S1__S1__S2__S2_L1_Test s1 = ss[c];
            s1.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After arbitration it sets x1 and x2
     * back to 0 so the next pass starts from zero state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test s, int actors, int id) {
        for (int c = actors * id / 4, off = actors * (id+1) / 4; c < off; c++) {
            IIII_Result r = rs[c];
            L1_S1__S1__S2__S2_L1_Test s1 = ss[c];
            s1.arbiter(r);
            s1.x1 = s1.x2 = 0;
            // Recording comes before the result fields are zeroed, so the values passed to record
            // are the ones arbiter produced.
            counter.record(r, 1L);
            r.r1 = r.r2 = r.r3 = r.r4 = 0;
        }
    }

    /**
     * Declared as an inner class so it reads the runner's config, control and workerSync fields.
     * It is given id 0 for consuming and affinity index 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each loop iteration is one pass over all slots. A pass ends either in a final consume
         * and return, or in a reinit and a possible WorkerSync swap.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; the other workers use
                // entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // checkpoint grows by 4 after each stride, one unit per worker. Example: with
                // actors 500 and stride 10 it reaches 4, 8, up to 200 over 50 strides. All workers
                // pass the same sequence to the shared sync.
                for (int left = 0; left < actors; left += stride) {
                    evbelix_stride_actor1(left, left+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stopping flag comes from the sync used for this pass, so all four workers
                // take the same branch.
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(c, ss, rs, null, actors, 0);
                    return c;
                }
                // Each worker arbitrates and resets only its own quarter. The four quarters
                // together cover every slot, so all slots are cleared before the next pass.
                L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(c, ss, rs, null, actors, 0);
                // A fresh WorkerSync is published only when tryStartUpdate returns true. It copies
                // the current control.stopping, which is how a raised stop flag reaches the
                // workers. postUpdate is called on the old sync by every worker, whether or not it
                // published.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S2__S2_L1_Test s1 = ss[c];
                IIII_Result r = rs[c];
                int trapIdx = r.evbelix_trap;
                // actor1 writes into the result holder of the same slot that actor4 writes into.
                s1.actor1(r);
            }
        }
        


        /**
         * Drops the array references held by this thread. control.stopping is not touched.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same pass loop as the actor1 worker, with consume id 1 and affinity index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int left = 0; left < actors; left += stride) {
                    evbelix_stride_actor2(left, left+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(c, ss, rs, null, actors, 1);
                    return c;
                }
                L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(c, ss, rs, null, actors, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // actor2 takes no result holder, so only the object slot is read.
                ss[c].actor2();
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
     * Same pass loop as the actor1 worker, with consume id 2 and affinity index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int left = 0; left < actors; left += stride) {
                    evbelix_stride_actor3(left, left+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(c, ss, rs, null, actors, 2);
                    return c;
                }
                L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(c, ss, rs, null, actors, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // Like actor2, actor3 is called without a result holder.
                ss[c].actor3();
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
     * Same pass loop as the actor1 worker, with consume id 3 and affinity index 3. actor4 also
     * writes into each slot's result holder.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int left = 0; left < actors; left += stride) {
                    evbelix_stride_actor4(left, left+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(c, ss, rs, null, actors, 3);
                    return c;
                }
                L1_S1__S1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(c, ss, rs, null, actors, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S2__S2_L1_Test s1 = ss[c];
                IIII_Result r = rs[c];
                int trapIdx = r.evbelix_trap;
                // Shares rs[c] with actor1. Arbitration of a slot happens only after the full
                // pass, once every stride's checkpoint has been awaited.
                s1.actor4(r);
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
