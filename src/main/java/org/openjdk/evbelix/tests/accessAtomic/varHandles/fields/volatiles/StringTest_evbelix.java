/*
 * Runs a two-actor concurrency test on StringTest instances in three steps. sanityCheck first runs
 * actor1 and actor2 once each, on separate threads against one shared instance, and throws any
 * failure. It then hands a resource estimator to config.adjustStrideCount, and that estimator
 * records its results into the same counter. internalRun allocates the instance and result arrays,
 * starts two CounterThreads that share a volatile WorkerSync, sleeps for config.time milliseconds
 * and then raises control.stopping. Each worker runs its actor stride by stride, tallies and
 * resets its half of the results, and swaps in a fresh WorkerSync until a round's sync reports
 * stopping.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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

public final class StringTest_evbelix extends Runner<L_Result> {

    /**
     * Both workers read this at the start of every round. Whichever worker wins tryStartUpdate
     * replaces it, and volatile makes the new instance visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> counter) throws Throwable {
        // The API check runs first, so an exception from either actor ends the check before any
        // resource estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        StringTest t;
        StringTest s;
        L_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, L_Result r) {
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

        StringTest t;
        StringTest s;
        L_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, L_Result r) {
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

    private  void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable  {
        StringTest s = new StringTest();
        L_Result r = new L_Result();

        // Both threads get the same s and r, so the actors touch one instance concurrently, just
        // as they do in the measured run.
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t_actor1.start();
        t_actor2.start();

        // actor1 is joined first, so its exception is thrown before actor2 is even joined.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();

        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();

        // This single result is recorded once, into the same counter that the resource runs later
        // fill.
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        StringTest[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The thread returns the allocation difference around its loop, so the caller can add
            // it to the byte total.
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor1(StringTest[] ss, L_Result[] rs, int size) {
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

        StringTest[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor2(StringTest[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // actor2 writes into rs[i], while actor1 only receives the instance.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<L_Result> counter;

        public TestResourceEstimator(Counter<L_Result> counter) {
            this.counter = counter;
        }

        /**
         * sink[0] accumulates byte counts and sink[1] accumulates nanoseconds. Each call adds to
         * both, so repeated calls sum.
         */
        @Override
        public void runWith(int size, long[] sink) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            StringTest[] ss = new StringTest[size];
            L_Result[] rs = new L_Result[size];
            for (int i = 0; i < size; i++) {
                StringTest s = new StringTest();
                rs[i] = new L_Result();
                ss[i] = s;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t_actor1.start();
            t_actor2.start();

            // If the join is interrupted, that thread's bytes are not added and it is not purged.
            try {
                t_actor1.join();
                sink[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t_actor2.join();
                sink[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
            }

            // Recording waits until both joins are done, so each rs[i] holds the value actor2
            // wrote.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // sink[0] receives three additions: each thread's loop delta plus the delta over the
            // whole call, which includes building the arrays.
            sink[0] += endBytes - startBytes;
            sink[1] += end - start;
        }
    };

    private  void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable  {
        // The estimator is bound to this counter, so every run it makes is tallied with the API
        // check's result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {
        // With strideSize 4 and strideCount 3, there are 12 instance and result pairs.
        int size = config.strideSize * config.strideCount;

        StringTest[] ss = new StringTest[size];
        L_Result[] rs = new L_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new StringTest();
            rs[i] = new L_Result();
        }

        // The first round's sync starts not stopping and is shared by two workers. Later syncs are
        // built from control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // This is reset before the threads start, so a true left over from an earlier run is not
        // carried into the first replacement sync.
        control.stopping = false;

        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<L_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<L_Result> t : threads) {
            t.start();
        }

        // When time is zero or less, stopping is raised at once. The first sync was still created
        // not stopping, so each worker finishes at least two rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Only syncs built after this point carry stopping, so workers finish their current round.
        // The threads are returned without being joined.
        control.stopping = true;

        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest t, int size, int tid) {
        // The worker with tid 0 takes [0, size/2) and tid 1 takes [size/2, size). With size 7, tid
        // 0 takes 0..2 and tid 1 takes 3..6, so every index is covered exactly once.
        int startOff = tid * size / 2;
        int endOff = (tid + 1) * size / 2;
        for (int i = startOff; i < endOff; i++) {
            L_Result v = rs[i];
            StringTest s = ss[i];
            counter.record(v, 1);
        }
    }

    /**
     * The final pass above only tallies, while this one also clears state for the next round.
     */
    public static void evbelix_consume_reinit(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest t, int size, int tid) {
        int startOff = tid * size / 2;
        int endOff = (tid + 1) * size / 2;
        for (int i = startOff; i < endOff; i++) {
            L_Result v = rs[i];
            StringTest s = ss[i];
            // Recording happens before r1 is cleared, so the tally sees the actor's value, and the
            // next round starts from null fields.
            s.x = null;
            counter.record(v, 1);
            v.r1 = null;
        }
    }

/* ============================= THREAD CONTROL ================================ */

    public class EvbelixThread_actor1 extends CounterThread<L_Result> {
        StringTest[] ss;
        L_Result[] rs;
        StringTest test;

        public EvbelixThread_actor1(StringTest[] ss, L_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private  Counter<L_Result> evbelix_iteration_actor1()  {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<L_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 binds to map entry 0, and worker 1 below binds to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so a replacement published mid-round does not
                // change which sync this round waits on.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
// The checkpoint grows by 2 per stride, for example 2, 4, 6 when strideCount is 3. Both workers
// pass the same values to the shared sync.
checkpoint += 2; sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from this round's sync, not directly from
                // control.stopping.
                if (sync.stopping) {
                    StringTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // Tid 0 limits this worker to the first half of the results, and worker 1 handles
                // the second half.
                StringTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
// Only the worker for which tryStartUpdate returns true publishes a new sync. Both workers call
// postUpdate on the old one.
if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Here size is the exclusive end index of the stride, not a length.
         */
        private  void evbelix_stride_actor1(int c, int size)  {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            for (int c1 = c; c1 < size; c1++) {
                StringTest s = ss[c1];
                s.actor1();
            }
        }

        /**
         * This drops the array references so they are no longer reachable through the thread
         * object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<L_Result> {
        StringTest[] ss;
        L_Result[] rs;
        StringTest test;

        public EvbelixThread_actor2(StringTest[] ss, L_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private  Counter<L_Result> evbelix_iteration_actor2()  {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<L_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // This matches worker 1's loop, but it reads affinity entry 1 and consumes with
                // tid 1.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
checkpoint += 2; sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // With tid 1, this worker records only the second half of the results.
                    StringTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                StringTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private  void evbelix_stride_actor2(int c, int size)  {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            for (int c1 = c; c1 < size; c1++) {
                StringTest s = ss[c1];
                // actor2 fills the result at the same index as its instance.
                L_Result v = rs[c1];
int evbelix_trap = v.evbelix_trap;
                s.actor2(v);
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
