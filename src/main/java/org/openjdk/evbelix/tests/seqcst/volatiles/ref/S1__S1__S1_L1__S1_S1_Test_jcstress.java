/*
 * Runs a four-actor concurrency test over S1__S1__S1_L1__S1_S1_Test instances and tallies
 * LL_Result outcomes in Counters. sanityCheck first runs each actor once on a single instance,
 * then runs timed and allocation-measured batches through a ResourceEstimator handed to config.
 * The main run starts in internalRun, which fills shared arrays of instances and results and
 * starts four CounterThreads. Each thread applies its own actor across every element, stride by
 * stride, and the threads pace each other through a shared, replaceable WorkerSync. Between rounds
 * each worker arbitrates, records and resets its own quarter of the arrays, and after config.time
 * milliseconds the stopping flag ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * The EvbelixThread_actorN classes are inner, not static, so they read this runner's config,
 * control and workerSync directly; the check classes are static and get all their state through
 * constructor arguments.
 */
public final class S1__S1__S1_L1__S1_S1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Volatile because one worker replaces it between rounds and the other three must read the new
     * object at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance it is given; evbelix_sanityCheck_API passes null for t, and
     * r is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, LL_Result r) {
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
            // Dropping the references after join means the finished thread object no longer keeps
            // the instance and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, LL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor that is handed the result object; the other three take no
            // arguments.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, LL_Result r) {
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
     * All four threads share one instance and one result, and all are started before any is joined
     * so the actors can overlap.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1__S1__S1_L1__S1_S1_Test s = new S1__S1__S1_L1__S1_S1_Test();
        LL_Result r = new LL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        // Threads are joined in order t1 to t4, and the first stored throwable is rethrown at
        // once, so later threads are then neither checked nor purged.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, and join orders every actor's writes before this
        // call.
        s.arbiter(r);
        // Exactly one outcome is recorded, with count 1.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size elements and reports the change in allocated bytes across
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reading the allocation counter just before and after the loop limits the figure to
            // the actor calls.
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Each instance gets the result at the same index, rs[i], which runWith later
                // passes to that instance's arbiter.
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, int size) {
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
     * Estimation runs record their outcomes into the same counter as the main sanity check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int items, long[] results) {
            long time1 = System.nanoTime();
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L1__S1_S1_Test[] ss = new S1__S1__S1_L1__S1_S1_Test[items];
            LL_Result[] rs = new LL_Result[items];
            for (int i = 0; i < items; i++) {
                S1__S1__S1_L1__S1_S1_Test s = new S1__S1__S1_L1__S1_S1_Test();
                LL_Result r = new LL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, items);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, items);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, items);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, items);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e0) {
                // does not happen, ignore
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e0) {
                // does not happen, ignore
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e0) {
                // does not happen, ignore
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e0) {
                // does not happen, ignore
            }
            // Arbitration waits for all four joins, so every element has been touched by all four
            // actors first.
            for (int i = 0; i < items; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < items; i++) {
                // Each element is recorded once, after all of them have been arbitrated.
                counter.record(rs[i], 1);
            }
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            long time2 = System.nanoTime();
            // mem2 minus mem1 covers this thread's own allocations, including both arrays and the
            // setup loop, on top of the workers' figures added above.
            results[0] += (mem2 - mem1);
            results[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // The estimator goes to config.adjustStrideCount, and each runWith call it makes also
        // records its outcomes into counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        int actors = 4;
        // One element per stride slot: strideSize 5 and strideCount 3 give 15 instances, walked in
        // strides 0 to 4, 5 to 9 and 10 to 14.
        int arraySize = config.strideSize * config.strideCount;
        S1__S1__S1_L1__S1_S1_Test[] ss = new S1__S1__S1_L1__S1_S1_Test[arraySize];
        LL_Result[] rs = new LL_Result[arraySize];
        for (int c = 0; c < arraySize; c++) {
            ss[c] = new S1__S1__S1_L1__S1_S1_Test();
            rs[c] = new LL_Result();
        }
        // The first WorkerSync always carries stopping false, so at least one full round runs
        // before the stop flag can reach a round's sync.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        // Cleared before the threads start because workers copy control.stopping into each
        // replacement WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignored
            }
        }
        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(actors);
        // The third constructor argument is null for every worker; only ss and rs are used.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With config.time at zero or below there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read this flag directly; it reaches them only through the next WorkerSync
        // a worker builds in its tryStartUpdate branch.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the arrays into four contiguous chunks; callers pass arraySize as actors and their
     * worker index 0 to 3 as id. With arraySize 10 the chunks are 0 to 1, 2 to 4, 5 to 6 and 7 to
     * 9, since 10*id/4 gives 0, 2, 5, 7 and 10, covering every index once.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_L1__S1_S1_Test _dummy, int actors, int id) {
        int chunkStride = (actors * id / 4);
        int chunkSize = (actors * (id + 1) / 4) - chunkStride;
        int _index = chunkStride;
        while (_index < chunkStride + chunkSize) {
            LL_Result r = rs[_index];
            // Unlike evbelix_consume_reinit, nothing is cleared here because no further round
            // follows.
            ss[_index].arbiter(r);
            counter.record(r, 1);
            _index += 1;
        }
    }

    /**
     * Same split as evbelix_ni_consume_final. It also clears each instance and result for the
     * next round.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_L1__S1_S1_Test _dummy, int actors, int id) {
        int chunkStride = (actors * id / 4);
        int chunkSize = (actors * (id + 1) / 4) - chunkStride;
        int _index = chunkStride;
        while (_index < chunkStride + chunkSize) {
            LL_Result r = rs[_index];
            S1__S1__S1_L1__S1_S1_Test s = ss[_index];
            // arbiter runs before s.x1 is set to null, and record runs before r.r1 and r.r2 are
            // set to null, so the outcome recorded is the one this round produced.
            s.arbiter(r);
            s.x1 = null;
            counter.record(r, 1);
                        r.r1 = null;
                        r.r2 = null;
                    _index += 1;
        }
    }

    /**
     * Runs actor1 on every element in rounds and returns its own Counter of the outcomes from its
     * quarter of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;

        public EvbelixThread_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One round runs every stride of the shared array, then arbitrates and resets this
         * worker's quarter. It repeats until a round's WorkerSync carries stopping. The round in
         * progress when stopping appears is still run to the end, and its results go through
         * evbelix_ni_consume_final.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int actors = 4;
            int arraySize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Each worker binds to its own slot in localAffinityMap: index 0 here, 1 to 3 in
                // the other workers.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride in the round uses the same sync even if
                // another worker has already installed a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < arraySize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The value passed grows by the actor count per stride, so with three strides
                    // the calls are 4, 8 and 12, the same sequence in all four workers.
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when the sync is built, so all workers holding the same sync
                // leave in the same round.
                if (sync.stopping) {
                    break;
                }
                // Index 0 selects the first quarter; the four workers together arbitrate and reset
                // every element exactly once per round.
                S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, arraySize, 0);
                // Only a worker for which tryStartUpdate returns true installs the replacement,
                // which copies control.stopping as it is now.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the new sync.
                sync.postUpdate();

            }
            // The last round's results are arbitrated and recorded without being cleared.
            S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, arraySize, 0);
            return counter;
        }

        /**
         * Applies actor1 to the instances in the range from inclusive to exclusive; the caller
         * always passes a whole stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_S1_Test s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, but it runs actor2, binds to
     * localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;

        public EvbelixThread_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int actors = 4;
            int arraySize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < arraySize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Index 1 selects the second quarter of the arrays.
                S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, arraySize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, arraySize, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_S1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, but it runs actor3 with each element's result,
     * binds to localAffinityMap[2] and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;

        public EvbelixThread_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            int actors = 4;
            int arraySize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < arraySize; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Index 2 selects the third quarter of the arrays.
                S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, arraySize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, arraySize, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_S1_Test s = ss[c];
                // The result is paired with the instance by index, and the same rs[c] is passed to
                // that instance's arbiter during consumption.
                LL_Result r = rs[c];
                // touch the result object before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, but it runs actor4, binds to
     * localAffinityMap[3] and consumes the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;

        public EvbelixThread_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            int actors = 4;
            int arraySize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < arraySize; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Index 3 selects the last quarter, which ends exactly at arraySize.
                S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, arraySize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            // The final consume uses the same quarter as the per-round consume, so this worker's
            // counter holds only its own elements.
            S1__S1__S1_L1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, arraySize, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_S1_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
