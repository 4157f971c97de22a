/*
 * Drives a four-actor concurrency stress test over L1_S2_L2__S1__S2__S2_Test instances and tallies
 * their LLLL_Result outcomes in counters. sanityCheck first runs one instance through four real
 * threads so exceptions surface early, then hands a resource estimator to the config so the config
 * can set the stride count. internalRun then allocates strideSize * strideCount instance/result
 * pairs and starts four workers, each calling one actor method on every pair in stride-sized
 * chunks and meeting the others at checkpoints on the shared volatile WorkerSync. After each round
 * every worker arbitrates, records and resets its own quarter of the pairs. Raising
 * control.stopping makes the next WorkerSync carry the stop flag, so workers finish with a final
 * tally and return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

/**
 * Runner specialised to LLLL_Result; the outer instance supplies config, control and workerSync to
 * the non-static worker classes further down.
 */
public final class L1_S2_L2__S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    
    /**
     * Barrier for the current round, shared by all four workers; volatile because one worker
     * replaces it at the end of each round and the others must see the new object when they reload
     * it at the top of their loop.
     */
    volatile WorkerSync workerSync;
    
    public L1_S2_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the shared instance for the API check; actor1 is the only actor method
     * here that is handed the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        LLLL_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S2_L2__S1__S2__S2_Test t,
                                              L1_S2_L2__S1__S2__S2_Test s,
                                              LLLL_Result r) {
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
     * Runs actor2 once on the shared instance; actor2 takes no result, so r is held only so purge
     * can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        LLLL_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S2_L2__S1__S2__S2_Test t,
                                              L1_S2_L2__S1__S2__S2_Test s,
                                              LLLL_Result r) {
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
     * Runs actor3 once on the shared instance; like actor2 it takes no result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        LLLL_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S2_L2__S1__S2__S2_Test t,
                                              L1_S2_L2__S1__S2__S2_Test s,
                                              LLLL_Result r) {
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
     * Runs actor4 once on the shared instance; like actor2 it takes no result object.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        LLLL_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_S2_L2__S1__S2__S2_Test t,
                                              L1_S2_L2__S1__S2__S2_Test s,
                                              LLLL_Result r) {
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
         * Exercises all four actors concurrently on one fresh instance and result, exactly once.
         * Threads are joined in order a1 to a4 and each captured throwable is rethrown at once, so
         * a failure in actor1 propagates before later threads are checked or purged. arbiter runs
         * only after all four joins, so it sees every actor's writes, and the single outcome is
         * recorded with weight 1.
         */
        private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
            L1_S2_L2__S1__S2__S2_Test t = new L1_S2_L2__S1__S2__S2_Test();
            LLLL_Result r = new LLLL_Result();
            VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
            VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
            VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
            VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            a1.join(); if (a1.throwable() != null) throw a1.throwable();
            a1.purge();
            a2.join(); if (a2.throwable() != null) throw a2.throwable();
            a2.purge();
            a3.join(); if (a3.throwable() != null) throw a3.throwable();
            a3.purge();
            a4.join(); if (a4.throwable() != null) throw a4.throwable();
            a4.purge();
            t.arbiter(r);
            counter.record(r, 1);
        }
    
    /**
     * Resource-estimation worker for actor1: calls actor1 on every pair from index 0 to size-1 and
     * reports the bytes this thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L2__S1__S2__S2_Test[] ss,
                                                   LLLL_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Baseline for the allocation delta; the return value is the reading after the loop
            // minus this one, so 5000 before and 7400 after yields 2400.
            long max = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - max;
        }

        private void evbelix_check_actor1(L1_S2_L2__S1__S2__S2_Test[] ss,
                                           LLLL_Result[] rs,
                                           int size) {
            // size must not exceed either array's length or indexing throws; runWith passes the
            // length it allocated both arrays with.
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 estimator but calls actor2, which takes no result, so rs is only held for
     * purge to clear.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L2__S1__S2__S2_Test[] ss,
                                                   LLLL_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long max = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - max;
        }

        private void evbelix_check_actor2(L1_S2_L2__S1__S2__S2_Test[] ss,
                                           LLLL_Result[] rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 estimator but calls actor3 on each instance, without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L2__S1__S2__S2_Test[] ss,
                                                   LLLL_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long max = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - max;
        }

        private void evbelix_check_actor3(L1_S2_L2__S1__S2__S2_Test[] ss,
                                           LLLL_Result[] rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 estimator but calls actor4 on each instance, without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L2__S1__S2__S2_Test[] ss,
                                                   LLLL_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long max = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - max;
        }

        private void evbelix_check_actor4(L1_S2_L2__S1__S2__S2_Test[] ss,
                                           LLLL_Result[] rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
        
        /**
         * Builds a batch of size pairs, runs the four actors over it with real threads, then
         * arbitrates and records every outcome, adding the cost figures into the caller's sink.
         */
        private static class TestResourceEstimator implements ResourceEstimator {
            final Counter<LLLL_Result> counter;

            public TestResourceEstimator(Counter<LLLL_Result> counter) {
                this.counter = counter;
            }

            @Override
            public void runWith(int size, long[] sink) {
                long startTime = System.nanoTime();
                long startMem = AllocProfileSupport.getAllocatedBytes();
                L1_S2_L2__S1__S2__S2_Test[] ss = new L1_S2_L2__S1__S2__S2_Test[size];
                LLLL_Result[] rs = new LLLL_Result[size];
                // Each index pairs one instance with one result, so the actors race only on the
                // instance at the same index.
                for (int i = 0; i < size; i++) {
                    L1_S2_L2__S1__S2__S2_Test t = new L1_S2_L2__S1__S2__S2_Test();
                    LLLL_Result r = new LLLL_Result();
                    rs[i] = r;
                    ss[i] = t;
                }

                LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
                // All four start before any join, so the actors run concurrently on each instance
                // as in the timed run.
                a1.start(); a2.start(); a3.start(); a4.start(); 
                // Joined in order a1 to a4; each thread's allocation figure is added and its
                // references dropped right after its own join.
                try {
                    a1.join();
                    sink[0] += a1.result();
                    a1.purge();
                } catch (InterruptedException ignore) {}
                try {
                    a2.join();
                    sink[0] += a2.result();
                    a2.purge();
                } catch (InterruptedException ignore) {}
                try {
                    a3.join();
                    sink[0] += a3.result();
                    a3.purge();
                } catch (InterruptedException ignore) {}
                try {
                    a4.join();
                    sink[0] += a4.result();
                    a4.purge();
                } catch (InterruptedException ignore) {}
                
                // Arbitration waits until all four joins, so each arbiter call sees the final
                // writes of all actors on that index.
                for (int i = 0; i < size; i++) {
                    ss[i].arbiter(rs[i]);
                }
                // Every outcome is recorded with weight 1, so the counter total grows by size on
                // each call.
                for (int i = 0; i < size; i++) {
                    counter.record(rs[i], 1);
                }

                // End readings are taken after recording, so the time and allocation figures
                // include arbitration and counting as well as the actor threads.
                long endTime = System.nanoTime();
                long endMem = AllocProfileSupport.getAllocatedBytes();
                sink[0] += (endMem - startMem);
                sink[1] += (endTime - startTime);
            }
        }
        
        private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
            // The outcomes recorded by the estimator go into the same counter that was passed to
            // sanityCheck.
            config.adjustStrideCount(new TestResourceEstimator(counter));
        }
        
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int total = config.strideSize * config.strideCount;
        final L1_S2_L2__S1__S2__S2_Test[] ss = new L1_S2_L2__S1__S2__S2_Test[total];
        final LLLL_Result[] rs = new LLLL_Result[total];
        for (int i = 0; i < total; i++) {
            ss[i] = new L1_S2_L2__S1__S2__S2_Test();
            rs[i] = new LLLL_Result();
        }
        // Fresh barrier for four parties with the stop flag clear; it is stored before any thread
        // starts, so each worker's first read sees it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because workers copy this flag into each replacement
        // WorkerSync; a leftover true would end them after an early round.
        control.stopping = false;
        // Binding failures are swallowed, so a platform without affinity support runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignore) {
            }
        }
        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(4);
        // Workers get null as their test instance and work only on the shared arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> th : list) {
            th.start();
        }
        // With time zero or less the stop flag is raised right after start; workers still only
        // test it at the end of a round, so rounds in progress complete.
        if (config.time > 0) {
            try {
                // An interrupted sleep simply ends the timed phase early.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through the next WorkerSync created in their round loop, never by
        // reading control directly.
        control.stopping = true;
        return list;
    }
        
        /**
         * Final tally for worker tid: arbitrates and records indices lo to hi-1 without resetting,
         * since no round follows. The four ranges split 0 to total-1 with no gap or overlap; for
         * total 10 they are 0-2, 2-5, 5-7 and 7-10, hi exclusive. placeholder is not read.
         */
        public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, final L1_S2_L2__S1__S2__S2_Test[] ss, final LLLL_Result[] rs, L1_S2_L2__S1__S2__S2_Test placeholder, int total, int tid) {
            int lo = total * tid / 4;
            int hi = total * (tid + 1) / 4;
            for (int i = lo; i < hi; i++) {
                LLLL_Result r = rs[i];
                ss[i].arbiter(r);
                counter.record(r, 1);
            }
        }
        
        /**
         * Same quarter split as the final tally, but after recording it nulls the instance's x1
         * and x2 and all four result slots, so the next round starts every pair from null. The
         * reset must come after record, because record is given the filled result.
         */
        public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, final L1_S2_L2__S1__S2__S2_Test[] ss, final LLLL_Result[] rs, L1_S2_L2__S1__S2__S2_Test placeholder, int total, int tid) {
            int lo = total * tid / 4;
            int hi = total * (tid + 1) / 4;
            for (int i = lo; i < hi; i++) {
                LLLL_Result r = rs[i];
                L1_S2_L2__S1__S2__S2_Test t = ss[i];
                t.arbiter(r);
                t.x1 = null;
                t.x2 = null;
                counter.record(r, 1);
                r.r1 = null;
                r.r2 = null;
                r.r3 = null;
                r.r4 = null;
            }
        }
        /**
         * Inner, non-static worker, so it reads the outer config, control and workerSync; runs
         * actor1 over the shared arrays round after round until a round ends on a stopping
         * WorkerSync, then returns its counter.
         */
        public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
            L1_S2_L2__S1__S2__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_S2_L2__S1__S2__S2_Test test;
        
        public EvbelixThread_actor1(L1_S2_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
            
            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor1();
            }
            
            /**
             * Each round walks every pair in strides and calls awaitCheckpoint after each stride
             * with a value that grows by 4 per stride, matching the four parties WorkerSync was
             * built with; for strideCount 3 the values are 4, 8 and 12.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor1() {
                int total = config.strideSize * config.strideCount;
                final int chunkSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    // Worker n binds to entry n-1 of localAffinityMap, so this one uses entry 0.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
                while (true) {
                    // Read once per round so every checkpoint of the round uses the same
                    // WorkerSync even after another worker publishes a new one.
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int start = 0; start < total; start += chunkSize) {
                        // l never exceeds total because total is an exact multiple of chunkSize;
                        // with stride size 100 and count 3 the strides are 0-100, 100-200 and
                        // 200-300.
                        int i = start; int l = start + chunkSize;
                        evbelix_stride_actor1(i, l);
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                    // The stop flag is tested only after a full round, so the final tally always
                    // covers complete rounds.
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, total, 0);
                        return counter;
                    }
                    // This worker consumes quarter 0 of the pairs while the others take 1, 2 and
                    // 3, so each pair is arbitrated and reset exactly once per round.
                    evbelix_consume_reinit(counter, ss, rs, null, total, 0);
                    // Only the worker whose tryStartUpdate succeeds publishes the next WorkerSync,
                    // seeded with the current control.stopping; this is the path by which the stop
                    // request from internalRun reaches the workers.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker on this round's WorkerSync, whether or not it made
                    // the replacement.
                    sync.postUpdate();
                }
            }
            
            /**
             * Applies actor1 to pairs i to l-1, handing each instance the result at the same
             * index; the arrays are copied to locals before the loop.
             */
            private void evbelix_stride_actor1(int i, int l) {
                L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int j = i; j < l; j++) {
                    L1_S2_L2__S1__S2__S2_Test t = ss[j];
                    LLLL_Result r = rs[j];
                    int trap = r.evbelix_trap;
                    t.actor1(r);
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
         * Same round structure as the actor1 worker, but runs actor2, which ignores the result
         * array.
         */
        public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
            L1_S2_L2__S1__S2__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_S2_L2__S1__S2__S2_Test test;
        
        public EvbelixThread_actor2(L1_S2_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
            
            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor2();
            }
            
            /**
             * Binds to affinity entry 1 and consumes quarter 1 of the pairs; checkpoint values and
             * the replacement step match the actor1 loop exactly, which the shared barrier relies
             * on.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor2() {
                int total = config.strideSize * config.strideCount;
                final int chunkSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
                while (true) {
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int start = 0; start < total; start += chunkSize) {
                        int i = start; int l = start + chunkSize;
                        evbelix_stride_actor2(i, l);
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, total, 1);
                        return counter;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, total, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            
            /**
             * Applies actor2 to instances i to l-1; rs is loaded but not passed, since actor2
             * takes no result.
             */
            private void evbelix_stride_actor2(int i, int l) {
                L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int j = i; j < l; j++) {
                    L1_S2_L2__S1__S2__S2_Test t = ss[j];
                    t.actor2();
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
         * Same round structure as the actor1 worker, but runs actor3, which ignores the result
         * array.
         */
        public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
            L1_S2_L2__S1__S2__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_S2_L2__S1__S2__S2_Test test;
        
        public EvbelixThread_actor3(L1_S2_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
            
            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor3();
            }
            
            /**
             * Binds to affinity entry 2 and consumes quarter 2; its checkpoint sequence must stay
             * in step with the other three workers.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor3() {
                int total = config.strideSize * config.strideCount;
                final int chunkSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }
                while (true) {
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int start = 0; start < total; start += chunkSize) {
                        int i = start; int l = start + chunkSize;
                        evbelix_stride_actor3(i, l);
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, total, 2);
                        return counter;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, total, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            
            /**
             * Applies actor3 to instances i to l-1 without any result object.
             */
            private void evbelix_stride_actor3(int i, int l) {
                L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int j = i; j < l; j++) {
                    L1_S2_L2__S1__S2__S2_Test t = ss[j];
                    t.actor3();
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
         * Same round structure as the actor1 worker, but runs actor4, which ignores the result
         * array.
         */
        public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
            L1_S2_L2__S1__S2__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_S2_L2__S1__S2__S2_Test test;
        
        public EvbelixThread_actor4(L1_S2_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
            
            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor4();
            }
            
            /**
             * Binds to affinity entry 3 and consumes the last quarter, whose upper bound total * 4
             * / 4 equals total, so the final index is always covered.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor4() {
                int total = config.strideSize * config.strideCount;
                final int chunkSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }
                while (true) {
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int start = 0; start < total; start += chunkSize) {
                        int i = start; int l = start + chunkSize;
                        evbelix_stride_actor4(i, l);
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, total, 3);
                        return counter;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, total, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            
            /**
             * Applies actor4 to instances i to l-1 without any result object.
             */
            private void evbelix_stride_actor4(int i, int l) {
                L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int j = i; j < l; j++) {
                    L1_S2_L2__S1__S2__S2_Test t = ss[j];
                    t.actor4();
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
