/*
 * Stress-tests StringTest by having one thread call actor1 while another calls actor2 with a
 * ZII_Result, then tallies each observed ZII_Result in a Counter. sanityCheck first runs a single
 * pair on two fresh threads. It then hands the config an estimator that times trial arrays of
 * pairs and measures their allocation. internalRun allocates strideSize*strideCount pairs and
 * starts two CounterThreads that sweep the arrays stride by stride in step through a shared
 * WorkerSync. It then sleeps for config.time milliseconds and sets control.stopping. Between
 * rounds each thread records and resets its own half of the results, and one thread installs a
 * fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.large.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class StringTest_evbelix extends Runner<ZII_Result> {
    /**
     * Number of actor threads; the consume methods split the arrays into this many index ranges,
     * one per thread.
     */
    final static int ACTORS = 2;

    /**
     * Both actor threads read this field, and the thread that wins tryStartUpdate replaces it
     * between rounds; volatile makes the new instance visible to the other thread.
     */
    volatile WorkerSync workerSync;

    /**
     * If either actor throws in the API check, the exception propagates and the resource check
     * does not run.
     */
    @Override
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

   public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }
    private static class EvbelixThread_APICheck_actor1 extends
            VoidThread {
        StringTest t;
        StringTest s;
        ZII_Result r;
        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZII_Result r) {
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
            t =  null;
            s =  null;
            r =  null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends
            VoidThread {
        StringTest t;
        StringTest s;
        ZII_Result r;
        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZII_Result r) {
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
            t =  null;
            s =  null;
            r =  null;
        }
    }

    /**
     * Runs one StringTest with one ZII_Result on two freshly started threads so the actors can
     * overlap, then records the single outcome once.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        StringTest s = new StringTest();
        ZII_Result ZII_Result = new ZII_Result();
        Thread t1 = new EvbelixThread_APICheck_actor1(null, s, ZII_Result);
        Thread t2 = new EvbelixThread_APICheck_actor2(null, s, ZII_Result);
        t1.start();
        t2.start();
        t1.join();
        // Each thread's stored throwable is rethrown right after its own join, so a failure in
        // actor1 surfaces before t2 is joined.
        if (((VoidThread)t1).throwable() != null) {
          throw ((VoidThread)t1).throwable();
        }
        ((VoidThread)t1).purge();
        t2.join();
        if (((VoidThread)t2).throwable() != null) {
          throw ((VoidThread)t2).throwable();
        }
        ((VoidThread)t2).purge();
        counter.record(ZII_Result, 1);
    }
    
    /**
     * Runs actor1 over the first size entries and returns the bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends
            LongThread {
        StringTest[] ss;
        ZII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }
        @Override
        public long internalRun() {
            // The allocation count is read just before and after the loop, so the difference spans
            // only the actor calls.
            long start = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - start;
        }
        private void evbelix_check_actor1(StringTest[] ss, ZII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        @Override
        public void purge() {
            ss =  null;
            rs =  null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends
            LongThread {
        StringTest[] ss;
        ZII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - start;
        }
        private void evbelix_check_actor2(StringTest[] ss, ZII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Index i pairs ss[i] with rs[i], so actor2 writes into the result belonging to
                // the same StringTest.
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss =  null;
            rs =  null;
        }
    }

    /**
     * Measures one trial of size pairs: data[0] accumulates allocated bytes and data[1] elapsed
     * nanoseconds, and every outcome is also recorded in the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<ZII_Result> counter;
      public TestResourceEstimator(Counter<ZII_Result> counter) {
        this.counter = counter;
      }
      @Override
      public void runWith(int size, long[] data) {
        long startTime = System.nanoTime();
        long startMem  = AllocProfileSupport.getAllocatedBytes();
        StringTest[] ss = new StringTest[size];
        ZII_Result[] rs = new ZII_Result[size];
        for (int c = 0; c < size; c++) {
            StringTest s = new StringTest();
            ZII_Result r = new ZII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        Thread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        Thread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        t1.start();
        t2.start();
        // An interrupted join is swallowed and skips adding that thread's allocation figure and
        // its purge.
        try {
          t1.join();
          data[0] += ((LongThread)t1).result();
          ((LongThread)t1).purge();
        } catch (InterruptedException ie) {};
        try {
          t2.join();
          data[0] += ((LongThread)t2).result();
          ((LongThread)t2).purge();
        } catch (InterruptedException ie) {};
        for (int c = 0; c < size; c++) {
            counter.record(rs[c], 1L);
        }
        long endTime = System.nanoTime();
        long endMem  = AllocProfileSupport.getAllocatedBytes();
        // data[0] also receives the whole-trial delta read here, on top of the per-thread figures
        // added after each join.
        data[0] += (endMem - startMem);
        data[1] += (endTime - startTime);
      }
    }

    /**
     * The estimator is bound to the sanity counter, so stride count adjustment runs real trials
     * whose outcomes are counted too.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Works in rounds: a round sweeps every element stride by stride, then this thread records its
     * half of the results and either returns or resets them for the next round.
     */
    public class EvbelixThread_actor1 extends
            CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest test;
        public EvbelixThread_actor1(StringTest[] ss, ZII_Result[] rs, StringTest test) {
          super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }
        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
          private Counter<ZII_Result> evbelix_iteration_actor1() {
            // totalStrides is the element count: with strideSize 10 and strideCount 4 it is 40,
            // swept as 0-10, 10-20, 20-30, 30-40 with checkpoints 2, 4, 6, 8.
            final int totalStrides = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
            final int stride = StringTest_evbelix.this.config.strideSize;
            final Counter<ZII_Result> counter = new Counter<>();
            // Binds to the first affinity map entry; actor2 uses the second.
            if (StringTest_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per round, so the sweep, stop test and update all use one
                // WorkerSync even after the other thread swaps in a new one.
                final WorkerSync s = StringTest_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int start = 0; start < totalStrides; start += stride) {
                    final int e = start + stride;
                    evbelix_stride_actor1(start, e);
                    // The checkpoint grows by 2 per stride, matching the 2 workers the WorkerSync
                    // was built with.
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
 
                  // stopping is fixed when the WorkerSync is built: if control.stopping turns true
                  // mid-round, that round's sync still says false, the next sync is built with
                  // true, and the threads return after that following round.
                  if (s.stopping) {

                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
                    return counter;
                  } else {

                    // Thread id 0 takes the lower index range, so the two threads never record or
                    // reset the same result.
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);
                  }

                // Only the thread for which tryStartUpdate returns true builds the next sync,
                // capturing the current control.stopping value.
                if (s.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
                }
                // Both threads call this on the old sync, after any replacement has been stored.
                s.postUpdate();
            }
        }
        private void evbelix_stride_actor1(int start, int end) {
            final StringTest[] ss = this.ss;
            final ZII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }
        @Override
        public void purge() {
            ss =  null;
            rs =  null;
            test =  null;
        }
    }
    /**
     * Mirrors actor1's thread but calls actor2 with the matching result, binds to affinity entry 1
     * and consumes the upper range as thread id 1.
     */
    public class EvbelixThread_actor2 extends
            CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest test;
        public EvbelixThread_actor2(StringTest[] ss, ZII_Result[] rs, StringTest test) {
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }
        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
          private Counter<ZII_Result> evbelix_iteration_actor2() {
            final int totalStrides = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
            final int stride = StringTest_evbelix.this.config.strideSize;
            final Counter<ZII_Result> counter = new Counter<>();
            if (StringTest_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync s = StringTest_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int start = 0; start < totalStrides; start += stride) {
                    final int e = start + stride;
                    evbelix_stride_actor2(start, e);
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
 
                  if (s.stopping) {

                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
                    return counter;
                  } else {

                    evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);
                  }

                if (s.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
            final StringTest[] ss = this.ss;
            final ZII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                StringTest l_test = ss[i];
                ZII_Result l_r = rs[i];
                int evbelix_trap = l_r.evbelix_trap;
                l_test.actor2(l_r);
            }
        }
        @Override
        public void purge() {
            ss =  null;
            rs =  null;
            test =  null;
        }
    }
    /**
     * Allocates all pairs, resets shared stop state, starts both actor threads, lets them run for
     * config.time milliseconds, then requests the stop and returns the threads while they are
     * still running.
     */
    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // One pair per index, so stride i of one actor touches the same objects as stride i of the
        // other.
        final StringTest[] strTests = new StringTest[config.strideSize * config.strideCount];
        final ZII_Result[] strResults = new ZII_Result[config.strideSize * config.strideCount];
        for (int i = 0; i < config.strideSize * config.strideCount; i++) {
          StringTest test = new StringTest();
          ZII_Result r = new ZII_Result();
          strTests[i] = test;
          strResults[i] = r;
        }
        // The first sync is built with stopping false, so the first round never ends the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            // A failed affinity bind is swallowed and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        final ArrayList<CounterThread<ZII_Result>> threads =
                new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(strTests, strResults, null));
        threads.add(new EvbelixThread_actor2(strTests, strResults, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With time zero or less the stop is requested right after the threads start; an
        // interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Threads see this only through a WorkerSync built at a later update step, so each
        // finishes its current round and one more before returning.
        control.stopping = true;
        return threads;
    }
    /**
     * Records this thread's share without resetting it, for the final round. With totalStrides 5,
     * thread 0 gets indices 0-1 and thread 1 gets 2-4.
     */
    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest test, int totalStrides, int threadId) {
        // Integer division rounds down at both ends, so adjacent ranges meet exactly and together
        // cover 0 to totalStrides with no gaps.
        final int startIndex = totalStrides * threadId / ACTORS;
        final int endIndex = totalStrides * (threadId + 1) / ACTORS;
        for (int i = startIndex; i < endIndex; i++) {
          ZII_Result r = rs[i];
          StringTest t = ss[i];

          counter.record(r, 1);
        }
    }
    /**
     * Records this thread's share, then clears state so the next round starts from fresh objects:
     * copy becomes null and the result fields return to false and zero.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest test, int totalStrides, int threadId) {
        final int startIndex = totalStrides * threadId / ACTORS;
        final int endIndex = totalStrides * (threadId + 1) / ACTORS;
        for (int i = startIndex; i < endIndex; i++) {
          ZII_Result r = rs[i];
          StringTest t = ss[i];

          {
          t.copy =  null;
          }
        
          counter.record(r, 1);

          {
          // The reset follows the record, so the counter sees the values written in the round just
          // finished.
          r.r1 = false;
          r.r2 = 0;
          r.r3 = 0;
          }
        }
    }
}
