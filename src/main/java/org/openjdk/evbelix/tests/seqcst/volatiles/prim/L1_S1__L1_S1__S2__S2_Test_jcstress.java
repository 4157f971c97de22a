/*
 * Runs a four-thread stress harness over L1_S1__L1_S1__S2__S2_Test instances: each worker thread
 * calls one of actor1..actor4 on every shared slot, then arbiter fills that slot's IIII_Result and
 * a Counter tallies the outcomes. sanityCheck first runs one instance with four one-shot threads
 * so exceptions surface, then runs a measured batch whose allocation and time feed
 * config.adjustStrideCount. internalRun allocates the slots, builds a four-party WorkerSync,
 * starts the four CounterThreads, sleeps for config.time milliseconds and sets control.stopping.
 * Each worker walks all slots stride by stride, meeting the others at checkpoints, then judges and
 * resets its own quarter of the slots. One worker per round publishes a new WorkerSync that
 * carries the current stopping flag into the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S1__L1_S1__S2__S2_Test_jcstress  extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
/**
 * Shared by all four worker threads and replaced once per round by whichever worker wins
 * tryStartUpdate. It is volatile so the replacement written by one worker is seen by the others
 * when they read it at the top of their next round.
 */
volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__L1_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread that calls actor1 once on the shared instance s with result r.
     * evbelix_sanityCheck_API passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, IIII_Result r) {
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
         * Drops the references after the thread has been joined, so the test objects are not held
         * by this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * One-shot thread that calls actor2 once on s with r, mirroring the actor1 check thread.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, IIII_Result r) {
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
     * One-shot thread for actor3; r is stored but not passed, since actor3 takes no result
     * argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, IIII_Result r) {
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
     * One-shot thread for actor4; like actor3, the call takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, IIII_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result, then arbitrates and
     * records that single outcome. Threads are joined in order 1 to 4 and the first stored
     * throwable found in that order is rethrown, so once one is thrown the later threads are
     * neither joined nor purged and arbiter never runs.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
         L1_S1__L1_S1__S2__S2_Test t = new L1_S1__L1_S1__S2__S2_Test();
         IIII_Result r = new IIII_Result();
         VoidThread actor1 = new EvbelixThread_APICheck_actor1( null, t, r);
                VoidThread actor2 = new EvbelixThread_APICheck_actor2( null, t, r);
                VoidThread actor3 = new EvbelixThread_APICheck_actor3( null, t, r);
                VoidThread actor4 = new EvbelixThread_APICheck_actor4( null, t, r);
         actor1.start();
         actor2.start();
         actor3.start();
         actor4.start();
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
         // arbiter runs only after every actor thread has been joined and checked, so it sees the
         // state left by all four actors.
         t.arbiter(r);
         // Records exactly one observation with count 1.
         counter.record(r, 1);
    }

    /**
     * Thread whose long result is the change in AllocProfileSupport.getAllocatedBytes() across
     * calling actor1 on slots 0 to ssSize-1.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, ssSize);
            // Example: a reading of 1000 before the loop and 1480 after gives 480.
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
           L1_S1__L1_S1__S2__S2_Test[] intersectRef2 = ss;
           IIII_Result[] intersectRef3 = rs;
           // ssSize equals the array length passed by runWith, so the loop covers every slot once.
           for (int i = 0; i < ssSize; i++) {
              L1_S1__L1_S1__S2__S2_Test t = intersectRef2[i];
              IIII_Result r = intersectRef3[i];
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
     * Same measurement as the actor1 resource thread, with actor2 called on each slot's instance
     * and result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, ssSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
           L1_S1__L1_S1__S2__S2_Test[] intersectRef2 = ss;
           IIII_Result[] intersectRef3 = rs;
           for (int i = 0; i < ssSize; i++) {
              L1_S1__L1_S1__S2__S2_Test t = intersectRef2[i];
              IIII_Result r = intersectRef3[i];
              t.actor2(r);
           }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement, with actor3 called on each slot's instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, ssSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
           L1_S1__L1_S1__S2__S2_Test[] intersectRef2 = ss;
           IIII_Result[] intersectRef3 = rs;
           for (int i = 0; i < ssSize; i++) {
              // actor3 takes no result, so rs is never read here.
              intersectRef2[i].actor3();
           }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement, with actor4 called on each slot's instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, ssSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int ssSize) {
           L1_S1__L1_S1__S2__S2_Test[] intersectRef2 = ss;
           IIII_Result[] intersectRef3 = rs;
           for (int i = 0; i < ssSize; i++) {
              intersectRef2[i].actor4();
           }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Estimator handed to config.adjustStrideCount: for a batch of size slots it runs the four
     * actors concurrently, arbitrates and records every slot, and adds allocated bytes and elapsed
     * nanoseconds to the estimates array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            long preStartTime = System.nanoTime();
            long preStartBytes = AllocProfileSupport.getAllocatedBytes();
            L1_S1__L1_S1__S2__S2_Test[] ss = new L1_S1__L1_S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            // Fresh instances and results per slot, so each slot starts from its constructor
            // state.
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S1__S2__S2_Test s = new L1_S1__L1_S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1( ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2( ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3( ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4( ss, rs, size);

            // All four threads start before any join, so the actors run over the same slots
            // concurrently.
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            try {
                // If this join is interrupted, the thread's byte count is not added and it is not
                // purged; the remaining threads are still joined.
                actor1.join();
                estimates[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                estimates[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                estimates[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                estimates[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until all four actor threads have been joined, so each result
            // reflects every actor's call on that slot.
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];

                s.arbiter(r);
            }

            // Every slot is recorded exactly once with count 1, so the counter gains size
            // observations.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            // Both readings are taken after recording, so the totals cover setup, the actor
            // threads, arbitration and counting.
            long time = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += bytes - preStartBytes;
            estimates[1] += time - preStartTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // Hands the estimator to the config, which adjusts its stride count based on the
        // estimator.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
          int actors = 4;
      // Total slot count; for example, strideSize 100 and strideCount 5 give 500 slots, which
      // every worker walks as 5 strides.
      int strides = config.strideSize * config.strideCount;
      L1_S1__L1_S1__S2__S2_Test[] ss = new L1_S1__L1_S1__S2__S2_Test[strides];
      IIII_Result[] rs = new IIII_Result[strides];
      for (int i = 0; i < strides; i++) {
          ss[i] = new L1_S1__L1_S1__S2__S2_Test();
          rs[i] = new IIII_Result();
      }
      // The first sync is built with stopping false, so every worker finishes at least one full
      // round and does a reset before any stop.
      workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, actors, config.spinLoopStyle);
      // Cleared before the workers start, so any sync published during the run stays non-stopping
      // until the write below.
      control.stopping = false;


       // A failure to bind affinity is swallowed, so the run continues without affinity binding.
       if (config.localAffinity) {
           try {
               org.openjdk.evbelix.os.AffinitySupport.tryBind();
           } catch (Exception e) {
               
           }
       }      

      ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> threads = new ArrayList<>(actors);
             // Insertion order matches the thread indexes 0 to 3 that each worker passes to the
             // consume methods.
             threads.add(new EvbelixThread_actor1(ss, rs, null));
             threads.add(new EvbelixThread_actor2(ss, rs, null));
             threads.add(new EvbelixThread_actor3(ss, rs, null));
             threads.add(new EvbelixThread_actor4(ss, rs, null));

      for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> t : threads) {
            t.start();
      }

      // With config.time of zero or less there is no sleep and stopping is set right after the
      // threads start.
      if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
      }      
      // Workers do not read this directly; it is copied into the next WorkerSync built after a
      // round, and workers stop at the end of a round whose sync reports stopping.
      control.stopping = true;

      return threads;
    }

    /**
     * Final pass for one worker: arbitrates and records its own slice of slots without resetting
     * them. The slice is [strides*threadIndex/4, strides*(threadIndex+1)/4); with strides 10 the
     * four slices are 0-2, 2-5, 5-7 and 7-10, which meet end to end and cover every slot once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter,
        L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test t, int strides, int threadIndex) {
        int actors = 4;

        int from = strides * threadIndex / actors;
        int to = strides * (threadIndex + 1) / actors;

        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
counter.record(r, 1);
        }
    }

    /**
     * Per-round pass for one worker: for each slot in its slice it runs arbiter, clears the
     * instance's x1 and x2, records the result and clears r1 to r4, so the next round starts from
     * zeros.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter,
        L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test t, int strides, int threadIndex) {
        int actors = 4;

        // Uses the same slicing as evbelix_ni_consume_final, so every slot is judged and reset by
        // exactly one actor per round.
        int from = strides * threadIndex / actors;
        int to = strides * (threadIndex + 1) / actors;

        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            L1_S1__L1_S1__S2__S2_Test s = ss[i];
            s.arbiter(r);

            // Cleared after arbiter has read the instance, so this round's state is judged before
            // it is reset.
            s.x1 = 0;
            s.x2 = 0;
    
            // Recording precedes clearing r1 to r4, so record is called while the result still
            // holds the arbitrated values.
            counter.record(r, 1);
            r.r1 = 0;

r.r2 = 0;

r.r3 = 0;

r.r4 = 0;

        }
    }

/**
 * Inner class, so it reads the enclosing runner's config, control and workerSync. ss and rs are
 * the same arrays given to all four workers; this thread is thread index 0.
 */
public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S1__L1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L1_S1__S2__S2_Test t;

    public EvbelixThread_actor1(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test t) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }
    

    /**
     * Each round walks every stride, waits at a checkpoint after each, then either does the final
     * consume and returns its counter, or resets its slice and takes part in publishing the next
     * sync. syncCounter grows by 4 per stride, so with 300 slots and stride 100 the checkpoints
     * await 4, 8 and 12.
     */
    private Counter<IIII_Result> evbelix_iteration_actor1() {    
        int actors = 4;
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        
        org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            // Index 0 of the affinity map matches this thread's index.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }        
        while (true) {
            // Read once per round so every checkpoint and the stop test in this round use the same
            // sync instance even after another worker replaces the field.
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int syncCounter = 0;
            for (int s = 0; s < size; s += stride) {
                // Because size is strideSize times strideCount, s + stride never exceeds size.
                evbelix_stride_actor1(s, s + stride);
                syncCounter += actors;
                sync.awaitCheckpoint(syncCounter);
            }
            // The flag comes from this round's sync, not from control, so all four workers make
            // the same stop decision for the same round.
            if (sync.stopping) {
                L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
                return cnt;
            }

            L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, size, 0);

            // Only the worker that wins tryStartUpdate builds the next sync, taking the stopping
            // value control holds at that moment.
            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, actors, config.spinLoopStyle);
            }
            // Called by every worker, including the one that published the new sync.
            sync.postUpdate();
        }
    }
    
    /**
     * Calls actor1 on each slot in [from, to) with that slot's result.
     */
    private void evbelix_stride_actor1(int from, int to) {
        L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        


        for (int t = from; t < to; t++) {
            L1_S1__L1_S1__S2__S2_Test s = ss[t];
            IIII_Result r = rs[t];
                int intersectRef2 =  r.evbelix_trap; 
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
public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S1__L1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L1_S1__S2__S2_Test t;

    public EvbelixThread_actor2(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test t) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }
    

    /**
     * Same round structure as actor1's loop, using thread index 1 for the affinity map entry and
     * for the result slice it consumes.
     */
    private Counter<IIII_Result> evbelix_iteration_actor2() {    
        int actors = 4;
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        
        org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }        
        while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int syncCounter = 0;
            for (int s = 0; s < size; s += stride) {
                evbelix_stride_actor2(s, s + stride);
                syncCounter += actors;
                sync.awaitCheckpoint(syncCounter);
            }
            if (sync.stopping) {
                L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
                return cnt;
            }

            L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, size, 1);

            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, actors, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }
    
    /**
     * Calls actor2 on each slot in [from, to) with that slot's result.
     */
    private void evbelix_stride_actor2(int from, int to) {
        L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        


        for (int t = from; t < to; t++) {
            L1_S1__L1_S1__S2__S2_Test s = ss[t];
            IIII_Result r = rs[t];
                int intersectRef2 =  r.evbelix_trap; 
                s.actor2(r);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
        t = null;              
    }
}
public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S1__L1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L1_S1__S2__S2_Test t;

    public EvbelixThread_actor3(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test t) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }
    

    /**
     * Same round structure as actor1's loop, using thread index 2 for affinity and for its result
     * slice.
     */
    private Counter<IIII_Result> evbelix_iteration_actor3() {    
        int actors = 4;
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        
        org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
        }        
        while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int syncCounter = 0;
            for (int s = 0; s < size; s += stride) {
                evbelix_stride_actor3(s, s + stride);
                syncCounter += actors;
                sync.awaitCheckpoint(syncCounter);
            }
            if (sync.stopping) {
                L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, size, 2);
                return cnt;
            }

            L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, size, 2);

            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, actors, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }
    
    /**
     * actor3 takes no result, so only the instance array is read per slot.
     */
    private void evbelix_stride_actor3(int from, int to) {
        L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        


        for (int t = from; t < to; t++) {
            L1_S1__L1_S1__S2__S2_Test s = ss[t];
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
public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S1__L1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L1_S1__S2__S2_Test t;

    public EvbelixThread_actor4(L1_S1__L1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test t) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor4();
    }
    

    /**
     * Same round structure as actor1's loop, using thread index 3 for affinity and for the last
     * result slice, which ends at size.
     */
    private Counter<IIII_Result> evbelix_iteration_actor4() {    
        int actors = 4;
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        
        org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
        }        
        while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int syncCounter = 0;
            for (int s = 0; s < size; s += stride) {
                evbelix_stride_actor4(s, s + stride);
                syncCounter += actors;
                sync.awaitCheckpoint(syncCounter);
            }
            if (sync.stopping) {
                L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, size, 3);
                return cnt;
            }

            L1_S1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, size, 3);

            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, actors, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }
    
    /**
     * actor4 takes no result, so only the instance array is read per slot.
     */
    private void evbelix_stride_actor4(int from, int to) {
        L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        


        for (int t = from; t < to; t++) {
            L1_S1__L1_S1__S2__S2_Test s = ss[t];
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
