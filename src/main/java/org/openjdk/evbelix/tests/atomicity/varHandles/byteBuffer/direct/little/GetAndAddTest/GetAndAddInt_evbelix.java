/*
 * Drives the GetAndAddInt test on two threads and tallies the three-int results. A sanity pass
 * first runs both actors once on one shared instance, then a resource estimator runs the actors
 * over arrays of instances so the config can size the stride count. The main run builds len
 * instances and results, starts one worker per actor and sleeps for the configured time before
 * raising control.stopping. Each worker walks every stride of the shared arrays in rounds, meeting
 * the other worker at checkpoints through the current WorkerSync. At the end of a round each
 * worker arbitrates and records its own half of the arrays, resets it, and one worker builds the
 * next round's sync.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.GetAndAddTest;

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

public final class GetAndAddInt_evbelix extends Runner<III_Result> {
    /**
     * Volatile so the sync built by one worker at the end of a round is visible to the other
     * worker.
     */
    volatile WorkerSync workerSync;

    public GetAndAddInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
         // The API pass runs first, so an actor that throws fails the check before any stride
         // sizing is done.
         evbelix_sanityCheck_API (counter);
         evbelix_sanityCheck_Resource (counter);
    }

    /**
     * Runs actor1 on s; t is only carried so purge can clear it, and the API check passes null for
     * it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndAddInt t;
        GetAndAddInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(GetAndAddInt t, GetAndAddInt s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndAddInt t;
        GetAndAddInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(GetAndAddInt t, GetAndAddInt s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Both threads share one instance and one result, so the two getAndAdd calls race on the same
     * buffer once. Each join comes before its throwable check, so an actor exception is rethrown,
     * and the arbiter runs only after both joins have returned.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        GetAndAddInt s = new GetAndAddInt();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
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
        s.arbiter1(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 on every instance in order and returns the change in the allocation counter
     * around that loop, which runWith adds to its byte total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndAddInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndAddInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1 (GetAndAddInt[] ss, III_Result[] rs, int size) {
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
     * Mirrors the actor1 resource thread, calling actor2 on the same arrays so both actors contend
     * on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndAddInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndAddInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2 (GetAndAddInt[] ss, III_Result[] rs, int size) {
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
     * Measures one run of a given size for the config: tmp[0] accumulates bytes allocated and
     * tmp[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] tmp) {
            long t_start = System.nanoTime();
            long a_start = AllocProfileSupport.getAllocatedBytes();
            GetAndAddInt[] ss = new GetAndAddInt[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                GetAndAddInt s = new GetAndAddInt();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // An interrupted join skips that thread's allocation figure and purge, but the run
            // still goes on to arbitrate and record.
            try {
                t1.join();
                tmp[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do not bother that much
            }
            try {
                t2.join();
                tmp[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do not bother that much
            }
            // The arbiters run after both join attempts, so each reads its buffer once both
            // subtractions are done.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            long t_end = System.nanoTime();
            long a_end = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation of the whole run on this thread, including array and instance
            // setup, on top of the worker figures.
            tmp[0] += (a_end - a_start);
            tmp[1] += (t_end - t_start);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Each instance is used once per round; for example, strideSize 100 and strideCount 5 give
        // 500 instances and 500 results.
        int len = config.strideSize * config.strideCount;
        GetAndAddInt[] ss = new GetAndAddInt[len];
        III_Result[] rs = new III_Result[len];
        for (int c = 0; c < len; c++) {
            ss[c] = new GetAndAddInt();
            rs[c] = new III_Result();
        }
        // The first sync always carries stopping false, so at least one full round and one reinit
        // happen before any stop is seen.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind this thread is ignored; each worker binds itself separately.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<III_Result>> threads =  new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // Setting control.stopping reaches the workers only when the next round's WorkerSync is
        // built. Workers therefore finish that round before they do the final consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do not bother that much
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Final consumption arbitrates and records this worker's half without resetting it, because no
     * later round uses these entries.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt t, int len, int subject) {
        // Each subject owns half of the indices, so the two workers never consume the same entry.
        // With len 500, subject 0 takes 0 to 249 and subject 1 takes 250 to 499. With an odd len
        // such as 5, the halves are 0 to 1 and 2 to 4, so every index is still covered.
        int start = subject * len / 2;
        int end = (subject + 1) * len / 2;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            ss[c].arbiter1(r);
            counter.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<III_Result> counter, GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt t, int len, int subject) {
        int start = subject * len / 2;
        int end = (subject + 1) * len / 2;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            ss[c].arbiter1(r);
            // A new instance gets a new zero-filled buffer, so the next round again starts from 0.
            ss[c] = new GetAndAddInt();
            counter.record(r, 1L);
            // Cleared so a field that is not written in the next round cannot carry over an old
            // value.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Non-static so it can read the runner's config, control and workerSync; internalRun passes
     * null for test.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        GetAndAddInt[] ss;
        III_Result[] rs;
        GetAndAddInt test;

        public EvbelixThread_actor1(GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            int ticks = 0;
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync s = workerSync;
                ticks = 0;
                // ticks rises by 2 per stride, so both workers wait on the same checkpoint number
                // for each stride. For example, 5 strides wait on 2, 4, 6, 8 and 10.
                for (int current = 0; current < len; current += strideSize) {
                    evbelix_stride_actor1(current, current + strideSize);
                    ticks += 2;
                    s.awaitCheckpoint(ticks);
                }
                // stopping is read from the sync of the round just finished, so the last round's
                // results are consumed without reinit and the loop ends.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, len, 0);
                // When tryStartUpdate returns true, this worker builds the next round's sync and
                // copies control.stopping into it. postUpdate follows in either case.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on each instance in the range from start up to end, the same range actor2
         * covers in its own stride, so the two getAndAdd calls race on each buffer.
         */
        private void evbelix_stride_actor1(int start, int end) {
            GetAndAddInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                GetAndAddInt s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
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

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        GetAndAddInt[] ss;
        III_Result[] rs;
        GetAndAddInt test;

        public EvbelixThread_actor2(GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            int ticks = 0;
            if (config.localAffinity) {
                // Binds to the second affinity map entry, keeping this worker apart from actor1's.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                ticks = 0;
                for (int current = 0; current < len; current += strideSize) {
                    evbelix_stride_actor2(current, current + strideSize);
                    ticks += 2;
                    s.awaitCheckpoint(ticks);
                }
                if (s.stopping) {
                    // Subject 1 makes this worker consume the upper half of the arrays, leaving
                    // the lower half to actor1.
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, len, 1);
                // Whichever worker's tryStartUpdate succeeds replaces workerSync; the other only
                // calls postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Same range walk as actor1's stride, applying actor2 to each instance.
         */
        private void evbelix_stride_actor2(int start, int end) {
            GetAndAddInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                GetAndAddInt s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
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

}
