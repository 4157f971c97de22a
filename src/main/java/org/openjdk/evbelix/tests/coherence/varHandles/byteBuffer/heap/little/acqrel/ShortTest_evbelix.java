/*
 * Runs two concurrent actors over many ShortTest instances and tallies each instance's SS_Result
 * in a Counter. sanityCheck first runs a single instance once on two threads. It then hands a
 * ResourceEstimator to config.adjustStrideCount, which runs both actors over arrays while
 * measuring allocated bytes and elapsed nanoseconds. internalRun allocates strideSize ×
 * strideCount instances, starts the two CounterThreads, sleeps for config.time milliseconds and
 * then raises control.stopping. The threads share the volatile workerSync: they wait at a
 * checkpoint after each stride, and after each full pass each one records and resets its half of
 * the results while one of them installs a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.little.acqrel;

public final class ShortTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.SS_Result> {
    /**
     * Shared by both main threads. Each pass reads it once into a local, and between passes it is
     * replaced by the thread for which tryStartUpdate returned true.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public ShortTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter) throws Throwable {
        // The one-shot API check runs first, so a Throwable from either actor is rethrown before
        // any resource sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /* ----------------------------- APIChecks ----------------------------- */


    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        /**
         * t is never read in this class; s is the instance actor1 runs on, and r is held but not
         * passed to actor1.
         */
        ShortTest t, s;
        org.openjdk.evbelix.infra.results.SS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, org.openjdk.evbelix.infra.results.SS_Result r) {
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

            // Dropping the references after the join lets the instance and the result be
            // collected.
            t = null;
            s = null;
            r = null;

        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        ShortTest t, s;
        org.openjdk.evbelix.infra.results.SS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, org.openjdk.evbelix.infra.results.SS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 is the only actor that receives the result object, so r holds whatever this
            // check records.
            s.actor2(r);
        }

  @Override
        public void purge() {

            t = null;
            s = null;
            r = null;

        }
    }

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        org.openjdk.evbelix.infra.results.SS_Result r = new org.openjdk.evbelix.infra.results.SS_Result();

        // Both threads share one instance and one result, so one interleaving is exercised per
        // call; t is passed as null.
        org.openjdk.evbelix.infra.runners.VoidThread c1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread c2 = new EvbelixThread_APICheck_actor2(null, s, r);

        c1.start();
        c2.start();

        // The threads are joined in order, so a throwable from actor1 is rethrown before actor2 is
        // joined or purged.
        c1.join();
        if (c1.throwable() != null) {
            throw c1.throwable();
        }
        c1.purge();

        c2.join();
        if (c2.throwable() != null) {
            throw c2.throwable();
        }
        c2.purge();

        // The single outcome is recorded with a count of 1.
        counter.record(r, 1);
    }

    /* ----------------------------- ResourceChecks ----------------------------- */


    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        ShortTest[] ss;
        org.openjdk.evbelix.infra.results.SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] t, org.openjdk.evbelix.infra.results.SS_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = t;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference between the AllocProfileSupport.getAllocatedBytes()
            // readings taken before and after the loop.
            long startSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startSize;
        }

        private void evbelix_check_actor1(ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // rs is not used by actor1; only ss is walked, with one call per index from 0 to
                // size-1.
                ss[c].actor1();
            }
        }

  @Override
        public void purge() {

         ss = null;
         rs = null;

        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        ShortTest[] ss;
        org.openjdk.evbelix.infra.results.SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] s, org.openjdk.evbelix.infra.results.SS_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startSize;
        }

        private void evbelix_check_actor2(ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Index c pairs each instance with its own result, and the actor1 thread calls the
                // same ss[c].
                ss[c].actor2(rs[c]);
            }
        }


  @Override
        public void purge() {

         ss = null;
         rs = null;

        }
    }

     private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Outcomes from every estimation run are recorded here, so sizing runs also add to the
         * test's tallies.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            // Time and allocation are read before the arrays are built, so the totals include
            // setup as well as the actor runs.
            long lastTime = System.nanoTime();
            long startSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ts = new ShortTest[size];
            org.openjdk.evbelix.infra.results.SS_Result[] rs = new org.openjdk.evbelix.infra.results.SS_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest s = new ShortTest();
                rs[c] = new org.openjdk.evbelix.infra.results.SS_Result();
                ts[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread c1 = new EvbelixThread_ResourceCheck_actor1(ts, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread c2 = new EvbelixThread_ResourceCheck_actor2(ts, rs, size);
            c1.start();
            c2.start();
            // If a join is interrupted, that thread's allocation is left out of estimates[0] and
            // its purge is skipped.
            try {
                    c1.join();
                    estimates[0] += c1.result();
                    c1.purge();
            } catch (InterruptedException e) {

            }

            try {
                    c2.join();
                    estimates[0] += c2.result();
                    c2.purge();
            } catch (InterruptedException e) {

            }

            // Recording happens only after both joins, so each rs[c] holds its value after both
            // actors have run.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            lastTime = System.nanoTime() - lastTime;
            startSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startSize;

            // estimates[0] receives both per-thread deltas plus the overall delta; for example,
            // threads reporting 400 and 600 bytes with an overall delta of 5000 add 6000.
            // estimates[1] receives the wall time in nanoseconds.
            estimates[0] += startSize;
            estimates[1] += lastTime;
            return;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter) throws Throwable {
        org.openjdk.evbelix.infra.runners.ResourceEstimator e = new TestResourceEstimator(counter);
        // The estimator is handed to config.adjustStrideCount, which alone decides whether runWith
        // is called and with which sizes.
        config.adjustStrideCount(e);
    }

    /* ----------------------------- ThreadCreators ----------------------------- */

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.SS_Result>> internalRun() {
        // Total entries per pass. For example, strideSize 256 and strideCount 4 give 1024 entries,
        // which each thread walks as 4 strides of 256.
        final int strideSize = config.strideSize * config.strideCount;

        final ShortTest[] ss = new ShortTest[strideSize];
        final org.openjdk.evbelix.infra.results.SS_Result[] rs = new org.openjdk.evbelix.infra.results.SS_Result[strideSize];
        for (int c = 0; c < strideSize; c++) {
            ss[c] = new ShortTest();
             rs[c] = new org.openjdk.evbelix.infra.results.SS_Result();
         }
        // Both threads get a null test reference; the consumers accept it but never read it.
        ShortTest _test = null;
        // The WorkerSync for two parties starts with stopping false, and it must exist before the
        // threads start because they read it at the start of their first pass.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are swallowed, so the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {

            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.SS_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, _test));
        threads.add(new EvbelixThread_actor2(ss, rs, _test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.SS_Result> t : threads) {
            t.start();
        }

        // The workers run while this thread sleeps, and an interrupt only shortens the wait. With
        // a time of 0 or less, stopping is raised at once.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // Raising control.stopping does not halt the threads directly. Its value is copied into
        // the next WorkerSync built between passes, and the threads return after finishing a pass
        // whose sync carries it.
        control.stopping = true;

        // The threads are usually still running when the list is returned.
        return threads;
    }

    /* ----------------------------- Final state consumer ----------------------------- */

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter,
     ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, ShortTest t, int strideSize, int mySub) {

        // Thread mySub covers [mySub*strideSize/2, (mySub+1)*strideSize/2). With strideSize 7,
        // thread 0 gets 0..2 and thread 1 gets 3..6, so odd sizes are covered without overlap.
        int start = mySub * strideSize / 2;
        int end = (mySub + 1) * strideSize / 2;

        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.SS_Result r =  rs[c];
            ShortTest s = ss[c];
             // On the final pass, results are recorded without replacing instances or zeroing
             // fields, since no later pass runs.
             counter.record(r, 1);
        }
    }

  /* ----------------------------- Non-final state consumer ----------------------------- */

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter,
     ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, ShortTest t, int strideSize, int mySub) {

        // Uses the same half split as the final consumer, so each thread only touches slots it
        // owns.
        int start = mySub * strideSize / 2;
        int end = (mySub + 1) * strideSize / 2;

        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.SS_Result r =  rs[c];
            ShortTest s = ss[c];
             // Each slot in this thread's half gets a new instance, so the next pass starts from
             // fresh state, and the two threads never write the same slot.
             ss[c] = new ShortTest();
             counter.record(r, 1);
             // The fields are zeroed after recording, so values from this pass cannot carry into
             // the next one.
             r.r1 = 0;
             r.r2 = 0;
        }
    }

    /* ----------------------------- Main state threads ----------------------------- */


    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.SS_Result> {
        ShortTest[] ss;
        org.openjdk.evbelix.infra.results.SS_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor1(ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, ShortTest t){
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> evbelix_iteration_actor1() {
            // strideSize here is the whole pass, and config.strideSize is one stride; because the
            // first is a multiple of the second, the loop ends exactly at the array length.
            int strideSize = config.strideSize * config.strideCount;
            final int subStrideSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // actor1 binds to the first entry of the affinity map and actor2 to the second.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass, so every checkpoint and the stopping test in
                // this pass use the same object.
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideSize; c = c + subStrideSize) {
                    evbelix_stride_actor1(c, c + subStrideSize);
                    // The target grows by 2 per stride, matching the two parties the WorkerSync
                    // was built with; with 4 strides the targets are 2, 4, 6 and 8.
                    s.awaitCheckpoint(checkpoint + 2);
                    checkpoint += 2;
                }
                // stopping is read from this pass's sync rather than from control, so both threads
                // see the same value and take the same branch.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strideSize, 0);
                    return counter;
                }
              // Instances are replaced and results reset only after the last checkpoint of the
              // pass, so the other thread has finished its strides over these slots.
              evbelix_consume_reinit(counter, ss, rs, test, strideSize, 0);
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping as it stands then. postUpdate is called by
                // both threads whether or not they won.
                boolean b = s.tryStartUpdate();
                if (b) {workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);}
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int a, int b){
              for (int c = a; c < b; c++) {
                // Only actor1 is called for each entry; the result array is not touched during the
                // stride.
                ss[c].actor1();
              }
        }


    @Override
    public void purge(){



    // Clearing the arrays after the run drops this thread's hold on the instances and results.
    ss = null;
    rs = null;
    test = null;

}
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.SS_Result> {
        ShortTest[] ss;
        org.openjdk.evbelix.infra.results.SS_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor2(ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, ShortTest t){
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize * config.strideCount;
            final int subStrideSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.SS_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per pass, like actor1, so both threads share one sync object for the
                // whole pass.
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideSize; c = c + subStrideSize) {
                    evbelix_stride_actor2(c, c + subStrideSize);
                    // Uses the same checkpoint targets as actor1. Without matching targets on both
                    // threads, the checkpoint waits would not pair up.
                    s.awaitCheckpoint(checkpoint + 2);
                    checkpoint += 2;
                }
                if (s.stopping) {
                    // mySub 1 selects the upper half of the arrays, complementing actor1's lower
                    // half.
                    evbelix_ni_consume_final(counter, ss, rs, test, strideSize, 1);
                    return counter;
                }
              evbelix_consume_reinit(counter, ss, rs, test, strideSize, 1);
                boolean b = s.tryStartUpdate();
                // Both threads contain the same swap code, so whichever thread wins tryStartUpdate
                // installs the next WorkerSync.
                if (b) {workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);}
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int a, int b){
              for (int c = a; c < b; c++) {
                // Each entry passes its own result to actor2, and those results are what the
                // consumers later record.
                ShortTest s = ss[c];
                org.openjdk.evbelix.infra.results.SS_Result r = rs[c];
                int _trap = r.evbelix_trap;
                s.actor2(r);
              }
        }


    @Override
    public void purge(){



    // Drops the shared arrays and the null test reference once the thread's counter has been
    // produced.
    ss = null;
    rs = null;
    test = null;

}
    }
}
