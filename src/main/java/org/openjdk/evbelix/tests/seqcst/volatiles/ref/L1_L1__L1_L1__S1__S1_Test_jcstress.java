/*
 * Runs a four-actor concurrency test over arrays of L1_L1__L1_L1__S1__S1_Test instances paired
 * with LLLLL_Result objects. sanityCheck first runs each actor once on one shared instance, then
 * times and sizes a batch through TestResourceEstimator. internalRun fills the arrays, starts one
 * CounterThread per actor and sets control.stopping after config.time milliseconds. Each actor
 * thread walks the arrays stride by stride and meets the others at WorkerSync checkpoints. After
 * each pass it runs arbiter and records results for its quarter of the indices, and the stop flag
 * reaches the threads through the WorkerSync that replaces the shared workerSync field.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L1__L1_L1__S1__S1_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Shared by all four actor threads; volatile so a replacement installed by one thread at the
     * end of a pass is visible to the others when they read the field at the start of their next
     * pass.
     */
    volatile WorkerSync workerSync;
    public L1_L1__L1_L1__S1__S1_Test_jcstress(ForkedTestConfig config) { super(config); }


    /**
     * The API check runs before the resource check; if it throws, the resource check is never
     * reached.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
L1_L1__L1_L1__S1__S1_Test t;
L1_L1__L1_L1__S1__S1_Test s;
LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, LLLLL_Result r) {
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
         * Called after the thread has been joined, dropping its references to the instance and
         * result.
         */
        @Override
        public void purge() {
          t = null;
s = null;
r = null;

        }
    }

/**
 * Runs actor2 once on the shared instance s, writing into the shared result r.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
L1_L1__L1_L1__S1__S1_Test t;
L1_L1__L1_L1__S1__S1_Test s;
LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, LLLLL_Result r) {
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
 * actor3 takes no result argument, so r is only carried alongside s here.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
L1_L1__L1_L1__S1__S1_Test t;
L1_L1__L1_L1__S1__S1_Test s;
LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, LLLLL_Result r) {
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
 * Like the actor3 check: actor4 is called without the result.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
L1_L1__L1_L1__S1__S1_Test t;
L1_L1__L1_L1__S1__S1_Test s;
LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, LLLLL_Result r) {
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
     * Builds one instance and one result and runs the four actors on them concurrently. Joins
     * happen in actor order, and the first throwable found in that order is rethrown even if a
     * later thread also failed. Only after all four joins does arbiter run, and the single outcome
     * is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L1__L1_L1__S1__S1_Test s = new L1_L1__L1_L1__S1__S1_Test();

        LLLLL_Result r = new LLLLL_Result();
        VoidThread jt1, jt2, jt3, jt4;
        jt1 = new EvbelixThread_APICheck_actor1(null, s, r);
 jt2 = new EvbelixThread_APICheck_actor2(null, s, r);
 jt3 = new EvbelixThread_APICheck_actor3(null, s, r);
 jt4 = new EvbelixThread_APICheck_actor4(null, s, r);
 
        // All four start before any join, so the actors can overlap in time.
        jt1.start();
        jt2.start();
        jt3.start();
        jt4.start();

        // The throwable is checked only after join returns, so the thread has finished when it is
        // read.
        jt1.join();
        if (jt1.throwable() != null) {
            throw jt1.throwable();
        }
        jt1.purge();
        jt2.join();
        if (jt2.throwable() != null) {
            throw jt2.throwable();
        }
        jt2.purge();
        jt3.join();
        if (jt3.throwable() != null) {
            throw jt3.throwable();
        }
        jt3.purge();
        jt4.join();
        if (jt4.throwable() != null) {
            throw jt4.throwable();
        }
        jt4.purge();
 

        // Runs only once every actor thread has been joined and purged.
        s.arbiter(r);

        counter.record(r, 1L);
    }

      /**
       * Runs actor1 over the first iters entries and returns the change in
       * AllocProfileSupport.getAllocatedBytes read on this thread before and after the loop.
       */
      private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
          L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
          long before = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor1(ss, rs, iters);

          long after = AllocProfileSupport.getAllocatedBytes();
          // The difference covers the loop only; for example, 1,000 before and 5,800 after returns
          // 4,800.
          return after - before;
        }

        private void evbelix_check_actor1(L1_L1__L1_L1__S1__S1_Test[] _ss, LLLLL_Result[] _rs, int _iters) {
          // Both arrays must hold at least _iters entries; index i pairs ss[i] with rs[i].
          for (int i = 0; i < _iters; i++) {
              _ss[i].actor1(_rs[i]);
          }
        }

        @Override
        public void purge() {
          ss = null;
            rs = null;
        }
    }

/**
 * Same measurement as the actor1 check, calling actor2 on each pair.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
          L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
          long before = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor2(ss, rs, iters);

          long after = AllocProfileSupport.getAllocatedBytes();
          return after - before;
        }

        private void evbelix_check_actor2(L1_L1__L1_L1__S1__S1_Test[] _ss, LLLLL_Result[] _rs, int _iters) {
          for (int i = 0; i < _iters; i++) {
              _ss[i].actor2(_rs[i]);
          }
        }

        @Override
        public void purge() {
          ss = null;
            rs = null;
        }
    }

/**
 * Same measurement, but actor3 takes no result, so rs is not read in the loop.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
          L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
          long before = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor3(ss, rs, iters);

          long after = AllocProfileSupport.getAllocatedBytes();
          return after - before;
        }

        private void evbelix_check_actor3(L1_L1__L1_L1__S1__S1_Test[] _ss, LLLLL_Result[] _rs, int _iters) {
          for (int i = 0; i < _iters; i++) {
              _ss[i].actor3();
          }
        }

        @Override
        public void purge() {
          ss = null;
            rs = null;
        }
    }

/**
 * Same measurement for actor4, which also ignores rs.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
          L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
          long before = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor4(ss, rs, iters);

          long after = AllocProfileSupport.getAllocatedBytes();
          return after - before;
        }

        private void evbelix_check_actor4(L1_L1__L1_L1__S1__S1_Test[] _ss, LLLLL_Result[] _rs, int _iters) {
          for (int i = 0; i < _iters; i++) {
              _ss[i].actor4();
          }
        }

        @Override
        public void purge() {
          ss = null;
            rs = null;
        }
    }

 

    /**
     * Runs one batch of iters instances and adds its costs into res. It adds rather than
     * overwrites, so res must have at least two slots and the caller can sum several runs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(final int iters, final long[] res) {
          // Start stamps come before the arrays are built, so setup time and allocation count
          // toward res.
          long startTime = System.nanoTime();
          long startBytes = AllocProfileSupport.getAllocatedBytes();

          // initialize
          L1_L1__L1_L1__S1__S1_Test[] ss = new L1_L1__L1_L1__S1__S1_Test[iters];
          LLLLL_Result[] rs = new LLLLL_Result[iters];

          // Each index gets a fresh instance and result, so no actor ever sees state left by
          // another index.
          for (int c = 0; c < iters; c++) {
              L1_L1__L1_L1__S1__S1_Test s = new L1_L1__L1_L1__S1__S1_Test();
              LLLLL_Result r = new LLLLL_Result();
              ss[c] = s;
              rs[c] = r;
          }

          // start threads
          LongThread jt1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
 LongThread jt2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
 LongThread jt3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
 LongThread jt4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);

          jt1.start();
          jt2.start();
          jt3.start();
          jt4.start();

          // join threads
          try {
              // Each worker's own allocation delta goes into res[0]. An interrupt during a join
              // skips that thread's addition and its purge.
              jt1.join();
              res[0] += jt1.result();
              jt1.purge();
          } catch (InterruptedException e) {
              // ignore
          }
          try {
              jt2.join();
              res[0] += jt2.result();
              jt2.purge();
          } catch (InterruptedException e) {
              // ignore
          }
          // Joins stay in actor order, so a slow actor1 delays the collection of the others but
          // does not change the totals.
          try {
              jt3.join();
              res[0] += jt3.result();
              jt3.purge();
          } catch (InterruptedException e) {
              // ignore
          }
          try {
              jt4.join();
              res[0] += jt4.result();
              jt4.purge();
          } catch (InterruptedException e) {
              // ignore
          }

          // dump results
          for (int c = 0; c < iters; c++) {
              ss[c].arbiter(rs[c]);
          }
          for (int c = 0; c < iters; c++) {
              counter.record(rs[c], 1L);
          }

          // Stop stamps follow recording, so res[1] spans setup, the actors, arbiter and counting.
          // res[0] also gains the bytes counted on this thread over that same span.
          long stopTime = System.nanoTime();
          long stopBytes = AllocProfileSupport.getAllocatedBytes();

          // record
          res[0] += stopBytes - startBytes;
          res[1] += stopTime - startTime;
        }
    }

    /**
     * The estimator records into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns the four started threads without joining them. By the time it returns,
     * control.stopping is true, and each thread exits after the pass whose WorkerSync carries that
     * flag.
     */
    @Override
public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
    // Example: strideSize 100 and strideCount 3 give 300 index pairs.
    int iters = config.strideSize * config.strideCount;

    // initialize
    L1_L1__L1_L1__S1__S1_Test[] ss = new L1_L1__L1_L1__S1__S1_Test[iters];
    LLLLL_Result[] rs = new LLLLL_Result[iters];
    // The arrays are filled once and reused by every pass. Between passes the actors rely on
    // evbelix_consume_reinit to reset them.
    for (int c = 0; c < iters; c++) {
        L1_L1__L1_L1__S1__S1_Test s = new L1_L1__L1_L1__S1__S1_Test();
        LLLLL_Result r = new LLLLL_Result();
        ss[c] = s;
        rs[c] = r;
    }

    // Create the new WorkerSync object for the next session.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

    // Reset before any thread starts, so a WorkerSync built by an actor carries false until the
    // sleep below has ended.
    control.stopping = false;

    // A failed bind is ignored and the run continues unbound.
    if (config.localAffinity) {
        try {
            AffinitySupport.tryBind();
        } catch (Exception e) {
            // ignore
        }
    }

    ArrayList<CounterThread<LLLLL_Result>> sessionThreads = new ArrayList<CounterThread<LLLLL_Result>>(4);

    // create threads
        CounterThread t1 = new EvbelixThread_actor1(ss, rs, null);
        CounterThread t2 = new EvbelixThread_actor2(ss, rs, null);
        CounterThread t3 = new EvbelixThread_actor3(ss, rs, null);
        CounterThread t4 = new EvbelixThread_actor4(ss, rs, null);
        // List order matches actor order, but each thread class fixes its own slice index (0 to 3)
        // and affinity slot itself, independent of this list.
        sessionThreads.add(t1);
        sessionThreads.add(t2);
        sessionThreads.add(t3);
        sessionThreads.add(t4);

    // start threads
    for (CounterThread jt : sessionThreads) {
      // Threads begin immediately; the timed window below counts from here.
      jt.start();
    }

    // wait for time to elapse
    if (config.time > 0) {
      // Sleeps config.time milliseconds. An interrupt cuts the wait short, and with time 0 or less
      // the flag is set right after start.
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }
    // Read by actors only when they build the next WorkerSync, not mid-stride.
    control.stopping = true;

    // return local threads
    return sessionThreads;
  }

    /**
     * Runs arbiter and records each result in this thread's quarter without resetting anything,
     * because no pass follows. The bounds are threadId*strides/4 up to (threadId+1)*strides/4.
     * With strides 10 the quarters are [0,2), [2,5), [5,7) and [7,10), covering every index
     * exactly once.
     */
    public
 static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_L1__S1__S1_Test s, int strides, int threadId) {

        int slot = threadId * strides / 4;
        int maxSlot = (threadId + 1) * strides / 4;

        for (int c = slot; c < maxSlot; c++) {
            LLLLL_Result r = rs[c];

            // arbiter fills in its outcome before the result is counted.
            ss[c].arbiter(r);

            counter.record(r, 1L);
        }
    }

/**
 * Same consumption as the final variant, but it also clears x1 on the instance and r1 to r5 on the
 * result, so the next pass starts from null fields.
 */
public
 static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_L1__S1__S1_Test s, int strides, int threadId) {

        // Same slice arithmetic as evbelix_ni_consume_final. Each thread writes only its own
        // slice, so clearing fields here cannot race with the other consumers.
        int slot = threadId * strides / 4;
        int maxSlot = (threadId + 1) * strides / 4;

        for (int c = slot; c < maxSlot; c++) {
            LLLLL_Result r = rs[c];

            L1_L1__L1_L1__S1__S1_Test s0 = ss[c];
            // x1 is cleared only after arbiter has read the instance state.
            s0.arbiter(r);
            
                s0.x1 = null;
            

            // Recording precedes the clearing below, so the counter is handed the filled result.
            counter.record(r, 1L);

            // Reinit buffers:
            
                r.r1 = null;
            
                r.r2 = null;
            
                r.r3 = null;
            
                r.r4 = null;
            
                r.r5 = null;
            
        }
    }


    /**
     * Non-static so it can read config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
      L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test s;

        public EvbelixThread_actor1(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_L1__S1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass runs under a WorkerSync whose stopping flag is set, then
         * returns this thread's own counter.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
int iters = config.strideSize * config.strideCount;
WorkerSync wsync;

int strideSize = config.strideSize;
Counter<LLLLL_Result> cnt = new Counter<LLLLL_Result>();

// Pins this thread to slot 0 of localAffinityMap, which needs four entries when localAffinity is
// on.
if (L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinity) {
    AffinitySupport.bind(L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinityMap[0]);
}

while (true) {
    // Read once per pass, so every checkpoint and the stop test in this pass use the same object
    // even if the field is replaced meanwhile.
    wsync = workerSync;
    int checkPoint = 0;

    // iters is a multiple of strideSize, so the last stride ends exactly at iters. With strideSize
    // 100 and iters 300 the strides are [0,100), [100,200) and [200,300).
    for (int c = 0; c < iters; c += strideSize) {
      evbelix_stride_actor1(c, c + strideSize);
      // Grows by 4 per stride, one per actor, so the checkpoints in that example are 4, 8 and 12.
      checkPoint += 4;

      // Actors are done with the stride, matching the number of actors
      wsync.awaitCheckpoint(checkPoint);
    }

    // Do result consumption exactly once before returning the Counter object.
    if (wsync.stopping) {
      // The stop decision uses the WorkerSync this pass ran under, not the current field.
      evbelix_ni_consume_final(cnt, ss, rs, null, iters, 0);
      return cnt;
    } else {
      // Slice 0 is this thread's quarter; the other actors reset the remaining quarters.
      evbelix_consume_reinit(cnt, ss, rs, null, iters, 0);

      // Initiate synchronization, and swap in a new WorkerSync if needed.
      if (wsync.tryStartUpdate()) {
        // Passing control.stopping lets the next pass end the loop once the main thread has set
        // the flag.
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      // Called whether or not this thread installed the replacement.
      wsync.postUpdate();
    }
  }
        }

        private
 void evbelix_stride_actor1(int from, int to) {
        // Every index in [from, to) is visited in order on the instance and result at the same
        // position.
        for (int c = from; c < to; c++) {
            L1_L1__L1_L1__S1__S1_Test s = ss[c];
            LLLLL_Result r = rs[c];

              int observed_do_spin_trap = r.evbelix_trap;

            s.actor1(r);
        }
  }

@Override
        public void purge() {
            ss = null;
                rs = null;
                s = null;
        }
    }

/**
 * Mirrors actor1's thread with slice and affinity index 1, calling actor2.
 */
public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
      L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test s;

        public EvbelixThread_actor2(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_L1__S1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
int iters = config.strideSize * config.strideCount;
WorkerSync wsync;

int strideSize = config.strideSize;
Counter<LLLLL_Result> cnt = new Counter<LLLLL_Result>();

if (L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinity) {
    // Uses slot 1 of the affinity map.
    AffinitySupport.bind(L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinityMap[1]);
}

while (true) {
    wsync = workerSync;
    int checkPoint = 0;

    for (int c = 0; c < iters; c += strideSize) {
      evbelix_stride_actor2(c, c + strideSize);
      checkPoint += 4;

      // Actors are done with the stride, matching the number of actors
      wsync.awaitCheckpoint(checkPoint);
    }

    // Do result consumption exactly once before returning the Counter object.
    if (wsync.stopping) {
      evbelix_ni_consume_final(cnt, ss, rs, null, iters, 1);
      return cnt;
    } else {
      // Resets the second quarter of the arrays.
      evbelix_consume_reinit(cnt, ss, rs, null, iters, 1);

      // Initiate synchronization, and swap in a new WorkerSync if needed.
      if (wsync.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      wsync.postUpdate();
    }
  }
        }

        private
 void evbelix_stride_actor2(int from, int to) {
        for (int c = from; c < to; c++) {
            L1_L1__L1_L1__S1__S1_Test s = ss[c];
            LLLLL_Result r = rs[c];

              int observed_do_spin_trap = r.evbelix_trap;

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

/**
 * Mirrors the others with index 2; actor3 takes no result, so its stride loop reads only ss.
 */
public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
      L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test s;

        public EvbelixThread_actor3(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_L1__S1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
int iters = config.strideSize * config.strideCount;
WorkerSync wsync;

int strideSize = config.strideSize;
Counter<LLLLL_Result> cnt = new Counter<LLLLL_Result>();

if (L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinity) {
    // Uses slot 2 of the affinity map.
    AffinitySupport.bind(L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinityMap[2]);
}

while (true) {
    wsync = workerSync;
    int checkPoint = 0;

    for (int c = 0; c < iters; c += strideSize) {
      evbelix_stride_actor3(c, c + strideSize);
      checkPoint += 4;

      // Actors are done with the stride, matching the number of actors
      wsync.awaitCheckpoint(checkPoint);
    }

    // Do result consumption exactly once before returning the Counter object.
    if (wsync.stopping) {
      evbelix_ni_consume_final(cnt, ss, rs, null, iters, 2);
      return cnt;
    } else {
      // Resets the third quarter, although this thread never writes results itself.
      evbelix_consume_reinit(cnt, ss, rs, null, iters, 2);

      // Initiate synchronization, and swap in a new WorkerSync if needed.
      if (wsync.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      wsync.postUpdate();
    }
  }
        }

        private
 void evbelix_stride_actor3(int from, int to) {
        for (int c = from; c < to; c++) {
            L1_L1__L1_L1__S1__S1_Test s = ss[c];

            // Called on the instance alone; any output comes from the other actors and arbiter.
            s.actor3();
        }
  }

@Override
        public void purge() {
            ss = null;
                rs = null;
                s = null;
        }
    }

/**
 * Mirrors the others with index 3, calling actor4 without a result.
 */
public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
      L1_L1__L1_L1__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test s;

        public EvbelixThread_actor4(L1_L1__L1_L1__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_L1__S1__S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
int iters = config.strideSize * config.strideCount;
WorkerSync wsync;

int strideSize = config.strideSize;
Counter<LLLLL_Result> cnt = new Counter<LLLLL_Result>();

if (L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinity) {
    // Uses slot 3 of the affinity map.
    AffinitySupport.bind(L1_L1__L1_L1__S1__S1_Test_jcstress.this.config.localAffinityMap[3]);
}

while (true) {
    wsync = workerSync;
    int checkPoint = 0;

    for (int c = 0; c < iters; c += strideSize) {
      evbelix_stride_actor4(c, c + strideSize);
      checkPoint += 4;

      // Actors are done with the stride, matching the number of actors
      wsync.awaitCheckpoint(checkPoint);
    }

    // Do result consumption exactly once before returning the Counter object.
    if (wsync.stopping) {
      evbelix_ni_consume_final(cnt, ss, rs, null, iters, 3);
      return cnt;
    } else {
      // Resets the last quarter, whose upper bound equals iters.
      evbelix_consume_reinit(cnt, ss, rs, null, iters, 3);

      // Initiate synchronization, and swap in a new WorkerSync if needed.
      if (wsync.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      wsync.postUpdate();
    }
  }
        }

        private
 void evbelix_stride_actor4(int from, int to) {
        for (int c = from; c < to; c++) {
            L1_L1__L1_L1__S1__S1_Test s = ss[c];

            // Called on the instance alone, like actor3.
            s.actor4();
        }
  }

/**
 * Drops the shared arrays once the caller has finished with this thread.
 */
@Override
        public void purge() {
            ss = null;
                rs = null;
                s = null;
        }
    }


}
