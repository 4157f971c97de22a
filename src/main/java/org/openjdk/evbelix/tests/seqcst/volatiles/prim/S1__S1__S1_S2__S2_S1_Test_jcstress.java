/*
 * Runs one four-thread concurrency test case under a harness runner, first as sanity checks and
 * then as the timed run. The API check has four threads each call one actor method on a single
 * shared instance, then applies arbiter and records that one result. The resource check has four
 * threads each call their actor on every instance of an array and measures allocated bytes and
 * elapsed time, for the config to size strides. The timed run gives each of the four worker
 * threads one actor to call on every instance in a large array. They pass stride by stride through
 * a shared WorkerSync, and after each full pass every thread scores and resets its own quarter of
 * the array.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.II_Result;

public final class S1__S1__S1_S2__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {
    /**
     * Shared by the four worker threads of the timed run. Each pass reads it once, and one thread
     * per pass replaces it with a fresh WorkerSync, so it is volatile to make the new object
     * visible to the others.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1__S1__S1_S2__S2_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check. If the API check throws, the exception escapes
     * here and the resource check is skipped.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /*********************** API test **************************/

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        /**
         * t is always null here, and r is only held, never read. Only s is used by internalRun.
         */
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Calls only this thread's actor on the shared instance. Any exception is kept by the
         * thread and read back through throwable() after join.
         */
        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops all references so the test instance and result can be collected once the check is
         * done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, II_Result r) {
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
     * Runs a single instance once, with all four actors started together, so a failing actor
     * surfaces here before any long run.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> cnt) throws Throwable {
        S1__S1__S1_S2__S2_S1_Test s = new S1__S1__S1_S2__S2_S1_Test();
        II_Result  r = new II_Result();
        // All four threads share the same instance s and result r. The t argument is passed as
        // null.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can run at the same time.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins in order actor1 to actor4 and rethrows the first stored throwable found. A later
        // thread that also failed is then not joined or purged.
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effect. The one outcome
        // is recorded with count 1.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /*********************** Resource test **************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * ss is shared with the other three resource threads, and rs is only held. The thread
         * calls its actor on ss[0] up to ss[iters-1], so iters must not exceed ss.length.
         */
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        /**
         * Returns the difference between two getAllocatedBytes readings taken around the loop, in
         * bytes. For example, readings of 1000 and 1640 give 640.
         */
        @Override
        public long internalRun() {
            long startTime, endTime;
            startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        /**
         * The loop variable s is an index, not an instance, and rs is not used.
         */
        private void evbelix_check_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            for (int s = 0; s < iters; s++) {
                ss[s].actor1();
            }
        }

        /**
         * iters is kept, as it is a primitive that holds no reference.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long startTime, endTime;
            startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            for (int s = 0; s < iters; s++) {
                ss[s].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor3 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long startTime, endTime;
            startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            for (int s = 0; s < iters; s++) {
                ss[s].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor4 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long startTime, endTime;
            startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, int iters) {
            for (int s = 0; s < iters; s++) {
                ss[s].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure one round at a given contention. Outcomes it produces go into the
     * counter passed in, the same one the API check uses.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<II_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds to two caller-owned totals: samples[0] gets bytes, samples[1] gets nanoseconds.
         * Both are added to, never reset, so the caller can run several rounds into one array.
         * samples must have at least two slots.
         */
        @Override
        public void runWith(int contention, long[] samples) {
            long t_start, t_end, a_start, a_end;
            t_start = System.nanoTime();
            a_start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Builds contention fresh pairs of instance and result. A contention of 0 gives empty
            // arrays, the threads do nothing, and only the overhead is sampled.
            S1__S1__S1_S2__S2_S1_Test[] ss = new S1__S1__S1_S2__S2_S1_Test[contention];
            II_Result[] rs = new II_Result[contention];
            for (int c = 0; c < contention; c++) {
                S1__S1__S1_S2__S2_S1_Test s = new S1__S1__S1_S2__S2_S1_Test();
                II_Result  r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads get the same arrays, and contention is their iteration count, so
            // each actor runs once on every instance.
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, contention);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, contention);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, contention);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, contention);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // Each thread's allocated bytes go into samples[0] after its join. If a join is
            // interrupted, the catch skips that thread's bytes and its purge, and the method goes
            // on to the next thread.
            try {
                actor1.join();
                samples[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ie) { }
            try {
                actor2.join();
                samples[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ie) { }
            try {
                actor3.join();
                samples[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException ie) { }
            try {
                actor4.join();
                samples[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException ie) { }
            // Arbitration starts only after all four joins, so every instance has seen all four
            // actors. Recording runs as a separate second loop.
            for (int c = 0; c < contention; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < contention; c++) {
                cnt.record(rs[c], 1);
            }
            // The end readings are taken after arbitration and recording, so samples also cover
            // setup, thread work and the counter updates. samples[0] gets the round's total
            // allocation on top of the per-thread figures added above.
            t_end = System.nanoTime();
            a_end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            samples[0] += a_end - a_start;
            samples[1] += t_end - t_start;
        }
    }

    /**
     * Hands an estimator bound to cnt to the config's stride adjustment. Any outcomes produced
     * while measuring land in the same counter as the API check's.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /*********************** Normal test **************************/

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> internalRun() {
        // Total instances for the run, for example strideSize 100 times strideCount 10 gives 1000.
        // Every worker thread derives the same value from config, and the whole array is allocated
        // up front.
        int iters = config.strideSize * config.strideCount;
        S1__S1__S1_S2__S2_S1_Test[] ss = new S1__S1__S1_S2__S2_S1_Test[iters];
        II_Result[] rs = new II_Result[iters];
        for (int s = 0; s < iters; s++) {
            ss[s] = new S1__S1__S1_S2__S2_S1_Test();
            rs[s] = new II_Result();
        }
        // The first sync starts with stopping false and a party count of 4, matching the four
        // worker threads. It must be set before the threads start, as each reads it on entry.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start. Each later WorkerSync copies control.stopping when it
        // is created, which is how the stop request reaches the workers.
        control.stopping = false;
        // Binding failures are ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        // Each thread is passed null for t, and the caller gets the list back without joining, so
        // the workers may still be running on return.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<II_Result> thread : threads) {
            thread.start();
        }
        // Lets the workers run for config.time milliseconds. With a time of 0 or less, stopping is
        // set at once, and the workers still finish at least one full pass. An interrupt just ends
        // the wait early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // The request takes effect only through the next WorkerSync a worker creates. The pass in
        // progress still completes.
        control.stopping = true;
        return threads;
    }

    /**
     * Inner, non-static class, so it reads the outer runner's config, control and workerSync
     * fields. It calls actor1 on every instance, pass after pass, and returns its own counter of
     * outcomes.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test t;

        public EvbelixThread_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes over the whole array until a pass's sync shows stopping. It then returns the
         * outcomes for its quarter of the array, summed over every pass.
         */
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor1() {
            int iters = config.strideSize * config.strideCount;
            int size = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> cnt = new org.openjdk.evbelix.util.Counter<II_Result>();
            // Worker index 0 binds to entry 0 of the affinity map. The other workers use entries 1
            // to 3, so the map needs at least four entries.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                // Read once per pass, so all strides of one pass use the same sync even if another
                // thread installs a new one mid-pass.
                sync = workerSync;
                int checkpoint = 0;
                // Walks the array in strides of size. With 1000 instances and size 100, bases go
                // 0, 100 and so on up to 900, and checkpoints 4, 8 and so on up to 40. iters is a
                // multiple of size, so no stride runs past the end.
                for (int base = 0; base < iters; base += size) {
                    evbelix_stride_actor1(base, base + size);
                    // Grows by 4, the thread count, per stride, and every worker passes the same
                    // checkpoint after the same stride.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when the sync is created, so all four workers see the same
                // value in the same pass. They either all finish here or all go on to reinit.
                if (sync.stopping) {
                    // The final pass scores this worker's quarter without resetting it, then
                    // leaves the loop.
                    evbelix_ni_consume_final(cnt, ss, rs, null, iters, 0);
                    break;
                }
                // Scores and zeroes only quarter 0, so the four workers never touch the same
                // slots. This runs only after the pass's last awaitCheckpoint has returned.
                evbelix_consume_reinit(cnt, ss, rs, null, iters, 0);
                // Only a thread for which tryStartUpdate returns true creates the next sync. The
                // new sync takes control.stopping as it is at that moment, and it is stored in the
                // volatile field before postUpdate is called.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Copies the arrays into locals before the hot loop. start and end come from the caller
         * and must stay within ss.length.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Clears the arrays and t. The counter built by the iteration method is local, so purge
         * does not touch it.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 worker, but it calls actor2, binds to affinity entry 1, and scores and
     * resets quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test t;

        public EvbelixThread_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass and stride loop as actor1, with tid 1 for consumption.
         */
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor2() {
            int iters = config.strideSize * config.strideCount;
            int size = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> cnt = new org.openjdk.evbelix.util.Counter<II_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < iters; base += size) {
                    evbelix_stride_actor2(base, base + size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, iters, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, iters, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor2();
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
     * Same as the actor1 worker, but it calls actor3, binds to affinity entry 2, and scores and
     * resets quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test t;

        public EvbelixThread_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass and stride loop as actor1, with tid 2 for consumption.
         */
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor3() {
            int iters = config.strideSize * config.strideCount;
            int size = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> cnt = new org.openjdk.evbelix.util.Counter<II_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < iters; base += size) {
                    evbelix_stride_actor3(base, base + size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, iters, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, iters, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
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
     * Same as the actor1 worker, but it calls actor4, binds to affinity entry 3, and scores and
     * resets quarter 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S1_Test t;

        public EvbelixThread_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass and stride loop as actor1, with tid 3 for consumption.
         */
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor4() {
            int iters = config.strideSize * config.strideCount;
            int size = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> cnt = new org.openjdk.evbelix.util.Counter<II_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < iters; base += size) {
                    evbelix_stride_actor4(base, base + size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, iters, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, iters, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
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
     * Arbitrates and records slots from to to for worker tid, which runs 0 to 3. It leaves their
     * state as it is, since no later pass reuses them. t is not used.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> cnt, S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test t, int iters, int tid) {
        // Multiplying before dividing makes the four ranges meet end to end and cover every index.
        // With iters 10, tid 0 gets 0 to 2, tid 1 gets 2 to 5, tid 2 gets 5 to 7 and tid 3 gets 7
        // to 10. (tid + 1) * iters must fit in an int.
        int from = (tid + 0) * iters / 4;
        int to   = (tid + 1) * iters / 4;
        // Each outcome is recorded with count 1, so the counter totals match the number of
        // instances consumed.
        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but it also returns each instance and result to
     * zero for the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> cnt, S1__S1__S1_S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S1_Test t, int iters, int tid) {
        // Uses the same quarter bounds as the final step, so a given tid always resets the same
        // slots it scores.
        int from = (tid + 0) * iters / 4;
        int to   = (tid + 1) * iters / 4;
        for (int c = from; c < to; c++) {
            // Each slot's instance and result are paired by index, the same pairing the actor
            // loops used.
            II_Result r = rs[c];
            S1__S1__S1_S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before r1 and r2 are cleared, so the counter gets the outcome and
            // not the reset values. The instance is cleared before the next pass begins.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

}
