/*
 * Drives BooleanTest under the harness. sanityCheck first runs the two actors once on a single
 * instance to surface exceptions, then does a timed trial run that lets the configuration tune its
 * stride count. internalRun then starts two workers, each calling one actor over a shared array of
 * instances stride by stride and waiting at WorkerSync checkpoints. After each pass, each worker
 * records and resets its half of the results. The volatile workerSync field is swapped between
 * passes, and control.stopping, raised after the configured time, ends the loop so each worker
 * returns its own counter.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class BooleanTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.ZZ_Result> {
    /**
     * Read by both workers at the start of each pass and replaced by one of them between passes;
     * volatile so the replacement is visible to the other worker.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync
             workerSync;
    public BooleanTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
     // Initialize superclass
     super(config);
}
    
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter) throws Throwable {
     // The API check runs first, so an exception thrown by an actor aborts before any stride
     // sizing is attempted.
     evbelix_sanityCheck_API(counter);
     evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared instance; the caller inspects throwable() after joining.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        BooleanTest t;
        BooleanTest s;
        org.openjdk.evbelix.infra.results.ZZ_Result r;
        public EvbelixThread_APICheck_actor1(BooleanTest t, BooleanTest s, org.openjdk.evbelix.infra.results.ZZ_Result r) {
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
        BooleanTest t;
        BooleanTest s;
        org.openjdk.evbelix.infra.results.ZZ_Result r;
        public EvbelixThread_APICheck_actor2(BooleanTest t, BooleanTest s, org.openjdk.evbelix.infra.results.ZZ_Result r) {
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
     * Both threads share one instance and one result, so the single recorded outcome comes from
     * one real race between the actors.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter) throws Throwable {
     BooleanTest s = new BooleanTest();
     org.openjdk.evbelix.infra.results.ZZ_Result r = new org.openjdk.evbelix.infra.results.ZZ_Result();
     org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
     org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
     t1.start();
     t2.start();
     t1.join();
     // t1's error is thrown before t2 is joined, so an actor1 failure surfaces without waiting on
     // t2.
     if (t1.throwable() != null) throw t1.throwable();
     t1.purge();
     t2.join();
     if (t2.throwable() != null) throw t2.throwable();
     t2.purge();
     counter.record(r, 1);
    }
    /**
     * Returns the bytes allocated while running actor1 over all size instances, taken as the
     * difference of the allocation counter read before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        BooleanTest[] ss;
        org.openjdk.evbelix.infra.results.ZZ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startEpoch = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endEpoch = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endEpoch - startEpoch;
        }
        
        private void evbelix_check_actor1(BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
        BooleanTest[] ss;
        org.openjdk.evbelix.infra.results.ZZ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startEpoch = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endEpoch = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endEpoch - startEpoch;
        }
        
        private void evbelix_check_actor2(BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Trial run handed to adjustStrideCount: for a given size it builds that many fresh instances
     * and results, runs both actors over them on two threads, and records every result.
     */
    static private class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
     final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter;
     public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter) {
     this.counter = counter;
}
     @Override
     public void runWith(int size, long[] result) {
      long sTime = System.nanoTime();
      long sAm   = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      BooleanTest[] ss = new BooleanTest[size];
      org.openjdk.evbelix.infra.results.ZZ_Result[] rs = new org.openjdk.evbelix.infra.results.ZZ_Result[size];
      for (int c = 0; c < size; c++) {
         BooleanTest s = new BooleanTest();
         org.openjdk.evbelix.infra.results.ZZ_Result r = new org.openjdk.evbelix.infra.results.ZZ_Result();
         rs[c] = r;
         ss[c] = s;
      }
      org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      t1.start();
      t2.start();
      // An interrupted join skips that thread's allocation total and purge, but the run carries
      // on.
      try {
      t1.join();
      result[0] += t1.result();
      t1.purge();
      } catch (InterruptedException e) {}
      try {
      t2.join();
      result[0] += t2.result();
      t2.purge();
      } catch (InterruptedException e) {}
      // Recording only after both joins means each result has been filled by actor2 before it is
      // counted.
      for (int c = 0; c < size; c++) {
         counter.record(rs[c], 1);
      }
      long eTime = System.nanoTime();
      long eAm   = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      result[0] += (eAm - sAm);
      result[1] += (eTime - sTime);
    }
    }
    
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter) throws Throwable {
     // The estimator records into the same counter the API check used.
     config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZ_Result>> internalRun() {
    // Total instances is strideSize times strideCount; strideSize 4 and strideCount 3 give 12,
    // walked as three strides.
    final int size = config.strideSize * config.strideCount;
    BooleanTest[] ss = new BooleanTest[size];
    org.openjdk.evbelix.infra.results.ZZ_Result[] rs = new org.openjdk.evbelix.infra.results.ZZ_Result[size];
    for (int c = 0; c < size; c++) {
        ss[c] = new BooleanTest();
        rs[c] = new org.openjdk.evbelix.infra.results.ZZ_Result();
    }
    // Built with false to match control.stopping, which is cleared just below; later generations
    // are built by the workers from control.stopping.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;
    // Binding failures here are swallowed, while the per-worker bind calls let exceptions
    // propagate.
    if (config.localAffinity) {
        try {
           org.openjdk.evbelix.os.AffinitySupport.tryBind();
        } catch (Exception e) {
           // ignore binding failures
        }
    }
    
    ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZ_Result>> ts = new ArrayList<>(2);
    ts.add(new EvbelixThread_actor1(ss, rs, null));
    ts.add(new EvbelixThread_actor2(ss, rs, null));
    for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZ_Result> t : ts) t.start();
    // With time zero or negative there is no sleep, and stopping is raised as soon as both threads
    // are started.
    if (config.time > 0) {
       try {
          TimeUnit.MILLISECONDS.sleep(config.time);
       } catch (InterruptedException e) {
          // continue
       }
    }
    
    // Workers see this only through a WorkerSync built from it, so each finishes its current pass
    // first; the threads are returned without being joined.
    control.stopping = true;
    return ts;
}
    
    
    /**
     * Last pass: records this thread's half of the results without resetting, since no pass
     * follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter, BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, BooleanTest s, int size, int threadId) {
    // Splits the arrays between the two workers. For size 7, thread 0 gets 0*7/2=0 to 7/2=3 and
    // thread 1 gets 3 to 14/2=7. The odd element goes to thread 1 and no index is counted twice.
    int offset = threadId * size / 2;
    int limit = (threadId + 1) * size / 2;
    for (int c = offset; c < limit; c++) {
        org.openjdk.evbelix.infra.results.ZZ_Result r = rs[c];
        BooleanTest t = ss[c];
        counter.record(r, 1);
    }
}
    /**
     * Between passes, each worker records its half and restores defaults: x goes back to false so
     * the next store is observable again, and r1 and r2 are cleared so this pass's values cannot
     * carry into the next.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter, BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, BooleanTest s, int size, int threadId) {
int offset = threadId * size / 2;
int limit = (threadId + 1) * size / 2;
for (int c = offset; c < limit; c++) {
    org.openjdk.evbelix.infra.results.ZZ_Result r = rs[c];
    BooleanTest t = ss[c];
    t.x = false;
    // Recording must precede clearing r, or the counted outcome would reflect the cleared values
    // instead of what actor2 read.
    counter.record(r, 1);
    r.r1 = false;
    r.r2 = false;
}
}
    /**
     * Worker for actor1 over the shared arrays built by internalRun; s is passed as null.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZ_Result> {
        BooleanTest[] ss;
        org.openjdk.evbelix.infra.results.ZZ_Result[] rs;
        BooleanTest s;
        public EvbelixThread_actor1(BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, BooleanTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter = new  org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
               // Pins this worker to the first affinity entry; actor2's worker uses the second.
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading the field once per pass keeps every checkpoint of this pass on the same
                // WorkerSync, even if the other worker swaps the field meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                // Checkpoints rise by 2 per stride: for size 12 and stride 4, strides start at 0,
                // 4 and 8 and wait on checkpoints 2, 4 and 6.
                for (int c = 0, checkpoint = 2; c < size; c += stride, checkpoint += 2) {
                    evbelix_stride_actor1(c, c + stride);
                    sync.awaitCheckpoint(checkpoint);
                }
                // Both workers read stopping from the same WorkerSync instance for this pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                // When tryStartUpdate returns true, this worker builds the next WorkerSync from
                // control.stopping, so a stop raised by internalRun applies on the following pass;
                // postUpdate is called by each worker either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor1 on instances [from, to), copying the arrays into locals once per stride
         * instead of reading the fields on each iteration.
         */
        private void evbelix_stride_actor1(int from, int to) {
            BooleanTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.ZZ_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZ_Result> {
        BooleanTest[] ss;
        org.openjdk.evbelix.infra.results.ZZ_Result[] rs;
        BooleanTest s;
        public EvbelixThread_actor2(BooleanTest[] ss, org.openjdk.evbelix.infra.results.ZZ_Result[] rs, BooleanTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Same pass loop as actor1's worker, bound to the second affinity entry and consuming the
         * upper half of the arrays as threadId 1.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZ_Result> counter = new  org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                for (int c = 0, checkpoint = 2; c < size; c += stride, checkpoint += 2) {
                    evbelix_stride_actor2(c, c + stride);
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor2 on instances [from, to), pairing each instance with the result at the same
         * index, which the consume steps rely on.
         */
        private void evbelix_stride_actor2(int from, int to) {
            BooleanTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.ZZ_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                BooleanTest s = ss[c];
                org.openjdk.evbelix.infra.results.ZZ_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
