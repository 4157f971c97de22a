/*
 * Drives CharTest's two actors against each other and tallies the CC_Result outcomes. sanityCheck
 * first runs both actors once on a single shared state, then lets config.adjustStrideCount try
 * batch sizes through a TestResourceEstimator that sums allocation and elapsed time. internalRun
 * fills strideSize * strideCount state/result pairs, starts one worker per actor, sleeps
 * config.time milliseconds and sets control.stopping. The workers sweep the arrays in strides and
 * meet on a shared WorkerSync after each stride. Between sweeps each worker records and resets its
 * own half of the results, and one of them installs a fresh WorkerSync that carries the stop flag.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.big.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.CC_Result;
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

public final class CharTest_evbelix extends Runner<CC_Result> {

    /**
     * Both workers share this and it is replaced between sweeps, so it is volatile; each worker
     * reads it once at the start of a sweep and keeps that instance for the whole sweep.
     */
    volatile WorkerSync workerSync;

    public CharTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<CC_Result> counter) throws Throwable {
        // The checks run in order, so any throwable from an actor in the API run propagates out of
        // sanityCheck before the resource run begins.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s for the API check; purge drops the references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CharTest t;
        CharTest s;
        CC_Result r;

        public EvbelixThread_APICheck_actor1(CharTest t, CharTest s, CC_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CharTest t;
        CharTest s;
        CC_Result r;

        public EvbelixThread_APICheck_actor2(CharTest t, CharTest s, CC_Result r) {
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
     * Both threads share one CharTest and one CC_Result, so this single run records whichever
     * interleaving happened. t1 is joined and its throwable rethrown before t2 is joined, so if
     * both actors fail, only actor1's throwable is thrown.
     */
    private void evbelix_sanityCheck_API(Counter<CC_Result> counter) throws Throwable {
        CharTest test = new CharTest();
        CC_Result result = new CC_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first ssSize states in one loop and returns how much
     * AllocProfileSupport.getAllocatedBytes() rose across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CharTest[] ss;
        CC_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor1(CharTest[] ss, CC_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, ssSize);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(CharTest[] ss, CC_Result[] rs, int ssSize) {
            for (int c = 0; c < ssSize; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor2 over the first ssSize states, each call writing into its own rs[c], and returns
     * the allocation delta measured around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CharTest[] ss;
        CC_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor2(CharTest[] ss, CC_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, ssSize);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(CharTest[] ss, CC_Result[] rs, int ssSize) {
            for (int c = 0; c < ssSize; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Gives config.adjustStrideCount a way to time a batch. runWith builds times fresh pairs and
     * runs both actors over them in two threads with no stride barrier. It records every result
     * into counter and adds two things to identity[0]: the two threads' allocation deltas and the
     * allocation of the whole call. It adds the elapsed nanoseconds to identity[1]. For example,
     * times = 3 builds three pairs and records three results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<CC_Result> counter;

        public TestResourceEstimator(Counter<CC_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int times, long[] identity) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            CharTest[] ss = new CharTest[times];
            CC_Result[] rs = new CC_Result[times];
            for (int c = 0; c < times; c++) {
                CharTest s = new CharTest();
                CC_Result r = new CC_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, times);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, times);
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's allocation is not added to identity[0] and
            // the thread is not purged; all results are still recorded below.
            try {
                t1.join();
                identity[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // Interruption is ignored
            }
            try {
                t2.join();
                identity[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // Interruption is ignored
            }
            for (int c = 0; c < times; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            identity[0] += (endMem - startMem);
            identity[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<CC_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<CC_Result>> internalRun() {
        // The array size is strideSize * strideCount, e.g. 4 * 3 = 12 pairs, so every stride the
        // workers take ends exactly at numElems.
        int numElems = config.strideSize * config.strideCount;
        CharTest[] ss = new CharTest[numElems];
        CC_Result[] rs = new CC_Result[numElems];
        for (int c = 0; c < numElems; c++) {
            ss[c] = new CharTest();
            rs[c] = new CC_Result();
        }
        // The first WorkerSync has stopping false for two workers. control.stopping is cleared
        // before the workers start because each later WorkerSync copies it.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                /* Swallow any exception from AffinitySupport.tryBind() */
            }
        }
        ArrayList<CounterThread<CC_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With time 0 or less, stopping is set at once; the workers still finish one sweep, build
        // a WorkerSync carrying the stop, and end after the following sweep.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                /* Swallow the interruption of the sleep */
            }
        }
        // Setting control.stopping does not halt the workers directly: the next WorkerSync built
        // at a sweep end copies it, and the sweep using that sync ends the loop. The threads are
        // returned for the caller to collect.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the arrays between the two consumers by integer division. For numElems = 7, consumer
     * 0 takes indices 0 to 2 and consumer 1 takes 3 to 6, so every index is counted once. Used
     * after the last sweep, it records results without resetting them.
     */
    public static void evbelix_ni_consume_final(Counter<CC_Result> counter, CharTest[] ss, CC_Result[] rs, CharTest s, int numElems, int consumerNum) {
        int begin = consumerNum * numElems / 2;
        int end = (consumerNum + 1) * numElems / 2;
        for (int c = begin; c < end; c++) {
            CC_Result r = rs[c];
            CharTest t = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split as evbelix_ni_consume_final. After recording each result, it replaces
     * the state with a new CharTest, whose freshly allocated buffer is zeroed, and sets r1 and r2
     * back to char 0. The next sweep therefore starts from defaults rather than the 'A' left by
     * the last write.
     */
    public static void evbelix_consume_reinit(Counter<CC_Result> counter, CharTest[] ss, CC_Result[] rs, CharTest s, int numElems, int consumerNum) {
        int begin = consumerNum * numElems / 2;
        int end = (consumerNum + 1) * numElems / 2;
        for (int c = begin; c < end; c++) {
            CC_Result r = rs[c];
            CharTest t = ss[c];
            ss[c] = new CharTest();
            {
                counter.record(r, 1);
                r.r1 = (char) 0;
                r.r2 = (char) 0;
            }
        }
    }

    /**
     * This is a non-static inner class, so it reads the runner's config, control and workerSync
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<CC_Result> {
        CharTest[] ss;
        CC_Result[] rs;
        CharTest test;

        public EvbelixThread_actor1(CharTest[] ss, CC_Result[] rs, CharTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each sweep calls actor1 on every element one stride at a time, then calls
         * sync.awaitCheckpoint with a value that grows by 2, the worker count given to WorkerSync,
         * per stride. With strideSize 4 and strideCount 3 the checkpoints are 2, 4 and 6, matching
         * actor2's worker stride for stride.
         */
        private Counter<CC_Result> evbelix_iteration_actor1() {
            int numElems = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int begin;
            int end;
            int checkpoint;
            WorkerSync sync;
            Counter<CC_Result> counter;
            counter = new Counter<CC_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                sync = workerSync;
                checkpoint = 0;
                for (begin = 0; begin < numElems; begin += stride) {
                    end = begin + stride;
                    evbelix_stride_actor1(begin, end);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop check uses this sweep's own sync, so the loop only ends after a
                // complete sweep, whose results evbelix_ni_consume_final then records.
                if (sync.stopping) {
                    break;
                }
                // This worker consumes only the lower half (consumerNum 0); actor2's worker takes
                // the upper half.
                evbelix_consume_reinit(counter, ss, rs, test, numElems, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping into it; both workers call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, numElems, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int begin, int end) {
            CharTest[] ss = this.ss;
            CC_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<CC_Result> {
        CharTest[] ss;
        CC_Result[] rs;
        CharTest test;

        public EvbelixThread_actor2(CharTest[] ss, CC_Result[] rs, CharTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop with affinity slot 1 and consumer half 1; the checkpoints must
         * advance identically in both loops for the shared WorkerSync to pair them.
         */
        private Counter<CC_Result> evbelix_iteration_actor2() {
            int numElems = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int begin;
            int end;
            int checkpoint;
            WorkerSync sync;
            Counter<CC_Result> counter;
            counter = new Counter<CC_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                checkpoint = 0;
                for (begin = 0; begin < numElems; begin += stride) {
                    end = begin + stride;
                    evbelix_stride_actor2(begin, end);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, numElems, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, numElems, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int begin, int end) {
            CharTest[] ss = this.ss;
            CC_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                CharTest s = ss[c];
                CC_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
