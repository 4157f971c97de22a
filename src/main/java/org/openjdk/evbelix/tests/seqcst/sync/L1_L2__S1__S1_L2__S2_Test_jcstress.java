/*
 * Runs a four-actor concurrency test on L1_L2__S1__S1_L2__S2_Test and counts the IIIII_Result
 * outcomes it produces. sanityCheck first runs one instance once on four threads to surface
 * exceptions. It then gives the config an estimator that measures allocation and time for
 * candidate sizes. internalRun builds strideSize * strideCount instances, each paired with one
 * result, and starts four worker threads; each applies one actor to every instance stride by
 * stride, meeting at checkpoints of a shared WorkerSync, until control.stopping is set after
 * config.time milliseconds. After every round each worker judges, records and resets its own
 * quarter; after the last round it judges and records without resetting, and returns its own
 * Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * config and control come from Runner; the worker classes further down are non-static so they can
 * read these fields and workerSync of the running instance.
 */
public final class L1_L2__S1__S1_L2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {
    
    
    /**
     * The round synchronizer shared by all four workers. Each worker reads it at the start of
     * every round, and a worker that wins tryStartUpdate replaces it between rounds; volatile
     * makes that replacement visible to the other three threads.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    
    /**
     * Stores config in Runner, where internalRun and every worker read stride sizes, affinity
     * settings, spin style and run time.
     */
    public L1_L2__S1__S1_L2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

        
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        // The API check runs first and rethrows the first actor failure, so the resource estimator
        // never starts if an actor throws.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
  
    /**
     * Runs actor1 once on the single shared instance s, writing into r. The API check passes null
     * for t, and t is only ever cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_L2__S2_Test t, L1_L2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }
  
    /**
     * Same shape as the actor1 wrapper, but actor2 takes no result, so r is only held until purge
     * clears it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_L2__S2_Test t, L1_L2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Runs actor3 once on the shared instance, writing into the same r that actor1 uses.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_L2__S2_Test t, L1_L2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }
        
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
  
    /**
     * Runs actor4 once on the shared instance; like actor2 it takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_L2__S2_Test t, L1_L2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Runs each actor exactly once on one fresh instance with one shared result. All four threads
     * are started before any is joined, so the actors can overlap.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
    	L1_L2__S1__S1_L2__S2_Test  test = new L1_L2__S1__S1_L2__S2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();

        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread a3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread a4 = new EvbelixThread_APICheck_actor4(null, test, r);
       
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins go in actor order, and the first throwable found is rethrown at once. Threads
        // after the failing one are then neither joined nor purged.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();
        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effect. The single
        // outcome is recorded with count 1, so this check adds one entry to the counter.
        test.arbiter(r);
        counter.record(r, 1);
    }

	/**
	 * Runs actor1 over every prepared instance and returns how many bytes AllocProfileSupport
	 * counted between the start and the end of that loop; runWith adds this into pr[0].
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Walks indices 0 to size - 1, pairing instance i with result i; size must not exceed
         * either array's length.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_L2__S2_Test  t = ss[i];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                t.actor1(r);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }

	/**
	 * Same measurement as the actor1 thread. actor2 needs no result, so rs is carried but never
	 * read in the loop.
	 */
	private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_L2__S2_Test  t = ss[i];
                t.actor2();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }

	/**
	 * Same measurement for actor3, which writes into rs[i] just as actor1 does.
	 */
	private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_L2__S2_Test  t = ss[i];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                t.actor3(r);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }

	/**
	 * Same measurement for actor4; like actor2, it never reads rs.
	 */
	private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_L2__S2_Test  t = ss[i];
                t.actor4();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }

	/**
	 * Lets config.adjustStrideCount try a candidate size. runWith runs one full pass of the test
	 * at that size and adds the cost into pr, recording every outcome into the shared counter.
	 */
	private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] pr) {
            long startTime = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Every instance gets its own result at the same index. All four actor threads and the
            // arbiter loop rely on that pairing.
            L1_L2__S1__S1_L2__S2_Test[] ss = new  L1_L2__S1__S1_L2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_L2__S2_Test t = new  L1_L2__S1__S1_L2__S2_Test();
                org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
                rs[i] = r;
                ss[i] = t;
            }
            // All four threads get the same arrays and size, and each walks every index.
            org.openjdk.evbelix.infra.runners.LongThread acs0 = (org.openjdk.evbelix.infra.runners.LongThread) new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread acs1 = (org.openjdk.evbelix.infra.runners.LongThread) new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread acs2 = (org.openjdk.evbelix.infra.runners.LongThread) new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread acs3 = (org.openjdk.evbelix.infra.runners.LongThread) new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            acs0.start();
            acs1.start();
            acs2.start();
            acs3.start();
            // An interrupt while joining skips that thread's byte count and purge, but the method
            // still moves on to the next thread.
            try {
                acs0.join();
                pr[0] += acs0.result();
                acs0.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                acs1.join();
                pr[0] += acs1.result();
                acs1.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                acs2.join();
                pr[0] += acs2.result();
                acs2.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                acs3.join();
                pr[0] += acs3.result();
                acs3.purge();
            } catch (InterruptedException e) { /* ignore */ }

            // Instances are judged only after every join, so each arbiter sees what the four
            // actors left.
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_L2__S2_Test t = ss[i];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                t.arbiter(r);
            }


            // Outcomes go into the counter given to the estimator, so these sizing runs add to the
            // same counts as the API check.
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                counter.record(r, 1);
            }

            long endTime = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The overall delta, taken on this thread across setup, run and judging, is added on
            // top of the four per-thread deltas. Example: if the threads report 100, 0, 80 and 0
            // bytes and this call measures 500, pr[0] grows by 680.
            pr[0] += endBytes - startBytes;
            pr[1] += endTime - startTime;
        }

    } 

	private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        // The estimator keeps counter, so every size the config tries also records its outcomes
        // there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        // Example: strideSize 64 and strideCount 10 give 640 instances, walked in 10 strides of 64
        // per round.
        int size = config.strideSize * config.strideCount;
        L1_L2__S1__S1_L2__S2_Test[] ss = new  L1_L2__S1__S1_L2__S2_Test[size];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
        for (int i = 0; i < size; i++) {
            L1_L2__S1__S1_L2__S2_Test t = new  L1_L2__S1__S1_L2__S2_Test();
            org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
            ss[i] = t;
            rs[i] = r;
        }

        // The first sync is built with stopping false, so every worker finishes at least one full
        // round and one reinit before it can stop. The 4 matches the number of worker threads
        // started below.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Each later sync copies control.stopping when a worker replaces workerSync. It must be
        // false before the threads start, or the first replacement would already end the run.
        control.stopping = false;

        // Binding failures are swallowed and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ex) { /* cannot help */ }
        }

        // Workers are added in actor order, so each thread's position in the list matches the
        // quarter index it passes to the consume methods.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> threads = new java.util.ArrayList<>(4);
        // Each worker shares the same two arrays; the third argument is null here.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> t : threads) {
            t.start();
        }
        // With a time of 0 or less there is no sleep and stopping is set at once. Workers then
        // stop at the end of the first round whose sync was built after that point.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // The threads are returned still running. They stop only after some worker builds a new
        // sync from this flag and all four finish that sync's round.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records this thread's quarter without resetting anything. Each worker calls it
     * once, after its last round.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_result, L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1_L2__S2_Test test, int size, int tid) {
        // Example with size 10: tid 0 to 3 get [0,2), [2,5), [5,7) and [7,10). Each to equals the
        // next from, so the quarters cover every index exactly once.
        int from = tid * size / 4;
        int to = (tid + 1) * size / 4;
    
        for (int index = from; index < to; index++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[index];
            L1_L2__S1__S1_L2__S2_Test t = ss[index];
            t.arbiter(r);
            evbelix_result.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but after judging and recording
     * each pair it zeroes x1 and x2 on the instance and all five result fields. The next round
     * therefore starts from zeros.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_result, L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1_L2__S2_Test test, int size, int tid) {
        int from = tid * size / 4;
        int to = (tid + 1) * size / 4;
    
        for (int index = from; index < to; index++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[index];
            L1_L2__S1__S1_L2__S2_Test t = ss[index];
            t.arbiter(r);
            // arbiter has already read the instance, so zeroing x1 and x2 here cannot affect the
            // outcome being recorded.
            t.x1 = 0;
            t.x2 = 0;
            // The result is recorded before its fields are cleared; moving the clearing above this
            // call would record zeros.
            evbelix_result.record(r, 1);
        
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

	/**
	 * Worker for actor1. Non-static so it can read config, control and workerSync of the enclosing
	 * runner; test is only cleared by purge.
	 */
	public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns this thread's own Counter, holding only results from quarter 0 of each round.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // This worker binds to slot 0 of localAffinityMap; the other three use slots 1, 2
                // and 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            for (;;) {
                // Read once per round, so a replacement published mid-round only takes effect from
                // the next round.
                sync = workerSync;
                int cnt = 0;
                // Because size is strideSize times strideCount, c + step never passes size.
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor1(c, c + step);
                    // cnt grows by 4 per stride, the same 4 given to WorkerSync as the worker
                    // count, so the k-th checkpoint of a round passes 4k.
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                // Stopping is only checked after a full round. The last round's results are
                // therefore never reset. They are handled once by evbelix_ni_consume_final below.
                if (sync.stopping) {
                    break;
                }
                else {
                    // tid 0 judges and resets only indices 0 up to size/4; the other workers cover
                    // the rest.
                    evbelix_consume_reinit(evbelix_result, ss, rs, null, size, 0);
                    // A winning worker publishes a new sync that carries the current
                    // control.stopping. Every worker calls postUpdate on the old sync, whether it
                    // won or not.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            // The final round was never reset, so it is judged and recorded here exactly once for
            // quarter 0.
            evbelix_ni_consume_final(evbelix_result, ss, rs, null, size, 0);
            return evbelix_result;
        }

        /**
         * Applies actor1 to indices from through to - 1, pairing each instance with the result at
         * the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
        	for (int i = from; i < to; i++) {
        		L1_L2__S1__S1_L2__S2_Test t = ss[i];
        		org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
        		int trap = r.evbelix_trap;
        		t.actor1(r);
        	}
        }

        /**
         * Drops the array and test references once the thread's work is done.
         */
        @Override
        public void purge() {
        	ss = null;
            rs = null;
            test = null;
        }
    }
	/**
	 * Worker for actor2. It follows the same round and checkpoint protocol as the actor1 worker,
	 * using quarter 1 and affinity slot 1.
	 */
	public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Returns this thread's own Counter, holding only results from quarter 1.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            for (;;) {
                sync = workerSync;
                int cnt = 0;
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor2(c, c + step);
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                if (sync.stopping) {
                    break;
                }
                else {
                    // Resets quarter 1, from size/4 up to size/2, after judging it.
                    evbelix_consume_reinit(evbelix_result, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            evbelix_ni_consume_final(evbelix_result, ss, rs, null, size, 1);
            return evbelix_result;
        }

        /**
         * actor2 takes no result, so only the instance array is read.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
        	for (int i = from; i < to; i++) {
        		L1_L2__S1__S1_L2__S2_Test t = ss[i];
        		t.actor2();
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
	 * Worker for actor3. It follows the same protocol, using quarter 2 and affinity slot 2.
	 */
	public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            for (;;) {
                sync = workerSync;
                int cnt = 0;
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor3(c, c + step);
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                if (sync.stopping) {
                    break;
                }
                else {
                    // Resets quarter 2, from size/2 up to 3*size/4, after judging it.
                    evbelix_consume_reinit(evbelix_result, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            evbelix_ni_consume_final(evbelix_result, ss, rs, null, size, 2);
            return evbelix_result;
        }

        /**
         * Applies actor3 to each instance in the stride, writing into the result at the same
         * index.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
        	for (int i = from; i < to; i++) {
        		L1_L2__S1__S1_L2__S2_Test t = ss[i];
        		org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
        		int trap = r.evbelix_trap;
        		t.actor3(r);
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
	 * Worker for actor4. It follows the same protocol, using quarter 3 and affinity slot 3.
	 */
	public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            for (;;) {
                sync = workerSync;
                int cnt = 0;
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor4(c, c + step);
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                if (sync.stopping) {
                    break;
                }
                else {
                    // Resets quarter 3, from 3*size/4 up to size, after judging it.
                    evbelix_consume_reinit(evbelix_result, ss, rs, null, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            // Records quarter 3 of the last round without resetting it.
            evbelix_ni_consume_final(evbelix_result, ss, rs, null, size, 3);
            return evbelix_result;
        }

        /**
         * actor4 takes no result, so only the instance array is read.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
        	for (int i = from; i < to; i++) {
        		L1_L2__S1__S1_L2__S2_Test t = ss[i];
        		t.actor4();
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
