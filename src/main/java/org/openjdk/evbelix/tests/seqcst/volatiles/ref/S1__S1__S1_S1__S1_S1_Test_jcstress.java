/*
 * Runs a four-actor stress test over arrays of S1__S1__S1_S1__S1_S1_Test instances, each paired
 * with an L_Result, and tallies the results that arbiter fills in. sanityCheck first runs the four
 * actors once on a single instance, then hands the config an estimator that runs the actors over
 * arrays of a given size while measuring time and allocation. internalRun builds strideSize *
 * strideCount instance/result pairs and starts four CounterThreads, each calling one actor across
 * every pair stride by stride and meeting at a shared WorkerSync after each stride. It returns the
 * threads after config.time milliseconds with control.stopping set. After each full pass every
 * thread judges and records its own quarter of the pairs, so each pair is judged by exactly one
 * thread per pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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

public final class S1__S1__S1_S1__S1_S1_Test_jcstress extends Runner<L_Result> {
    /**
     * Shared by all four worker threads: each reads it at the start of a pass, and the thread that
     * wins tryStartUpdate replaces it, so volatile makes the new reference visible to the others
     * on their next read.
     */
    volatile WorkerSync workerSync;
    public S1__S1__S1_S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> counter) throws Throwable {
        // The API check runs first and rethrows any actor failure, so resource estimation only
        // happens after all four actors have completed once without error.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs a single actor1 call on its own thread for the API check; every call site here passes
     * null for owner, and result is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test owner, test; L_Result result;
    
        public EvbelixThread_APICheck_actor1(S1__S1__S1_S1__S1_S1_Test owner, S1__S1__S1_S1__S1_S1_Test test, L_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            // Runs on the new thread; an exception here is left for the caller to read through
            // throwable() after join.
            test.actor1();
        }
    
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same shape as the actor1 wrapper, calling actor2 instead.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test owner, test; L_Result result;
    
        public EvbelixThread_APICheck_actor2(S1__S1__S1_S1__S1_S1_Test owner, S1__S1__S1_S1__S1_S1_Test test, L_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            test.actor2();
        }
    
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same shape as the actor1 wrapper, calling actor3 instead.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test owner, test; L_Result result;
    
        public EvbelixThread_APICheck_actor3(S1__S1__S1_S1__S1_S1_Test owner, S1__S1__S1_S1__S1_S1_Test test, L_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            test.actor3();
        }
    
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same shape as the actor1 wrapper, calling actor4 instead.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test owner, test; L_Result result;
    
        public EvbelixThread_APICheck_actor4(S1__S1__S1_S1__S1_S1_Test owner, S1__S1__S1_S1__S1_S1_Test test, L_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            test.actor4();
        }
    
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Runs each actor exactly once against one shared instance and one result, then judges and
     * records that single outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable {
        S1__S1__S1_S1__S1_S1_Test test = new S1__S1__S1_S1__S1_S1_Test();
        L_Result result = new L_Result();
    
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any join so the actors can overlap on the single
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order; if an earlier thread failed, its throwable is rethrown before
        // the later threads are joined or purged.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter is only called after all four joins, so it sees the state left by every actor.
        test.arbiter(result);
        counter.record(result, 1);
    }
    
    /**
     * Runs actor1 over the first size instances and returns the difference between two
     * getAllocatedBytes readings taken around that loop, as a per-thread allocation figure.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        /**
         * Count of entries to visit; the arrays must hold at least this many or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        int size;
    
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }
    
        private void evbelix_check_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
    
        /**
         * Drops the array references once the result has been read; size stays set.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 resource thread, calling actor2 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }
    
        private void evbelix_check_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 resource thread, calling actor3 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }
    
        private void evbelix_check_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 resource thread, calling actor4 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }
    
        private void evbelix_check_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Gives the config a way to try a run of a given size; every result it produces is recorded
     * into the counter passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<L_Result> counter;
    
        public TestResourceEstimator(Counter<L_Result> counter) {
            this.counter = counter;
        }
    
        @Override
        public void runWith(int size, long[] sink) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
    
            // Fresh instances and results per call, so nothing from a previous size carries over;
            // size 0 gives empty arrays and actor loops that do nothing.
            S1__S1__S1_S1__S1_S1_Test[] ss = new S1__S1__S1_S1__S1_S1_Test[size];
            L_Result[] as = new L_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_S1__S1_S1_Test s = new S1__S1__S1_S1__S1_S1_Test();
                L_Result r = new L_Result();
                ss[i] = s;
                as[i] = r;
            }

            // Each of the four threads walks the whole array with its own actor, so every instance
            // is touched by all four actors.
            Thread t1 = new EvbelixThread_ResourceCheck_actor1(ss, as, size);
            Thread t2 = new EvbelixThread_ResourceCheck_actor2(ss, as, size);
            Thread t3 = new EvbelixThread_ResourceCheck_actor3(ss, as, size);
            Thread t4 = new EvbelixThread_ResourceCheck_actor4(ss, as, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's allocation figure is not added and it is not
            // purged, and the method moves on to the next thread.
            try {
                t1.join();
                LongThread lt1 = (LongThread) t1;
                sink[0] += lt1.result();
                lt1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                LongThread lt2 = (LongThread) t2;
                sink[0] += lt2.result();
                lt2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                LongThread lt3 = (LongThread) t3;
                sink[0] += lt3.result();
                lt3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                LongThread lt4 = (LongThread) t4;
                sink[0] += lt4.result();
                lt4.purge();
            } catch (InterruptedException e) {
            }
    
            // Judging waits until every thread has been joined, so arbiter reads each instance
            // after all actors on it have run.
            for (int i = 0; i < size; i++) {
                S1__S1__S1_S1__S1_S1_Test s = ss[i];
                L_Result r = as[i];
       
                s.arbiter(r);
            }
    
            // Recording follows in a separate pass over the same results with a count of 1 each.
            for (int i = 0; i < size; i++) {
                counter.record(as[i], 1);
            }
    
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // This delta spans the whole call, including array setup and judging, not just the
            // actor loops.
            sink[0] += endAlloc - startAlloc;
            sink[1] += endTime - startTime;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable {
        // The config decides how runWith is used; the counter is the same one the API check
        // recorded into.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 10 give 1000 pairs, visited as 10 strides of
        // 100.
        int totalStrideCount = config.strideSize * config.strideCount;
        S1__S1__S1_S1__S1_S1_Test[] ss = new S1__S1__S1_S1__S1_S1_Test[totalStrideCount];
        L_Result[] as = new L_Result[totalStrideCount];
        for (int c = 0; c < totalStrideCount; c++) {
            S1__S1__S1_S1__S1_S1_Test s = new S1__S1__S1_S1__S1_S1_Test();
            L_Result r = new L_Result();
            ss[c] = s;
            as[c] = r;
        }

        // Starts with stopping false and the same worker count of 4 that each thread's checkpoint
        // arithmetic assumes.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start so a flag left from an earlier run cannot end the first
        // pass.
        control.stopping = false;
    
        // Binding failures are swallowed, so the run goes on without local affinity instead of
        // failing.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Suppressing the exception
            }
        }
    
        ArrayList<CounterThread<L_Result>> threads = new ArrayList<>(4);
        // All four threads share the same ss and as arrays; the test argument is null in every
        // case.
        threads.add(new EvbelixThread_actor1(ss, as, null));
        threads.add(new EvbelixThread_actor2(ss, as, null));
        threads.add(new EvbelixThread_actor3(ss, as, null));
        threads.add(new EvbelixThread_actor4(ss, as, null));
    
        Iterator<CounterThread<L_Result>> iter = threads.iterator();
        while (iter.hasNext()) {
            iter.next().start();
        }
        // With time 0 or below there is no sleep, so control.stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
            }
        }
        // Workers do not read this flag directly; it is passed in when a worker builds the next
        // WorkerSync, and each worker checks sync.stopping only after a full pass.
        control.stopping = true;
    
        // The threads are still running on return, and each one's Counter is produced by its
        // internalRun once it leaves its loop.
        return threads;
    }
    
    /**
     * Judges and records one quarter of the pairs for the last pass, leaving the objects as they
     * are; example with 10 pairs: consumer 0 takes 0..2, 1 takes 2..5, 2 takes 5..7, 3 takes
     * 7..10, since the last right is 4 * total / 4 = total, so no index is skipped. The products
     * stay within int only while 4 * totalStrideCount does.
     */
    public static void evbelix_ni_consume_final(Counter<L_Result> counter, S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] as, S1__S1__S1_S1__S1_S1_Test test, int totalStrideCount, int consumerId) {
        int left = consumerId * totalStrideCount / 4;
        int right = (consumerId + 1) * totalStrideCount / 4;
        for (int i = left; i < right; i++) {
            L_Result r = as[i];
            S1__S1__S1_S1__S1_S1_Test s = ss[i]; 
    
            s.arbiter(r);
            counter.record(r, 1);
        }
    }
    
    public static void evbelix_consume_reinit(Counter<L_Result> counter, S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] as, S1__S1__S1_S1__S1_S1_Test test, int totalStrideCount, int consumerId) {
        // Same four-way split as evbelix_ni_consume_final, so each consumerId owns a disjoint
        // slice.
        int left = consumerId * totalStrideCount / 4;
        int right = (consumerId + 1) * totalStrideCount / 4;
        for (int i = left; i < right; i++) {
            L_Result r = as[i];
            S1__S1__S1_S1__S1_S1_Test s = ss[i];
    
            s.arbiter(r);
            // s.x1 and r.r1 are cleared only after arbiter has read the instance, and r.r1 only
            // after record, so each pair starts the next pass with both null.
            s.x1 = null;
    
            counter.record(r, 1);
            r.r1 = null;
        }
    }
    /**
     * Not static because it reads the outer config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<L_Result> {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        /**
         * Always null at the call site in internalRun; purge clears it along with the arrays.
         */
        S1__S1__S1_S1__S1_S1_Test test;
    
        public EvbelixThread_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        private Counter<L_Result> evbelix_iteration_actor1() {
            // Recomputed from config on this thread rather than passed in; it must match the array
            // length built in internalRun, since both use the same product.
            int totalStrideCount = config.strideSize * config.strideCount;
            int d = config.strideSize;
            // Each thread owns its counter, so records from different threads never touch the same
            // Counter.
            Counter<L_Result> counter = new Counter<>();
    
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other threads use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
    
            WorkerSync sync;
    
            while (true) {
                // Read once per pass so every stride in the pass checks against the same
                // WorkerSync even if another thread publishes a new one.
                sync = workerSync;
                int count = 0;
    
                // count grows by 4 per stride, the same 4 passed to the WorkerSync constructor;
                // with 10 strides the last checkpoint in a pass is 40.
                for (int c = 0; c < totalStrideCount; c += d) {
                    evbelix_stride_actor1(c, c + d);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
    
                // Checked only after a full pass. The final pass is then handed to
                // evbelix_ni_consume_final instead of being reset.
                if (sync.stopping) {
                    break;
                }
    
                // Consumer 0 handles only the first quarter; the other threads cover the rest, so
                // no pair is judged twice in a pass.
                evbelix_consume_reinit(counter, ss, as, null, totalStrideCount, 0);
    
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying control.stopping as it is at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                // Called on the old sync by every thread, whether or not it built the new one,
                // before the loop reads workerSync again.
                sync.postUpdate();
            }
    
            // The final pass is judged without clearing, using the same slice for consumer 0 as
            // the per-pass calls.
            evbelix_ni_consume_final(counter, ss, as, null, totalStrideCount, 0);
            return counter;
        }
    
        /**
         * Covers the half-open range left..right-1, so consecutive strides neither overlap nor
         * leave gaps.
         */
        private void evbelix_stride_actor1(int left, int right) {
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            for (int i = left; i < right; i++) {
                ss[i].actor1();
            }
        }
    
        /**
         * Clears references after the run; the arrays themselves stay reachable through the other
         * threads and internalRun's caller until they drop them too.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same loop as the actor1 worker, calling actor2 and handling slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<L_Result> {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        S1__S1__S1_S1__S1_S1_Test test;
    
        public EvbelixThread_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private Counter<L_Result> evbelix_iteration_actor2() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int d = config.strideSize;
            Counter<L_Result> counter = new Counter<>();
    
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
    
            WorkerSync sync;
    
            while (true) {
                sync = workerSync;
                int count = 0;
    
                for (int c = 0; c < totalStrideCount; c += d) {
                    evbelix_stride_actor2(c, c + d);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
    
                // A pass is never cut short: the stop flag is tested only after all strides and
                // checkpoints of the pass are done.
                if (sync.stopping) {
                    break;
                }
    
                // Consumer 1 takes the second quarter, from total/4 up to 2*total/4.
                evbelix_consume_reinit(counter, ss, as, null, totalStrideCount, 1);
    
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
    
            // Final slice for consumer 1, judged without clearing the objects.
            evbelix_ni_consume_final(counter, ss, as, null, totalStrideCount, 1);
            return counter;
        }
    
        private void evbelix_stride_actor2(int left, int right) {
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            for (int i = left; i < right; i++) {
                ss[i].actor2();
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same loop as the actor1 worker, calling actor3 and handling slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<L_Result> {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        S1__S1__S1_S1__S1_S1_Test test;
    
        public EvbelixThread_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
    
        private Counter<L_Result> evbelix_iteration_actor3() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int d = config.strideSize;
            Counter<L_Result> counter = new Counter<>();
    
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            if (config.localAffinity) {
                // Slot 2 of the affinity map belongs to actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
    
            WorkerSync sync;
    
            while (true) {
                sync = workerSync;
                int count = 0;
    
                for (int c = 0; c < totalStrideCount; c += d) {
                    evbelix_stride_actor3(c, c + d);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                // Consumer 2 takes the third quarter, from 2*total/4 up to 3*total/4.
                evbelix_consume_reinit(counter, ss, as, null, totalStrideCount, 2);
    
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
    
            // Final slice for consumer 2, judged without clearing the objects.
            evbelix_ni_consume_final(counter, ss, as, null, totalStrideCount, 2);
            return counter;
        }
    
        private void evbelix_stride_actor3(int left, int right) {
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            for (int i = left; i < right; i++) {
                ss[i].actor3();
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same loop as the actor1 worker, calling actor4 and handling slice 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<L_Result> {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        L_Result[] rs;
        S1__S1__S1_S1__S1_S1_Test test;
    
        public EvbelixThread_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
    
        private Counter<L_Result> evbelix_iteration_actor4() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int d = config.strideSize;
            Counter<L_Result> counter = new Counter<>();
    
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            if (config.localAffinity) {
                // Slot 3 of the affinity map belongs to actor4, so the map needs at least four
                // entries when local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
    
            WorkerSync sync;
    
            while (true) {
                sync = workerSync;
                int count = 0;
    
                for (int c = 0; c < totalStrideCount; c += d) {
                    evbelix_stride_actor4(c, c + d);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                // Consumer 3 takes the last quarter, from 3*total/4 up to total.
                evbelix_consume_reinit(counter, ss, as, null, totalStrideCount, 3);
    
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
    
            // Final slice for consumer 3, judged without clearing the objects.
            evbelix_ni_consume_final(counter, ss, as, null, totalStrideCount, 3);
            return counter;
        }
    
        private void evbelix_stride_actor4(int left, int right) {
            S1__S1__S1_S1__S1_S1_Test[] ss =  this.ss;
            L_Result[] as =  this.rs;
    
            for (int i = left; i < right; i++) {
                ss[i].actor4();
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
