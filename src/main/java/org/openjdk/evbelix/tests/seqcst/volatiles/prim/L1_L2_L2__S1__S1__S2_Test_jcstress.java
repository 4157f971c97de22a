/*
 * Runs a four-actor concurrency test on L1_L2_L2__S1__S1__S2_Test objects and counts the
 * IIIII_Result outcomes the runs produce. sanityCheck first runs each actor once on a single
 * object, then hands an estimator to the config to size the strides. internalRun then builds
 * strideSize*strideCount object/result pairs and starts four worker threads that sweep the same
 * arrays stride by stride. It raises control.stopping after config.time milliseconds. Workers meet
 * at checkpoints on a shared volatile WorkerSync, and after each full pass each worker judges and
 * records its own quarter of the elements into its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

public final class L1_L2_L2__S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {
    /**
     * One worker replaces this between rounds and every worker reads it at the start of each
     * round. It is volatile so the replacement written by one thread is seen by the other three.
     * Its first instance is made in internalRun before any worker starts.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L2_L2__S1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        // The one-shot API run comes first; a Throwable from any actor is rethrown there, which
        // ends sanityCheck before the resource estimate runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared object s, passing the shared result r; t always arrives null
     * from evbelix_sanityCheck_API and is only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
            // Drops the references after the join so the test object and result are no longer held
            // by this thread object.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is carried
     * only to be cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Calls actor3 on s; as with actor2, r is not passed on.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Calls actor4 on s; r is held only so purge has something to clear.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Runs each actor exactly once, each on its own thread against one shared test object and
     * result, then lets arbiter fill in the result and records it with count 1. All four threads
     * start before any join, so the actors may interleave. Joins go in actor order; the first
     * thread found to have thrown has its Throwable rethrown, which leaves the later threads
     * unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        L1_L2_L2__S1__S1__S2_Test t = new L1_L2_L2__S1__S1__S2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread a1  = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread a2  = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread a3  = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread a4  = new EvbelixThread_APICheck_actor4(null, t, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // arbiter runs only after all four joins have returned, so it sees the writes of every
        // actor.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements of the shared arrays and returns the bytes
     * allocated meanwhile, taken as the difference of two AllocProfileSupport readings around the
     * loop; readings of 1000 and 1480 give 480.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - delta;
            return delta;
        }

        private void evbelix_check_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource thread but calls actor2, which takes no result, so rs is held only
     * to be cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - delta;
            return delta;
        }

        private void evbelix_check_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource thread for actor3; same byte measurement as the actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - delta;
            return delta;
        }

        private void evbelix_check_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource thread for actor4; same byte measurement as the actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            delta = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - delta;
            return delta;
        }

        private void evbelix_check_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount, which calls runWith; every call also feeds real outcomes
     * into the shared counter, so sizing runs add to the recorded results.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh object/result pairs and runs the four actors over them on four
         * threads, then arbitrates and records every element. To arr[0] it adds the bytes reported
         * by each actor thread plus the bytes allocated over the whole call, and to arr[1] the
         * elapsed nanoseconds. Example: actor deltas of 100, 0, 0 and 0 and a whole-call delta of
         * 5000 add 5100 to arr[0].
         */
        @Override
        public void runWith(int size, long[] arr) {
            long time = System.nanoTime();
            long deltaAll = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_L2_L2__S1__S1__S2_Test[] ss = new L1_L2_L2__S1__S1__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_L2__S1__S1__S2_Test test = new L1_L2_L2__S1__S1__S2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[c] = test;
            }
            org.openjdk.evbelix.infra.runners.LongThread a1  = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a2  = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a3  = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a4  = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // An interrupted join is swallowed and skips that thread's result and purge, so its
            // bytes are left out of arr[0].
            try {
                a1.join();
                arr[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            try {
                a2.join();
                arr[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {}
            try {
                a3.join();
                arr[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {}
            try {
                a4.join();
                arr[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {}
            // Arbitration starts only after every join has been attempted; recording is a second
            // pass in the same element order.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // timeNow is read before the final allocation reading, so arr[1] covers setup, the
            // threaded run, arbitration and recording.
            long timeNow = System.nanoTime();
            deltaAll = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - deltaAll;
            arr[0] += deltaAll;
            arr[1] += timeNow - time;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        // Stride sizing is left to config; this runner only supplies the estimator and its
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        final int totalElements = config.strideSize * config.strideCount;
        L1_L2_L2__S1__S1__S2_Test[] ss = new L1_L2_L2__S1__S1__S2_Test[totalElements];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[totalElements];
        for (int c = 0; c < totalElements; c++) {
            L1_L2_L2__S1__S1__S2_Test test = new L1_L2_L2__S1__S1__S2_Test();
            ss[c] = test;
            rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }
        // Created before the threads start so the first read of workerSync in every worker finds
        // it; the 4 matches the four threads added below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start; workers see it only through the first argument of the
        // WorkerSync objects created in their loops.
        control.stopping = false;
        // Any exception from tryBind is ignored and the run goes on; each worker still does its
        // own bind from localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> list = new java.util.ArrayList<>(4);
// Every worker gets the same two arrays; the null third argument fills a t field that the workers
// do not read.
list.add(new EvbelixThread_actor1(ss, rs, null));
list.add(new EvbelixThread_actor2(ss, rs, null));
list.add(new EvbelixThread_actor3(ss, rs, null));
list.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> t : list) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised as soon as all threads
        // have been started.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers never read control.stopping inside a pass; a worker leaves its loop only after
        // completing a whole pass under a sync whose stopping field is set.
        control.stopping = true;
        return list;
    }

    /**
     * Judges and records the share of thread ti in the last round without resetting anything.
     * Bounds run from (totalElements*ti)/4 to (totalElements*(ti+1))/4, so the four shares tile
     * the array with no gap or overlap even when totalElements is not a multiple of 4: for 10
     * elements they are [0,2), [2,5), [5,7) and [7,10). The t parameter is not read.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter,  L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test t, int totalElements, int ti) {
        final int start = (totalElements * ti) / 4;
        final int end = (totalElements * (ti + 1)) / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result localResult = rs[c];
            ss[c].arbiter(localResult);
            counter.record(localResult, 1);
        }
    }

    /**
     * Same share split as evbelix_ni_consume_final. After judging each element it clears x1 and x2
     * on the test and the five result fields, so the next round starts from zeros. arbiter runs
     * before x1 and x2 are cleared, and record is called while r1..r5 still hold this round's
     * values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter,  L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test t, int totalElements, int ti) {
        final int start = (totalElements * ti) / 4;
        final int end = (totalElements * (ti + 1)) / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result localResult = rs[c];
            L1_L2_L2__S1__S1__S2_Test test = ss[c];
            test.arbiter(localResult);
            test.x1 = 0;
            test.x2 = 0;
            counter.record(localResult, 1);
            localResult.r1 = 0;
            localResult.r2 = 0;
            localResult.r3 = 0;
            localResult.r4 = 0;
            localResult.r5 = 0;
        }
    }

    /**
     * Inner class so it can read config, workerSync and control of the enclosing runner. Every
     * worker runs its actor over all elements; only the judging and resetting are split by
     * quarter, and this worker owns quarter 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads workerSync once, runs actor1 over every stride and waits on a
         * checkpoint after each one. After a round that does not stop, it resets its quarter. The
         * worker for which tryStartUpdate returns true publishes a fresh WorkerSync for the next
         * round, and every worker then calls postUpdate on the old one.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            final int totalElements = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Actor 1 binds to slot 0 of localAffinityMap; actors 2 to 4 use slots 1 to 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                // Read once into sync so the whole round, including the stopping check and
                // postUpdate, uses one object even if another worker swaps the field during the
                // round.
                sync = workerSync;
                int checkpointSize = 0;
                for (int strideStart = 0; strideStart < totalElements; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The target grows by 4 per stride: with strideCount 3 this worker waits on 4,
                    // then 8, then 12.
                    checkpointSize += 4;
                    sync.awaitCheckpoint(checkpointSize);
                }
                // Checked only after a full pass over all strides, so every element of the last
                // round has been run by all actors. That round is recorded by
                // evbelix_ni_consume_final below, not by the reinit path.
                if (sync.stopping) {
                    break;
                }
                // Clears only quarter 0; the other quarters are judged and cleared by their own
                // workers with indices 1 to 3.
                evbelix_consume_reinit(counter, ss, rs, null, totalElements, 0);
                if (sync.tryStartUpdate()) {
                    // The new sync is seeded with control.stopping as read at this moment; the
                    // next round runs under it and ends with the sync.stopping check above.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Records the round the break left unjudged; the Counter returned holds only quarter 0
            // outcomes, summed over all rounds.
            evbelix_ni_consume_final(counter, ss, rs, null, totalElements, 0);
            return counter;
        }

        /**
         * Passes each element's own result to actor1; the other three actors receive only the test
         * object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as EvbelixThread_actor1, with affinity slot 1, share index 1 and
     * actor2.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirror of evbelix_iteration_actor1 that differs only in affinity slot, actor and share
         * index; a change to the round protocol has to be made in all four copies, or the
         * checkpoint targets and sync swaps fall out of step.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            final int totalElements = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                int checkpointSize = 0;
                for (int strideStart = 0; strideStart < totalElements; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpointSize += 4;
                    sync.awaitCheckpoint(checkpointSize);
                }
                // Same exit rule as actor1's loop: the check comes only after a complete pass.
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalElements, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final round for quarter 1, judged without a reset.
            evbelix_ni_consume_final(counter, ss, rs, null, totalElements, 1);
            return counter;
        }

        /**
         * actor2 takes no result, so rs is copied to a local but not read here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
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
     * Third worker: affinity slot 2, share index 2, runs actor3 over every element.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Mirror of the actor1 loop for actor3; the checkpoint targets must stay 4 per stride to
         * match the other workers.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
            final int totalElements = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                int checkpointSize = 0;
                for (int strideStart = 0; strideStart < totalElements; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    checkpointSize += 4;
                    sync.awaitCheckpoint(checkpointSize);
                }
                if (sync.stopping) {
                    break;
                }
                // Resets quarter 2 only, after judging it.
                evbelix_consume_reinit(counter, ss, rs, null, totalElements, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final round for quarter 2, judged without a reset.
            evbelix_ni_consume_final(counter, ss, rs, null, totalElements, 2);
            return counter;
        }

        /**
         * As with actor2, actor3 takes no result and rs goes unread.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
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
     * Fourth worker: affinity slot 3, share index 3, runs actor4 over every element.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Mirror of the actor1 loop for actor4; share index 3 makes this worker handle the last
         * quarter, which ends at totalElements.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor4() {
            final int totalElements = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                int checkpointSize = 0;
                for (int strideStart = 0; strideStart < totalElements; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    checkpointSize += 4;
                    sync.awaitCheckpoint(checkpointSize);
                }
                if (sync.stopping) {
                    break;
                }
                // Resets quarter 3 only, after judging it.
                evbelix_consume_reinit(counter, ss, rs, null, totalElements, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final round for quarter 3, judged without a reset.
            evbelix_ni_consume_final(counter, ss, rs, null, totalElements, 3);
            return counter;
        }

        /**
         * actor4 takes no result, so only the test objects are read from the arrays.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
