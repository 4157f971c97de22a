/*
 * Runs a four-actor concurrency test on L1_S1__S2__S2__S2_S1_Test objects and tallies the
 * LLL_Result outcomes in Counters. sanityCheck first runs each actor once on a single state
 * object, then hands a resource estimator to config.adjustStrideCount so it can measure allocation
 * and time for trial sizes. internalRun builds totalStride state/result pairs and starts four
 * CounterThreads. Each thread calls one actor on every slot, stride by stride, and meets the
 * others at a WorkerSync checkpoint after each stride. After a full pass each thread arbitrates
 * and records its quarter of the slots, while the main thread sleeps config.time milliseconds and
 * then raises control.stopping so that a later WorkerSync ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final  class L1_S1__S2__S2__S2_S1_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared by all four actor threads. Each thread reads it once per pass into a local, so a
     * replacement written mid-pass only takes effect on the next pass; volatile makes the new
     * instance written by one thread visible to the others.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API run goes first, so an exception thrown by an actor surfaces on one object before
        // the estimator builds and runs arrays of them.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s, passing the result r so actor1 can write into it;
     * purge drops the references after the join.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs actor2 once on the shared state s; actor2 takes no result argument, so r is only held
     * here.
     */
    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, LLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs actor3 once on the shared state s; like actor2 it writes no result.
     */
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, LLL_Result r) {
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
     * Runs actor4 once on the shared state s, with no result argument.
     */
    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, LLL_Result r) {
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
     * All four threads start before any is joined, so the actors can overlap on the same s and r.
     * The joins go in order t1 to t4, and the first throwable found in that order is rethrown.
     * arbiter runs only after every join, so it sees every actor's writes, and exactly one result
     * is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S1__S2__S2__S2_S1_Test s = new L1_S1__S2__S2__S2_S1_Test();
        LLL_Result r = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first n slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, n);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        /**
         * n must not exceed the length of ss, because slot i is read for every i below n; rs must
         * be at least as long.
         */
        private void evbelix_check_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 check, but it calls actor2, which takes no result, so rs is held but not
     * read.
     */
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, n);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the other checks, calling actor3 on each of the first n states.
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, n);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the other checks, calling actor4 on each of the first n states.
     */
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, n);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial of n slots for config.adjustStrideCount. estimate[0] collects bytes and
     * estimate[1] collects nanoseconds. Both are added to, not overwritten, so repeated calls with
     * the same array add up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] estimate) {
            // The start readings are taken before the arrays are filled, so their allocation
            // counts toward the overall delta added at the end.
            long t_start = System.nanoTime();
            long a_start = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S2__S2__S2_S1_Test[] ss = new L1_S1__S2__S2__S2_S1_Test[n];
            LLL_Result[] rs = new LLL_Result[n];
            for (int i = 0; i < n; i++) {
                L1_S1__S2__S2__S2_S1_Test s = new L1_S1__S2__S2__S2_S1_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // All four threads share the same arrays, and each calls its own actor on every slot
            // from 0 to n-1.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; the method still goes on to the next thread.
            try {
                t1.join();
                // The per-thread byte counts are added here, and the overall delta is added again
                // at the end. So estimate[0] holds the sum of the four thread deltas plus the
                // whole-run delta.
                estimate[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                estimate[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t3.join();
                estimate[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t4.join();
                estimate[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Arbitration waits until all joins have returned, so each state holds the writes of
            // every actor before it is judged.
            for (int i = 0; i < n; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each of the n results is recorded with count 1. For example, n = 100 adds 100
            // entries to the shared counter per call.
            for (int i = 0; i < n; i++) {
                counter.record(rs[i], 1);
            }
            long t_end = System.nanoTime();
            long a_end = AllocProfileSupport.getAllocatedBytes();
            // The deltas run from just before the arrays were built to just after the results were
            // recorded.
            estimate[0] += (a_end - a_start);
            estimate[1] += (t_end - t_start);
        }
    }

    private void evbelix_sanityCheck_Resource(final Counter<LLL_Result> counter) throws Throwable {
        // Wraps the shared counter so the trial outcomes from runWith are recorded in the same
        // Counter that sanityCheck received.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> internalRun() {
        // There is one state/result pair per slot across all strides; for example, strideSize 256
        // and strideCount 40 give 10240 slots.
        int totalStride = config.strideSize*config.strideCount;
        L1_S1__S2__S2__S2_S1_Test[] ss = new L1_S1__S2__S2__S2_S1_Test[totalStride];
        LLL_Result[] rs = new LLL_Result[totalStride];
        for (int i = 0; i < totalStride; i++) {
            L1_S1__S2__S2__S2_S1_Test s = new L1_S1__S2__S2__S2_S1_Test();
            LLL_Result r = new LLL_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first sync is built with stopping false, so at least one full pass always runs. The
        // 4 matches the four actor threads started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any thread starts, so a replacement WorkerSync built during the first
        // pass carries false.
        control.stopping = false;
        // This binds the launching thread when local affinity is on; any exception from tryBind is
        // ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> threads = new ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>>(4);
        // null fills the s field, because the actor threads work only through the ss and rs
        // arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }
        // With time 0 or less the stop flag is raised at once. An interrupt cuts the sleep short
        // but still leads to the stop below.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Setting the flag does not halt the threads directly. The next WorkerSync built in a
        // thread's update step copies it, and the threads then finish one more full pass before
        // the final consume. The method returns the started threads without waiting for them.
        control.stopping = true;
        return threads;
    }
    /**
     * Agent k (0 to 3) handles slots from k*totalStride/4 up to (k+1)*totalStride/4. With
     * totalStride 10, the slices are 0-2, 2-5, 5-7 and 7-10. Each slice's end equals the next
     * slice's start, so the four agents cover every slot once. Slots are judged and recorded but
     * not reset, because no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S1__S2__S2__S2_S1_Test placeholder, int totalStride, int agent) {
        int from = agent    *totalStride/4;
        int to   = (agent+1)*totalStride/4;
        for (int i = from; i < to; i++) {
            LLL_Result r = rs[i];
            L1_S1__S2__S2__S2_S1_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slicing as the final consume. Each slot is arbitrated and recorded
     * before s.x1, s.x2 and the three result fields are cleared to null, so the next pass starts
     * every slot from nulls. The fields must be cleared after record, which reads r.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S1__S2__S2__S2_S1_Test placeholder, int totalStride, int agent) {
        int from = agent    *totalStride/4;
        int to   = (agent+1)*totalStride/4;
        for (int i = from; i < to; i++) {
            LLL_Result r = rs[i];
            L1_S1__S2__S2__S2_S1_Test s = ss[i];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }


  /**
   * Inner class, so it reads the outer config, control and the shared workerSync field directly.
   * It drives actor1 across all slots and returns its own Counter once stopping ends the loop.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
    L1_S1__S2__S2__S2_S1_Test[] ss; LLL_Result[] rs;
    L1_S1__S2__S2__S2_S1_Test s;
    public EvbelixThread_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S1__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<LLL_Result> evbelix_iteration_actor1() {
        int totalStride = config.strideSize*config.strideCount;
        int strideSize = config.strideSize;
        org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
        // Uses affinity map entry 0; actors 2, 3 and 4 use entries 1, 2 and 3.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // A snapshot of the current sync. Every checkpoint, the stopping check and postUpdate
            // in this pass use this object, even if another thread replaces the field meanwhile.
            WorkerSync sync = workerSync;
            int t = 0;
            // t rises by 4 per stride, so stride k (counting from 1) waits at checkpoint 4k. All
            // four threads pass the same values, for example 4, 8 and 12 for three strides.
            for (int i = 0; i < totalStride; i+=strideSize) {
                evbelix_stride_actor1(i, i+strideSize);
                t += 4;
                sync.awaitCheckpoint(t);
            }
            // Only the snapshot's flag counts. It was fixed when that WorkerSync was built from
            // control.stopping, so all four threads decide the same way for the same pass.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                break;
            } else {
                // Agent index 0 picks the first quarter of the slots; each thread arbitrates only
                // its own quarter, so no slot is recorded twice.
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
            }
            // The thread whose tryStartUpdate succeeds publishes a fresh WorkerSync carrying the
            // current control.stopping. Every thread then calls postUpdate on the old one before
            // reading the field again.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * from and to are slot indexes [from, to) within one stride. actor1 is the only actor that
     * writes into the per-slot result.
     */
    private void evbelix_stride_actor1(int from, int to) {
        L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            L1_S1__S2__S2__S2_S1_Test s = ss[i];
            LLL_Result r = rs[i];
            int v = r.evbelix_trap;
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
   * Drives actor2 across all slots with the same pass, checkpoint and consume cycle as actor1. It
   * uses affinity entry 1 and agent quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
    L1_S1__S2__S2__S2_S1_Test[] ss; LLL_Result[] rs;
    L1_S1__S2__S2__S2_S1_Test s;
    public EvbelixThread_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S1__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<LLL_Result> evbelix_iteration_actor2() {
        int totalStride = config.strideSize*config.strideCount;
        int strideSize = config.strideSize;
        org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int t = 0;
            for (int i = 0; i < totalStride; i+=strideSize) {
                evbelix_stride_actor2(i, i+strideSize);
                t += 4;
                sync.awaitCheckpoint(t);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
            }
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * actor2 takes no result, so only the state array is walked during a stride; rs is needed only
     * in the consume step.
     */
    private void evbelix_stride_actor2(int from, int to) {
        L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            L1_S1__S2__S2__S2_S1_Test s = ss[i];
            s.actor2();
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
   * Drives actor3 with the same cycle, using affinity entry 2 and agent quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
    L1_S1__S2__S2__S2_S1_Test[] ss; LLL_Result[] rs;
    L1_S1__S2__S2__S2_S1_Test s;
    public EvbelixThread_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S1__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<LLL_Result> evbelix_iteration_actor3() {
        int totalStride = config.strideSize*config.strideCount;
        int strideSize = config.strideSize;
        org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int t = 0;
            for (int i = 0; i < totalStride; i+=strideSize) {
                evbelix_stride_actor3(i, i+strideSize);
                t += 4;
                sync.awaitCheckpoint(t);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);
            }
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * Calls actor3 on each state in [from, to); results are only touched during consume.
     */
    private void evbelix_stride_actor3(int from, int to) {
        L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            L1_S1__S2__S2__S2_S1_Test s = ss[i];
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
   * Drives actor4 with the same cycle, using affinity entry 3 and agent quarter 3.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
    L1_S1__S2__S2__S2_S1_Test[] ss; LLL_Result[] rs;
    L1_S1__S2__S2__S2_S1_Test s;
    public EvbelixThread_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S1__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<LLL_Result> evbelix_iteration_actor4() {
        int totalStride = config.strideSize*config.strideCount;
        int strideSize = config.strideSize;
        org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int t = 0;
            for (int i = 0; i < totalStride; i+=strideSize) {
                evbelix_stride_actor4(i, i+strideSize);
                t += 4;
                sync.awaitCheckpoint(t);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);
            }
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * Calls actor4 on each state in [from, to); results are only touched during consume.
     */
    private void evbelix_stride_actor4(int from, int to) {
        L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            L1_S1__S2__S2__S2_S1_Test s = ss[i];
            s.actor4();
        }
    }

      /**
       * Drops the array references so the slots are no longer held through this thread object.
       */
      @Override
      public void purge() {
          ss = null;
          rs = null;
          s = null;
      }
  }
}
