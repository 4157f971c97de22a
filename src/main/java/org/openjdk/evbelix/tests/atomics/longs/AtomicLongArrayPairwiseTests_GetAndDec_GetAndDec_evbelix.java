/*
 * Runs the two actor methods of a GetAndDec_GetAndDec test object against shared S state objects,
 * concurrently on two threads, and tallies the JJ_Result each pair ends with. sanityCheck first
 * runs both actors once on a single state. It then hands the stride configuration a resource
 * estimator, which runs batches of states on two threads and measures allocated bytes and elapsed
 * time. internalRun allocates strideSize*strideCount state/result pairs and starts two workers
 * that walk all indices stride by stride, meeting on a WorkerSync after each stride. After every
 * full pass each worker records and resets its half of the pairs; once a WorkerSync carries the
 * stop flag, the workers record without resetting and return their counters.
 */
package org.openjdk.evbelix.tests.atomics.longs;

public final class AtomicLongArrayPairwiseTests_GetAndDec_GetAndDec_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * Read by both workers at the start of every pass and replaced between passes by whichever
     * worker wins tryStartUpdate; volatile makes the replacement visible to the other worker.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndDec_GetAndDec_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> result) throws java.lang.Throwable {
        // The single-state API check runs before the resource check; a Throwable from either actor
        // propagates out of sanityCheck and the resource check is skipped.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);


    }
    
    /**
     * Calls actor1 exactly once on the test, state and result it was built with; purge drops those
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r; 

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; 

            this.s = s; 

            this.r = r; 

        }

        @Override
        public  void internalRun() {
            t.actor1(s, r) ;
        }

        @Override
        public void purge() {
            t = null; 
            s = null; 
            r = null; 
        } 
    }

    /**
     * Mirror of the actor1 API thread; it calls actor2 on the same three objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r; 

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; 

            this.s = s; 

            this.r = r; 

        }

        @Override
        public  void internalRun() {
            t.actor2(s, r) ;
        }

        @Override
        public void purge() {
            t = null; 
            s = null; 
            r = null; 
        } 
    }

    /**
     * Both threads share one state and one result, and both are started before either is joined,
     * so the two actors may overlap; the final result is recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> result) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec();
        org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start(); a1.start();
        // If actor1 failed, its Throwable is rethrown here, before the second thread is joined or
        // purged.
        a0.join(); if (a0.throwable() != null) throw a0.throwable(); a0.purge();
        a1.join(); if (a1.throwable() != null) throw a1.throwable(); a1.purge();
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first size state/result pairs; its long result is the difference
     * between AllocProfileSupport readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs; 
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; 

            this.rs = rs; 

            this.size = size;
        }

        @Override
        public  long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1000 and 1480 bytes give 480.
            return a2 - a1;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            // Index c pairs ls[c] with lr[c], and the actor2 thread walks the same indices, so
            // every pair receives both actors.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]) ;
            }
        }

        @Override
        public void purge() {
            ss = null; 
            rs = null; 
        } 
    }

    /**
     * Mirror of the actor1 resource thread; it calls actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs; 
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; 

            this.rs = rs; 

            this.size = size;
        }

        @Override
        public  long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]) ;
            }
        }

        @Override
        public void purge() {
            ss = null; 
            rs = null; 
        } 
    }

    /**
     * Used as the ResourceEstimator during the sanity check; outcomes go into the same counter the
     * API check uses.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * Values are added to cnts, not stored, so repeated calls accumulate: cnts[0] gains each
         * worker's measured bytes plus the allocation difference across the whole call, and
         * cnts[1] gains the elapsed nanoseconds.
         */
        public void runWith(int size, long[] cnts) {
            long time1 = java.lang.System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // Every slot is filled before the threads start, so neither actor sees a null state or
            // result.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec();
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start(); a1.start();
            // If the join is interrupted, that worker's bytes are not added and it is not purged.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (java.lang.InterruptedException e) {}
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (java.lang.InterruptedException e) {}
            
            // Recording happens only after both joins, so each result counted here has had both
            // actors applied, unless a join was interrupted.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = java.lang.System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        // The estimator is the only argument; the stride count comes from how config uses its
        // measurements.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        // One test object is shared by both workers for the whole run.
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec();
        
        // With strideSize 100 and strideCount 5, len is 500; actor index 0 later consumes indices
        // 0 to 249 and actor index 1 consumes 250 to 499.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }

        // The first WorkerSync is built with stopping false and 2 parties, so at least this first
        // pass ends with a reset rather than a final consume.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);

        // Workers copy control.stopping into each new WorkerSync they create, so the flag takes
        // effect only from the next pass.
        control.stopping = false;

        // A failed tryBind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // do not care at all
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        
        // With time 0 or less there is no sleep and stopping is set at once, yet the workers still
        // finish two passes: the first sync was made with false, and the one made after pass one
        // carries true.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // finish
            }
        }
        
        // The threads are returned still running; each ends after the pass whose WorkerSync was
        // created with the stop flag set.
        control.stopping = true;

        return threads;
    }
            
    /**
     * Records this actor's half of the results without resetting anything. With len 5, actor 0
     * covers 0 to 1 (5/2 is 2) and actor 1 covers 2 to 4, so the two halves cover every index
     * exactly once, even for odd len.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor+1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half-split as the final consume, so each worker resets only its own indices
     * and the two never touch the same slot.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor+1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            // A fresh S gives the next pass initial state; the old state object is no longer
            // referenced from the array.
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
            // The result must be recorded before r1 and r2 are zeroed; the other order would count
            // zeros instead of the outcome.
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * Non-static so it can read the enclosing runner's config, control and workerSync; it runs
     * actor1 over every index, stride by stride, and returns its own counter.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec test;
        
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            // Same len as internalRun computes, so the loop covers exactly the allocated arrays.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Slot 0 of the affinity map is used here; the actor2 worker uses slot 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so a replacement made by the other worker cannot
                // change the checkpoints or stop flag of a pass already under way.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check takes the values 2, 4, 6 and so on, one per stride, and the actor2
                    // worker builds the same sequence; with strideCount 3 the last value is 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop flag comes from the snapshot, fixed when that WorkerSync was created
                // from control.stopping.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync; both workers then call postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Field values are copied to locals before the loop; for each index the result's
         * evbelix_trap is read and the state is null-checked before actor1 runs.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                // A null state slot throws NullPointerException here, before actor1 is called.
                java.util.Objects.requireNonNull(s);
                int trap_s = 256;

                lt.actor1(s, r);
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
     * Mirror of the actor1 worker, running actor2 on the same arrays and test; it uses actor index
     * 1, so it records and resets the upper half of the indices.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec test;
        
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Slot 1 of the affinity map, the counterpart of slot 0 in the actor1 worker.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Snapshot per pass, for the same reason as in the actor1 worker.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                
                // Resets only indices len/2 up to len, leaving the lower half to the actor1
                // worker.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                
                // Either worker may create the next WorkerSync; the first to succeed in
                // tryStartUpdate does so.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_GetAndDec lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                // As in the actor1 stride loop, a null state slot fails here before actor2 runs.
                java.util.Objects.requireNonNull(s);
                int trap_s = 256;

                lt.actor2(s, r);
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
