/*
 * Runs four actor methods concurrently against many independent state objects and tallies each
 * outcome that arbiter leaves in the matching III_Result. sanityCheck first runs every actor once
 * on one shared object, then hands an estimator to the config so it can size the stride count.
 * internalRun allocates strideSize * strideCount state/result pairs and starts four
 * CounterThreads. Each thread sweeps all pairs stride by stride, meeting the others at WorkerSync
 * checkpoints. After each full sweep, each thread judges and records its own quarter of the pairs.
 * The volatile workerSync field is the shared round barrier, and control.stopping decides when the
 * last round happens.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S1_S2__S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Volatile because every worker reads it at the start of each round while one worker swaps in
     * a fresh instance, and the others must see that new instance for the next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so a failing or throwing actor stops the test before any
        // stride sizing is done; both checks record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared object s and passes it r, the only result object used by this
     * check; t is kept only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread { 
       L1_S1_S2__S1__S2__S2_Test t;
       L1_S1_S2__S1__S2__S2_Test s;
       III_Result r;
       public EvbelixThread_APICheck_actor1(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { 
          super("EvbelixThread_APICheck_actor1");
          this.t = t;
          this.s = s;
          this.r = r;
       }
       public void internalRun() { 
          s.actor1(r);
       }
       public void purge() { 
          t = null;
          s = null;
          r = null;
       }
    } 
    /**
     * Same as the actor1 wrapper but calls actor2, which takes no result, so r is held only to be
     * cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread { 
       L1_S1_S2__S1__S2__S2_Test t;
       L1_S1_S2__S1__S2__S2_Test s;
       III_Result r;
       public EvbelixThread_APICheck_actor2(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { 
          super("EvbelixThread_APICheck_actor2");
          this.t = t;
          this.s = s;
          this.r = r;
       }
       public void internalRun() { 
          s.actor2();
       }
       public void purge() { 
          t = null;
          s = null;
          r = null;
       }
    } 
    private static class EvbelixThread_APICheck_actor3 extends VoidThread { 
       L1_S1_S2__S1__S2__S2_Test t;
       L1_S1_S2__S1__S2__S2_Test s;
       III_Result r;
       public EvbelixThread_APICheck_actor3(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { 
          super("EvbelixThread_APICheck_actor3");
          this.t = t;
          this.s = s;
          this.r = r;
       }
       public void internalRun() { 
          s.actor3();
       }
       public void purge() { 
          t = null;
          s = null;
          r = null;
       }
    } 
    private static class EvbelixThread_APICheck_actor4 extends VoidThread { 
       L1_S1_S2__S1__S2__S2_Test t;
       L1_S1_S2__S1__S2__S2_Test s;
       III_Result r;
       public EvbelixThread_APICheck_actor4(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { 
          super("EvbelixThread_APICheck_actor4");
          this.t = t;
          this.s = s;
          this.r = r;
       }
       public void internalRun() { 
          s.actor4();
       }
       public void purge() { 
          t = null;
          s = null;
          r = null;
       }
    } 

    /**
     * Starts all four wrappers on one state object, waits for them, and judges that single run
     * with arbiter. Threads are joined in order 1 to 4, and the first stored throwable met in that
     * order is rethrown. arbiter runs only after all four joins, so it sees every actor's writes.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1_S2__S1__S2__S2_Test s = new L1_S1_S2__S1__S2__S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r); 
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r); 
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r); 
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r); 
        // All four are started before any join so the actors can overlap rather than run one after
        // another.
        t1.start(); t2.start(); t3.start(); t4.start(); 
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        // purge drops the wrapper's references once its outcome is known; s and r stay alive here
        // for arbiter.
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
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first ass pairs and returns how far
     * AllocProfileSupport.getAllocatedBytes moved across that loop; the estimator adds this to its
     * memory figure.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread { 
       L1_S1_S2__S1__S2__S2_Test[] ss;
       III_Result[] rs;
       int i;
       public EvbelixThread_ResourceCheck_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) { 
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.i = ass;
       }
       public long internalRun() { 
          long startMem = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, i);
          long endMem = AllocProfileSupport.getAllocatedBytes();
          return endMem - startMem;
       }
       private void evbelix_check_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) {
          // ass is the n given to runWith, which is also the length of both arrays, so j never
          // goes out of bounds.
          for (int j = 0; j < ass; j++) {
            ss[j].actor1(rs[j]);
          }
          
       } 
       public void purge() { 
          ss = null;
          rs = null;
       }
    } 
    /**
     * Same measuring loop as the actor1 check but calls actor2, which reads no result, so rs is
     * held only for purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread { 
       L1_S1_S2__S1__S2__S2_Test[] ss;
       III_Result[] rs;
       int i;
       public EvbelixThread_ResourceCheck_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) { 
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.i = ass;
       }
       public long internalRun() { 
          long startMem = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, i);
          long endMem = AllocProfileSupport.getAllocatedBytes();
          return endMem - startMem;
       }
       private void evbelix_check_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) {
          for (int j = 0; j < ass; j++) {
            ss[j].actor2();
          }
          
       } 
       public void purge() { 
          ss = null;
          rs = null;
       }
    } 
    /**
     * Same measuring loop, calling actor3 on each state object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread { 
       L1_S1_S2__S1__S2__S2_Test[] ss;
       III_Result[] rs;
       int i;
       public EvbelixThread_ResourceCheck_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) { 
          super("EvbelixThread_ResourceCheck_actor3");
          this.ss = ss;
          this.rs = rs;
          this.i = ass;
       }
       public long internalRun() { 
          long startMem = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor3(ss, rs, i);
          long endMem = AllocProfileSupport.getAllocatedBytes();
          return endMem - startMem;
       }
       private void evbelix_check_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) {
          for (int j = 0; j < ass; j++) {
            ss[j].actor3();
          }
          
       } 
       public void purge() { 
          ss = null;
          rs = null;
       }
    } 
    /**
     * Same measuring loop, calling actor4 on each state object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread { 
       L1_S1_S2__S1__S2__S2_Test[] ss;
       III_Result[] rs;
       int i;
       public EvbelixThread_ResourceCheck_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) { 
          super("EvbelixThread_ResourceCheck_actor4");
          this.ss = ss;
          this.rs = rs;
          this.i = ass;
       }
       public long internalRun() { 
          long startMem = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor4(ss, rs, i);
          long endMem = AllocProfileSupport.getAllocatedBytes();
          return endMem - startMem;
       }
       private void evbelix_check_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int ass) {
          for (int j = 0; j < ass; j++) {
            ss[j].actor4();
          }
          
       } 
       public void purge() { 
          ss = null;
          rs = null;
       }
    } 

    /**
     * Measures the cost of one full pass over n fresh pairs, and also records every outcome into
     * the check's counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to resources[0] and elapsed nanoseconds to resources[1], so repeated calls
         * accumulate. The byte figure is the four thread deltas plus the delta from startMem to
         * endMem taken around the whole call. Example: thread deltas of 10, 20, 30 and 40 plus an
         * outer delta of 500 add 600 to resources[0].
         */
        public void runWith(int n, long[] resources) {
            long startCpu = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_S1_S2__S1__S2__S2_Test[] ss = new L1_S1_S2__S1__S2__S2_Test[n];
            III_Result[] rs = new III_Result[n];
            for (int i = 0; i < n; i++) {
                L1_S1_S2__S1__S2__S2_Test s = new L1_S1_S2__S1__S2__S2_Test();
                rs[i] = new III_Result();
                ss[i] = s;
            }
            // Every thread gets the same arrays and the full count n, so each actor touches every
            // state object once.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            try {
                t1.join();
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                resources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                resources[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }
            // arbiter runs only after all four joins, so each result reflects finished actors;
            // recording happens in a separate loop after every pair has been judged.
            for (int i = 0; i < n; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < n; i++) {
                counter.record(rs[i], 1);
            }
            long endCpu = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            resources[0] += (endMem - startMem);
            resources[1] += (endCpu - startCpu);
        }
    }

    /**
     * Sizing is left to config.adjustStrideCount; the estimator shares this check's counter, so
     * its outcomes are tallied alongside the API check's single run.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total pairs per round. For example, strideSize 100 and strideCount 10 give 1000 pairs
        // swept in 10 strides.
        int max = (config.strideSize * config.strideCount);
        L1_S1_S2__S1__S2__S2_Test[] ss = new L1_S1_S2__S1__S2__S2_Test[max];
        III_Result[] rs = new III_Result[max];
        for (int i = 0; i < max; i++) {
            ss[i] = new L1_S1_S2__S1__S2__S2_Test();
            rs[i] = new III_Result();
        }

        // The first barrier is built with stopping false for four parties, so the first round
        // never ends the run.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the workers start, so any WorkerSync they build keeps stopping false until
        // the sleep below is over.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The null s is only a scratch slot; the consume methods overwrite their own copy of it
        // for each index.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }

        // With a time of zero or less, stopping is set almost at once. Because the first barrier
        // was built with false, workers still finish round one, and the run ends on the next
        // round, whose barrier carries true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        control.stopping = true;
        // The threads are still running when returned; each one's counter is the value its
        // internalRun returns after its final round.
        return threads;
    }

    /**
     * Judges and records this worker's quarter after the last round, without clearing anything,
     * since the arrays are not swept again.
     */
    public static void evbelix_ni_consume_final(
            Counter<III_Result> counter,
            L1_S1_S2__S1__S2__S2_Test[] ss,
            III_Result[] rs,
            L1_S1_S2__S1__S2__S2_Test s, int max, int idx) {
        // Multiplying before dividing splits max into four ranges with no gap or overlap, even
        // when max is not a multiple of 4. Example: max 10 gives 0-2, 2-5, 5-7 and 7-10 for idx 0
        // to 3.
        int from = idx * max / (4);
        int to = (idx + 1) * max / (4);
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(
                  Counter<III_Result> counter,
                  L1_S1_S2__S1__S2__S2_Test[] ss,
                  III_Result[] rs,
                  L1_S1_S2__S1__S2__S2_Test s, int max, int idx) {
        // Uses the same split as evbelix_ni_consume_final, so each index is judged by exactly one
        // worker per round.
        int from = idx * max / (4);
        int to = (idx + 1) * max / (4);
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            s = ss[i];
            // Order matters: arbiter reads state and result, record uses the judged result, and
            // only afterwards are x1, x2 and r1 to r3 reset to 0 so the next round starts from
            // zero values.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /* ----------------------------- Threads ------------------------------ */

    public class EvbelixThread_actor1 extends CounterThread<III_Result> { 
        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) { 
          super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

        public Counter<III_Result> internalRun() { 
          return evbelix_iteration_actor1();
        }
        
        /**
         * One round sweeps every pair once, then judges quarter 0. The loop ends only after a
         * round whose barrier was built with stopping true.
         */
        private Counter<III_Result> evbelix_iteration_actor1() { 
            int max = (config.strideSize * config.strideCount);
            int interval = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to this worker; the other workers use slots
                // 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round into a local, so every checkpoint in this round uses the
                // same barrier even after another worker replaces the field.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < max; i += interval) {
                    evbelix_stride_actor1(i, i + interval);

                    // The checkpoint grows by the worker count each stride, so all four pass the
                    // same sequence 4, 8, 12 and so on. With 10 strides, the last stride's value
                    // is 40.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping is checked only after the whole sweep, so the final round still covers
                // every pair before the last judging.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 0);
                    return counter;
                }

                // Judging and clearing come before the barrier swap, so this quarter is clean
                // before any worker can start the next sweep.
                evbelix_consume_reinit(counter, ss, rs, s, max, 0);

                // Only the worker for which tryStartUpdate succeeds builds the next barrier,
                // copying the current control.stopping into it. Every worker, the winner included,
                // then calls postUpdate before reading workerSync again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor1 is the only actor handed the result object; the loop covers the half-open range
         * from to to, one stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
          L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
            L1_S1_S2__S1__S2__S2_Test s = ss[i];
            III_Result r = rs[i];
            int trap = r.evbelix_trap;
            s.actor1(r);
          }
        } 
        /**
         * Drops the arrays and scratch slot once the thread's counter has been returned.
         */
        public void purge() { 
          this.ss = null;
          this.rs = null;
          this.s = null;
        }
    } 
    public class EvbelixThread_actor2 extends CounterThread<III_Result> { 
        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) { 
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

        public Counter<III_Result> internalRun() { 
          return evbelix_iteration_actor2();
        }
        
        /**
         * Same round structure as actor1, but with affinity slot 1 and quarter 1 for judging.
         */
        private Counter<III_Result> evbelix_iteration_actor2() { 
            int max = (config.strideSize * config.strideCount);
            int interval = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < max; i += interval) {
                    evbelix_stride_actor2(i, i + interval);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, max, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each state object in the stride; rs is copied to a local but not read.
         */
        private void evbelix_stride_actor2(int from, int to) {
          L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
            L1_S1_S2__S1__S2__S2_Test s = ss[i];
            s.actor2();
          }
        } 
        public void purge() { 
          this.ss = null;
          this.rs = null;
          this.s = null;
        }
    } 
    public class EvbelixThread_actor3 extends CounterThread<III_Result> { 
        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) { 
          super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

        public Counter<III_Result> internalRun() { 
          return evbelix_iteration_actor3();
        }
        
        /**
         * Same round structure, using affinity slot 2 and quarter 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() { 
            int max = (config.strideSize * config.strideCount);
            int interval = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < max; i += interval) {
                    evbelix_stride_actor3(i, i + interval);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, max, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state object in the stride.
         */
        private void evbelix_stride_actor3(int from, int to) {
          L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
            L1_S1_S2__S1__S2__S2_Test s = ss[i];
            s.actor3();
          }
        } 
        public void purge() { 
          this.ss = null;
          this.rs = null;
          this.s = null;
        }
    } 
    public class EvbelixThread_actor4 extends CounterThread<III_Result> { 
        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) { 
          super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

        public Counter<III_Result> internalRun() { 
          return evbelix_iteration_actor4();
        }
        
        /**
         * Same round structure, using affinity slot 3 and the last quarter, which ends exactly at
         * max.
         */
        private Counter<III_Result> evbelix_iteration_actor4() { 
            int max = (config.strideSize * config.strideCount);
            int interval = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < max; i += interval) {
                    evbelix_stride_actor4(i, i + interval);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, max, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each state object in the stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
          L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
            L1_S1_S2__S1__S2__S2_Test s = ss[i];
            s.actor4();
          }
        } 
        public void purge() { 
          this.ss = null;
          this.rs = null;
          this.s = null;
        }
    } 
}
