/*
 * Runs a four-thread stress harness over arrays of S1__S1_L1__S1_S2__S2_Test objects. Each worker
 * thread calls its own actor method on every element, stride by stride, and meets the other
 * workers at a shared WorkerSync checkpoint after each stride. Each worker then scores its quarter
 * of the elements through arbiter and records the III_Result values in its own Counter. Before the
 * real run, sanityCheck runs all four actors once on a single object, then lets the config size
 * the stride count through an estimator that measures allocation and time. internalRun allocates
 * the arrays, starts the workers, sleeps for the configured time and sets control.stopping; a
 * later WorkerSync copies that flag, and each worker then does a final scoring pass and returns
 * its counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class S1__S1_L1__S1_S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers and replaced once per round by whichever worker wins
     * tryStartUpdate; volatile so each worker sees the new instance when it reads the field at the
     * start of the next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-object API check runs first, so a throwable from any actor surfaces before any
     * resource estimation is attempted.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared object s; purge drops all three references so the objects can
     * be collected after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }
    
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor2 is the only actor that receives the result object, so this thread passes r into the
     * call.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, III_Result r) {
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
     * Runs actor3 once on the shared object; like actor1 and actor4 it does not touch the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, III_Result r) {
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
     * Starts all four actors on one fresh object and one result, then joins them in order 1 to 4
     * and rethrows the throwable of the first actor that has one. The arbiter runs only after all
     * four joins complete without a throwable, and the single result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L1__S1_S2__S2_Test t = new S1__S1_L1__S1_S2__S2_Test();
        final III_Result r = new III_Result();
        // The first argument is null; each check thread runs its actor on the object passed
        // second.
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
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
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();
        // The arbiter runs after every join, so the Java memory model guarantees it sees every
        // write the actors made.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes allocated meanwhile, as the
     * difference of two AllocProfileSupport readings; readings of 1000 and 1480 give 480.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - a);
        }

        private void evbelix_check_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 check, but passes rs[i] to actor2, so both arrays must hold at least size
     * entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - a);
        }

        private void evbelix_check_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor3 over the first size elements and returns the bytes allocated meanwhile, measured
     * the same way as for actor1.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - a);
        }

        private void evbelix_check_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Runs actor4 over the first size elements and returns the bytes allocated meanwhile, measured
     * the same way as for actor1.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - a);
        }

        private void evbelix_check_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Used by the config to size the stride count: each runWith call builds count fresh objects,
     * runs the four resource-check threads over them, scores and records every object, and
     * accumulates bytes into sink[0] and elapsed nanoseconds into sink[1], so sink must hold at
     * least two entries.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] sink) {
            // Both the start time and the start allocation reading are taken before the arrays are
            // built, so the setup cost is included in the totals.
            long timeStart = System.nanoTime();
            long startGc = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L1__S1_S2__S2_Test[] ss = new S1__S1_L1__S1_S2__S2_Test[count];
            III_Result[] rs = new III_Result[count];
            for (int i = 0; i < count; i++) {
                S1__S1_L1__S1_S2__S2_Test t = new S1__S1_L1__S1_S2__S2_Test();
                rs[i] = new III_Result();
                ss[i] = t;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join skips that actor's result and purge, and the method goes on to
            // the next actor.
            try {
                actor1.join();
                sink[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                actor2.join();
                sink[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                actor3.join();
                sink[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                actor4.join();
                sink[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Scoring happens only after all four joins, then every result is recorded with count
            // 1 into the counter the estimator was built with.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(rs[i], 1);
            }
            long timeEnd = System.nanoTime();
            long endGc = AllocProfileSupport.getAllocatedBytes();
            // sink[0] therefore receives each thread's own allocation and then the whole-method
            // allocation delta measured on the calling thread.
            sink[0] += endGc - startGc;
            sink[1] += timeEnd - timeStart;
        }
    }

    /**
     * The estimator records into the same counter given to sanityCheck, so the results of the
     * sizing runs are counted there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total object count, for example strideSize 64 and strideCount 10 give 640 objects, which
        // each worker walks in 10 strides of 64.
        int allocSize = config.strideSize * config.strideCount;
        S1__S1_L1__S1_S2__S2_Test[] ss = new S1__S1_L1__S1_S2__S2_Test[allocSize];
        III_Result[] rs = new III_Result[allocSize];
        for (int i = 0; i < allocSize; i++) {
            S1__S1_L1__S1_S2__S2_Test t = new S1__S1_L1__S1_S2__S2_Test();
            rs[i] = new III_Result();
            ss[i] = t;
        }
        // The first WorkerSync always starts with stopping false and four parties, so every worker
        // completes at least one full round before it can stop.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start, so each WorkerSync created in tryStartUpdate copies
        // false until the sleep below ends.
        control.stopping = false;

        // A failed bind is ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore binding failures
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The last argument is null; workers take their objects and results only from the shared
        // arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }
        // With time zero or negative, stopping is set right away; the workers still finish the
        // first round, because the first WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // The threads are returned still running; they stop only when a WorkerSync created after
        // this point carries true.
        control.stopping = true;
        return threads;
    }

    /**
     * Thread k scores indices from k*N/4 up to (k+1)*N/4, where N is totalStride. For N = 10 the
     * bounds are 0, 2, 5, 7 and 10, so the threads score 2, 3, 2 and 3 elements. Adjacent threads
     * share a bound, so each index is scored exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L1__S1_S2__S2_Test[] t, III_Result[] r, S1__S1_L1__S1_S2__S2_Test sArg, int totalStride, int threadNum) {
        int strideFrom = threadNum * totalStride / 4;
        int strideTo = (threadNum + 1) * totalStride / 4;
        for (int step = strideFrom; step < strideTo; step++) {
            III_Result res = r[step];
            t[step].arbiter(res);
            counter.record(res, 1);
        }
    }

    /**
     * Same four-way split as evbelix_ni_consume_final, but every object is scored and then zeroed
     * so the next round reuses the arrays without reallocating. The arbiter must see the state
     * before x1 and x2 are cleared, and the result must be recorded before r1..r3 are cleared.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L1__S1_S2__S2_Test[] t, III_Result[] r, S1__S1_L1__S1_S2__S2_Test sArg, int totalStride, int threadNum) {
        int strideFrom = threadNum * totalStride / 4;
        int strideTo = (threadNum + 1) * totalStride / 4;
                S1__S1_L1__S1_S2__S2_Test s;
        for (int step = strideFrom; step < strideTo; step++) {
            III_Result res = r[step];
            s = t[step];
            s.arbiter(res);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(res, 1);
            res.r1 = 0;
            res.r2 = 0;
            res.r3 = 0;
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync of the enclosing runner; the four
     * worker classes differ only in their actor call, affinity slot and threadNum.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the loop is one round. The worker reads the current WorkerSync once, runs
         * every stride, and after stride j waits with limit 4*(j+1). With strideCount 3 the limits
         * are 4, 8 and 12.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int allocSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to this worker; slots 1 to 3 belong to actor2
                // to actor4.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncLimit = 0;
                // allocSize is strideSize times strideCount, so the last stride ends exactly at
                // allocSize and no index goes past the arrays.
                for (int i = 0; i < allocSize; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // syncLimit grows by 4 per stride, matching the four parties the WorkerSync
                    // was created with.
                    syncLimit += 4;
                    sync.awaitCheckpoint(syncLimit);
                }

                // The flag is read from the WorkerSync of this round, not from control, so all
                // four workers make the same stop decision for a given round.
                if (sync.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, allocSize, 0);
                    return counter;
                }

        // The quarter is scored and zeroed so the same arrays serve the next round without
        // reallocation.
        evbelix_consume_reinit(counter, ss, rs, null, allocSize, 0);

                // Only the worker whose tryStartUpdate returns true publishes the next WorkerSync,
                // copying control.stopping at that moment. Every worker calls postUpdate, whether
                // or not it won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices from up to, but not including, to; the array fields are copied
         * into locals before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
                S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                for (int id = from; id < to; id++) {
                ss[id].actor1();
            }
        }

        /**
         * Drops the array references once the thread is done so the objects can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, but binds affinity slot 1 and scores quarter 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int allocSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncLimit = 0;
                for (int i = 0; i < allocSize; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    syncLimit += 4;
                    sync.awaitCheckpoint(syncLimit);
                }

                if (sync.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, allocSize, 1);
                    return counter;
                }

        evbelix_consume_reinit(counter, ss, rs, null, allocSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
                S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
                S1__S1_L1__S1_S2__S2_Test s;
                III_Result r;
                III_Result[] rs = this.rs;
                // actor2 is the only actor that gets a result, and it always gets rs[id], the
                // result at the same index as its object.
                for (int id = from; id < to; id++) {
                s = ss[id];
                r = rs[id];
                // read the trap field before calling the actor
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, but binds affinity slot 2 and scores quarter 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int allocSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncLimit = 0;
                for (int i = 0; i < allocSize; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    syncLimit += 4;
                    sync.awaitCheckpoint(syncLimit);
                }

                if (sync.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, allocSize, 2);
                    return counter;
                }

        evbelix_consume_reinit(counter, ss, rs, null, allocSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor3 on indices from up to, but not including, to, without touching the results.
         */
        private void evbelix_stride_actor3(int from, int to) {
                S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                for (int id = from; id < to; id++) {
                ss[id].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1_L1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, but binds affinity slot 3 and scores the last quarter,
         * which ends exactly at allocSize.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int allocSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncLimit = 0;
                for (int i = 0; i < allocSize; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    syncLimit += 4;
                    sync.awaitCheckpoint(syncLimit);
                }

                if (sync.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, allocSize, 3);
                    return counter;
                }

        evbelix_consume_reinit(counter, ss, rs, null, allocSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on indices from up to, but not including, to, without touching the results.
         */
        private void evbelix_stride_actor4(int from, int to) {
                S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                for (int id = from; id < to; id++) {
                ss[id].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
