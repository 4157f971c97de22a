/*
 * Drives a four-thread concurrency test over L1_S1__S1__S2__S2_L1_Test instances and feeds each
 * outcome, held in an IIII_Result, into a Counter. sanityCheck first runs every actor once on one
 * shared instance. It then measures time and allocation of a sized run through a ResourceEstimator
 * handed to the config. internalRun allocates strideSize*strideCount instance/result pairs, starts
 * four CounterThreads that each call one actor over all pairs stride by stride, sleeps for the
 * configured time and then sets control.stopping. Workers meet at WorkerSync checkpoints after
 * every stride; between passes each worker judges and resets its own quarter of the pairs, and one
 * worker swaps in a fresh WorkerSync that carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * A Runner over IIII_Result, so every outcome is a four-int result that the test's arbiter fills
 * in after the actors have run.
 */
public final class L1_S1__S1__S2__S2_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * The WorkerSync the four workers currently share; internalRun installs the first one, and the
     * worker that wins tryStartUpdate replaces it after each pass. It is volatile so that a worker
     * reading it at the top of its loop sees an instance published by another thread.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * Only passes the forked-run configuration to Runner, from which config is later read for
     * stride sizes, run time and affinity settings.
     */
    public L1_S1__S1__S2__S2_L1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /*
     * ============================== API ==============================
     */

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        // The single API run comes first, so an actor that throws fails the check before the sized
        // run starts; both runs record into the same counter.
        evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);
        
    }

        /**
         * Runs actor1 once on the shared instance s and writes into the shared result r; its only
         * caller here passes null for t.
         */
        private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
            L1_S1__S1__S2__S2_L1_Test t;
            L1_S1__S1__S2__S2_L1_Test s;
            org.openjdk.evbelix.infra.results.IIII_Result r;

            public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
             * Drops the references once the thread has been joined, so the thread object no longer
             * keeps the test instance and result reachable.
             */
            @Override
            public void purge() {
                t = null;
                s = null;
                r = null;
            }
        }
            
        /**
         * Runs actor2 once on s; actor2 takes no result, so r is held only so that purge can clear
         * it.
         */
        private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
            L1_S1__S1__S2__S2_L1_Test t;
            L1_S1__S1__S2__S2_L1_Test s;
            org.openjdk.evbelix.infra.results.IIII_Result r;

            public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
         * Runs actor3 once on s; like actor2 it is called without a result.
         */
        private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
            L1_S1__S1__S2__S2_L1_Test t;
            L1_S1__S1__S2__S2_L1_Test s;
            org.openjdk.evbelix.infra.results.IIII_Result r;

            public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
         * Runs actor4 once on s with the same r that actor1 writes into, so both actors' writes
         * end up in one IIII_Result.
         */
        private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
            L1_S1__S1__S2__S2_L1_Test t;
            L1_S1__S1__S2__S2_L1_Test s;
            org.openjdk.evbelix.infra.results.IIII_Result r;

            public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Builds one instance and one result and starts all four actors before joining any, so they
     * can interleave. Threads are then joined in order 1 to 4, and a throwable captured by a
     * thread is rethrown right after its join, which leaves the later threads unjoined and
     * unpurged. arbiter sees r only after every join has returned, and the counter gets exactly
     * one record.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        // Sanity API run, spawning one thread for each actor.
            org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S1__S2__S2_L1_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S1__S2__S2_L1_Test();
            org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
            org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
            org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
            org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
            org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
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
    
            // Judging waits for all four joins, so arbiter reads r after every actor has finished
            // writing to it.
            t.arbiter(r);
            counter.record(r, 1);
        }

    /**
     * Runs actor1 over the first size slots of the shared arrays and returns the number of bytes
     * allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference between two readings, so only allocation inside
            // evbelix_check_actor1 is counted.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Slot c of d is paired with slot c of r; both arrays must hold at least size entries,
         * otherwise the loop throws an index error.
         */
        private void evbelix_check_actor1(L1_S1__S1__S2__S2_L1_Test[] d, org.openjdk.evbelix.infra.results.IIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                d[c].actor1(r[c]);
            }
        }

        /**
         * Clears the array references after the join; size is a plain int and needs no clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
                
    }
        
    /**
     * Same measurement as the actor1 variant but for actor2, which is called without a result, so
     * rs is held but not read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The returned value is a difference of two readings, e.g. readings of 1000 and 1640 bytes
         * give 640.
         */
        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S1__S1__S2__S2_L1_Test[] d, org.openjdk.evbelix.infra.results.IIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                d[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
                
    }
        
    /**
     * Same measurement for actor3, also called without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_L1_Test[] d, org.openjdk.evbelix.infra.results.IIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                d[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
                
    }
        
    /**
     * Same measurement for actor4, which writes into rs[c] like actor1 does.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_L1_Test[] d, org.openjdk.evbelix.infra.results.IIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                d[c].actor4(r[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
                
    }
        
    /**
     * A sizing probe: each runWith call performs one complete pass of size slots with all four
     * actors, adds its costs into estBytes and records every outcome into the counter it was built
     * with.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * estBytes needs at least two slots: index 0 accumulates bytes and index 1 accumulates
         * nanoseconds. Values are only added, never reset, so repeated calls keep growing the
         * totals.
         */
        @Override
        public void runWith(int size, long[] estBytes) {
            // Both readings are taken before setup, so the final differences include allocating
            // the arrays and objects, not just the actors' work.
            long newTime = System.nanoTime();
            long newBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    
            // Set up the data
            L1_S1__S1__S2__S2_L1_Test[] ss = new L1_S1__S1__S2__S2_L1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            // Each slot gets its own fresh instance and result, so outcomes from different slots
            // never share state.
            for (int c = 0; c < size; c++) {
                L1_S1__S1__S2__S2_L1_Test t = new L1_S1__S1__S2__S2_L1_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = t;
            }
    
            // Set up the threads
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
    
            // Start the threads
            t1.start();
            t2.start();
            t3.start();
            t4.start();
    
            // Wait for threads
            try {
                // Each join is wrapped on its own; if one is interrupted, that thread's bytes are
                // not added and it is not purged, but the remaining threads are still joined.
                t1.join();
                // Per-thread allocation deltas go into slot 0 here, and the overall delta measured
                // around the whole pass is added to slot 0 again at the end.
                estBytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignore) {
    
            }
            try {
                t2.join();
                estBytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignore) {
    
            }
            try {
                t3.join();
                estBytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignore) {
    
            }
            try {
                t4.join();
                estBytes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ignore) {
    
            }
    
            // Run arbiters
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
    
            // Consume data
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
    
            // The start readings are turned into differences: newTime becomes the elapsed
            // nanoseconds of the whole pass and newBytes the bytes allocated, e.g. 2000000 ns and
            // 48000 bytes are added to slots 1 and 0.
            newTime = System.nanoTime() - newTime;
            newBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - newBytes;
            estBytes[0] += newBytes;
            estBytes[1] += newTime;
        }
    }
        
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        // The config drives the estimator; how it uses the measured bytes and time is decided
        // there, and internalRun later reads config.strideSize and config.strideCount to size its
        // arrays.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*
     * ============================== TEST ==============================
     */

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Every slot of both arrays is shared by all four workers; size is strideSize times
        // strideCount, e.g. 100 and 5 give 500 slots worked in five strides of 100.
        int size =
            config.strideSize *
            config.strideCount;

        L1_S1__S1__S2__S2_L1_Test[] ss = new L1_S1__S1__S2__S2_L1_Test[size];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__S1__S2__S2_L1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // The first sync is built with stopping false and a count of 4, matching the four workers,
        // so every worker completes at least one full pass and one reset before it can see a stop.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
            false,
            4,
            config.spinLoopStyle);

        // Cleared before the workers start, because the worker that builds each next WorkerSync
        // copies control.stopping into it.
        control.stopping = false;
        // Binding is optional: an exception from tryBind is swallowed and the run carries on
        // unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ignore) {
                // Do nothing
            }
        }

        // Each worker class hard-codes its workerIndex, 0 for actor1 through 3 for actor4, which
        // picks both its localAffinityMap entry and its quarter of the slots; each is given null
        // for t.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : threads) {
            t.start();
        }

        // The workers run while this thread sleeps; a time of zero or less skips the sleep, and an
        // interrupt only ends it early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignore) {
            }
        }

        // Setting the flag does not halt workers at once: it is copied into the next WorkerSync
        // when one is built, and workers leave their loops only after the pass run under that
        // sync. The threads are returned without being joined.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records this worker's quarter of the slots without resetting them, once the loop
     * has ended. The bounds multiply before dividing, so the four ranges tile the array exactly:
     * with size 10, workers 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test t, int size, int worker) {
        int start = worker * size / 4;
        int end = (worker + 1) * size / 4;

        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but also readies each slot for the
     * next pass: after arbiter, the test fields x1 and x2 go back to 0, and the result fields are
     * zeroed as well.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test t, int size, int worker) {
        int start = worker * size / 4;
        int end = (worker + 1) * size / 4;

        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            L1_S1__S1__S2__S2_L1_Test s = ss[c];
            s.arbiter(r);

                                s.x1 = 0;
                            
                                s.x2 = 0;
                            
            counter.record(r, 1);
            
                                // Zeroing comes after record, which receives r with the values the
                                // actors and arbiter left; in the other order record would be
                                // handed an all-zero result.
                                r.r1 = 0;
                            
                                r.r2 = 0;
                            
                                r.r3 = 0;
                            
                                r.r4 = 0;
                            
        }
    }

    /**
     * Worker for actor1 with workerIndex 0; as an inner class it reads config, control and the
     * shared workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test t;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t =t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes over all slots until a pass ends under a stopping sync, then judges its own
         * quarter one final time and returns the counter it filled; each worker has its own
         * counter.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            final int totalSize =
                config.strideSize *
                config.strideCount;

            final int chunkSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            int[] localAffinityMap = config.localAffinityMap;
            boolean localAffinity = config.localAffinity;

            int workerIndex = 0;
            // localAffinityMap is indexed by workerIndex, so with localAffinity on it needs an
            // entry at index 0 for this worker.
            if (localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(localAffinityMap[workerIndex]);
            }

            do {
                // Re-read at the start of every pass, so a sync published by another worker during
                // the previous update is the one used for this pass.
                sync = L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync;

                // Step 1. Run a chunk of testing
                int checkPoint = 0;
                // totalSize is an exact multiple of chunkSize, so the loop runs strideCount
                // strides: with strideSize 3 and strideCount 2 it covers [0,3) then [3,6) and
                // awaits checkpoints 4 and 8.
                for (int c = 0; c < totalSize; c += chunkSize) {
                    evbelix_stride_actor1(c, c + chunkSize);
                    // The target grows by 4, the worker count given to the WorkerSync, per stride;
                    // all four workers pass the same sequence 4, 8, 12 and so meet at matching
                    // points.
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }

                // Step 2. Reinit
                if (sync.stopping) {
                    // The stop flag comes from this pass's sync, which copied control.stopping
                    // when it was built; breaking here skips the reset, so the final consume
                    // judges these same slots.
                    break;
                } else {
                    // Judges, records and resets only this worker's quarter; the other three
                    // workers cover the rest, so between them every slot is reset.
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, workerIndex);
                    // The worker whose tryStartUpdate returns true builds the next sync, copying
                    // the current control.stopping into it.
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                    }
                    // Called by every worker, including the one that built the new sync, and
                    // always on the old sync this pass used.
                    sync.postUpdate();
                }
            } while (true);

            // The last pass's outcomes in this quarter are still in place, because the break
            // skipped evbelix_consume_reinit.
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, workerIndex);
            return counter;
        }

        /**
         * Calls actor1 on each slot in [start, end) with that slot's own result; the array fields
         * are read into locals once before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__S1__S2__S2_L1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array and test references so the finished thread no longer keeps the shared
         * arrays reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2 with the same pass structure as actor1's, but workerIndex 1, so it judges
     * slots size/4 to 2*size/4 and reads localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test t;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t =t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            final int totalSize =
                config.strideSize *
                config.strideCount;

            final int chunkSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            int[] localAffinityMap = config.localAffinityMap;
            boolean localAffinity = config.localAffinity;

            int workerIndex = 1;
            if (localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(localAffinityMap[workerIndex]);
            }

            do {
                sync = L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync;

                // Step 1. Run a chunk of testing
                int checkPoint = 0;
                for (int c = 0; c < totalSize; c += chunkSize) {
                    evbelix_stride_actor2(c, c + chunkSize);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }

                // Step 2. Reinit
                if (sync.stopping) {
                    // As for actor1, stopping is read from this pass's sync, and leaving here
                    // keeps this quarter unreset for the final consume.
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, workerIndex);
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while (true);

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, workerIndex);
            return counter;
        }

        /**
         * actor2 is called without a result, so only the test instance of each slot is touched.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__S1__S2__S2_L1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor3 with workerIndex 2, judging slots 2*size/4 to 3*size/4 and reading
     * localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test t;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t =t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            final int totalSize =
                config.strideSize *
                config.strideCount;

            final int chunkSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            int[] localAffinityMap = config.localAffinityMap;
            boolean localAffinity = config.localAffinity;

            int workerIndex = 2;
            if (localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(localAffinityMap[workerIndex]);
            }

            do {
                sync = L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync;

                // Step 1. Run a chunk of testing
                int checkPoint = 0;
                for (int c = 0; c < totalSize; c += chunkSize) {
                    evbelix_stride_actor3(c, c + chunkSize);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }

                // Step 2. Reinit
                if (sync.stopping) {
                    // A worker that exits here still holds its last outcomes, which the final
                    // consume records.
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, workerIndex);
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while (true);

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, workerIndex);
            return counter;
        }

        /**
         * actor3 is also called without a result, touching only each slot's test instance.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__S1__S2__S2_L1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor4 with workerIndex 3, judging slots 3*size/4 up to size, which takes any
     * remainder of the division.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test t;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__S1__S2__S2_L1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t =t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            final int totalSize =
                config.strideSize *
                config.strideCount;

            final int chunkSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            int[] localAffinityMap = config.localAffinityMap;
            boolean localAffinity = config.localAffinity;

            // With localAffinity on, this worker reads the fourth entry, so the map needs at least
            // four entries for all workers to bind.
            int workerIndex = 3;
            if (localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(localAffinityMap[workerIndex]);
            }

            do {
                sync = L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync;

                // Step 1. Run a chunk of testing
                int checkPoint = 0;
                for (int c = 0; c < totalSize; c += chunkSize) {
                    evbelix_stride_actor4(c, c + chunkSize);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }

                // Step 2. Reinit
                if (sync.stopping) {
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, workerIndex);
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while (true);

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, workerIndex);
            return counter;
        }

        /**
         * Like actor1, actor4 gets each slot's own result, so both write into the same IIII_Result
         * per slot.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__S1__S2__S2_L1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears the references after the worker has finished, like the other workers' purge.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
