/*
 * Runs two threads against shared arrays of StringTest objects and tallies each resulting
 * ZIL_Result in a Counter. sanityCheck first runs both actors once on a single object, then passes
 * a TestResourceEstimator to config.adjustStrideCount, which times and measures allocation for
 * trial runs of a given size. internalRun fills arrays of strideSize * strideCount pairs, starts
 * one CounterThread per actor, sleeps for config.time milliseconds and then sets control.stopping.
 * Each worker walks the whole array in strides, pausing at checkpoints on the shared WorkerSync.
 * At the end of each pass it records its half of the results.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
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

public final class StringTest_evbelix extends Runner<ZIL_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate. It is volatile so the other
     * worker sees the new instance when it reads the field at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZIL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from a single actor call surfaces before any
        // sized trial runs start.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result object; only actor2 writes into r.
            s.actor1();
        }

        @Override
        public void purge() {
            r = null;
            s = null;
            t = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZIL_Result r) {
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
            r = null;
            s = null;
            t = null;
        }
    }

    /**
     * Both threads share one StringTest and one ZIL_Result, and the t argument is passed as null.
     * The combined outcome is recorded exactly once.
     */
    private void evbelix_sanityCheck_API(Counter<ZIL_Result> counter) throws Throwable {
        StringTest s = new StringTest();
        ZIL_Result r = new ZIL_Result();

        VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, s, r);

        threadActor1.start();
        threadActor2.start();

        // actor1 is joined and its throwable rethrown before actor2 is joined. If actor1 fails,
        // the method exits without waiting for actor2.
        threadActor1.join();
        if (threadActor1.throwable() != null)
            throw threadActor1.throwable();

threadActor1.purge();
        threadActor2.join();
        if (threadActor2.throwable() != null)
            throw threadActor2.throwable();

threadActor2.purge();
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the allocated-bytes difference across the loop, which runWith adds to
            // ret[0].
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Walks all size entries in order, calling actor1 on each. rs is not read here.
         */
        private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            rs = null;
            ss = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            rs = null;
            ss = null;
        }
    }

    /**
     * Lets adjustStrideCount measure the cost of a trial run with a given element count. Each
     * outcome of that run also goes into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZIL_Result> counter;

        public TestResourceEstimator(Counter<ZIL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to ret rather than overwriting it, so repeated calls accumulate. ret[0] gains both
         * workers' allocation figures plus the overall allocation difference. ret[1] gains the
         * elapsed nanoseconds for the whole call. For example, workers reporting 100 and 200 bytes
         * with an overall difference of 1000 add 1300 to ret[0].
         */
        @Override
        public void runWith(int elements, long[] ret) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            StringTest[] ss = new StringTest[elements];
            ZIL_Result[] rs = new ZIL_Result[elements];

            for (int i = 0; i < elements; i++) {
                StringTest t = new StringTest();
                ZIL_Result r = new ZIL_Result();
                ss[i] = t;
                rs[i] = r;
            }

            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, elements);
            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, elements);

            threadActor1.start();
            threadActor2.start();

            // An interrupted join is swallowed. In that case this worker's result is not added and
            // the thread is not purged.
            try {
                threadActor1.join();
                ret[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) { }

            try {
                threadActor2.join();
                ret[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) { }

            // Records every element only after both joins, so each result reflects both actors'
            // calls.
            for (int i = 0; i < elements; i++) {
                counter.record(rs[i], 1);
            }

            long finishTime = System.nanoTime();
            long finishAlloc = AllocProfileSupport.getAllocatedBytes();

            ret[0] += finishAlloc - startAlloc;
            ret[1] += finishTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZIL_Result>> internalRun() {
        // For example, a strideSize of 50 and a strideCount of 4 give 200 object pairs, shared by
        // both workers.
        int elements = config.strideSize * config.strideCount;

        StringTest[] ss = new StringTest[elements];
        ZIL_Result[] rs = new ZIL_Result[elements];
        for (int i = 0; i < elements; i++) {
            StringTest t = new StringTest();
            ZIL_Result r = new ZIL_Result();
            ss[i] = t;
            rs[i] = r;
        }
        StringTest cas = null;

        // Created with two parties and a false first argument before the workers start. The
        // workers read this instance on their first pass.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so a stop request left over from an earlier run does
        // not end this one early.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception ignore) {
                // Did not manage to bind
            }
        }
        ArrayList<CounterThread<ZIL_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ss, rs, cas));
        list.add(new EvbelixThread_actor2(ss, rs, cas));

        for (CounterThread<ZIL_Result> t : list) {
            t.start();
        }

        // The runner sleeps for the configured time while the workers loop. A time of zero or less
        // skips the sleep, so stopping is set right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Returns without joining; the caller receives the running threads in the list.
        control.stopping = true;
        return list;
    }

    /**
     * Splits the array into two halves by integer division, and the halves cover every index with
     * no gap or overlap. With 7 elements, slice 0 records indices 0 to 2 (end 7*1/2 = 3) and slice
     * 1 records indices 3 to 6. Results are left as they are, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<ZIL_Result> counter, StringTest[] ss, ZIL_Result[] rs, StringTest t, int elements, int sliceId) {
        // Records the results of this slice (one half per actor)
        int start = sliceId * elements / 2;
        int end = (sliceId + 1) * elements / 2;
        for (int c = start; c < end; c++) {
            ZIL_Result r = rs[c];
            StringTest cas = ss[c];

            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<ZIL_Result> counter, StringTest[] ss, ZIL_Result[] rs, StringTest t, int elements, int sliceId) {
        // Records and resets the results of this slice (one half per actor)
        int start = sliceId * elements / 2;
        int end = (sliceId + 1) * elements / 2;
        for (int c = start; c < end; c++) {
            ZIL_Result r = rs[c];
            StringTest cas = ss[c];

            // Clears copy on each StringTest in this slice, and resets each result to false, 0 and
            // null after it is counted. This way the next pass starts every object from the same
            // state.
            cas.copy = null;

            counter.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = null;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor1() {
            // Recomputed from config. It must match the array length built in internalRun, or the
            // stride loop would index past the end.
            int elements = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Reads the volatile field once per pass, so every checkpoint in this pass uses
                // the same WorkerSync even if the other worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < elements; c += localStrideSize) {
                    evbelix_stride_actor1(c, c + localStrideSize);
                    // Both workers raise checkpoint by 2 after each stride, so awaitCheckpoint
                    // receives matching values from both sides at each step.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from the WorkerSync of the finished pass. A stop request
                // therefore ends the loop only after a pass that used a WorkerSync built with
                // control.stopping set.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, elements, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, elements, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, passing it
                // the current control.stopping value. Both workers then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Reads the arrays into locals once per stride instead of once per element.
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                StringTest t = ss[c];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            // Clears the references so the finished thread object no longer holds the arrays.
            rs = null;
            ss = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor2() {
            int elements = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to the second entry of localAffinityMap; actor1 uses the first.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < elements; c += localStrideSize) {
                    evbelix_stride_actor2(c, c + localStrideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Uses slice 1, the upper half of the array, so the two workers together
                    // record every element exactly once per pass.
                    evbelix_ni_consume_final(counter, ss, rs, null, elements, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, elements, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                StringTest t = ss[c];
                ZIL_Result r = rs[c];
                int before = r.evbelix_trap;
                // Each element's actor2 call writes into the result at the same index, which the
                // consume methods later record.
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            rs = null;
            ss = null;
            t = null;
        }
    }

}
