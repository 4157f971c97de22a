/*
 * Runs a two-thread stress test in which actor1 and actor2 of AddAndGet_CAS act on the same S
 * objects, each paired with a JJ_Result, and the outcomes are tallied in Counters. sanityCheck
 * first runs both actors once on a single pair. It then hands config a resource estimator that
 * measures allocated bytes and elapsed time over batches. internalRun allocates
 * strideSize*strideCount pairs, starts both workers, sleeps for config.time and then raises
 * control.stopping. Each worker walks the arrays stride by stride, meeting the other at WorkerSync
 * checkpoints; between passes each records and resets its half, and one installs a fresh
 * WorkerSync that carries the current stop flag.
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
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_CAS_evbelix extends Runner<JJ_Result> {


    // Shared by both workers and replaced between passes by whichever worker wins tryStartUpdate;
    // volatile so the replacement written by one worker is seen by the other on its next read.
    volatile WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    // Runs actor1 exactly once on the given shared objects; purge drops the references once the
    // thread has been joined.
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }


    // Both actors run concurrently on one S and one result, and the single outcome is recorded
    // with count 1. If actor1 threw, its throwable is rethrown before actor2 is joined.
    private void evbelix_sanityCheck_API(Counter<JJ_Result> result) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start(); a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        result.record(r, 1L);
    }

    // Returns the difference between two getAllocatedBytes readings taken on this thread around
    // its whole loop over the batch.
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss,rs,size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        /**
         * One AddAndGet_CAS instance serves every element of the batch, as one test object is
         * shared in the main run.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS();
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

    // Same as the actor1 resource thread but calls actor2 on the same arrays, so both actors meet
    // on each index.
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss,rs,size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS();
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


    // Handed to config.adjustStrideCount; each runWith call runs a batch of size pairs and adds
    // bytes to cnts[0] and nanoseconds to cnts[1].
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // For size 4 this builds 4 S objects and 4 results, index c of each array forming one
            // pair.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start(); a1.start();
            // If the join is interrupted, that thread's allocation figure is not added and its
            // references are not purged.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch(InterruptedException e){}
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch(InterruptedException e){}
            // Results are recorded only after both threads are joined, so each tally reflects both
            // actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] also receives the bytes counted around the whole method on this thread,
            // including the arrays built above, on top of the per-actor figures added after the
            // joins.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> result) throws Throwable {
        // The stride count chosen by config is read by internalRun and the workers through
        // config.strideCount.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS();
        // For strideSize 100 and strideCount 10 this gives 1000 pairs, walked in 10 strides per
        // pass.
        int len = config.strideSize * config.strideCount;
        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c]  = new S();
            lr[c]  = new JJ_Result();
        }
        // Created with stopping false and two parties, so the first pass never ends the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start so that no flag left over from an earlier run is copied
        // into a new WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues without affinity.
            try {AffinitySupport.tryBind();} catch (Exception e) {}
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep, so stopping is raised at once and the workers end
        // after the first pass whose sync was created after it.
        if (config.time > 0) {
            try {TimeUnit.MILLISECONDS.sleep(config.time);} catch (InterruptedException e) {}
        }
        // Workers do not read this flag directly; it reaches them through the next WorkerSync
        // created after a pass ends.
        control.stopping = true;
        return threads;
    }


    // Worker a handles indices [a*len/2, (a+1)*len/2). For len 7, worker 0 takes 0..2 and worker 1
    // takes 3..6, so the halves meet with no gap or overlap. Results are recorded without reset.
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AddAndGet_CAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    // Uses the same half split as the final consume, but prepares each pair for another pass after
    // recording it.
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AddAndGet_CAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            // A fresh S gives the actors their starting state again on the next pass.
            ls[c] = new S();
            cnt.record(r, 1L);
            // Zeroed only after record, so the tally holds the values written in the finished
            // pass.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    // Non-static so it can read config, control and workerSync of the enclosing runner.
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, AddAndGet_CAS test) {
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
            // len is a product of stride, so the stride loop ends exactly at len with no partial
            // stride.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();
            // Slot 0 of the affinity map belongs to actor1 and slot 1 to actor2.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Copied once per pass, so the whole pass and its stopping test use one sync even
                // if the field is replaced meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, (start + stride));
                    // let other threads know about progress:
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // This flag was fixed when the sync was created, so both workers reach the same
                // decision for a given pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    // Index 0 limits this worker to the first half of the arrays, leaving the
                    // second half to actor2.
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // the worker that wins the update installs a fresh sync
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by the winner and the other worker alike after the winner's check.
                    sync.postUpdate();
                }
            }
        }



        /**
         * Runs actor1 over indices [start, end) with fields copied into locals first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // touch state and result before running the actor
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

    // Mirrors the actor1 worker but calls actor2, binds to affinity slot 1 and consumes the second
    // half of the arrays.
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, AddAndGet_CAS test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();
            // Slot 1 pairs this worker with the second affinity entry.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, (start + stride));
                    // let other threads know about progress:
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half, from len/2 to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    // the worker that wins the update installs a fresh sync
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }



        /**
         * Runs actor2 over indices [start, end), on the same pairs that actor1 visits in its
         * matching stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_CAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // touch state and result before running the actor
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
