/*
 * Runs a four-actor stress test on L1_S1__S1__S2__S2_S2_Test objects and counts how often each
 * III_Result outcome appears. sanityCheck first runs the four actors once on a single shared
 * instance, then hands config.adjustStrideCount an estimator that runs a sized batch and measures
 * its allocation and time. internalRun then builds strideSize * strideCount instance/result pairs,
 * starts four worker threads, sleeps for config.time milliseconds and raises control.stopping.
 * Each worker walks the whole array stride by stride and meets the others at WorkerSync
 * checkpoints. It then arbitrates and records its own quarter of the slots. The shared workerSync
 * field is replaced between rounds, and each new sync carries the current stop flag into the
 * loops.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_S1__S1__S2__S2_S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Barrier for the current round; volatile so every worker sees the replacement published
     * between rounds, and each worker reads it once per round into a local so a mid-round
     * replacement cannot change the checkpoints it waits on.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by an actor surfaces before any batch
     * sizing; both checks record their outcomes into the same holder.
     */
    public void sanityCheck(Counter<III_Result> holder) throws Throwable {
        evbelix_sanityCheck_API(holder);
        evbelix_sanityCheck_Resource(holder);
    }

    /**
     * Runs actor1 once on the shared instance, passing it the shared result; purge drops the
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_S2_Test t, L1_S1__S1__S2__S2_S2_Test s, III_Result r) {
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
     * Runs actor2 once on the shared instance; unlike actor1 it is handed no result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_S2_Test t, L1_S1__S1__S2__S2_S2_Test s, III_Result r) {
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

        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_S2_Test t, L1_S1__S1__S2__S2_S2_Test s, III_Result r) {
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

        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_S2_Test t, L1_S1__S1__S2__S2_S2_Test s, III_Result r) {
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
     * All four actors run concurrently on one instance and one result, so this exercises the same
     * calls as the real run with a single sample.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> holder) throws Throwable {
        L1_S1__S1__S2__S2_S2_Test test = new L1_S1__S1__S2__S2_S2_Test();
        final III_Result r = new III_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order 1 to 4, and the throwable is read only after its join, so
        // the first failing thread in that order is the one whose exception is rethrown and later
        // threads are then left unjoined.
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

        // The arbiter runs only after all four joins, so it observes every actor's completed
        // writes before the single outcome is recorded with count 1.
        test.arbiter(r);
        holder.record(r, 1L);
    }

    /**
     * Runs actor1 over slots [0, size) and returns how many bytes this thread allocated, taken as
     * the difference of two AllocProfileSupport readings around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor1(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[i];
                III_Result r = rs[i];
                s.actor1(r);
            }
            
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Like the actor1 variant, but actor2 takes no result, so only the instances are visited.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[i];
                s.actor2();
            }
            
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Runs actor3 over the first size instances and returns this thread's allocation delta.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[i];
                s.actor3();
            }
            
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Runs actor4 over the first size instances and returns this thread's allocation delta.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[i];
                s.actor4();
            }
            
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Estimator handed to adjustStrideCount; every runWith call both measures a batch and records
     * its outcomes into holder, so sizing runs count as samples too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> holder;

        public TestResourceEstimator(Counter<III_Result> holder) {
            this.holder = holder;
        }

        /**
         * Adds to results[0] the bytes allocated (the four actor threads' sums plus this thread's
         * own delta) and to results[1] the elapsed nanoseconds covering setup, the actor run,
         * arbitration and recording.
         */
        public void runWith(int size, long[] results) {
            long tStart = System.nanoTime();
            long mStart = AllocProfileSupport.getAllocatedBytes();

            L1_S1__S1__S2__S2_S2_Test[] ss = new L1_S1__S1__S2__S2_S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S2_Test test = new L1_S1__S1__S2__S2_S2_Test();
                rs[i] = new III_Result();
                ss[i] = test;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips that thread's allocation figure and its purge but does not
            // stop the run; arbitration still follows.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbitration runs over every slot only after all joins, and all outcomes are recorded
            // after all arbitration, each with count 1.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                holder.record(rs[i], 1L);
            }

            long tFinish = System.nanoTime();
            long mFinish = AllocProfileSupport.getAllocatedBytes();
            results[0] += (mFinish - mStart);
            results[1] += (tFinish - tStart);
        }

    }

    /**
     * adjustStrideCount decides which sizes to try and how to use the measurements; this method
     * only supplies the estimator.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> holder) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(holder);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total slots per round; for example strideSize 256 and strideCount 40 give 10240
        // instance/result pairs, all reused across rounds.
        int totalSize = config.strideSize * config.strideCount;

        L1_S1__S1__S2__S2_S2_Test[] ss = new L1_S1__S1__S2__S2_S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new L1_S1__S1__S2__S2_S2_Test();
            rs[i] = new III_Result();
        }

        // The first round's sync is built with stopping false for four parties, so no worker can
        // leave its loop after the first round; the stop is seen no earlier than the second.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, since new syncs copy this flag when they are created.
        control.stopping = false;

        // Binding is attempted from the calling thread and any exception is ignored, so a failed
        // bind leaves the run unbound rather than aborting it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
        // The single-instance argument is passed as null; workers use only the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is raised at once; an interrupt ends
        // the wait early with the same effect.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }

        control.stopping = true;

        // The threads are still running when returned; they finish on their own after a round
        // whose sync carries the stop flag.
        return threads;
    }

    /**
     * Splits [0, totalSize) into four contiguous, non-overlapping ranges by floor division; with
     * totalSize 10, indexes 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so every slot is arbitrated
     * and recorded by exactly one worker. No reset follows, because no later round reads these
     * slots.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> consumer, L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S2_Test t, int totalSize, int index) {
        int nParties = 4;
        int s = (totalSize * index) / nParties;
        int f = (totalSize * (index + 1)) / nParties;
        for (int i = s; i < f; i++) {
            III_Result r = rs[i];
            L1_S1__S1__S2__S2_S2_Test test = ss[i];
            test.arbiter(r);

            consumer.record(r, 1L);
        }
    }

    /**
     * Same partition as the final pass, but each slot is made ready for the next round. The
     * arbiter must read the instance before x1 and x2 are cleared. The result fields are zeroed
     * only after record has been called with them, so the next round starts from zeroed state
     * without those zeros being counted.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> consumer, L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S2_Test t, int totalSize, int index) {
        int nParties = 4;
        int s = (totalSize * index) / nParties;
        int f = (totalSize * (index + 1)) / nParties;
        for (int i = s; i < f; i++) {
            III_Result r = rs[i];
            L1_S1__S1__S2__S2_S2_Test test = ss[i];
            test.arbiter(r);
            test.x1 = 0;
            test.x2 = 0;
            consumer.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    
    
    /**
     * Inner (non-static) class so it reads config, control and workerSync of the enclosing runner;
     * the worker runs actor1 and owns partition index 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round is one full pass over all slots, ended by either a final consume or a reinit
         * and sync handover; the Counter accumulates across all rounds and is returned when the
         * loop ends.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> consumer = new Counter<III_Result>();

            // Pins this worker to map entry 0; the other workers use entries 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;
                // Because totalSize is strideSize * strideCount, i takes the values 0, strideSize,
                // 2 * strideSize and so on, and i + strideSize never passes totalSize.
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor1(i, i+strideSize);

                    // Checkpoint numbers rise by 4 per stride, giving 4, 8, 12 for strideCount 3;
                    // all four workers use the same sequence, so they meet at the same points.
                    step += 4;
                    sync.awaitCheckpoint(step);
                }

                // The flag comes from the sync read at the start of this round, not directly from
                // control, so a stop raised mid-round takes effect one round later.
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 0);
                    break;
                }

                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 0);
                // The worker for which tryStartUpdate returns true publishes a fresh sync holding
                // the current control.stopping; every worker, winner or not, then calls postUpdate
                // on the old sync before reading workerSync again.
                if (sync.tryStartUpdate()) { 
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return consumer;
        }

        /**
         * Calls actor1 on each slot in [start, finish) with that slot's own result object.
         */
        private void evbelix_stride_actor1(int start, int finish) {
            
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int y = start; y < finish; y++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[y];
                III_Result r = rs[y];
                int trap = r.evbelix_trap;
                
                s.actor1(r);              
            }
            
        }

        /**
         * Clears the array references once the caller no longer needs this thread's view of the
         * data.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    
    
    /**
     * Worker running actor2, pinned to map entry 1 and consuming partition index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1: checkpoint after each stride, then a final consume or a
         * reinit of this worker's quarter.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> consumer = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor2(i, i+strideSize);

                    step += 4;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 1);
                    break;
                }

                // Reinit covers only partition 1; the other three quarters are reset by their own
                // workers.
                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 1);
                // Any of the four workers may be the one that publishes the next sync; each builds
                // it the same way.
                if (sync.tryStartUpdate()) { 
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return consumer;
        }

        /**
         * actor2 takes no result, so only the instances are visited.
         */
        private void evbelix_stride_actor2(int start, int finish) {
            
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int y = start; y < finish; y++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[y];
                
                s.actor2();              
            }
            
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    
    
    /**
     * Worker running actor3, pinned to map entry 2 and consuming partition index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers; its Counter holds only outcomes from
         * partition 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> consumer = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor3(i, i+strideSize);

                    step += 4;
                    sync.awaitCheckpoint(step);
                }

                // Stops after the final consume of partition 2, with no reset.
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 2);
                    break;
                }

                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) { 
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return consumer;
        }

        /**
         * Calls actor3 on each instance in [start, finish).
         */
        private void evbelix_stride_actor3(int start, int finish) {
            
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int y = start; y < finish; y++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[y];
                
                s.actor3();              
            }
            
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    
    
    /**
     * Worker running actor4, pinned to map entry 3 and consuming the last partition, which always
     * ends at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        L1_S1__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the other workers; its Counter holds only outcomes from
         * partition 3.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> consumer = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor4(i, i+strideSize);

                    step += 4;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 3);
                    break;
                }

                // Reinit of partition 3 must finish before the next round's first stride reaches
                // those slots.
                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) { 
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return consumer;
        }

        /**
         * Calls actor4 on each instance in [start, finish).
         */
        private void evbelix_stride_actor4(int start, int finish) {
            
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int y = start; y < finish; y++) {
                L1_S1__S1__S2__S2_S2_Test s = ss[y];
                
                s.actor4();              
            }
            
        }

        /**
         * Clears the array references held by this worker.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    
  
}
