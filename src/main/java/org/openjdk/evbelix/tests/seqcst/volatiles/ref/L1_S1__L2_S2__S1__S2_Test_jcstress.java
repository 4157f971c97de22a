/*
 * Runs a four-actor concurrency test over L1_S1__L2_S2__S1__S2_Test instances and tallies the
 * LLLL_Result outcomes in Counters. sanityCheck first runs the four actor methods once on a single
 * shared instance. It then hands a TestResourceEstimator, whose runWith times a whole pass and
 * measures its allocation, to config.adjustStrideCount. internalRun fills the parallel arrays ss
 * and rs and starts four CounterThreads that sweep every slot stride by stride, meeting at
 * WorkerSync checkpoints. At the end of each round every thread judges and records its own quarter
 * of the slots, and one thread replaces the shared workerSync, which carries the stop flag the
 * threads act on.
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

public final class L1_S1__L2_S2__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by all four worker threads and replaced once per round by a worker whose
     * sync.tryStartUpdate() returns true. Each thread copies it into a local at the start of a
     * round, so the whole round, postUpdate included, uses the same object even after the field
     * changes.
     */
    volatile WorkerSync workerSync;



    public L1_S1__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception from any actor there
     * propagates out before adjustStrideCount is reached.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    

    /**
     * Wraps one call of actor1 on s, passing the shared result r, as a VoidThread, so sanityCheck
     * can join it and read throwable(). purge drops the references afterwards.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor1 wrapper, but calls actor2 with the shared result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor3, which takes no result argument, so r is only held until purge clears it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, LLLL_Result r) {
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
     * Counterpart for actor4, which, like actor3, is called without a result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, LLLL_Result r) {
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
     * All four threads start before any is joined, so the actors may overlap on the one fresh
     * instance t. Exactly one result is recorded, with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S1__L2_S2__S1__S2_Test t = new L1_S1__L2_S2__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, t, r);

        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();

        // Threads are joined in actor order, and the first throwable found is rethrown as is,
        // which skips the arbiter and the record.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();

        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();

        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();

        // arbiter runs only after all four threads have been joined and purged.
        t.arbiter(r);
        counter.record(r, 1);
    }
    


    /**
     * Calls actor1 on every slot from 0 to size-1 in turn, with no barrier against the other
     * actors. It returns the allocation figure that runWith adds to vals[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor1(ss, rs, size);
            

            // The figure is the difference of two getAllocatedBytes readings taken around the
            // actor loop only, so it excludes the array setup done in runWith.
            return (AllocProfileSupport.getAllocatedBytes() - startAllocs);
        }

        private void evbelix_check_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same loop as the actor1 resource thread, calling actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor2(ss, rs, size);
            

            return (AllocProfileSupport.getAllocatedBytes() - startAllocs);
        }

        private void evbelix_check_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Loops actor3 over all slots, so rs is held only for purge to clear.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor3(ss, rs, size);
            

            return (AllocProfileSupport.getAllocatedBytes() - startAllocs);
        }

        private void evbelix_check_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Loops actor4 over all slots, also without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor4(ss, rs, size);
            

            return (AllocProfileSupport.getAllocatedBytes() - startAllocs);
        }

        private void evbelix_check_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one full pass over size slots. vals[0] collects allocated bytes and vals[1] elapsed
     * nanoseconds, and both are added to rather than overwritten, so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] vals) {
            // The baselines are taken before the arrays are built, so the totals include
            // allocating the size test and result objects.
            long startTime = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();

            L1_S1__L2_S2__S1__S2_Test[] ss = new L1_S1__L2_S2__S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__L2_S2__S1__S2_Test t = new L1_S1__L2_S2__S1__S2_Test();
				LLLL_Result r = new LLLL_Result();
                ss[c] = t;
                rs[c] = r;
            }

            // Each of the four threads walks all size slots on its own, so unlike internalRun the
            // actors do not meet at stride checkpoints.
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged.
            // runWith still goes on to the next join and to the arbiter loop.
            try {
                thread1.join();
                vals[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                
            }

            try {
                thread2.join();
                vals[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                
            }

            try {
                thread3.join();
                vals[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                
            }

            try {
                thread4.join();
                vals[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                
            }

            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();

            // vals[0] gets the whole-run allocation difference on top of the four per-thread
            // figures added above. For example, thread figures summing to 100 and a run difference
            // of 500 raise vals[0] by 600.
            vals[0] += endAllocs - startAllocs;
            vals[1] += endTime - startTime;
        }
    }

    /**
     * Any runWith call on this estimator records into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Allocates one test and one result per slot, with totalSize = strideSize * strideCount; for
     * example, 4 strides of 256 give 1024 slots. It returns the four workers while they are still
     * running, not finished counters.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int actors = 4;
        int totalSize = config.strideSize * config.strideCount;

        L1_S1__L2_S2__S1__S2_Test[] ss = new L1_S1__L2_S2__S1__S2_Test[totalSize];
        LLLL_Result[] rs = new LLLL_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S1__L2_S2__S1__S2_Test();
            rs[c] = new LLLL_Result();
        }
        // The first WorkerSync has stopping false, so every worker completes at least one round,
        // with reinit, before it can stop. control.stopping is cleared before any thread starts
        // because the worker that renews workerSync reads it.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        control.stopping = false;
        
        // Binds the calling thread when local affinity is requested. Any exception from tryBind is
        // ignored, and the run continues.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }
        

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(actors);
        
        // All four workers share the same ss and rs arrays; each thread's fixed actorNum decides
        // which quarter of them it judges.
        EvbelixThread_actor1 thread1 = new EvbelixThread_actor1(ss, rs, null);
        threads.add(thread1);
        EvbelixThread_actor2 thread2 = new EvbelixThread_actor2(ss, rs, null);
        threads.add(thread2);
        EvbelixThread_actor3 thread3 = new EvbelixThread_actor3(ss, rs, null);
        threads.add(thread3);
        EvbelixThread_actor4 thread4 = new EvbelixThread_actor4(ss, rs, null);
        threads.add(thread4);
        
        

        for (CounterThread<?> th : threads) {
            th.start();
        }

        // The run window is config.time milliseconds. With a zero or negative time, or an
        // interrupted sleep, stopping is raised at once. Workers see it only through the next
        // WorkerSync built after it is raised, so they finish the current round and one more
        // before returning.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                
            }
        }

        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records this actor's quarter of the slots without resetting them, on the final
     * round. The bounds use integer division: totalSize 10 gives actor 0 slots 0-1, actor 1 2-4,
     * actor 2 5-6 and actor 3 7-9, so the four ranges cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S2__S1__S2_Test s, int totalSize, int actorNum) {
        int from = actorNum * totalSize / 4;
        int to = (actorNum + 1) * totalSize / 4;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
 

    /**
     * Same split as evbelix_ni_consume_final. It also returns each slot to its initial state so
     * the next round starts fresh.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S2__S1__S2_Test s, int totalSize, int actorNum) {
        int from = actorNum * totalSize / 4;
        int to = (actorNum + 1) * totalSize / 4;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            L1_S1__L2_S2__S1__S2_Test s0 = ss[c];
            s0.arbiter(r);
            // The test fields are reset only after this slot's arbiter has run, so the next
            // round's actors start from null.
            s0.x1 = null;
            s0.x2 = null;
            counter.record(r, 1);
            // The result fields are cleared only after counter.record, so the outcome recorded is
            // the one arbiter just left; clearing first would record nulls.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    

    /**
     * Worker for actor1. It is an inner class so it can read config, control and the shared
     * workerSync of the enclosing Runner, and its own Counter holds only the slots its quarter
     * judged.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int actorNum = 0;
            int ssPerStride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            // Binds to this actor's entry in localAffinityMap, index 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[actorNum]);
            }

            // Each round runs actor1 on every slot, one stride at a time, and waits after each
            // stride. The running target grows by 4 per stride, one per actor, so strideCount 3
            // waits for 4, then 8, then 12.
            while (true) {
                WorkerSync sync = workerSync;
                int checkpointTotal = 0;
                for (int c = 0; c < totalSize; c += ssPerStride) {
                    evbelix_stride_actor1(c, c + ssPerStride);
                    sync.awaitCheckpoint(checkpointTotal += 4);
                }
                // The stop decision comes from the sync captured at the start of this round, so
                // all four threads take the same branch. On stop the slots are judged once more
                // and left unreset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorNum);
                    return counter;
                }
                // Otherwise the thread judges and resets its quarter. A thread whose
                // tryStartUpdate returns true installs a fresh WorkerSync that copies the current
                // control.stopping, and every thread calls postUpdate on the old sync.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorNum);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots from through to-1 with the arrays held in locals, passing each slot
         * its own result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L2_S2__S1__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int actorIter = r.evbelix_trap;
                    s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, with actorNum 1, calling actor2 with each slot's
     * result and judging the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int actorNum = 1;
            int ssPerStride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[actorNum]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpointTotal = 0;
                for (int c = 0; c < totalSize; c += ssPerStride) {
                    evbelix_stride_actor2(c, c + ssPerStride);
                    sync.awaitCheckpoint(checkpointTotal += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorNum);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorNum);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L2_S2__S1__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int actorIter = r.evbelix_trap;
                    s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3 with actorNum 2. Its stride loop passes no result, so rs is used here only
     * by the consume methods.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int actorNum = 2;
            int ssPerStride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[actorNum]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpointTotal = 0;
                for (int c = 0; c < totalSize; c += ssPerStride) {
                    evbelix_stride_actor3(c, c + ssPerStride);
                    sync.awaitCheckpoint(checkpointTotal += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorNum);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorNum);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4 with actorNum 3, which owns the last quarter, the one that ends exactly at
     * totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int actorNum = 3;
            int ssPerStride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[actorNum]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpointTotal = 0;
                for (int c = 0; c < totalSize; c += ssPerStride) {
                    evbelix_stride_actor4(c, c + ssPerStride);
                    sync.awaitCheckpoint(checkpointTotal += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorNum);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorNum);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
