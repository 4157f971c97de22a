/*
 * Runs a four-thread concurrency test on instances whose actor1..actor4 and arbiter methods fill
 * an IIII_Result, and counts how often each result appears. sanityCheck first runs one instance on
 * four threads so any exception shows up, then times a batch and measures its allocation so the
 * config can set the stride count. internalRun builds strideSize*strideCount instance/result pairs
 * that four worker threads share; each worker walks every index in stride-sized steps and meets
 * the others at a WorkerSync checkpoint after each stride. After a full pass each worker
 * arbitrates and records its own quarter of the indices and resets them, and one worker installs a
 * fresh WorkerSync whose stopping flag copies control.stopping, which internalRun raises after
 * sleeping config.time ms.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

/**
 * Runner over IIII_Result in which the work is split among four actor threads; 4 is also the party
 * count given to each WorkerSync and the divisor used to split indices for consumption.
 */
public final class L1_S1__L1_S2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    
    /**
     * Barrier for the current worker pass. It is volatile because one worker replaces it between
     * passes and the others read it again at the top of their next pass; internalRun creates the
     * first one before starting any thread.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    
    /**
     * config and control, used throughout, are inherited from Runner; this constructor only hands
     * the forked config to it.
     */
    public L1_S1__L1_S2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        // The API check runs first; if an actor throws, the throwable propagates and the resource
        // check is not reached.
        evbelix_sanityCheck_API(counter);
        // Measures cost here so that config's stride count is adjusted before internalRun reads
        // strideCount.
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Wraps one call of actor1 on s with result r for the API check; the caller reads throwable()
     * after join to see whether it failed.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        
        @Override
        public void purge() {
            // Drops the references so the instance and result are no longer reachable through this
            // thread object after it has been joined.
            t = null;
            s = null;
            r = null;
        }
        
    }
    
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Same shape as the actor1 and actor2 checks, but actor3 is called without a result, so r is
     * passed in and cleared without being used by the call.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Like the actor3 check, calls actor4 on s alone.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs each actor once, concurrently, on one fresh instance and result, rethrows a failure,
     * then arbitrates and records that single outcome in counter.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        L1_S1__L1_S2__S1__S2_Test test = new L1_S1__L1_S2__S1__S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        // The first argument is null; the run methods of these threads use only s and r.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        // All four start before any join so the actor calls can overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in order 1 to 4; a throwable from an earlier thread is rethrown before the later
        // threads are joined, so those are left unpurged.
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
        // arbiter runs only after all four joins, and Thread.join makes every actor's writes
        // visible to this thread.
        test.arbiter(r);
        // Records this one outcome with count 1 in the same counter the resource check later
        // fills.
        counter.record(r, 1L);
    }
    
    /**
     * For the resource estimate: runs actor1 over every index of the shared arrays and returns the
     * allocated-bytes delta around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            // The reading before the loop is subtracted from the reading after it; for example
            // readings of 5000 and 5600 return 600, which runWith adds to out[0].
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        
        private void evbelix_check_actor1(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            // Visits indices 0..size-1 with no barrier between them, unlike the worker strides;
            // with size 0 the loop does nothing.
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                s.actor1(r);
            }
        }
        
        /**
         * Only the arrays are cleared; size is a primitive and needs no release.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    
    /**
     * Same as the actor1 resource thread but calls actor2 with each index's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        
        private void evbelix_check_actor2(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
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
     * actor3 takes no result, so only ss is indexed in its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        
        private void evbelix_check_actor3(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[i];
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
     * Like the actor3 resource thread, calls actor4 on each instance alone.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        
        private void evbelix_check_actor4(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[i];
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
     * Lets config.adjustStrideCount run a batch of a given size and read back its time and
     * allocation; each batch also records its arbitrated results into counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;
        
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * out is added to, not overwritten: out[0] gains each thread's delta plus the batch delta
         * d2-d1, out[1] gains elapsed nanoseconds. For example thread deltas of 100 each and a
         * batch delta of 900 add 1300 to out[0].
         */
        @Override
        public void runWith(int size, long[] out) {
            // measure state-free heap costs
            long t1 = System.nanoTime();
            // d1 is read before the arrays and instances are built, so d2-d1 also covers their
            // allocation, the threads, arbitration and recording.
            long d1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // One fresh instance and result per index, so the four threads meet on each index as
            // the workers do in internalRun.
            L1_S1__L1_S2__S1__S2_Test[] ss = new L1_S1__L1_S2__S1__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S1__S2_Test s = new L1_S1__L1_S2__S1__S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // The four threads share the same arrays and full size and differ only in which actor
            // they call.
            org.openjdk.evbelix.infra.runners.LongThread t1_ = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2_ = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3_ = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4_ = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four start before any join so the actors run at the same time over the batch.
            t1_.start();
            t2_.start();
            t3_.start();
            t4_.start();
            try {
                // If join is interrupted, the empty catch skips adding that thread's delta and
                // purging it, and the next thread is joined.
                t1_.join();
                out[0] += t1_.result();
                t1_.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2_.join();
                out[0] += t2_.result();
                t2_.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3_.join();
                out[0] += t3_.result();
                t3_.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4_.join();
                out[0] += t4_.result();
                t4_.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until all four joins have been attempted, so the actors have
            // finished on every index it reads.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Records each result with count 1 into the counter given at construction.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            // t2 and d2 are taken after recording, so out[1] spans setup, the four threads,
            // arbitration and recording.
            long t2 = System.nanoTime();
            long d2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            out[0] += d2 - d1;
            out[1] += t2 - t1;
        }
         
    }
    
    /**
     * Hands a new estimator bound to counter to config.adjustStrideCount, which uses the out
     * figures the estimator supplies.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    /**
     * Starts the four workers, lets them run for config.time ms, raises control.stopping and
     * returns the threads while they may still be finishing their passes.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // For example strideSize 100 and strideCount 5 give 500 pairs, 5 strides per pass, and
        // quarters of 125 indices for consumption.
        int size = config.strideSize * config.strideCount;
        L1_S1__L1_S2__S1__S2_Test[] ss = new L1_S1__L1_S2__S1__S2_Test[size];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S1__L1_S2__S1__S2_Test s = new L1_S1__L1_S2__S1__S2_Test();
            org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // First barrier, built with stopping false and 4 parties before any worker starts, so
        // every worker's first read of workerSync sees it.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Must be false while the workers run: each replacement sync copies this flag, and a true
        // value ends the workers after the pass that uses it.
        control.stopping = false;
        // A binding failure is caught and ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }
        // Every worker gets the same shared arrays and null for test; they coordinate only through
        // workerSync.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> th : threads) {
            th.start();
        }
        // With time 0 or less the sleep is skipped, but workers still complete the first pass,
        // since the first sync was built with stopping false.
        if (config.time > 0) {
            try {
                // An interrupt cuts the sleep short and the run goes straight to stopping.
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                
            }
        }
        // Workers read control.stopping only when building a replacement sync, so this takes
        // effect at the next replacement, and the pass under that sync is the last.
        control.stopping = true;
        // The threads are returned while possibly still running; each one's counter comes back
        // from its internalRun.
        return threads;
    }
    
    /**
     * Final consumption for worker id: arbitrates and records indices from id*size/4 up to
     * (id+1)*size/4 without resetting them. The four ranges meet end to end, so each index is
     * consumed once even when size is not a multiple of 4: size 30 gives 0-7, 7-15, 15-22 and
     * 22-30.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test test, int size, int id) {
        int strideFrom = (id * size / 4);
        int strideTo = ((id + 1) * size / 4);
        for (int c = strideFrom; c < strideTo; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            L1_S1__L1_S2__S1__S2_Test s = ss[c];
            // Called after this worker's last checkpoint of the pass, so arbiter reads state after
            // every stride of that pass has been awaited.
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }
    
    /**
     * Works like evbelix_ni_consume_final, but after recording each result it zeroes x1, x2 and
     * r1..r4. The result is recorded before the reset, so the counter sees the observed values and
     * not zeros.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test test, int size, int id) {
        int strideFrom = (id * size / 4);
        int strideTo = ((id + 1) * size / 4);
        for (int c = strideFrom; c < strideTo; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            L1_S1__L1_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    
    /**
     * Worker that runs actor1 at every array position; it is non-static so it reads config,
     * control and workerSync of the enclosing runner. It consumes quarter 0 and binds to
     * localAffinityMap[0].
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        L1_S1__L1_S2__S1__S2_Test test;
        
        /**
         * In the shown code test is passed as null and is only cleared in purge.
         */
        public EvbelixThread_actor1(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            // Recomputes the same size internalRun used for the arrays, which holds while config
            // is not changed during the run.
            int localSize = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Binds to this worker's own affinity entry; unlike the tryBind in internalRun, an
            // exception here is not caught.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass; a replacement installed by another worker is
                // picked up only at the top of the next pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // With strideSize 100 and 500 pairs the strides cover 0-100, 100-200 and so on up
                // to 400-500.
                for (int c = 0; c < localSize; c = c + localStride) {
                    evbelix_stride_actor1(c, c + localStride);
                    // Every worker adds 4 at each stride, so all four await the same values in the
                    // same order, for example 4, 8, 12, 16, 20 for 5 strides.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // All four workers in this pass read the same sync, whose stopping flag was copied
                // from control.stopping when it was built.
                if (sync.stopping) {
                    // Last pass: records quarter 0 without reset and returns the counter, which
                    // also holds every earlier pass's quarter because it is created once before
                    // the loop.
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 0);
                    return counter;
                } else {
                    // Records and resets quarter 0 so the same arrays can be reused for the next
                    // pass without reallocating.
                    evbelix_consume_reinit(counter, ss, rs, null, localSize, 0);
                    // Only a worker for which tryStartUpdate returns true builds the replacement;
                    // the new sync takes control.stopping as it is now.
                    if (sync.tryStartUpdate()) {
                        L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker, installer or not, calls postUpdate on the old sync before
                    // looping back to read workerSync again.
                    sync.postUpdate();
                }
            }
        }
        
        /**
         * Runs actor1 on each index from from to to, passing that index's shared result; the array
         * fields are copied to locals first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        /**
         * Drops the references to the shared arrays through this thread object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
        
    }
    
    /**
     * Same as the actor1 worker but calls actor2, consumes quarter 1 and binds to
     * localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        L1_S1__L1_S2__S1__S2_Test test;
        
        public EvbelixThread_actor2(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int localSize = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < localSize; c = c + localStride) {
                    evbelix_stride_actor2(c, c + localStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, localSize, 1);
                    if (sync.tryStartUpdate()) {
                        L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }
        
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor2(r);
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
     * Same loop for actor3, consuming quarter 2 and binding to localAffinityMap[2]; in this
     * class's code results are passed only to actor1, actor2 and arbiter.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        L1_S1__L1_S2__S1__S2_Test test;
        
        public EvbelixThread_actor3(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int localSize = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < localSize; c = c + localStride) {
                    evbelix_stride_actor3(c, c + localStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, localSize, 2);
                    if (sync.tryStartUpdate()) {
                        L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }
        
        /**
         * actor3 takes no result, so only ss is indexed.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                s.actor3();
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
     * Same loop for actor4, consuming quarter 3 and binding to localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        
        L1_S1__L1_S2__S1__S2_Test[] ss;
        
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        L1_S1__L1_S2__S1__S2_Test test;
        
        public EvbelixThread_actor4(L1_S1__L1_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int localSize = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < localSize; c = c + localStride) {
                    evbelix_stride_actor4(c, c + localStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, localSize, 3);
                    if (sync.tryStartUpdate()) {
                        L1_S1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }
        
        /**
         * actor4 takes no result, so only ss is indexed.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                s.actor4();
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
