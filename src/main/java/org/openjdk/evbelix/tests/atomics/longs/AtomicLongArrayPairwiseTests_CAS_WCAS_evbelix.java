/*
 * Runs a two-thread stress test in which one thread calls actor1 and the other calls actor2 of a
 * CAS_WCAS test over a shared array of S states, each writing into the JJ_Result at the same
 * index. sanityCheck first runs both actors once on fresh objects, then runs a resource estimator
 * through config.adjustStrideCount. internalRun allocates strideSize * strideCount slots, starts
 * the two actor threads, sleeps for config.time milliseconds and raises control.stopping. Each
 * actor walks the whole array stride by stride, meeting the other at WorkerSync checkpoints. After
 * each pass each actor records and resets its own half of the slots, and one of them installs a
 * fresh WorkerSync that carries the current stop flag.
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

public final class AtomicLongArrayPairwiseTests_CAS_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Both actors read this at the start of every pass, and whichever wins tryStartUpdate replaces
     * it; volatile makes the replacement visible to the other actor.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_CAS_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The single API run goes first, so an actor that throws fails the check before any timed
        // resource runs happen.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared t, s and r; purge drops the references after the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.CAS_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.CAS_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.CAS_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.CAS_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one CAS_WCAS, one S and one result, so the single recorded outcome
     * reflects one concurrent run. A throwable from a0 is rethrown before a1 is joined, which ends
     * the check at once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.CAS_WCAS t = new AtomicLongArrayPairwiseTests.CAS_WCAS();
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
        cnt.record(r, 1);
    }

    /**
     * Reports the growth in AllocProfileSupport.getAllocatedBytes across its loop as its long
     * result, which the estimator adds to its byte count.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * A new CAS_WCAS is made for this thread, while the S and result at each index c are the
         * same objects the actor2 resource thread uses.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.CAS_WCAS t = new AtomicLongArrayPairwiseTests.CAS_WCAS();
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
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.CAS_WCAS t = new AtomicLongArrayPairwiseTests.CAS_WCAS();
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
     * Given to config.adjustStrideCount; each runWith call adds the bytes allocated to cnts[0] and
     * the elapsed nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            counter = cnt;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.CAS_WCAS t = new AtomicLongArrayPairwiseTests.CAS_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            // Both threads get the same arrays, so index c is worked on by actor1 and actor2 at
            // about the same time.
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupt during join skips this thread's byte count and purge, and the estimate
            // goes on with the rest.
            try {
                a0.join();
                // cnts[0] collects the per-thread figures plus the outer difference added below;
                // for example, thread figures of 100 and 200 bytes with an outer difference of
                // 5000 add 5300.
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // don't care
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // don't care
            }
            // Outcomes from the estimation runs go into the same counter sanityCheck was given.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.CAS_WCAS test = new AtomicLongArrayPairwiseTests.CAS_WCAS();
        // For example, a strideSize of 100 and a strideCount of 10 give 1000 slots, which both
        // actors cover on every pass.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync is built for two workers with stopping false, and it is stored
        // before the threads start, so both read the same instance.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Clears any stop request left from an earlier run, so the new threads do not see a stale
        // true.
        control.stopping = false;
        // bind main test thread here for local affinity
        if (config.localAffinity) {
            // A failed bind only loses the affinity; the test still runs.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // bind failed, ignore
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With a time of zero or less the stop flag is raised at once. It still reaches the actors
        // only through the stopping value of the next WorkerSync they build.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are still running here; they stop after their current passes and hand back
        // their counters as CounterThread results.
        this.control.stopping = true;
        return threads;
    }

    /**
     * Records every result in half a of the array and leaves them as they are. Integer division
     * splits len 7 into [0,3) for a=0 and [3,7) for a=1, so the two halves cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.CAS_WCAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in half a, then puts a new S in the slot and zeroes r1 and r2 so the
     * next pass starts from fresh state. Each thread passes its own a, so the two never reset the
     * same slot.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.CAS_WCAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.CAS_WCAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.CAS_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes until a pass runs on a WorkerSync whose stopping is set, then
         * records its half one last time without resetting it.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();
            // actor1 binds to the first entry of localAffinityMap, and actor2 binds to the second.
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[0]);
          }
            while (true) {
              // only the actor threads need strict guareded access
              // so the WorkerSync reference is guranteed to be the same for both actors
              WorkerSync sync = workerSync;

              int check = 0;
              // check grows by two per stride, once for each of the two workers; with three
              // strides awaitCheckpoint receives 2, 4 and 6.
              for (int start = 0; start < len; start += stride) {
                  evbelix_stride_actor1(start, start + stride);
                  check += 2;
                  sync.awaitCheckpoint(check);
              }
              // The loop ends before reinit, so the last pass is recorded only once, by
              // evbelix_ni_consume_final.
              if (sync.stopping) break;
              evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
              // only allow one thread to reset workerSync
              if (sync.tryStartUpdate()) {
                  // The new WorkerSync takes the current control.stopping, which is how the main
                  // thread's stop request reaches the actors.
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
              }
              // Both actors call postUpdate whether or not they won the update.
              sync.postUpdate();
            }
            evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
            return cnt;
        }

        /**
         * Runs actor1 on slots start to end - 1; the fields are copied to locals first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.CAS_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                final int trap_r = r.evbelix_trap;
                // A missing S in a slot throws NullPointerException here before the actor runs.
                Objects.requireNonNull(s);
                final int trap_s = 0x100;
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

    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.CAS_WCAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.CAS_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop but binds to localAffinityMap[1] and records and resets the upper
         * half (a = 1).
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[1]);
          }
            while (true) {
              // only the actor threads need strict guareded access
              // so the WorkerSync reference is guranteed to be the same for both actors
              WorkerSync sync = workerSync;

              int check = 0;
              for (int start = 0; start < len; start += stride) {
                  evbelix_stride_actor2(start, start + stride);
                  check += 2;
                  sync.awaitCheckpoint(check);
              }
              if (sync.stopping) break;
              // Resets only the upper half, leaving the lower half to actor1.
              evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
              // only allow one thread to reset workerSync
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
              }
              sync.postUpdate();
            }
            evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
            return cnt;
        }

        /**
         * Runs actor2 on slots start to end - 1 of the same arrays actor1 walks, which pairs the
         * two actors on each S.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.CAS_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                final int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                final int trap_s = 0x100;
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
