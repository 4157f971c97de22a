/*
 * Runs a two-thread contention test on WeakCompareAndSetString. actor1 and actor2 each call their
 * method on every element of shared arrays of test objects and ZZL_Result objects. arbiter1 then
 * fills in each result, and its outcome is tallied in a Counter. sanityCheck runs the pair once on
 * a single object, then hands a ResourceEstimator that performs a full trial to
 * config.adjustStrideCount. internalRun allocates the arrays, starts both workers and sets
 * control.stopping after config.time milliseconds; the workers meet at WorkerSync checkpoints
 * after each stride and swap in a new WorkerSync each round until one carries the stop flag.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASContendStrongTest;

import org.openjdk.evbelix.infra.results.ZZL_Result;

public final class WeakCompareAndSetString_evbelix extends org.openjdk.evbelix.infra.runners.Runner<ZZL_Result> {

    /**
     * Shared by both worker threads for the current round. It is volatile because the worker that
     * wins tryStartUpdate replaces it between rounds, while the other worker reads it at the start
     * of its next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public WeakCompareAndSetString_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {  super(config);  }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<ZZL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 exactly once on the single shared object; the API check passes null for test.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        WeakCompareAndSetString test;
        WeakCompareAndSetString s;
        ZZL_Result r;
        public EvbelixThread_APICheck_actor1(WeakCompareAndSetString test, WeakCompareAndSetString s, ZZL_Result r){
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1(r);
        }
        @Override
        public void purge() {
            test = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        WeakCompareAndSetString test;
        WeakCompareAndSetString s;
        ZZL_Result r;
        public EvbelixThread_APICheck_actor2(WeakCompareAndSetString test, WeakCompareAndSetString s, ZZL_Result r){
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor2(r);
        }
        @Override
        public void purge() {
            test = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads work on the same test object and the same result. Each thread is joined and any
     * throwable it caught is rethrown before arbiter1 reads the final state, and the outcome is
     * recorded once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<ZZL_Result> result) throws Throwable {
        WeakCompareAndSetString test = new WeakCompareAndSetString();
        ZZL_Result r = new ZZL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // arbiter1 runs only after both joins, so by the Java memory model it sees every write
        // both actors made.
        test.arbiter1(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes this thread allocated while
     * doing so, measured as the difference between the allocation counter before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
                    long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor1(ss, rs, size);
                    return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetString s = ss[i];
                ZZL_Result r = rs[i];
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
                    long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor2(ss, rs, size);
                    return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetString s = ss[i];
                ZZL_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<ZZL_Result> result;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<ZZL_Result> result) {
            this.result = result;
        }
        /**
         * Performs one full trial at the given size and adds to backingArray rather than replacing
         * it. Index 0 gets the bytes each actor thread allocated, plus the bytes allocated over
         * the whole call. Index 1 gets the elapsed nanoseconds.
         */
        public void runWith(int size, long[] backingArray) {
            long time = System.nanoTime();
            long memory = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetString[] ss = new WeakCompareAndSetString[size];
            ZZL_Result[] rs = new ZZL_Result[size];
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetString test = new WeakCompareAndSetString();
                ZZL_Result r = new ZZL_Result();
                ss[i] = test;
                rs[i] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // An interrupted join is swallowed; that thread's allocation count is then neither
            // added nor is the thread purged.
            try {
                t1.join();
                backingArray[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) { /* do nothing */ }
            try {
                t2.join();
                backingArray[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) { /* do nothing */ }
            // Arbitration waits for both joins. After it, every result is recorded with count 1 in
            // the counter passed to the constructor.
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetString s = ss[i];
                ZZL_Result r = rs[i];
                   s.arbiter1(r);
            }
            for (int i = 0; i < size; i++) {
                ZZL_Result r = rs[i];
                   result.record(r, 1);
            }
            time = System.nanoTime() - time;
            memory = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - memory;
            backingArray[0] += memory;
            backingArray[1] += time;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<ZZL_Result> result) throws Throwable {
        // The estimator records into the same counter the API check used, so trial outcomes are
        // tallied too.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result>> internalRun() {
        // Each worker walks all size elements. For example, strideSize 4 and strideCount 3 give 12
        // test objects and 12 results, shared by both threads.
        int size = config.strideSize * config.strideCount;
        WeakCompareAndSetString[] ss = new WeakCompareAndSetString[size];
        ZZL_Result[] rs = new ZZL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new WeakCompareAndSetString();
            rs[i] = new ZZL_Result();
        }
        // The first round's sync is built with stopping false for two workers. It is assigned
        // before the threads start, so both read the same object in round one.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind here is ignored; each worker binds itself separately from
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                
                                    /* ignore */
            }
        }
      
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result>> threads = new java.util.ArrayList(2);
        org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> t;
        t = new EvbelixThread_actor1(ss, rs, null);
        threads.add(t);
        t = new EvbelixThread_actor2(ss, rs, null);
        threads.add(t);
      
        for (org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> tt : threads) {
            tt.start();
        }
      
        // The run length comes only from this sleep. With time 0 or less, stopping is set right
        // after the threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            
            } catch (InterruptedException e) {
            
                                    /* ignore */
            }
        }
      
        // Workers never read this flag directly. It takes effect when the next WorkerSync is built
        // from it at a round boundary. The threads are returned while still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the arrays into two halves by consumerIndex. For size 10, index 0 takes elements 0 to
     * 4 and index 1 takes 5 to 9. For odd size 7, index 0 takes 0 to 2 and index 1 takes 3 to 6.
     * Every element is therefore consumed exactly once, and no state is reset since no round
     * follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<ZZL_Result> result, WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test,int size, int consumerIndex) {
        for (int i = consumerIndex * size / 2, l = (consumerIndex + 1) * size / 2; i < l; i++) {
            ZZL_Result r = rs[i];
            ss[i].arbiter1(r);
            result.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final consume. After recording, it resets the test field and
     * the three result fields to null and false so the next round starts from those values. The
     * reset follows record, so the recorded outcome is the one arbiter1 produced.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<ZZL_Result> result, WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test,int size, int consumerIndex) {
        for (int i = consumerIndex * size / 2, l = (consumerIndex + 1) * size / 2; i < l; i++) {
            ZZL_Result r = rs[i];
            WeakCompareAndSetString s = ss[i];
            s.arbiter1(r);
            s.field = null;
            result.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            r.r3 = null;
        }
    }

    /**
     * This class is non-static so it can read the enclosing runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> {
        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        WeakCompareAndSetString test;
        public EvbelixThread_actor1(WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the loop is one round. The actor runs over all elements stride by stride,
         * then this thread consumes half 0 and either returns or prepares the next round.
         */
        private org.openjdk.evbelix.util.Counter<ZZL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<ZZL_Result> result = new org.openjdk.evbelix.util.Counter<ZZL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint and the stop test in this round use the
                // same sync even after the other worker replaces workerSync.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int i = 0;
                // Each stride covers lower up to, but not including, upper. The checkpoint
                // argument grows by 2 per stride, so with strideCount 3 it is called with 2, 4 and
                // 6.
                for (int lower = 0, upper = stride; lower < size; lower += stride, upper += stride) {
                    evbelix_stride_actor1(lower, upper);
                    i += 2;
                    sync.awaitCheckpoint(i);
                }
                // Both threads ran their actors over all elements, but this thread consumes only
                // half 0 and actor2 consumes half 1.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null,size, 0);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null,size, 0);
                // Only the worker that wins tryStartUpdate installs the next sync, copying
                // control.stopping into it. A stop set before that point therefore makes the next
                // round the last one. Both workers call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Runs actor1 on elements started up to, but not including, ended, using local copies of
         * the array fields.
         */
        private void evbelix_stride_actor1(int started, int ended) {
            WeakCompareAndSetString[] ss = this.ss;
            ZZL_Result[] rs = this.rs;
            for (int i = started; i < ended; i++) {
                WeakCompareAndSetString s = ss[i];
                ZZL_Result r = rs[i];
                int sink = r.evbelix_trap;
                s.actor1(r);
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
     * Mirrors EvbelixThread_actor1, but runs actor2, binds to localAffinityMap[1] and consumes
     * half 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> {
        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        WeakCompareAndSetString test;
        public EvbelixThread_actor2(WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Uses the same round loop as actor1. Both workers must pass through the same sequence of
         * checkpoints on the same sync for a round to complete.
         */
        private org.openjdk.evbelix.util.Counter<ZZL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<ZZL_Result> result = new org.openjdk.evbelix.util.Counter<ZZL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int i = 0;
                for (int lower = 0, upper = stride; lower < size; lower += stride, upper += stride) {
                    evbelix_stride_actor2(lower, upper);
                    i += 2;
                    sync.awaitCheckpoint(i);
                }
                // Consumes the upper half, from size/2 to size, so together with actor1 every
                // element is arbitrated once in the last round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null,size, 1);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null,size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Runs actor2 on elements started up to, but not including, ended, the same slice actor1
         * covers for that stride.
         */
        private void evbelix_stride_actor2(int started, int ended) {
            WeakCompareAndSetString[] ss = this.ss;
            ZZL_Result[] rs = this.rs;
            for (int i = started; i < ended; i++) {
                WeakCompareAndSetString s = ss[i];
                ZZL_Result r = rs[i];
                int sink = r.evbelix_trap;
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
}
