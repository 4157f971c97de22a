/*
 * Drives a two-thread stress harness around AtomicLongArrayPairwiseTests.GetAndAdd_WCAS, running
 * actor1 and actor2 over shared arrays of S states and JJ_Result records and tallying each result
 * into a Counter. sanityCheck first runs both actors once on a single state, rethrowing any
 * failure. It then hands a TestResourceEstimator to the config so the stride count can be sized
 * from measured allocation and time. internalRun fills len = strideSize * strideCount slots,
 * starts one CounterThread per actor, sleeps for config.time milliseconds and then raises
 * control.stopping. Each worker walks every stride, meeting the other at a WorkerSync checkpoint
 * after each one, then records and resets its half of the slots before the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongArrayPairwiseTests_GetAndAdd_WCAS_evbelix extends Runner<JJ_Result> {
    /**
     * Shared round barrier. Each worker reads it once at the top of a round, and between rounds it
     * is replaced by whichever worker wins tryStartUpdate, so volatile lets the other worker see
     * the new instance.
     */
    volatile WorkerSync workerSync;
    public AtomicLongArrayPairwiseTests_GetAndAdd_WCAS_evbelix(ForkedTestConfig config) { super(config); }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
      // The API pass comes first, so a failing actor surfaces before the resource pass spends time
      // sizing strides.
      evbelix_sanityCheck_API(cnt);
      evbelix_sanityCheck_Resource(cnt);
    }
    /**
     * Runs actor1 once in its own thread for the API check; purge drops the references after the
     * join so the test objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t,
                                         AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor1(s, r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Counterpart of the actor1 API thread, calling actor2 on the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t,
                                         AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor2(s, r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both actors share one S, one JJ_Result and one GetAndAdd_WCAS, so the single recorded result
     * reflects one concurrent run of the pair.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_WCAS();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(t, s,r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(t, s,r);
        actor1.start();
        actor2.start();
        // actor1 is joined and checked before actor2, so an actor1 failure is the one thrown even
        // if actor2 also failed, and in that case actor2 is never joined or purged here.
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
        cnt.record(r, 1);
    }
    /**
     * Runs actor1 over the first size slots and returns the bytes this thread allocated during the
     * loop, taken as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss,
                                              JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
          long up0 = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          long up1 = AllocProfileSupport.getAllocatedBytes();
          return up1 - up0; 
        }
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
          // Each resource thread builds its own GetAndAdd_WCAS, so here the two actors do not
          // share a test instance, unlike the API check.
          AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_WCAS();
          for (int c = 0; c < size; c++) t.actor1(ls[c],lr[c]);
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }
    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same slots and reporting its own
     * allocation.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss,
                                              JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
          long up0 = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          long up1 = AllocProfileSupport.getAllocatedBytes();
          return up1 - up0; 
        }
        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
          AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_WCAS();
          for (int c = 0; c < size; c++) t.actor2(ls[c],lr[c]);
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }
    /**
     * Estimator that config.adjustStrideCount calls with trial sizes; each call runs one full
     * round over size slot pairs and adds its cost into cnts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;
        public TestResourceEstimator(Counter<JJ_Result> cnt) {
          this.cnt = cnt;
        }
        @Override
        public void runWith(int size, long[] cnts) {
            long t1 = System.nanoTime();
            long up1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndAdd_WCAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1.start();
            actor2.start();
            // If a join is interrupted, that actor's allocation is not added and it is not purged,
            // but recording below still goes ahead.
            try {
                actor1.join();
                cnts[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                cnts[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            // Every result is recorded, so the estimation runs also feed cnt.
            for (int c = 0; c < size; c++) cnt.record(lr[c], 1);
            long t2 = System.nanoTime();
            long up2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += up2 - up1;
            cnts[1] += t2 - t1;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
      // The stride count chosen from the estimator's measurements sets len in internalRun.
      config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
  @Override public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS test = new AtomicLongArrayPairwiseTests.GetAndAdd_WCAS();
        // Each slot holds its own S and JJ_Result; with strideSize 100 and strideCount 50 that is
        // 5000 pairs shared by both actors.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first barrier gets false where later barriers are given the current
        // control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
          // A failure to bind affinity is ignored and the run continues unbound.
          try {
            AffinitySupport.tryBind();
          } catch (Exception e) {}
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls,lr,test));
        threads.add(new EvbelixThread_actor2(ls,lr,test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start; an interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control.stopping directly; it reaches them only through the next
        // WorkerSync they build, so they keep running until a barrier created after this point has
        // finished its round.
        control.stopping = true;
        return threads;
    }
    /**
     * Final-round consumer: records each result in the actor's half without replacing states or
     * clearing results, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls,
						 JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_WCAS test, int len, int actor) {
        // Integer division splits the slots: actor 0 takes [0, len/2) and actor 1 [len/2, len), so
        // for len 7 actor 0 records slots 0 to 2 and actor 1 slots 3 to 6, with no slot counted
        // twice or skipped.
        int left = (actor * len)/2;
        int right = ((actor+1) * len)/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls,
							   JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_WCAS test, int len, int actor) {
      // Uses the same split as evbelix_ni_consume_final, so each actor records and resets only
      // its own half.
      int left = (actor * len)/2;
      int right = ((actor+1) * len)/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // A new S per slot gives the next round a fresh initial state, while the result object
            // is kept and zeroed instead.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            // Zeroing r1 and r2 after recording keeps one round's values out of the next round's
            // tally.
            r.r1 = 0;
            r.r2 = 0;
           }
    }
    /**
     * Worker for actor1: runs rounds over all slots until the current barrier reports stopping,
     * then returns the Counter built from the lower half of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS test;
   public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss,  JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_WCAS test) {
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
            // len is recomputed from config and must match the length used to build ss and rs in
            // internalRun.
            int len = config.strideSize * config.strideCount, stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            // Binds to the first entry of localAffinityMap; actor2 uses the second.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                WorkerSync ws = workerSync;
                int check = 0;
                // check grows by 2 per stride, so with strideCount 3 this thread awaits 2, 4 and
                // 6; actor2 passes the same sequence, which keeps the two on the same stride.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    ws.awaitCheckpoint(check);
                }
                // stopping is read from the barrier captured at the top of this round, not from
                // control, so both workers get the same answer for the round they just finished.
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                // Reinit happens before the barrier swap, so each half is reset before either
                // worker can start the next round.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true builds the next barrier,
                // passing control.stopping as it stands now; both then call postUpdate before
                // re-reading workerSync at the loop top.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2,
                            config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
        /**
         * Runs actor1 on slots start through end minus one, copying the fields into locals first;
         * requireNonNull fails the thread if a slot's S is null.
         */
        private void evbelix_stride_actor1(int start, int end) {
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS lt = test;
        AtomicLongArrayPairwiseTests.S[] ls = ss;
        JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
     * Worker for actor2, the same as the actor1 worker except that it calls actor2, binds to
     * localAffinityMap[1] and consumes the upper half of the slots as actor index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS test;
   public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss,  JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_WCAS test) {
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
            int len = config.strideSize * config.strideCount, stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync ws = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    ws.awaitCheckpoint(check);
                }
                if (ws.stopping) {
                    // Actor index 1 selects the upper half, [len/2, len), complementing actor1's
                    // half.
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2,
                            config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
        /**
         * Runs actor2 on slots start through end minus one, the same stride range actor1 is
         * working on before the shared checkpoint.
         */
        private void evbelix_stride_actor2(int start, int end) {
        AtomicLongArrayPairwiseTests.GetAndAdd_WCAS lt = test;
        AtomicLongArrayPairwiseTests.S[] ls = ss;
        JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
