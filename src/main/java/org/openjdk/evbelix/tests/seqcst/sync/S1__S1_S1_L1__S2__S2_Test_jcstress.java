/*
 * Runs a four-actor concurrency stress test over S1__S1_S1_L1__S2__S2_Test states and collects
 * III_Result outcomes in Counter objects. sanityCheck first runs every actor once on a single
 * state. It then hands a TestResourceEstimator to the config so stride sizing can use measured
 * allocation and time. internalRun allocates strideSize*strideCount states and results, which four
 * CounterThread workers share; each worker walks all entries stride by stride, meeting the others
 * at WorkerSync checkpoints, then arbitrates and records only its own quarter. Rounds repeat until
 * a stop flag, raised after config.time milliseconds, reaches a freshly built WorkerSync held in
 * the volatile workerSync field.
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

public final class S1__S1_S1_L1__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * One worker replaces this between rounds; it is volatile so the other workers see the new
     * instance when they reload it at the top of their next round.
     */
    volatile WorkerSync workerSync;
    public S1__S1_S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwable from any actor stops
     * sanityCheck before stride sizing begins.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state for the API check; t is stored and cleared, but
     * evbelix_sanityCheck_API always passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        /**
         * Called after the join so this thread object no longer holds the state and result.
         */
        public void purge()  {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, except that actor2 is the one actor handed the shared
     * result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge()  {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor3 once on the shared state.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge()  {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor4 once on the shared state.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge()  {
            t = null;
            s = null;
            r = null;
        }
    }


    /**
     * Runs each actor exactly once, each in its own thread, against one shared state and result,
     * then applies the arbiter and records one observation. Threads are joined in actor order; the
     * first stored throwable found is rethrown, which ends the check before arbiter runs.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        S1__S1_S1_L1__S2__S2_Test s = new S1__S1_S1_L1__S2__S2_Test();
        III_Result r = new III_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable(); t4.purge();

        // arbiter runs only after all four joins, so by the Thread.join happens-before rule it
        // sees every actor's writes.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over all size states in one thread and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        public void purge()  {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor1 resource thread, but passes rs[c] to actor2 for each entry.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge()  {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs actor3 over all size states and returns the allocation delta around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge()  {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs actor4 over all size states and returns the allocation delta around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        public void purge()  {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure a trial of count states: it builds them, runs all four actors in
     * resource-check threads, arbitrates and records each, and adds the costs into blackhole.
     * blackhole[0] gathers allocation deltas and blackhole[1] elapsed nanoseconds, so the array
     * needs at least two slots.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {this.counter = counter;}

        @Override
        public void runWith(int count, long[] blackhole) {
            long start = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // Every state and result is built before any thread starts, so the actor loops time
            // only actor calls.
            S1__S1_S1_L1__S2__S2_Test[] ss = new S1__S1_S1_L1__S2__S2_Test[count];
            III_Result[] rs = new III_Result[count];
            for (int c = 0; c < count; c++) {
                S1__S1_S1_L1__S2__S2_Test s = new S1__S1_S1_L1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's byte count and purge are skipped, and the
            // method still goes on to the arbiter loop.
            try {
                t1.join();
                blackhole[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}

            try {
                t2.join();
                blackhole[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}

            try {
                t3.join();
                blackhole[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}

            try {
                t4.join();
                blackhole[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbitration waits until all joins above have returned, because all four threads
            // write to every state.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1L);
            }

            long nnanos = System.nanoTime();
            long nrbytes = AllocProfileSupport.getAllocatedBytes();

            // blackhole[0] thus gets both the per-thread deltas added above and the total delta
            // for the whole trial, including object construction.
            blackhole[0] += nrbytes - allocStart;
            blackhole[1] += nnanos - start;
        }
    }

    /**
     * The estimator records into the same counter that sanityCheck was given.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One state and one result per slot; for example, strideSize 10 and strideCount 3 give 30
        // slots, which every worker walks as three strides.
        int _totalThreads = config.strideSize * config.strideCount;

        S1__S1_S1_L1__S2__S2_Test[] ss = new S1__S1_S1_L1__S2__S2_Test[_totalThreads];
        III_Result[] rs = new III_Result[_totalThreads];

        for (int c = 0; c < _totalThreads; c++) {
            S1__S1_S1_L1__S2__S2_Test s = new S1__S1_S1_L1__S2__S2_Test();
            ss[c] = s;
            rs[c] = new III_Result();
        }

        // Four parties, one per worker. The first instance always has stopping false, so the first
        // round never ends the run.
        workerSync = new WorkerSync(false,4, config.spinLoopStyle);
        // Reset before any worker starts, so a set flag cannot carry into this run.
        control.stopping = false;

        // Binds the calling thread only; each worker binds itself later to its own slot of
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not need to care, thread would just not be bound
            }
        }

        ArrayList<CounterThread<III_Result>> workers = new ArrayList<CounterThread<III_Result>>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));


        for (CounterThread<III_Result> counter : workers) {
            counter.start();
        }

        // When config.time is zero or below, there is no wait and the flag is raised right after
        // the workers start. They still finish the round in progress and one more, because the
        // flag reaches them only through the next WorkerSync created.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // done waiting, time to stop
            }
        }
        // Workers never read this directly; it is copied into each WorkerSync built between
        // rounds.
        control.stopping = true;

        // The workers are returned without being joined; each one's Counter is the result of its
        // internalRun.
        return workers;
    }


    /**
     * Final settle for one worker. It splits n entries into four contiguous ranges by integer
     * division, then arbitrates and records only the range for onEachIterThreadId, without
     * resetting anything, since no round follows. For n = 30 the ranges are [0,7), [7,15), [15,22)
     * and [22,30); each id's end is the next id's start, so every entry is handled exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L1__S2__S2_Test sample, int n, int onEachIterThreadId) {
        int s = (onEachIterThreadId  + 0) * n / 4;
        int e = (onEachIterThreadId  + 1) * n / 4;
        for (int c  = s; c < e; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }
    /**
     * Between rounds: arbitrates and records each entry of this worker's range, then sets the
     * state's x1 and x2 and the result's r1, r2 and r3 back to zero for the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L1__S2__S2_Test sample, int n, int onEachIterThreadId) {
        // Same split as evbelix_ni_consume_final, so each worker reads and resets only its own
        // quarter of the state and result arrays.
        int s = (onEachIterThreadId  + 0) * n / 4;
        int e = (onEachIterThreadId  + 1) * n / 4;
        for (int c  = s; c < e; c++) {
            III_Result r = rs[c];
            S1__S1_S1_L1__S2__S2_Test so = ss[c];
            so.arbiter(r);
            so.x1 = 0;
            so.x2 = 0;
            // Recording must come before the result fields are zeroed; in the other order the
            // counter would read zeros.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }


    /**
     * Worker for actor1; the other three workers follow the same round structure, with their own
     * actor, affinity slot and quarter index.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test sample;


        public EvbelixThread_actor1(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L1__S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the while loop is one round: run actor1 on every stride, waiting at a
         * checkpoint after each one, then settle this worker's quarter. The stop decision comes
         * from the WorkerSync used for the whole round, so all four workers agree on whether it is
         * the last round.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int _totalThreads = config.strideSize * config.strideCount;
            int _strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();


            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to this worker; actor2 to actor4 use slots 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so that every checkpoint of a round uses one instance, even
                // after another worker has replaced the field.
                WorkerSync workerSync = S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int workerSyncModulo = 0;

                for (int s = 0; s < _totalThreads; s += _strideSize) {
                    evbelix_stride_actor1(s, s + _strideSize);
                    // The checkpoint target grows by 4 per stride, one per worker; with three
                    // strides the targets are 4, 8 and 12.
                    workerSyncModulo+=4;
                    workerSync.awaitCheckpoint(workerSyncModulo);
                }

                if (workerSync.stopping) {
                    // Quarter index 0 matches this worker; the other workers pass 1, 2 and 3, so
                    // together the four calls cover all entries.
                    evbelix_ni_consume_final(counter, ss, rs, null, _totalThreads, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, _totalThreads, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                // carrying the current control.stopping. Every worker, winner or not, then calls
                // postUpdate on the old instance before looping.
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping,4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Runs actor1 on entries s inclusive to e exclusive, using local copies of the array
         * fields.
         */
        private void evbelix_stride_actor1(int s, int e) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Releases the shared arrays once the worker is done with them.
         */
        public void purge()  {
            ss = null;
            rs = null;
            sample = null;

        }
    }

    /**
     * Worker for actor2, bound to affinity slot 1 and settling quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test sample;


        public EvbelixThread_actor2(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L1__S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int _totalThreads = config.strideSize * config.strideCount;
            int _strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();


            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int workerSyncModulo = 0;

                // Same stride walk and checkpoint targets as the actor1 worker, so all four
                // workers reach each checkpoint after the same stride.
                for (int s = 0; s < _totalThreads; s += _strideSize) {
                    evbelix_stride_actor2(s, s + _strideSize);
                    workerSyncModulo+=4;
                    workerSync.awaitCheckpoint(workerSyncModulo);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, _totalThreads, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, _totalThreads, 1);
                // Only one worker installs the next WorkerSync; whichever worker it is, the
                // stopping value copied comes from the same control field.
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping,4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Unlike the other strides, this one hands each entry's result to actor2.
         */
        private void evbelix_stride_actor2(int s, int e) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                S1__S1_S1_L1__S2__S2_Test state = ss[c];
                III_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                state.actor2(r);
            }
        }

        public void purge()  {
            ss = null;
            rs = null;
            sample = null;

        }
    }

    /**
     * Worker for actor3, bound to affinity slot 2 and settling quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test sample;


        public EvbelixThread_actor3(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L1__S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int _totalThreads = config.strideSize * config.strideCount;
            int _strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();


            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int workerSyncModulo = 0;

                for (int s = 0; s < _totalThreads; s += _strideSize) {
                    evbelix_stride_actor3(s, s + _strideSize);
                    workerSyncModulo+=4;
                    workerSync.awaitCheckpoint(workerSyncModulo);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, _totalThreads, 2);
                    return counter;
                }

                // Settles quarter 2, for example entries [15,22) when there are 30.
                evbelix_consume_reinit(counter, ss, rs, null, _totalThreads, 2);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping,4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Runs actor3 on entries s inclusive to e exclusive.
         */
        private void evbelix_stride_actor3(int s, int e) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                ss[c].actor3();
            }
        }

        public void purge()  {
            ss = null;
            rs = null;
            sample = null;

        }
    }

    /**
     * Worker for actor4, bound to affinity slot 3 and settling the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test sample;


        public EvbelixThread_actor4(S1__S1_S1_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L1__S2__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int _totalThreads = config.strideSize * config.strideCount;
            int _strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();


            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int workerSyncModulo = 0;

                for (int s = 0; s < _totalThreads; s += _strideSize) {
                    evbelix_stride_actor4(s, s + _strideSize);
                    workerSyncModulo+=4;
                    workerSync.awaitCheckpoint(workerSyncModulo);
                }

                if (workerSync.stopping) {
                    // Quarter 3 ends at n itself, because (3 + 1) * n / 4 equals n, so the last
                    // entries are never skipped.
                    evbelix_ni_consume_final(counter, ss, rs, null, _totalThreads, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, _totalThreads, 3);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping,4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Runs actor4 on entries s inclusive to e exclusive.
         */
        private void evbelix_stride_actor4(int s, int e) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Releases the shared arrays once the worker is done with them.
         */
        public void purge()  {
            ss = null;
            rs = null;
            sample = null;

        }
    }


}
