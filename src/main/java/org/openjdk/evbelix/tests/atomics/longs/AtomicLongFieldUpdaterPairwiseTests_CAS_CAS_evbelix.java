/*
 * Drives the CAS_CAS two-actor test. The sanity check first runs actor1 and actor2 once each on
 * one shared S and JJ_Result, then hands a resource estimator to the config for stride sizing.
 * internalRun then starts the real run: two CounterThreads share one array of S and one of
 * JJ_Result and call actor1 and actor2 on the same indices, stride by stride, meeting at
 * WorkerSync checkpoints after each stride. After each full pass, each thread tallies and resets
 * its own half of the results. The threads then swap in a fresh WorkerSync until the stop flag,
 * set once the run time is up, ends the loop.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;

public final class AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix extends Runner<JJ_Result> {
    /**
     * Shared barrier for the two actor threads. It is volatile because each pass reads it afresh
     * and the thread that wins tryStartUpdate replaces it between passes, so the other thread must
     * see the new instance.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> result) throws Throwable {
        // Runs the one-shot API check before stride sizing, so an exception from either actor
        // surfaces before the estimator runs them in bulk.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once against the test, state and result objects it is given; purge drops those
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
             t.actor1(s,r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
     }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
             t.actor2(s,r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
     }

    /**
     * Both threads work on the same S and JJ_Result, so the single recorded outcome reflects one
     * concurrent interleaving of actor1 and actor2; each thread's throwable is rethrown once that
     * thread is joined.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> result) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_CAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();

        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
 
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
 
        // Recorded with count 1, as the only sample this check produces.
        result.record(r, 1L);
    }

    /**
     * Measures the allocation counter around actor1's pass over the first size elements and
     * returns the difference as its result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         
            evbelix_check_actor1(ss, rs, size);
         
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The two counter reads bracket only the actor loop, so thread start-up and array
            // building fall outside this figure.
            return (a2 - a1);
        }

        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            // A separate CAS_CAS instance from actor2's thread; both still share the same S and
            // JJ_Result arrays, so the actors meet on each element.
            AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         
            evbelix_check_actor2(ss, rs, size);
         
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_CAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * For a given size, runs both actors once over that many fresh elements and adds the cost to
     * loops: loops[0] collects allocated bytes and loops[1] elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> result;

        public TestResourceEstimator(Counter<JJ_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] loops) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            S[] ss = new S[size];
            JJ_Result[] rs = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.CAS_CAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_CAS();
            // Each index gets its own S and JJ_Result, so the two threads touching index c share
            // exactly one pair.
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a0.start();
            a1.start();
            try {
                a0.join();
                // Adds the bytes that worker measured around its own actor loop.
                loops[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}
            try {
                a1.join();
                loops[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            // Every result is recorded, so the estimator's runs also feed the counter it was built
            // with.
            for (int c = 0; c < size; c++) {
               result.record(rs[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation seen between the two reads taken here, on top of the worker
            // figures; for example, workers reporting 100 and 120 with an outer difference of 800
            // grow loops[0] by 1020.
            loops[0] += (alloc2 - alloc1);
            loops[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> result) throws Throwable {
        // Stride sizing is left to the config, which receives an estimator bound to this result
        // counter.
        this.config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.CAS_CAS test = new AtomicLongFieldUpdaterPairwiseTests.CAS_CAS();
        // len is strideSize times strideCount, so it is a whole number of strides; for example,
        // strideSize 4 and strideCount 3 give 12 elements in three strides of 4.
        int len = this.config.strideSize * this.config.strideCount;

        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
          ls[c] = new S();
          lr[c] = new JJ_Result();
        }
 
        // A sync for two parties with stopping false, built before the threads start so their
        // first read of workerSync finds it.
        this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
        // Cleared before the threads start. The threads copy this flag into each new WorkerSync
        // they create, so it decides whether the next pass is the last.
        this.control.stopping = false;
 
        if (this.config.localAffinity) {
            try {
                // Any exception from binding is ignored and the run proceeds.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less, stopping is set right away. The threads still finish the pass on
        // the initial sync, whose stopping is false, and end after a later pass whose sync picked
        // up the flag.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {}
        }
        this.control.stopping = true;
        // The threads are returned still running; they exit on their own once a pass ends on a
        // stopping sync.
        return threads;
    }

   /**
    * Final tally for actor a: records each result in its half without resetting anything, since no
    * further pass follows.
    */
   public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.CAS_CAS test, int len, int a) {
      // Actor 0 takes [0, len/2) and actor 1 takes [len/2, len); for len 7 that is indices 0 to 2
      // and 3 to 6, so every index is tallied exactly once.
      int left = a * len / 2;
      int right = (a + 1) * len / 2;
      for (int c = left; c < right; c++) {
          JJ_Result r = lr[c];
          S s = ls[c];
          
          cnt.record(r, 1L);
      }
   }

   public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.CAS_CAS test, int len, int a) {
      // Same split as evbelix_ni_consume_final, so each actor resets only its own half.
      int left = a * len / 2;
      int right = (a + 1) * len / 2;
      for (int c = left; c < right; c++) {
          JJ_Result r = lr[c];
          S s = ls[c];
          // Replaces the state object so the next pass starts from a freshly constructed S rather
          // than what the actors left behind.
          ls[c] = new S();
          
          // Recorded before r1 and r2 are zeroed, so the count captures the values this pass
          // produced.
          cnt.record(r, 1L);
          r.r1 = 0;
          r.r2 = 0;
      }
   }

    /**
     * Runs actor1 over every element each pass, in step with EvbelixThread_actor2 through the
     * shared WorkerSync, and returns the counts for half 0 when stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.CAS_CAS test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.CAS_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();
            int check = 0;
            if (AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.localAffinity) {
                 // Binds this thread to the first affinity map entry; actor2's thread uses the
                 // second.
                 org.openjdk.evbelix.os.AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Re-read each pass because the field may have been replaced at the end of the
                // previous pass.
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.workerSync;
                check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Both threads raise check by 2 per stride, so after stride k each awaits the
                    // same value 2k; for example, the third stride waits on 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Tested only after a full pass, so a stop never cuts a pass short, and both
                // threads read the flag from the same sync.
                if (sync.stopping) {
                    AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                
                // Consumes and resets only half 0; actor2's thread handles half 1, so each element
                // is reset once per pass.
                AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);
 
                {
                    // Only the thread whose tryStartUpdate succeeds installs the next sync,
                    // carrying the current control.stopping, so a single new instance serves both
                    // threads.
                    if (sync.tryStartUpdate()) {
                        AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.spinLoopStyle);
                    }
                }

                // Both threads call this on the old sync after the update attempt, before the loop
                // re-reads workerSync.
                sync.postUpdate();
            }

        }
 
           /**
            * Calls actor1 on indices start to end-1; actor2's stride uses the same indices, so
            * both actors act on the same S and JJ_Result.
            */
           private void evbelix_stride_actor1(int start, int end) {
               AtomicLongFieldUpdaterPairwiseTests.CAS_CAS lt = this.test;
               S[] ls = this.ss;
               JJ_Result[] lr = this.rs;

               for (int c = start; c < end; c++) {
                  S s = ls[c];
                  JJ_Result r = lr[c];
                  int trap_r = r.evbelix_trap;
                  long trap_s = s.v;
                  lt.actor1(s, r);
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
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to localAffinityMap[1] and tallies
     * half 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.CAS_CAS test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.CAS_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();
            int check = 0;
            if (AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.localAffinity) {
                 org.openjdk.evbelix.os.AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.workerSync;
                check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                
                // Resets half 1; the elements of half 0 are reset by actor1's thread.
                AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);
 
                {
                    if (sync.tryStartUpdate()) {
                        AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_CAS_CAS_evbelix.this.config.spinLoopStyle);
                    }
                }

                sync.postUpdate();
            }

        }
 
           private void evbelix_stride_actor2(int start, int end) {
               AtomicLongFieldUpdaterPairwiseTests.CAS_CAS lt = this.test;
               S[] ls = this.ss;
               JJ_Result[] lr = this.rs;

               for (int c = start; c < end; c++) {
                  S s = ls[c];
                  JJ_Result r = lr[c];
                  int trap_r = r.evbelix_trap;
                  long trap_s = s.v;
                  lt.actor2(s, r);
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
