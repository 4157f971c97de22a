/*
 * Runs CharTest's two actors at the same time over arrays of fresh test instances and tallies
 * every C_Result into a Counter. sanityCheck first runs one instance through both actors on plain
 * threads and rethrows any failure. It then hands a TestResourceEstimator to the config, which can
 * time trial runs and measure their allocation. internalRun fills strideSize * strideCount slots,
 * starts one CounterThread per actor, sleeps for config.time milliseconds and then sets
 * control.stopping. Each worker walks all slots stride by stride, meets the other at WorkerSync
 * checkpoints, and between rounds tallies and resets only its own half of the slots.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles;

import org.openjdk.evbelix.infra.results.C_Result;

public final class CharTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<C_Result> {

   /**
    * Read again by both workers at the top of every round. It is volatile so that the WorkerSync
    * published by the thread that wins tryStartUpdate is seen by the other thread in its next
    * round.
    */
   volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;


    public CharTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<C_Result> cnt) throws java.lang.Throwable {
        // The API check runs first, so an actor that throws fails the run before any resource
        // estimation starts.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor1(CharTest t, CharTest s, C_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor2(CharTest t, CharTest s, C_Result r) {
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
     * Runs a single shared instance through both actors on separate threads, with the unused t
     * slot passed as null. The joins and rethrows surface any Throwable the thread captured, and
     * the lone result is recorded once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<C_Result> cnt) throws java.lang.Throwable {
        CharTest s = new CharTest();
        C_Result r = new C_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        cnt.record(r, 1);
    }

    /**
     * A LongThread whose result is the number of bytes allocated while it runs actor1 over the
     * first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CharTest[] ss, C_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation delta brackets only the actor loop, so the cost of creating the
            // thread is left out.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(CharTest[] ss, C_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CharTest[] ss, C_Result[] rs, int size) {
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

        private void evbelix_check_actor2(CharTest[] ss, C_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Builds size instances, runs both resource-check threads over them and records every result.
     * footprints[0] gains each thread's own allocation plus the allocation seen by the calling
     * thread over the whole run. footprints[1] gains the elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<C_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<C_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] footprints) {
            long startTime = java.lang.System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            CharTest[] ss = new CharTest[size];
            C_Result[] rs = new C_Result[size];
            for (int c = 0; c < size; c++) {
                CharTest s = new CharTest();
                C_Result r = new C_Result();
                ss[c] = s;
                rs[c] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);


            t1.start();
            t2.start();

            // If the join is interrupted, that thread's allocation is not added and its purge is
            // skipped.
            try {
                t1.join();
                footprints[0] += t1.result();
                t1.purge();
            } catch (java.lang.InterruptedException e) {
                //ignore
            }
            try {
                t2.join();
                footprints[0] += t2.result();
                t2.purge();
            } catch (java.lang.InterruptedException e) {
                //ignore
            }
            // The results are recorded here, so a trial run also feeds the counter that
            // sanityCheck was given.
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }
            long stopTime = java.lang.System.nanoTime();
            long stopAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            footprints[0] += (stopAlloc - startAlloc);
            footprints[1] += (stopTime - startTime);

        }

    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<C_Result> cnt) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Returns the started threads without joining them; by the time it returns, control.stopping
     * is already true.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<C_Result>> internalRun() {

        // Slot count. For example, strideSize 100 and strideCount 10 give 1000 test/result pairs,
        // all allocated before any thread starts.
        int totalSize = config.strideSize * config.strideCount;
        CharTest[] ss = new CharTest[totalSize];
        C_Result[] rs = new C_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new CharTest();
            rs[c] = new C_Result();
        }

        // The first sync is built with stopping false, and later ones copy control.stopping when
        // they are created. A worker therefore completes at least one full round before it can see
        // the stop, even when config.time is 0.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are swallowed, so the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception ignore) {
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<C_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<C_Result> t : threads) {
            t.start();
        }
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // break-in to interrupt
            }
        }
        control.stopping = true;

        return threads;
    }

    /**
     * Records the results in half number currentTss of the slots, without resetting them. The
     * bounds are (currentTss * totalSize) / 2 and ((currentTss + 1) * totalSize) / 2. With
     * totalSize 7, half 0 is 0..3 and half 1 is 3..7, so the two halves cover every slot exactly
     * once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<C_Result> cnt, CharTest[] ss, C_Result[] rs, CharTest s, int totalSize, int currentTss) {
        int start = (currentTss * totalSize) / 2;
        int end = ((currentTss + 1) * totalSize) / 2;
        for (int s1 = start; s1 < end; s1++) {
            C_Result r = rs[s1];
            CharTest s2 = ss[s1];

            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final tally, so the two workers never touch the same slot.
     * Each slot gets a fresh CharTest, whose new direct buffer holds zero bytes, and its result is
     * recorded and then cleared for the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<C_Result> cnt, CharTest[] ss, C_Result[] rs, CharTest s, int totalSize, int currentTss) {
        int start = (currentTss * totalSize) / 2;
        int end = ((currentTss + 1) * totalSize) / 2;
        for (int s1 = start; s1 < end; s1++) {
            C_Result r = rs[s1];
            CharTest s2 = ss[s1];
            ss[s1] = new CharTest();
            cnt.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * An inner class, so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest test;

        public EvbelixThread_actor1(CharTest[] ss, C_Result[] rs, CharTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<C_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<C_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<C_Result> cnt = new org.openjdk.evbelix.util.Counter<C_Result>();
            if (config.localAffinity) {
                // actor1 pins to entry 0 of the affinity map, and the actor2 thread uses entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

             while (true) {
                 org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                 int count = 0;
                 // After each stride, the checkpoint argument grows by 2, giving 2, 4, 6 and so
                 // on. The actor2 thread passes the same sequence, so both threads wait at
                 // matching points after equal numbers of strides.
                 for (int currentTss = 0; currentTss < totalSize; currentTss+= strideSize) {
                    int start = currentTss;
                    int end = currentTss + strideSize;
                    evbelix_stride_actor1(start, end);
                    sync.awaitCheckpoint(count += 2);
                } 
                // The stop test comes after a full round but before the reset. The last round's
                // results are therefore tallied by evbelix_ni_consume_final instead of being
                // cleared.
                if (sync.stopping) break;
                 evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);
                // Only the thread that wins tryStartUpdate publishes a new WorkerSync. Both
                // threads then call postUpdate on the old one before starting the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
             }
            // The final tally covers half 0, the same half this thread reset in every earlier
            // round.
            evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);

            return cnt;
         }

        /**
         * Copies the arrays into locals and calls actor1 on each slot in [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            CharTest[] ss = this.ss;
            C_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
               ss[s].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest test;

        public EvbelixThread_actor2(CharTest[] ss, C_Result[] rs, CharTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<C_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 loop: same stride walk, same checkpoint sequence and same sync swap.
         * The differences are that it works on half 1 of the slots and uses affinity entry 1.
         */
        private org.openjdk.evbelix.util.Counter<C_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<C_Result> cnt = new org.openjdk.evbelix.util.Counter<C_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

             while (true) {
                 org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                 int count = 0;
                 for (int currentTss = 0; currentTss < totalSize; currentTss+= strideSize) {
                    int start = currentTss;
                    int end = currentTss + strideSize;
                    evbelix_stride_actor2(start, end);
                    sync.awaitCheckpoint(count += 2);
                } 
                if (sync.stopping) break;
                 // Half 1 of the slots, which is the complement of the actor1 thread's half 0.
                 evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
             }
            evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);

            return cnt;
         }

        private void evbelix_stride_actor2(int start, int end) {
            CharTest[] ss = this.ss;
            C_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                // The test and result arrays share indices, so slot s pairs test ss[s] with result
                // rs[s].
                CharTest s1 = ss[s];
                C_Result r = rs[s];

                // read the trap field before invoking the actor
                int trap = r.evbelix_trap;
               s1.actor2(r);;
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
