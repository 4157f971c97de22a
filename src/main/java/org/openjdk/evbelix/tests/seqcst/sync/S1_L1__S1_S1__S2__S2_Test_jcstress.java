/*
 * Runs one concurrency test class under four threads and counts the outcomes each round produces.
 * sanityCheck first runs every actor once on a single instance so that exceptions surface. It then
 * hands a ResourceEstimator to the config, which can size strides from measured allocation and
 * time. internalRun allocates strideCount*strideSize test/result pairs and starts four
 * CounterThreads, each sweeping the whole array with one actor, and they loop until
 * control.stopping is raised after the sleep. Between rounds each thread arbitrates and records
 * only its own quarter of the pairs, and the threads agree on round boundaries through the shared
 * WorkerSync held in workerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class S1_L1__S1_S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * Volatile because workers read it at the start of each round, and whichever worker wins
     * tryStartUpdate swaps in a new one. internalRun sets the first one before any worker starts.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1_L1__S1_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s with the shared result r. The t field is always
     * passed null here, and purge drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
      S1_L1__S1_S1__S2__S2_Test t;
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
      org.openjdk.evbelix.infra.results.III_Result r;

          public EvbelixThread_APICheck_actor1(S1_L1__S1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
              super("EvbelixThread_APICheck_actor1");
              this.t = t;
              this.s = s;
              this.r = r;
          }

          @Override
          public void internalRun() {
              // actor1 is the only actor in this test that takes the result object.
              s.actor1(r);
          }

          @Override
          public void purge() {
              this.t = null;
              this.s = null;
              this.r = null;
          }
      }
  
    /**
     * Same as the actor1 check thread, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
      S1_L1__S1_S1__S2__S2_Test t;
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
      org.openjdk.evbelix.infra.results.III_Result r;

          public EvbelixThread_APICheck_actor2(S1_L1__S1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
              this.t = null;
              this.s = null;
              this.r = null;
          }
      }
  
    /**
     * Same pattern again, for actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
      S1_L1__S1_S1__S2__S2_Test t;
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
      org.openjdk.evbelix.infra.results.III_Result r;

          public EvbelixThread_APICheck_actor3(S1_L1__S1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
              this.t = null;
              this.s = null;
              this.r = null;
          }
      }
  
    /**
     * Same pattern again, for actor4; with the three above, this gives one thread per actor.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
      S1_L1__S1_S1__S2__S2_Test t;
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
      org.openjdk.evbelix.infra.results.III_Result r;

          public EvbelixThread_APICheck_actor4(S1_L1__S1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
              this.t = null;
              this.s = null;
              this.r = null;
          }
      }
  
    /**
     * All four threads are started before any join, so the actors can overlap on the single
     * instance s. Joins happen in order 1 to 4, and the first stored throwable found is rethrown,
     * so a failure in t1 ends the check before t2 to t4 are purged. The arbiter runs only after
     * every join, and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // throwable() is read only after join has returned; a non-null value aborts the check with
        // that actor's exception.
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
    
        s.arbiter(r);
        counter.record(r, 1L);
    }

    
    /**
     * Runs actor1 across the first size pairs of the shared arrays and returns the allocated-bytes
     * delta that AllocProfileSupport reports around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      int size;

          public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
              super("EvbelixThread_ResourceCheck_actor1");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
          }

          @Override
          public long internalRun() {
              // The counter is read only immediately before and after the loop, so the returned
              // delta leaves out thread start-up and the array setup done by the estimator.
              long startMem = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor1(ss, rs, size);
              return (AllocProfileSupport.getAllocatedBytes() - startMem);
          }

        private void evbelix_check_actor1(
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                int size) {
            // Both arrays are indexed by c, so each must hold at least size elements.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
          }
      }
  
    /**
     * Same measuring pattern as the actor1 thread, but it calls actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      int size;

          public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
              super("EvbelixThread_ResourceCheck_actor2");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
          }

          @Override
          public long internalRun() {
              long startMem = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor2(ss, rs, size);
              return (AllocProfileSupport.getAllocatedBytes() - startMem);
          }

        private void evbelix_check_actor2(
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
          }
      }
  
    /**
     * Same measuring pattern, for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      int size;

          public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
              super("EvbelixThread_ResourceCheck_actor3");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
          }

          @Override
          public long internalRun() {
              long startMem = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor3(ss, rs, size);
              return (AllocProfileSupport.getAllocatedBytes() - startMem);
          }

        private void evbelix_check_actor3(
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
          }
      }
  
    /**
     * Same measuring pattern, for actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      int size;

          public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
              super("EvbelixThread_ResourceCheck_actor4");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
          }

          @Override
          public long internalRun() {
              long startMem = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor4(ss, rs, size);
              return (AllocProfileSupport.getAllocatedBytes() - startMem);
          }

        private void evbelix_check_actor4(
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
          }
      }
  
    /**
     * Measures one full run over size fresh pairs: building them, running four actor threads,
     * arbitrating and recording. It accumulates allocated bytes into sink[0] and elapsed
     * nanoseconds into sink[1]. The sink is added to, not overwritten, so a caller can sum several
     * runs.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
          final org.openjdk.evbelix.util.Counter<III_Result> counter;

          public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
              this.counter = counter;
          }

          @Override
          public void runWith(int size, long[] sink) {
              // Both timers start before the arrays are built, so the measured cost includes
              // allocating the instances and results.
              long startTime = System.nanoTime();
              long startMem = AllocProfileSupport.getAllocatedBytes();

              org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[size];
              org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
              // Each slot gets a fresh test and result, so no state carries over from an earlier
              // estimator run.
              for (int c = 0; c < size; c++) {
                  org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test();
                  org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                  rs[c] = r;
                  ss[c] = s;
              }

              LongThread t1a = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
              LongThread t2a = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
              LongThread t3a = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
              LongThread t4a = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

              // All four threads start before the first join, so the actors run concurrently over
              // the same arrays.
              t1a.start();
              t2a.start();
              t3a.start();
              t4a.start();

              // An interrupted join skips both this thread's allocation figure and its purge, and
              // the method goes on to the next thread instead of failing.
              try {
                  t1a.join();
                  // Per-thread deltas are added to sink[0] here, and the overall delta is added
                  // again at the end, so sink[0] holds the sum of both.
                  sink[0] += t1a.result();
                  t1a.purge();
              } catch (InterruptedException e) {
                  // do not add this result.
              }
        
              try {
                  t2a.join();
                  sink[0] += t2a.result();
                  t2a.purge();
              } catch (InterruptedException e) {
                  // do not add this result.
              }
        
              try {
                  t3a.join();
                  sink[0] += t3a.result();
                  t3a.purge();
              } catch (InterruptedException e) {
                  // do not add this result.
              }
        
              try {
                  t4a.join();
                  sink[0] += t4a.result();
                  t4a.purge();
              } catch (InterruptedException e) {
                  // do not add this result.
              }
        
            // Arbiters run only after the joins, and outcomes are recorded in a second pass. Both
            // passes fall inside the timed window.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // Example: if the whole run allocated 4000 bytes and the four threads reported 1000
            // together, sink[0] grows by 5000, while sink[1] grows by the wall time from before
            // array setup to after recording.
            sink[0] += (endMem - startMem);
            sink[1] += (endTime - startTime);
        }
      }
  
    /**
     * The estimator is only a measuring callback through runWith. Whatever stride settings result
     * are decided inside config.adjustStrideCount, and outcomes recorded during estimation go into
     * the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // The arrays hold strideCount*strideSize pairs; for example, 10 strides of 5 gives 50, and
        // every worker sweeps all 50 with its own actor each round.
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[config.strideCount * config.strideSize];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[config.strideCount * config.strideSize];

        for (int c = 0; c < config.strideCount * config.strideSize; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.III_Result();
        }

        // The first WorkerSync is given false and a party count of 4, one per worker.
        // control.stopping is reset before the workers start, because they build every later
        // WorkerSync from its current value.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored, so the run continues unpinned if affinity cannot be set
        // for this thread.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        // Every worker gets null for s; workers reach instances only through ss and rs.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>>(4);
          threads.add(new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
          threads.add(new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
          threads.add(new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
          threads.add(new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> thread : threads) {
            thread.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start. An interrupted sleep also ends the wait early rather than failing.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue testing
            }
        }

        // Workers here read control.stopping only when building the next WorkerSync, so they see
        // it at a later round boundary. The threads are returned still running, without being
        // joined.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one worker: it arbitrates and records its quarter of the pairs without
     * resetting them. The bounds are chunkId*count/4 up to (chunkId+1)*count/4 with integer
     * division. For count 10 they are [0,2), [2,5), [5,7) and [7,10), so the four chunks meet end
     * to start and cover each index once, even when count is not a multiple of 4. The products are
     * int, so 4*count must fit in an int.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s, int count, int chunkId) {
        int t = chunkId;
        int chunkStart = t * count / 4;
        int chunkEnd = (t + 1) * count / 4;
        for (int c = chunkStart; c < chunkEnd; c++) {
            org.openjdk.evbelix.infra.results.III_Result res = rs[c];
            ss[c].arbiter(res);
            counter.record(res, 1L);
                
        }
    }

    /**
     * Between-round pass over this thread's quarter of the instances, split the same way as
     * evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s, int count, int chunkId) {
        // Uses the same bounds as the final pass, so for chunk ids 0 to 3 each pair is arbitrated,
        // recorded and reset by exactly one worker per round.
        int t = chunkId;
        int chunkStart = t * count / 4;
        int chunkEnd = (t + 1) * count / 4;
        for (int c = chunkStart; c < chunkEnd; c++) {
            org.openjdk.evbelix.infra.results.III_Result res = rs[c];
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test st = ss[c];
            // Order matters here. Arbitration comes before x1 and x2 are cleared, and recording
            // comes before r1, r2 and r3 are zeroed, so both act on this round's values and the
            // next round starts from zero.
            st.arbiter(res);
                    st.x1 = 0;
        st.x2 = 0;
            counter.record(res, 1L);
                    res.r1 = 0;
            
            res.r2 = 0;
            
            res.r3 = 0;
            
                
        }
    }


        /**
         * Worker that runs actor1 over every pair each round. It is a non-static inner class, so
         * it reads the runner's config, control and workerSync directly. Its counter is local to
         * the thread and is returned when the thread stops.
         */
        public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      

          public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s) {
              super("EvbelixThread_actor1");
              this.ss = ss;
              this.rs = rs;
              this.s = s;
          }

          @Override
          public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
              return evbelix_iteration_actor1();
          }

        /**
         * Each round walks all pairs in steps of strideSize; for 50 pairs and a stride size of 5,
         * that is 10 steps, each followed by a checkpoint wait.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            int stride = config.strideCount * config.strideSize;
            int size = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<III_Result>();

            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap before its first round:
                // index 0 here, and 1 to 3 for actor2 to actor4.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // workerSync is read once per round, so every checkpoint, the stopping test and
                // postUpdate in this round use the same object, even after another worker installs
                // a new one.
                WorkerSync sync = workerSync;
                int checkStride = 0;
                
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor1(c, c + size);
                    // checkStride rises by 4, the worker count given to WorkerSync, after each
                    // step: 4, 8, 12 and so on. Every worker passes the same sequence of values.
                    checkStride += 4;
                    sync.awaitCheckpoint(checkStride);
                }
            
                // handle the termination case
                if (sync.stopping) {
                    // Ends the thread after scoring chunk 0 with no reset; the other workers take
                    // chunks 1 to 3, so together they record every pair once.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                }

                // When not stopping, this worker scores and clears its chunk 0 before the
                // handover, so its pairs start the next round zeroed.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);

                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // carrying the current control.stopping. postUpdate is then called on the old
                // object by every worker, whether it won or not.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

          /**
           * Copies the arrays into locals and runs actor1 on pairs c through l-1, handing each
           * pair its own result object.
           */
          private void evbelix_stride_actor1(int c, int l) {
              final org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
              final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

              for (int o = c; o < l; o++) {
                  org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s = ss[o];
                  org.openjdk.evbelix.infra.results.III_Result r = rs[o];
                  int evbelix_trap = r.evbelix_trap;
                        s.actor1(r);
              }
          }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
              this.s = null;
          }
      }
  
        /**
         * Same round structure as the actor1 worker, bound to localAffinityMap[1] and handling
         * chunk 1 between rounds.
         */
        public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      

          public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s) {
              super("EvbelixThread_actor2");
              this.ss = ss;
              this.rs = rs;
              this.s = s;
          }

          @Override
          public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
              return evbelix_iteration_actor2();
          }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int stride = config.strideCount * config.strideSize;
            int size = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkStride = 0;
                
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor2(c, c + size);
                    checkStride += 4;
                    sync.awaitCheckpoint(checkStride);
                }
            
                // handle the termination case
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

          /**
           * Runs actor2 on pairs c through l-1; this actor takes no result argument.
           */
          private void evbelix_stride_actor2(int c, int l) {
              final org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
              final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

              for (int o = c; o < l; o++) {
                  ss[o].actor2();
              }
          }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
              this.s = null;
          }
      }
  
        /**
         * Same round structure again, bound to localAffinityMap[2] and handling chunk 2 between
         * rounds.
         */
        public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      

          public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s) {
              super("EvbelixThread_actor3");
              this.ss = ss;
              this.rs = rs;
              this.s = s;
          }

          @Override
          public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
              return evbelix_iteration_actor3();
          }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int stride = config.strideCount * config.strideSize;
            int size = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkStride = 0;
                
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor3(c, c + size);
                    checkStride += 4;
                    sync.awaitCheckpoint(checkStride);
                }
            
                // handle the termination case
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

          /**
           * Runs actor3 on pairs c through l-1; this actor takes no result argument.
           */
          private void evbelix_stride_actor3(int c, int l) {
              final org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
              final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

              for (int o = c; o < l; o++) {
                  ss[o].actor3();
              }
          }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
              this.s = null;
          }
      }
  
        /**
         * Same round structure again, bound to localAffinityMap[3] and handling chunk 3, the last
         * quarter, which ends at count itself.
         */
        public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s;
          org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss;
      org.openjdk.evbelix.infra.results.III_Result[] rs;
      

          public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test s) {
              super("EvbelixThread_actor4");
              this.ss = ss;
              this.rs = rs;
              this.s = s;
          }

          @Override
          public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
              return evbelix_iteration_actor4();
          }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int stride = config.strideCount * config.strideSize;
            int size = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkStride = 0;
                
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor4(c, c + size);
                    checkStride += 4;
                    sync.awaitCheckpoint(checkStride);
                }
            
                // handle the termination case
                if (sync.stopping) {
                    // Chunk 3 reaches index stride exactly, because (3+1)*stride/4 equals stride.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

          /**
           * Runs actor4 on pairs c through l-1; this actor takes no result argument.
           */
          private void evbelix_stride_actor4(int c, int l) {
              final org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
              final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

              for (int o = c; o < l; o++) {
                  ss[o].actor4();
              }
          }

          @Override
          public void purge() {
              this.ss = null;
              this.rs = null;
              this.s = null;
          }
      }
  

}
