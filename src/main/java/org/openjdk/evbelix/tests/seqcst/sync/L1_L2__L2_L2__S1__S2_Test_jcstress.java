/*
 * Runs a four-thread concurrency test over L1_L2__L2_L2__S1__S2_Test. internalRun allocates
 * strideSize*strideCount instances, each paired with one IIIIII_Result, and starts four
 * CounterThreads that call actor1 to actor4 over every slot, stride by stride. It then sleeps
 * config.time milliseconds and raises control.stopping. Between rounds each worker runs arbiter on
 * its quarter of the slots, records the results in its own Counter and resets those slots.
 * Meanwhile the shared volatile workerSync is swapped for a fresh one by whichever thread wins
 * tryStartUpdate. Before any of this, sanityCheck runs the actors once on a single instance and
 * then hands an allocation-and-time estimator to config.adjustStrideCount.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.IIIIII_Result;

public final class L1_L2__L2_L2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIIII_Result> {
    /**
     * Shared by all four workers and replaced between rounds. It is volatile so that a replacement
     * written by the thread that wins tryStartUpdate is seen by the others when they read the
     * field at the top of their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    
    public L1_L2__L2_L2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check. If any actor or arbiter throws there,
     * the exception leaves this method and the resource check is never reached.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Calls actor1 once with the shared result r, so actor1 writes into the same IIIIII_Result
     * that arbiter reads after all four threads are joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
         * Nulls every reference so the thread object, once joined, no longer keeps the test
         * instance and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor2 once with the same shared r that actor1 writes into.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor3 once; unlike actor1 and actor2, it is given no result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Calls actor4 once on the shared instance, again with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Builds one instance and one result, starts all four actors, then joins them in order 1 to 4.
     * The first thread found with a throwable has it rethrown, and the threads after it are
     * neither joined nor purged. arbiter runs only after all four joins, and the single outcome is
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2__L2_L2__S1__S2_Test s = new L1_L2__L2_L2__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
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

        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every slot of the shared arrays. It returns the difference between two
     * getAllocatedBytes readings taken just before and just after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Walks slots 0 to size-1 in order, pairing ss[i] with rs[i]. size is the n given to
         * runWith, which is also the length of both arrays.
         */
        private void evbelix_check_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same measured loop as the actor1 version, with actor2 writing into rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same measured loop, but actor3 takes no result, so only ss is indexed per slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same measured loop for actor4, which also indexes only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Measures one batch of n fresh instances run through all four actors. It adds bytes to res[0]
     * and elapsed nanoseconds to res[1], and records every outcome in the counter given by
     * sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Unlike internalRun, each thread here sweeps all n slots in one pass with no checkpoints
         * between strides, and arbiter runs only after the four joins. res is added to, not
         * overwritten, so two calls with n=100 leave the summed figures of both.
         */
        @Override
        public void runWith(int n, long[] res) {
            long start = System.nanoTime();
            long startA = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_L2__L2_L2__S1__S2_Test[] ss = new L1_L2__L2_L2__S1__S2_Test[n];
            IIIIII_Result[] rs = new IIIIII_Result[n];
            for (int c = 0; c < n; c++) {
                L1_L2__L2_L2__S1__S2_Test s = new L1_L2__L2_L2__S1__S2_Test();
                rs[c] = new IIIIII_Result();
                ss[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's allocation figure and its purge. The
            // remaining threads are still joined in order.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Every arbiter runs before any recording. Each slot is then recorded with count 1, so
            // n slots add n observations.
            for (int c = 0; c < n; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < n; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long endA = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // res[0] already holds the per-actor figures added above. The byte difference over the
            // whole call, which includes the array and instance allocations, is added on top of
            // them, while res[1] gets the wall time from start to end.
            res[0] += (endA - startA);
            res[1] += (end - start);
        }
    }

    /**
     * Hands config.adjustStrideCount an estimator bound to counter, so any runWith calls it makes
     * record their outcomes into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    
    
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIIII_Result>> internalRun() {
        // All rounds reuse one set of m instances and results. They are reset in place by
        // evbelix_consume_reinit, not reallocated.
        int m = config.strideSize * config.strideCount;
        // With strideSize 3 and strideCount 4, m is 12. Each round the workers sweep four strides
        // of three slots, and the quarters judged between rounds are slots 0-2, 3-5, 6-8 and 9-11.
        L1_L2__L2_L2__S1__S2_Test[] ss = new L1_L2__L2_L2__S1__S2_Test[m];
        IIIIII_Result[] rs = new IIIIII_Result[m];
        for (int c = 0; c < m; c++) {
            ss[c] = new L1_L2__L2_L2__S1__S2_Test();
            rs[c] = new IIIIII_Result();
        }

        // The first WorkerSync starts with stopping false and is built with 4, the same step each
        // worker adds to lr per stride.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        

        // Cleared before any worker starts, because workers copy control.stopping into each
        // replacement WorkerSync they build.
        control.stopping = false;
        
        // Binding here is best effort: any Exception from tryBind is dropped and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing;
            }
        }
        
        // Each worker class carries a fixed index 0 to 3. That index selects its localAffinityMap
        // entry and the quarter of slots it judges and resets.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIIII_Result>> list = new java.util.ArrayList<>(4);
        
           
        list.add(new EvbelixThread_actor1(ss, rs, null));
           
        list.add(new EvbelixThread_actor2(ss, rs, null));
           
        list.add(new EvbelixThread_actor3(ss, rs, null));
           
        list.add(new EvbelixThread_actor4(ss, rs, null));
           
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIIIII_Result> thread : list) {
            thread.start();
        }

        // With config.time 0 or less the sleep is skipped and stopping is raised at once, so the
        // next WorkerSync a worker builds already carries true.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Only this thread sets the flag. Workers read it only when building the next WorkerSync,
        // so the stop takes effect at a round boundary rather than in the middle of a sweep.
        control.stopping = true;

        // Returned while the workers may still be running; each worker's Counter is what its
        // internalRun returns once its loop breaks.
        return list;
    }
    
    /**
     * Judges and records slots from index*size/4 up to (index+1)*size/4 without resetting them; it
     * is used only in the final round. Integer division makes the ranges meet exactly: for size 10
     * they are 0-1, 2-4, 5-6 and 7-9, covering each slot once even when size is not a multiple of
     * 4.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIIII_Result> counter, L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test r, int size, int index) {
        int from = index * size / 4;
        int to = (index + 1) * size / 4;
        for (int c = from; c < to; c++) {
            IIIIII_Result rr = rs[c];
            ss[c].arbiter(rr);
            counter.record(rr, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIIII_Result> counter, L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test r, int size, int index) {
        // Uses the same quarter split as evbelix_ni_consume_final, so each slot is judged and
        // reset by exactly one thread.
        int from = index * size / 4;
        int to = (index + 1) * size / 4;
        // arbiter reads the slot before x1 and x2 are cleared, and the result is zeroed only after
        // counter.record has been handed it. Swapping either order would judge or record a reset
        // slot instead of what the round produced.
        for (int c = from; c < to; c++) {
            IIIIII_Result rr = rs[c];
            L1_L2__L2_L2__S1__S2_Test sr = ss[c];
            sr.arbiter(rr);
            // Clearing x1, x2 and r1 to r6 is what prepares the slot for the next round, since
            // internalRun never reallocates the arrays.
            sr.x1 = 0;
            sr.x2 = 0;
            counter.record(rr, 1);
            rr.r1 = 0;
            rr.r2 = 0;
            rr.r3 = 0;
            rr.r4 = 0;
            rr.r5 = 0;
            rr.r6 = 0;
        }
    }

    
    

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly. It owns index
     * 0 for affinity and for consuming slots.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIIII_Result> {

        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test r;


        public EvbelixThread_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test r) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads workerSync once into ws and sweeps all size slots. After each stride it
         * passes ws a running lr that grows by 4; for strideSize 3 and strideCount 4 the values
         * are 4, 8, 12 and 16. The round then ends with either the final consume and exit, or
         * reinit followed by a possible WorkerSync swap.
         */
        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Uses entry 0 of localAffinityMap; the other workers use entries 1 to 3.
            if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            
            while (true) {
                // Read once per round, so every checkpoint of the round and the stopping check
                // after it use the same instance, even if another thread replaces workerSync
                // meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int lr = 0;

                // size is a whole number of strides, so c + stride never passes the array end.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    lr += 4;
                    ws.awaitCheckpoint(lr);
                }

                // The final round skips reinit: slots are judged and recorded but not reset, and
                // no new WorkerSync is built.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // The replacement is built with the current control.stopping and published through
                // the volatile field before postUpdate is called on the old instance.
                if (ws.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on slots c up to e-1, each with its own result slot rs[c1], which the
         * consumer for that slot's quarter later reads.
         */
        private void evbelix_stride_actor1(int c, int e) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c1 = c; c1 < e; c1++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[c1];
                IIIIII_Result r = rs[c1];
                int l = r.evbelix_trap;
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            r = null;
        }
    }
    /**
     * Same round loop as actor1, using index 1: localAffinityMap[1] and the second quarter of the
     * slots.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIIII_Result> {

        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test r;


        public EvbelixThread_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test r) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * size and stride are computed the same way in all four workers, so every worker sweeps
         * the same strides and reaches the same sequence of lr values.
         */
        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int lr = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    lr += 4;
                    ws.awaitCheckpoint(lr);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (ws.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int c, int e) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c1 = c; c1 < e; c1++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[c1];
                IIIIII_Result r = rs[c1];
                int l = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            r = null;
        }
    }
    /**
     * Same round loop using index 2. Its strides call actor3, which takes no result, so only ss is
     * read per slot.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIIII_Result> {

        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test r;


        public EvbelixThread_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test r) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int lr = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    lr += 4;
                    ws.awaitCheckpoint(lr);
                }

                // A ws built while control.stopping was true ends this worker after the round,
                // with the third quarter judged but not reset.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (ws.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int c, int e) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c1 = c; c1 < e; c1++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[c1];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            r = null;
        }
    }
    /**
     * Same round loop using index 3, with localAffinityMap[3] and the last quarter, which runs up
     * to size itself.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIIII_Result> {

        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test r;


        public EvbelixThread_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test r) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int lr = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    lr += 4;
                    ws.awaitCheckpoint(lr);
                }

                // As in the other workers, only ws.stopping decides between the final consume and
                // reinit; control.stopping is never read here directly.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (ws.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on slots c up to e-1; like actor3 it takes no result, so rs is copied but
         * not indexed.
         */
        private void evbelix_stride_actor4(int c, int e) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c1 = c; c1 < e; c1++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[c1];
                s.actor4();
            }
        }
        /**
         * Drops the array references so the shared instances are no longer reachable through this
         * thread once it is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            r = null;
        }
    }

}
