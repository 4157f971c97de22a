/*
 * Runs a four-thread concurrency test over instances of S1__S1_L1__S2__S2_S2_Test and collects
 * III_Result outcomes into counters. sanityCheck first runs each actor once on a single instance,
 * then measures allocation and time over a batch through an estimator given to
 * config.adjustStrideCount. internalRun builds strideSize * strideCount instances and results and
 * starts four CounterThreads, each calling one actor method on every instance stride by stride. It
 * then waits config.time milliseconds and raises control.stopping. Workers meet at WorkerSync
 * checkpoints after each stride; after a full pass each arbitrates and records its quarter of the
 * arrays, resetting them, until a sync marked stopping ends the loop.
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

public final class S1__S1_L1__S2__S2_S2_Test_jcstress extends Runner<III_Result> {

    public S1__S1_L1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor or from arbiter surfaces before
        // the resource estimate is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance; purge drops the held references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            
            s.actor1();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 check thread, except actor2 is the one actor that takes the shared result
     * object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            
            s.actor2(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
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
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            
            s.actor4();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_S2_Test s = new S1__S1_L1__S2__S2_S2_Test();
        III_Result r = new III_Result();
        // All four threads share s and r, so the actors race on one instance as they do in the
        // real run; t is given as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        
        t1.start();
        t2.start();
        t3.start();
        t4.start();        
        
        // Joins in actor order and rethrows the first throwable found, which leaves any later
        // threads unjoined and unpurged.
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

        
        // arbiter runs only after all four joins, so it sees every actor's effects; the single
        // outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Returns how far the allocation counter advanced while actor1 ran over all size instances; rs
     * is held but actor1 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // Reading the counter just before and after the loop limits the delta to the actor
            // calls themselves.
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocated);
        }

        private void evbelix_check_actor1(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor1 check thread, but actor2 writes into rs[i] for each instance, so both arrays
     * must hold at least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocated);
        }

        private void evbelix_check_actor2(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocated);
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocated);
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one batch of iters fresh instances through all four actors and arbiter, adding bytes to
     * estimates[0] and nanoseconds to estimates[1]; every outcome is also recorded into the
     * counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] estimates) {
            // Baselines are taken before the arrays are built, so the cost of allocating instances
            // and results is part of both estimates.
            long time = System.nanoTime();
            long allocated = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L1__S2__S2_S2_Test ss[] = new S1__S1_L1__S2__S2_S2_Test[iters];
            III_Result rs[] = new III_Result[iters];
            for (int c = 0; c < iters; c++) {
                S1__S1_L1__S2__S2_S2_Test s = new S1__S1_L1__S2__S2_S2_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // Each thread walks the whole batch with its own actor, so all four touch every
            // instance concurrently.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);


            t1.start();
            t2.start();
            t3.start();
            t4.start();            
            
            // Each join adds that thread's own allocation delta to estimates[0]; an interrupted
            // join skips both that thread's share and its purge.
            try {
                t1.join();
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                t3.join();
                estimates[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                t4.join();
                estimates[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // pass
            }

            // Arbitration waits until every actor thread has been joined, so each result reflects
            // all four actors on its instance.
            for (int c = 0; c < iters; c++) {
                S1__S1_L1__S2__S2_S2_Test s = ss[c];
                III_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < iters; c++) {
                III_Result r = rs[c];
                counter.record(r, 1);
            }

            time = System.nanoTime() - time;
            allocated = AllocProfileSupport.getAllocatedBytes() - allocated;
            // estimates[0] therefore receives this whole-run delta on top of the four per-thread
            // deltas added after the joins.
            estimates[0] += allocated;
            estimates[1] += time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator carries the same counter sanityCheck received, so outcomes from the sizing
        // runs land there too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Barrier for the current pass; volatile so a worker reading it at the top of a pass sees the
     * instance published by whichever worker replaced it.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 10 give 1000 instances, each visited once by
        // every actor per pass.
        int size = config.strideSize * config.strideCount;

        S1__S1_L1__S2__S2_S2_Test[] ss = new S1__S1_L1__S2__S2_S2_Test[size];
        III_Result[] rs = new III_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_L1__S2__S2_S2_Test();
            rs[c] = new III_Result();
        }

        int totalWorkerThreads = 4;
        // The first sync is built with stopping false, so the first pass never ends the run; later
        // syncs are built from control.stopping.
        workerSync = new WorkerSync(false, totalWorkerThreads, config.spinLoopStyle);
        // Cleared before any worker starts, so a flag left raised by an earlier run cannot end the
        // first pass early.
        control.stopping = false;

        // A failed bind is ignored and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }

        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(totalWorkerThreads);
        // Each worker gets null as its test argument and works only through the shared ss and rs
        // arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : list) {
            t.start();
        }

        // With config.time zero or less the flag is raised at once, and workers end after the pass
        // whose sync carries it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }

        // The flag reaches workers only through the next WorkerSync built with control.stopping,
        // so each finishes its current pass before returning.
        control.stopping = true;

        // Returns the started threads without joining them.
        return list;
    }




    /**
     * Example: size 10 splits into [0,2), [2,5), [5,7) and [7,10) for thread ids 0 to 3, covering
     * every index once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test s, int size, int threadId) {
        int start = size * threadId / 4;
        int end = size * (threadId + 1) / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            S1__S1_L1__S2__S2_S2_Test s0 = ss[c];
            // arbiter runs before record, so the counted result holds its final values for this
            // pass.
            s0.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but also readies each instance and result
     * for another pass.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test s, int size, int threadId) {
        int start = size * threadId / 4;
        int end = size * (threadId + 1) / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            S1__S1_L1__S2__S2_S2_Test s0 = ss[c];
            s0.arbiter(r);
            // The instance is zeroed only after arbiter has read it and r only after record, so
            // the counted outcome is the one from this pass and the next pass starts from zero.
            s0.x1 = 0;
            s0.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker that applies actor1 to every instance; its counter collects only the quarter of
     * outcomes this thread consumes.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L1__S2__S2_S2_Test test;
        public EvbelixThread_actor1(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs all strides, consumes this thread's quarter, then helps move every worker
         * onto a new sync for the next pass.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap: index 0 here and 1 to 3
                // for the other actors.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so every checkpoint in this pass waits on the same sync
                // object, even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Example: size 1000 and strideSize 100 give ten strides with checkpoint targets
                // 4, 8, ... 40, each target being four times the strides finished.
                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Stopping is taken from this pass's sync rather than from control, so each worker
                // decides from the sync it waited on.
                if (sync.stopping) {
                    // Thread id 0 selects the first quarter of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                // When tryStartUpdate returns true this worker publishes the next pass's sync,
                // carrying the current control.stopping; postUpdate is called whether or not it
                // did.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Local copies of the arrays keep the stride loop off the fields; actor1 takes no result,
         * so rs is not read here.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L1__S2__S2_S2_Test s = ss[c];
                
                s.actor1();
            }
        }
        public void purge() {
            // Drops the array and test references once the thread is done with them.
            ss = null;
            rs = null;    
            test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L1__S2__S2_S2_Test test;
        public EvbelixThread_actor2(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1, with affinity slot 1 and thread id 1 choosing the second
         * quarter.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Slot 1 of localAffinityMap belongs to the actor2 worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Thread id 1 covers indices from size / 4 up to size * 2 / 4.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Unlike the other actors, actor2 fills rs[c], so both arrays are indexed per element in
         * this stride.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L1__S2__S2_S2_Test s = ss[c];
                III_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                // Writes into the result paired with this instance, which arbiter and record later
                // read.
                s.actor2(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;    
            test = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L1__S2__S2_S2_Test test;
        public EvbelixThread_actor3(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as actor1, with affinity slot 2 and thread id 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Slot 2 of localAffinityMap belongs to the actor3 worker.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Thread id 2 covers indices from size * 2 / 4 up to size * 3 / 4.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * actor3 takes no result, so only ss is read in this stride.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L1__S2__S2_S2_Test s = ss[c];
                
                s.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;    
            test = null;
        }
    }
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L1__S2__S2_S2_Test test;
        public EvbelixThread_actor4(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as actor1, with affinity slot 3 and thread id 3.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Slot 3 of localAffinityMap belongs to the actor4 worker.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Thread id 3 covers from size * 3 / 4 up to size, so any remainder of size
                    // not divisible by four ends up in this quarter.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * actor4 takes no result, so only ss is read in this stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L1__S2__S2_S2_Test s = ss[c];
                
                s.actor4();
            }
        }
        public void purge() {
            // Drops the array and test references held by this worker.
            ss = null;
            rs = null;    
            test = null;
        }
    }
}
