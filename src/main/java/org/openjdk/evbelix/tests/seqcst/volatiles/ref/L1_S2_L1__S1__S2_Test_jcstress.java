/*
 * Drives L1_S2_L1__S1__S2_Test with three worker threads, one per actor method, and counts the
 * four-field outcomes. sanityCheck runs one state through all three actors and the arbiter, then
 * hands a resource estimator to the config so it can adjust the stride count. internalRun
 * allocates the state and result arrays and starts the workers, then raises control.stopping after
 * config.time ms. Each worker walks the arrays stride by stride, meeting the others at WorkerSync
 * checkpoints. After a full pass, each worker arbitrates and records its own third of the entries,
 * then resets them for the next round unless the round was marked stopping.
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
 * INFRASTRUCTURE (evbelix generated code for L1_S2_L1__S1__S2_Test)
 */
public final class L1_S2_L1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by the three workers and replaced once per round. Each worker reads it once at the
     * start of a round, so a replacement published mid-round only takes effect in the next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
        
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first, on a single state, so an exception from an actor or the
        // arbiter surfaces before the heavier resource estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on state s with result r. purge drops the held references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L1__S1__S2_Test t;
        L1_S2_L1__S1__S2_Test s;
        LLLL_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, LLLL_Result r) {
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
    
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L1__S1__S2_Test t;
        L1_S2_L1__S1__S2_Test s;
        LLLL_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, LLLL_Result r) {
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
        L1_S2_L1__S1__S2_Test t;
        L1_S2_L1__S1__S2_Test s;
        LLLL_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, LLLL_Result r) {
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
    
    

    /**
     * Shares one state and one result between the three threads. Joins happen in actor order, and
     * the first throwable found is rethrown, which skips the later joins and the arbiter.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S2_L1__S1__S2_Test t = new L1_S2_L1__S1__S2_Test();
        LLLL_Result s = new LLLL_Result();
        
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, s);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, s);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, s);
        
        actor1.start();
        actor2.start();
        actor3.start();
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
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        // The arbiter runs only after all three threads have been joined, so r3 and r4 hold the
        // final x1 and x2 before the single outcome is recorded.
        t.arbiter(s);

        counter.record(s, 1);
        
    }

    /**
     * Runs actor1 over every state in ss. It returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop, which the estimator adds into its
     * memory total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            // A positive difference is the number of bytes counted as allocated while actor1 ran
            // over all size entries.
            return (after - before);
        }

       private void evbelix_check_actor1(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

       private void evbelix_check_actor2(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

       private void evbelix_check_actor3(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

   
    /**
     * Used by config.adjustStrideCount to size strides. runWith builds count fresh states and
     * results, runs the three resource-check threads over them, then arbitrates and records each
     * entry. It adds allocated bytes to sink[0] and elapsed nanoseconds to sink[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] sink) {
            long base = System.nanoTime();
            long baseMem = AllocProfileSupport.getAllocatedBytes();

            L1_S2_L1__S1__S2_Test[] states = new L1_S2_L1__S1__S2_Test[count];
            LLLL_Result[] r = new LLLL_Result[count];

            for (int s = 0; s < count; s++) {
                L1_S2_L1__S1__S2_Test t = new L1_S2_L1__S1__S2_Test();
                r[s] = new LLLL_Result();
                states[s] = t;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(states, r, count);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(states, r, count);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(states, r, count);

            actor1.start();
            actor2.start();
            actor3.start();
            
            try {
                actor1.join();
                // sink[0] collects each thread's own allocation figure here, and also the
                // whole-run allocation figure added at the end.
                sink[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            
            try {
                actor2.join();
                sink[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            
            try {
                actor3.join();
                sink[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            
            // Arbitration waits until all three threads have been joined, so every state holds its
            // final values when r3 and r4 are read.
            for (int s = 0; s < count; s++) {
                states[s].arbiter(r[s]);
            }

            for (int s = 0; s < count; s++) {
                counter.record(r[s], 1);
            }

            long baseAfter = System.nanoTime();
            long baseMemAfter = AllocProfileSupport.getAllocatedBytes();

            sink[0] += baseMemAfter - baseMem;
            sink[1] += baseAfter - base;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // Hands a fresh estimator, bound to the given counter, to the config, so outcomes produced
        // during estimation are recorded as well.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // The arrays hold one state and one result per slot across all strides. For example,
        // strideSize 4 and strideCount 3 give 12 entries.
        final int totalSize = strideCount * strideSize;
        L1_S2_L1__S1__S2_Test[] ss = new L1_S2_L1__S1__S2_Test[totalSize];
        LLLL_Result[] rs = new LLLL_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S2_L1__S1__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // initialize publication
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Must be false before the workers start. Workers copy this flag into each replacement
        // WorkerSync, and that is how they learn to stop.
        control.stopping = false;

        // Binding the calling thread is best effort; any exception from tryBind is swallowed.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // OK
            }
        }

        // All three workers share the same ss and rs arrays, and each is given a null sample.
        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<CounterThread<LLLL_Result>>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread a : list) a.start();

        // A config.time of zero or less skips the sleep, and control.stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // we were interrupted? that is fine
            }
        }

        // Workers do not exit at once. They finish the current round, and they leave only after
        // completing a round whose WorkerSync was created while this flag was already true.
        control.stopping = true;

        // The threads are still running when the list is returned. Each thread's internalRun
        // yields its own Counter of recorded outcomes.
        return list;
    }

    // -------------------------------------------------------------------------------------------

    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        /**
         * ss and rs are the arrays shared with the other two workers. sample is always null,
         * because internalRun passes null for it.
         */
        L1_S2_L1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L1__S1__S2_Test sample;

        public  EvbelixThread_actor1(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds. Each round runs actor1 over every stride, then consumes chunk 0. The
         * loop ends after consuming the final chunk of a round whose sync is marked stopping, and
         * it returns the counter holding this thread's recorded outcomes.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int strideSize = config.strideSize;
            final int totalSize = strideSize * config.strideCount;

            final Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                // Worker i binds to localAffinityMap[i]: 0 here, 1 for actor2 and 2 for actor3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WHILE: while (true) {
                // Taken once per round, so every checkpoint and the stopping test in this round
                // refer to the same WorkerSync instance.
                WorkerSync sync = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The target grows by 3 per stride, matching the three parties the WorkerSync
                    // was built with. After the second stride, for example, it is 6.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // we progressed to end, consume the last batch, and reinit if there are more iterations
                if (sync.stopping) {
                    // On the final round, chunk 0 is arbitrated and recorded without being reset,
                    // and the loop is left.
                    L1_S2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, totalSize, 0);
                    break WHILE; // bail out
                } else {
                    // Chunk 0 is recorded and then reset to nulls, so the next round starts from
                    // fresh state. Only the worker whose tryStartUpdate succeeds publishes a new
                    // WorkerSync carrying the current control.stopping, and every worker then
                    // calls postUpdate.
                    L1_S2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, totalSize, 0);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        /**
         * Applies actor1 to entries from inclusive to exclusive, working through local copies of
         * the shared arrays.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2_L1__S1__S2_Test[] s = ss;
            LLLL_Result[] r = rs;
            
            for (int c = from; c < to; c++) {
                L1_S2_L1__S1__S2_Test t = s[c];
                LLLL_Result res = r[c];
                int tr = res.evbelix_trap;
                t.actor1(res);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            sample =  null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        L1_S2_L1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L1__S1__S2_Test sample;

        public  EvbelixThread_actor2(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker, but it calls actor2 and consumes chunk 1.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize;
            final int totalSize = strideSize * config.strideCount;

            final Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WHILE: while (true) {
                WorkerSync sync = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // we progressed to end, consume the last batch, and reinit if there are more iterations
                if (sync.stopping) {
                    L1_S2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, totalSize, 1);
                    break WHILE; // bail out
                } else {
                    L1_S2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, totalSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S2_L1__S1__S2_Test[] s = ss;
            LLLL_Result[] r = rs;
            
            for (int c = from; c < to; c++) {
                // actor2 takes no result argument, so rs is not read in this loop.
                s[c].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            sample =  null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        L1_S2_L1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L1__S1__S2_Test sample;

        public  EvbelixThread_actor3(L1_S2_L1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers, but it calls actor3 and consumes chunk 2.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int strideSize = config.strideSize;
            final int totalSize = strideSize * config.strideCount;

            final Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WHILE: while (true) {
                WorkerSync sync = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // we progressed to end, consume the last batch, and reinit if there are more iterations
                if (sync.stopping) {
                    L1_S2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, totalSize, 2);
                    break WHILE; // bail out
                } else {
                    L1_S2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, totalSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S2_L1__S1__S2_Test[] s = ss;
            LLLL_Result[] r = rs;
            
            for (int c = from; c < to; c++) {
                // actor3 only stores into x2, so the results are left untouched here.
                s[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            sample =  null;
        }
    }


    /**
     * Arbitrates and records entries from index from to index to, without resetting them. For
     * example, totalSize 10 gives chunk 0 = [0,3), chunk 1 = [3,6) and chunk 2 = [6,10). Adjacent
     * bounds coincide, so the three chunks cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2_L1__S1__S2_Test[] s, LLLL_Result[] r, L1_S2_L1__S1__S2_Test sample, int totalSize, int chunkId) {
        int from = (totalSize * chunkId) / 3;
        int to = (totalSize * (chunkId + 1)) / 3;
        for (int c = from; c < to; c++) {
            LLLL_Result res = r[c];
            L1_S2_L1__S1__S2_Test t = s[c];
            // The arbiter fills r3 and r4 from the final field values before the whole result is
            // recorded.
            t.arbiter(res);
            counter.record(res, 1);
        }
    }

    /**
     * Same chunk split as evbelix_ni_consume_final, but after recording it resets x1, x2 and r1 to
     * r4 to null. Recording must come before the result fields are cleared, and the fields must be
     * cleared before the next round's actors run.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2_L1__S1__S2_Test[] s, LLLL_Result[] r, L1_S2_L1__S1__S2_Test sample, int totalSize, int chunkId) {
        int from = (totalSize * chunkId) / 3;
        int to = (totalSize * (chunkId + 1)) / 3;
        for (int c = from; c < to; c++) {
            LLLL_Result res = r[c];
            L1_S2_L1__S1__S2_Test t = s[c];
            t.arbiter(res);
            t.x1 = null;
            t.x2 = null;
            counter.record(res, 1);
            res.r1 = null;
            res.r2 = null;
            res.r3 = null;
            res.r4 = null;
        }
    }
}
