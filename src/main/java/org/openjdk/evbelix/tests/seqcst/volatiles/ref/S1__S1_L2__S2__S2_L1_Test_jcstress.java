/*
 * Stress-tests S1__S1_L2__S2__S2_L1_Test by running its four actor methods in parallel on many
 * instances and counting the LLLL_Result outcomes that arbiter produces. sanityCheck first runs
 * each actor once on one instance, then runs batches through TestResourceEstimator so the config
 * can adjust its stride count. internalRun allocates strideSize * strideCount instance/result
 * pairs, starts four worker threads that call one actor each on every slot stride by stride,
 * sleeps for config.time ms, then raises control.stopping. Workers meet at WorkerSync checkpoints
 * after each stride; at round end each consumes and resets its quarter of the slots, and a new
 * shared WorkerSync is created for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.results.LLLL_Result;

//
// evbelix main class
//
public final class S1__S1_L2__S2__S2_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLLL_Result>  {

    /**
     * Shared by the four workers. Each worker reads it once at the start of a round and uses that
     * object for every checkpoint in the round. A replacement is created between rounds; volatile
     * makes it visible to the other workers' next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1__S1_L2__S2__S2_L1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
            /**
             * Runs the single-shot API check before the resource estimation; an exception from
             * either propagates to the caller.
             */
            @Override
        public void sanityCheck(org.openjdk.evbelix.util.Counter<LLLL_Result> result) throws Throwable {
            evbelix_sanityCheck_API(result);
            evbelix_sanityCheck_Resource(result);
        }

            /**
             * Runs actor1 exactly once on the shared instance s. actor1 takes no result, so r is
             * only held here. purge drops the references after the thread has been joined.
             */
            private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

         @Override
            public void internalRun() {
            s.actor1();
        }

            @Override
            public void purge() {
                t = null;
                s = null;
                r = null;
            }

    }

    /**
     * Runs actor2 once on the shared instance, passing the shared result r for actor2 to write
     * into.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Runs actor3 once on the shared instance; like actor1 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Runs actor4 once on the shared instance, passing the shared result r for it to fill.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Races all four actors once on a single instance and result, then records the arbitrated
     * result with count 1. Joins happen in actor order. If t1 failed, the method throws before the
     * other threads are joined.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLLL_Result> result) throws Throwable {
        final S1__S1_L2__S2__S2_L1_Test s = new S1__S1_L2__S2__S2_L1_Test();
                final LLLL_Result r = new LLLL_Result();

        // All four threads share the same s and r, so actors interleave on one instance as they do
        // in the main run.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Each join is checked before the next. A failure is rethrown as soon as its thread is
        // joined; purge runs only for threads that did not fail.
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

        // arbiter runs only after all four joins, so it sees every actor's writes through the
        // happens-before edge that Thread.join provides.
        s.arbiter(r);
        result.record(r, 1L);

            }

            /**
             * Calls actor1 on the first size instances. It returns the difference between the
             * AllocProfileSupport.getAllocatedBytes() readings taken just before and just after
             * the loop.
             */
            private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

            @Override
            public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        /**
         * rs is passed for symmetry with the other checks; actor1 only touches the instance.
         */
        private void evbelix_check_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor1();
            }
        }

            /**
             * size is a primitive and stays set; only the array references are released.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }

    }

    /**
     * Same as the actor1 check, but actor2 receives the result at the same index, so ss[j] and
     * rs[j] must stay paired.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

            @Override
            public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        /**
         * Index j pairs instance j with result j; both arrays must have at least size elements.
         */
        private void evbelix_check_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor2(rs[j]);
            }
        }

            @Override
            public void purge() {
                ss = null;
                rs = null;
            }

    }

    /**
     * Calls actor3 on each of the first size instances and reports the bytes allocated around the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

            @Override
            public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor3();
            }
        }

            @Override
            public void purge() {
                ss = null;
                rs = null;
            }

    }

    /**
     * Calls actor4 with its paired result for each slot and reports the bytes allocated around the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

            @Override
            public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor4(rs[j]);
            }
        }

            @Override
            public void purge() {
                ss = null;
                rs = null;
            }

    }

        /**
         * Handed to config.adjustStrideCount. Each runWith call performs a full round on cnt fresh
         * pairs and adds to vals instead of overwriting, so vals must hold at least two entries.
         * Outcomes are recorded into the same counter as the API check.
         */
        private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<LLLL_Result> result;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLLL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int cnt, long[] vals) {

            // Timing and memory start before allocation, so vals[1] covers setup, the four
            // threads, arbitration and recording.
            long startTime = System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Each slot gets its own instance and result, so actors never share state across
            // slots.
            S1__S1_L2__S2__S2_L1_Test[] ss = new S1__S1_L2__S2__S2_L1_Test[cnt];
                LLLL_Result[] rs = new LLLL_Result[cnt];

            for (int i = 0; i < cnt; i++) {
                S1__S1_L2__S2__S2_L1_Test s = new S1__S1_L2__S2__S2_L1_Test();
            LLLL_Result r = new LLLL_Result();
                        ss[i] = s;
                rs[i] = r;
            }

                // Every thread gets the same arrays and count; each walks all cnt slots with its
                // own actor.
                org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, cnt);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the remaining joins still run.
            try {
                    t1.join();
                    vals[0] += t1.result();
                    t1.purge();
                } catch (InterruptedException e) { }
                try {
                    t2.join();
                    vals[0] += t2.result();
                    t2.purge();
                } catch (InterruptedException e) { }
                try {
                    t3.join();
                    vals[0] += t3.result();
                    t3.purge();
                } catch (InterruptedException e) { }
                try {
                    t4.join();
                    vals[0] += t4.result();
                    t4.purge();
                } catch (InterruptedException e) { }

                                        // arbiter runs only after all four joins, for the same
                                        // visibility reason as in the API check.
                                        for (int i = 0; i < cnt; i++) {
                ss[i].arbiter(rs[i]);
            }

            // One record per slot, each with count 1, so cnt outcomes are added per call.
            for (int i = 0; i < cnt; i++) {
                result.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // vals[0] ends up holding the sum of the four per-thread readings plus this thread's
            // own reading over the whole call.
            vals[0] += (endMem - startMem);
            vals[1] += (endTime - startTime);
        }

    }

      /**
       * The estimator shares result, so outcomes seen while sizing strides are added to the
       * sanity-check counter.
       */
      private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLLL_Result> result) throws Throwable {
          config.adjustStrideCount(new TestResourceEstimator(result));
      }

      @Override
     public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result>> internalRun() {
        // One instance and one result per slot across all strides. The same arrays are reused
        // every round and reset by evbelix_consume_reinit.
        int totalSize = config.strideSize * config.strideCount;

            S1__S1_L2__S2__S2_L1_Test[] ss = new S1__S1_L2__S2__S2_L1_Test[totalSize];
                LLLL_Result[] rs = new LLLL_Result[totalSize];
                // Passed unchanged to each worker and to the consume methods.
                S1__S1_L2__S2__S2_L1_Test zzz = null;

        for (int i = 0; i < totalSize; i++) {
                ss[i] = new S1__S1_L2__S2__S2_L1_Test();
                rs[i] = new LLLL_Result();
                        }
        // Created with stop=false and four parties before any worker starts. The first round
        // therefore never takes the final-consume path, whatever config.time is.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false /* stop */, 4 /* thread_count */, config.spinLoopStyle);

        // Replacement WorkerSyncs copy control.stopping when they are created. A stop request
        // reaches the workers only through the next sync object, not through the one in use.
        control.stopping = false;

                        // Binding failures are ignored; the run continues without affinity.
                        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

                // Worker order fixes the me index each uses in the consume methods: actor1 is 0
                // through actor4 is 3.
                java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result>>(4);
            threads.add(new EvbelixThread_actor1(ss, rs, zzz));
            threads.add(new EvbelixThread_actor2(ss, rs, zzz));
            threads.add(new EvbelixThread_actor3(ss, rs, zzz));
            threads.add(new EvbelixThread_actor4(ss, rs, zzz));

        for (org.openjdk.evbelix.infra.runners.CounterThread t : threads) {
                t.start();
            }

        // With time <= 0 the stop flag is raised at once. Workers still finish the first round and
        // stop after the first round whose sync was created once the flag was set.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* return and stop */
            }
        }
        // From here on, any WorkerSync created between rounds has stopping=true, so its round ends
        // with evbelix_ni_consume_final.
        control.stopping = true;

        // The threads may still be running. Each thread's counter is the return value of its own
        // internalRun.
        return threads;
     }

    /**
     * Consumes slots [me*cnt/4, (me+1)*cnt/4) by arbitrating and recording each one, without
     * resetting, because no round follows. Example, cnt=10: me 0 to 3 get [0,2), [2,5), [5,7),
     * [7,10). Adjacent bounds match and the last bound is cnt, so the quarters cover every slot
     * exactly once. (me+1)*cnt must fit in an int.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLL_Result> result, S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs,  S1__S1_L2__S2__S2_L1_Test zzz, int totalSize, int me) {
        int cnt = totalSize;
        int strideStart = me * cnt / 4;
        int strideEnd   = (me + 1) * cnt / 4;

        for (int i = strideStart; i < strideEnd; i++) {
                            LLLL_Result r = rs[i];
                S1__S1_L2__S2__S2_L1_Test s = ss[i];
                s.arbiter(r);
                result.record(r, 1);
            }
    }

    /**
     * Uses the same quarter split as the final consume. It arbitrates and records each slot, then
     * nulls the instance's x1/x2 and the result's r1 to r4 so the next round starts from null
     * fields.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLL_Result> result, S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs,  S1__S1_L2__S2__S2_L1_Test zzz, int totalSize, int me) {
        int cnt = totalSize;
        int strideStart = me * cnt / 4;
        int strideEnd   = (me + 1) * cnt / 4;

        for (int i = strideStart; i < strideEnd; i++) {
                            LLLL_Result r = rs[i];
                S1__S1_L2__S2__S2_L1_Test s = ss[i];
                s.arbiter(r);
                // Cleared only after arbiter has read the instance for this round.
                s.x1 = null;
                s.x2 = null;
                // Recorded before the result fields are cleared below, so the counter receives
                // this round's values.
                result.record(r, 1);
                r.r1 = null;
                r.r2 = null;
                r.r3 = null;
                r.r4 = null;
            }
    }

        /**
         * An inner class, so it reads the runner's config, control and workerSync directly. It
         * repeatedly calls actor1 on every slot and returns its counter when the run stops.
         */
        public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test zzz;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L1_Test zzz) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.zzz = zzz;
        }

         @Override
            public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the while loop is one round over all totalSize slots. The result counter
         * accumulates across rounds.
         */
        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLL_Result> result = new org.openjdk.evbelix.util.Counter<LLLL_Result>();

            // Worker k binds to localAffinityMap[k]; this worker uses entry 0.
            if (config.localAffinity) {
                        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0 + 0]);
                    }

                        org.openjdk.evbelix.infra.runners.WorkerSync s;

            while (true) {
                // Read once per round so that all checkpoints, the stop test and the update in
                // this round use the same sync object.
                s = workerSync;

                int mySyncCount = 0;
                // Example: strideSize=3, strideCount=2 gives totalSize=6 and strides [0,3) and
                // [3,6). The counts passed to the two checkpoints are 4 and 8: one increment of 4
                // per stride, matching the sync's thread_count of 4.
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    mySyncCount += 4;
                    s.awaitCheckpoint(mySyncCount);
                }

                // stopping was fixed when s was built. Once it is true, this worker consumes its
                // quarter without resetting and leaves the loop.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, zzz, totalSize, 0 + 0);
                    break;
                }
                // This worker (me=0) arbitrates, records and resets only its own quarter. The
                // other three workers cover the rest.
                evbelix_consume_reinit(result, ss, rs, zzz, totalSize, 0 + 0);

                // Only the worker whose tryStartUpdate returns true installs the next sync,
                // carrying the current control.stopping. Every worker, the installer included,
                // then calls postUpdate on the old sync.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return result;
        }

            /**
             * Copies the fields into locals before the loop and calls actor1 on each slot in
             * [strideStart, strideEnd).
             */
            private void evbelix_stride_actor1(int strideStart, int strideEnd) {
                final S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
        final LLLL_Result[] rs = this.rs;

        for (int j = strideStart; j < strideEnd; j++) {
                    ss[j].actor1();
                }
    }

            /**
             * Releases the shared arrays once the thread is done.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                zzz = null;
            }

    }

    /**
     * Same round structure as the actor1 worker, but each slot's actor2 call writes into the
     * result at that index.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test zzz;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L1_Test zzz) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.zzz = zzz;
        }

         @Override
            public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical round and stop logic to the actor1 worker, using affinity entry 1 and quarter
         * index 1.
         */
        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLL_Result> result = new org.openjdk.evbelix.util.Counter<LLLL_Result>();

            if (config.localAffinity) {
                        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0 + 1]);
                    }

                        org.openjdk.evbelix.infra.runners.WorkerSync s;

            // s is re-read every round for the same reason as in the actor1 worker.
            while (true) {
                s = workerSync;

                int mySyncCount = 0;
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    mySyncCount += 4;
                    s.awaitCheckpoint(mySyncCount);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, zzz, totalSize, 0 + 1);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, zzz, totalSize, 0 + 1);

                // Any of the four workers may be the one that installs the next sync; the same
                // tryStartUpdate and postUpdate order applies here.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return result;
        }

            /**
             * Pairs ss[j] with rs[j] and calls actor2 on each slot in the stride.
             */
            private void evbelix_stride_actor2(int strideStart, int strideEnd) {
                final S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
        final LLLL_Result[] rs = this.rs;

        for (int j = strideStart; j < strideEnd; j++) {
                    S1__S1_L2__S2__S2_L1_Test s = ss[j];
                    LLLL_Result r = rs[j];
                    int trap = r.evbelix_trap;
                    s.actor2(r);
                }
    }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                zzz = null;
            }

    }

    /**
     * Same round structure, calling actor3, which takes no result argument, on every slot.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test zzz;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L1_Test zzz) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.zzz = zzz;
        }

         @Override
            public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Uses affinity entry 2 and quarter index 2; otherwise it matches the other workers' loop.
         */
        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLL_Result> result = new org.openjdk.evbelix.util.Counter<LLLL_Result>();

            if (config.localAffinity) {
                        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0 + 2]);
                    }

                        org.openjdk.evbelix.infra.runners.WorkerSync s;

            while (true) {
                s = workerSync;

                int mySyncCount = 0;
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    mySyncCount += 4;
                    s.awaitCheckpoint(mySyncCount);
                }

                // The final consume covers only quarter 2; the other workers consume the rest in
                // their own final pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, zzz, totalSize, 0 + 2);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, zzz, totalSize, 0 + 2);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return result;
        }

            /**
             * Calls actor3 on each slot in [strideStart, strideEnd).
             */
            private void evbelix_stride_actor3(int strideStart, int strideEnd) {
                final S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
        final LLLL_Result[] rs = this.rs;

        for (int j = strideStart; j < strideEnd; j++) {
                    ss[j].actor3();
                }
    }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                zzz = null;
            }

    }

    /**
     * Same round structure, calling actor4 with the paired result on every slot.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test zzz;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L1_Test zzz) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.zzz = zzz;
        }

         @Override
            public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Uses affinity entry 3 and quarter index 3, the last quarter, which ends exactly at
         * totalSize.
         */
        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLL_Result> result = new org.openjdk.evbelix.util.Counter<LLLL_Result>();

            if (config.localAffinity) {
                        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0 + 3]);
                    }

                        org.openjdk.evbelix.infra.runners.WorkerSync s;

            while (true) {
                s = workerSync;

                int mySyncCount = 0;
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    mySyncCount += 4;
                    s.awaitCheckpoint(mySyncCount);
                }

                // All four workers see the same stopping value because they share s in the same
                // round, so they leave the loop in the same round.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, zzz, totalSize, 0 + 3);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, zzz, totalSize, 0 + 3);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return result;
        }

            /**
             * Pairs ss[j] with rs[j] and calls actor4 on each slot in the stride.
             */
            private void evbelix_stride_actor4(int strideStart, int strideEnd) {
                final S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
        final LLLL_Result[] rs = this.rs;

        for (int j = strideStart; j < strideEnd; j++) {
                    S1__S1_L2__S2__S2_L1_Test s = ss[j];
                    LLLL_Result r = rs[j];
                    int trap = r.evbelix_trap;
                    s.actor4(r);
                }
    }

            /**
             * Releases the arrays and zzz after the worker finishes.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                zzz = null;
            }

    }

    }
