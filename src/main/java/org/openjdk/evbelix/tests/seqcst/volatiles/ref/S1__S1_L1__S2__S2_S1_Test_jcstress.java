/*
 * Runs a four-actor concurrency test of S1__S1_L1__S2__S2_S1_Test and counts the LLL_Result
 * outcomes it sees. sanityCheck first runs every actor once on one shared instance, then hands a
 * TestResourceEstimator to the config, which can call runWith to measure allocated bytes and
 * elapsed time for a given batch size. internalRun allocates stride = strideSize * strideCount
 * paired instances and results, then starts four CounterThreads. Each thread runs its actor over
 * every instance chunk by chunk, meeting at WorkerSync checkpoints. After a round, each thread
 * arbitrates, records and resets only its own quarter of the arrays. One thread then installs a
 * fresh shared workerSync, and setting control.stopping after config.time milliseconds ends the
 * rounds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class S1__S1_L1__S2__S2_S1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Volatile because a worker thread replaces it between rounds and the other workers must see
     * the new object; each worker reads it only once per round, into a local.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1__S2__S2_S1_Test_jcstress(ForkedTestConfig config)
    {
        super(config);
    }

    /**
     * The API check runs first and rethrows the first actor failure it meets, so the resource
     * sizing step runs only after every actor has completed once without error.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable
    {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // Check actor1 on a single S1__S1_L1__S2__S2_S1_Test instance
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Only s is read in internalRun; purge nulls all three references once the thread has been
         * joined.
         */
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 gets no result object; in this harness only actor2 and the arbiter receive r.
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    // Check actor2 on a single S1__S1_L1__S2__S2_S1_Test instance
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // All four API-check threads share this s and r, so actor2 writes into the same result
            // that arbiter later completes.
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    // Check actor3 on a single S1__S1_L1__S2__S2_S1_Test instance
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs on the same shared instance as the other three API-check threads.
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    // Check actor4 on a single S1__S1_L1__S2__S2_S1_Test instance
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Last of the four actors; it also works on the shared instance s.
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    // Sanity check the test code by running every actor once on a single instance
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable
    {
        // One instance and one result are shared by all four threads, so the actors really
        // interact, but there is no start barrier and the interleaving is whatever thread startup
        // happens to produce.
        S1__S1_L1__S2__S2_S1_Test s = new S1__S1_L1__S2__S2_S1_Test();
        LLL_Result r = new LLL_Result();
        VoidThread evbelix_thread_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread evbelix_thread_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread evbelix_thread_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread evbelix_thread_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join so their actor calls can overlap.
        evbelix_thread_actor1.start();
        evbelix_thread_actor2.start();
        evbelix_thread_actor3.start();
        evbelix_thread_actor4.start();
        // Joins go in actor order, and a failure is rethrown as soon as it is seen, so the
        // reported error is the first failing actor in that order, not the first to fail in time.
        evbelix_thread_actor1.join();
        if (evbelix_thread_actor1.throwable() != null) {
            throw evbelix_thread_actor1.throwable();
        }
        evbelix_thread_actor1.purge();
        evbelix_thread_actor2.join();
        if (evbelix_thread_actor2.throwable() != null) {
            throw evbelix_thread_actor2.throwable();
        }
        evbelix_thread_actor2.purge();
        evbelix_thread_actor3.join();
        if (evbelix_thread_actor3.throwable() != null) {
            throw evbelix_thread_actor3.throwable();
        }
        evbelix_thread_actor3.purge();
        evbelix_thread_actor4.join();
        if (evbelix_thread_actor4.throwable() != null) {
            throw evbelix_thread_actor4.throwable();
        }
        evbelix_thread_actor4.purge();
        // arbiter runs only after all four joins, so it observes the final state of s, and the
        // combined outcome is recorded exactly once.
        s.arbiter(r);
        counter.record(r, 1);
    }

    // Check actor1 on an array of S1__S1_L1__S2__S2_S1_Test instances
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Unlike the API-check threads, these return a long: the allocation measured around their
         * loop.
         */
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so b - a is the byte count attributed
            // to running the actor size times, which the caller reads through result().
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            // Bounded by size rather than the array length; runWith allocates both arrays with
            // exactly size elements.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            // size is a primitive and needs no clearing.
            ss = null;
            rs = null;
        }
    }

    // Check actor2 on an array of S1__S1_L1__S2__S2_S1_Test instances
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Index i pairs each instance with its own result, the same pairing the later
                // arbitration relies on.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    // Check actor3 on an array of S1__S1_L1__S2__S2_S1_Test instances
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Runs over the same array as the other three resource threads, concurrently with
                // them.
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    // Check actor4 on an array of S1__S1_L1__S2__S2_S1_Test instances
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Runs over the same shared arrays as the other resource-check actors.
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
     * Gives the config a way to trial a batch size: runWith(size, ms) adds bytes to ms[0] and
     * nanoseconds to ms[1], and records every produced result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] ms) {
            // Timing and allocation readings start before the arrays are built, so both totals
            // include allocation, the actor runs, arbitration and recording.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // Allocate arrays of S1__S1_L1__S2__S2_S1_Test instances to check on
            S1__S1_L1__S2__S2_S1_Test[] ss = new S1__S1_L1__S2__S2_S1_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L1__S2__S2_S1_Test s = new S1__S1_L1__S2__S2_S1_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // Run each actor over these arrays
            LongThread evbelix_thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread evbelix_thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread evbelix_thread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread evbelix_thread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join so the actors run concurrently on the same
            // instances.
            evbelix_thread_actor1.start();
            evbelix_thread_actor2.start();
            evbelix_thread_actor3.start();
            evbelix_thread_actor4.start();
            try {
                // If a join is interrupted, that thread's byte count is not added and it is not
                // purged; the next join still proceeds.
                evbelix_thread_actor1.join();
                ms[0] += evbelix_thread_actor1.result();
                evbelix_thread_actor1.purge();
            } catch (InterruptedException e) {
                // Bad things happened
            }
            try {
                evbelix_thread_actor2.join();
                ms[0] += evbelix_thread_actor2.result();
                evbelix_thread_actor2.purge();
            } catch (InterruptedException e) {
                // Bad things happened
            }
            try {
                evbelix_thread_actor3.join();
                ms[0] += evbelix_thread_actor3.result();
                evbelix_thread_actor3.purge();
            } catch (InterruptedException e) {
                // Bad things happened
            }
            try {
                evbelix_thread_actor4.join();
                ms[0] += evbelix_thread_actor4.result();
                evbelix_thread_actor4.purge();
            } catch (InterruptedException e) {
                // Bad things happened
            }

            // Arbitrate
            for (int i = 0; i < size; i++) {
                // Arbitration happens after the join attempts, so each arbiter sees what the four
                // actors left in that instance.
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                // Each result is recorded with count 1, so the counter gains exactly size entries
                // per call.
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();

            // ms[0] gets both the per-thread deltas and this overall delta; for example thread
            // results 100, 0, 0, 0 and a2 - a1 = 5000 add 5100 to ms[0].
            ms[0] += (a2 - a1);
            ms[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable
    {
        // Results recorded during runWith go into the same counter as the API check's single
        // result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun()
    {
        // Total instance count for one round; for example strideSize 64 and strideCount 4 give 256
        // instances, split into four checkpoint chunks.
        int stride = config.strideSize * config.strideCount;
        S1__S1_L1__S2__S2_S1_Test[] ss = new S1__S1_L1__S2__S2_S1_Test[stride];
        LLL_Result[] rs = new LLL_Result[stride];
        for (int i = 0; i < stride; i++) {
            ss[i] = new S1__S1_L1__S2__S2_S1_Test();
            rs[i] = new LLL_Result();
        }
        // The first sync object starts with stopping false and four participants, one per actor
        // thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle); // synchronize on actors start
        // Cleared before any worker starts, so a flag left from an earlier run cannot end these
        // workers early.
        control.stopping = false;
        // Binds the calling thread when local affinity is requested; a failure to bind is ignored
        // and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<CounterThread<LLL_Result>>(4);
        // Every worker gets the same two arrays; s is passed as null, and neither consume method
        // reads its s parameter.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : list) {
            t.start();
        }
        // The calling thread sleeps for config.time milliseconds while workers run; with time zero
        // or less, stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignorable
            }
        }
        // Workers do not read this flag directly: it reaches them only through the stopping field
        // of the next WorkerSync built between rounds, so they finish at the end of the round that
        // uses that object. The list is returned with the threads still running.
        control.stopping = true;
        return list;
    }

    /**
     * Final consumption for one actor's quarter: arbitrate and record each pair, leaving fields as
     * they are because no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L1__S2__S2_S1_Test s, int stride, int actorIndex) {
        // Splits the arrays into four contiguous, non-overlapping ranges. For stride 10 the bounds
        // are 0, 2, 5, 7 and 10, giving ranges of 2, 3, 2 and 3 that together cover every index
        // once. The product is computed in int before the division.
        int startIndex = stride * actorIndex / 4;
        int endIndex = stride * (actorIndex + 1) / 4;
        for (int i = startIndex; i < endIndex; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Same quarter split as the final pass, but each instance and result is also reset so the next
     * round can reuse the arrays.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L1__S2__S2_S1_Test s, int stride, int actorIndex) {
        int startIndex = stride * actorIndex / 4;
        int endIndex = stride * (actorIndex + 1) / 4;
        for (int i = startIndex; i < endIndex; i++) {
            LLL_Result r = rs[i];
            S1__S1_L1__S2__S2_S1_Test ss0 = ss[i];
            // The test fields and result slots are cleared only after arbiter and record have used
            // them; clearing first would arbitrate and count empty state.
            ss0.arbiter(r);
            ss0.x1 = null;
            ss0.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }
    /**
     * An inner class so the loop can read the enclosing config, control and the shared workerSync
     * field.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test s;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1()
        {
            // Recomputed here with the same formula as internalRun, so loop bounds match the array
            // length.
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Actor k binds to localAffinityMap[k]; this thread uses entry 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                int size = 0;
                // Captured once per round so every checkpoint and the stopping test in this round
                // use one object, even after another thread replaces the field.
                WorkerSync workerSync = S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync;
                // Runs the actor in chunks of strideSize. size grows by 4 per chunk, one for each
                // actor, so stride 256 with strideSize 64 passes checkpoints 4, 8, 12 and 16.
                for (int l = 0; l < stride; l += strideSize) {
                    evbelix_stride_actor1(l, strideSize + l);
                    size += 4;
                    workerSync.awaitCheckpoint(size);
                }
                // stopping comes from the WorkerSync captured for this round, which copied
                // control.stopping when it was built.
                if (workerSync.stopping) {
                    // On the last round, this thread consumes only index range 0 and then returns
                    // its own counter.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, stride, 0);
                    return counter;
                } else {
                    // Otherwise the thread resets its quarter for reuse. If tryStartUpdate returns
                    // true, this thread installs the next WorkerSync; postUpdate is called on the
                    // old object by every thread either way.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, stride, 0);
                    if (workerSync.tryStartUpdate()) {
                        // The new object snapshots control.stopping at this moment, which is how a
                        // stop request set by internalRun reaches the workers.
                        S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

        /**
         * s and e bound a half-open index range; the parameter s hides the field of the same name.
         */
        private void evbelix_stride_actor1(int s, int e) {
            // Field reads are hoisted into locals once per chunk rather than once per element.
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test s;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2()
        {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Actor index 1 binds to localAffinityMap[1].
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                int size = 0;
                // Captured per round for the same reason as in the actor1 loop.
                WorkerSync workerSync = S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync;
                for (int l = 0; l < stride; l += strideSize) {
                    evbelix_stride_actor2(l, strideSize + l);
                    size += 4;
                    workerSync.awaitCheckpoint(size);
                }
                if (workerSync.stopping) {
                    // Consumes index range 1, the second quarter, on the final round.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, stride, 1);
                    return counter;
                } else {
                    // Resets the second quarter; only one thread's tryStartUpdate call installs
                    // the next WorkerSync.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, stride, 1);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int s, int e) {
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                // Instance and result share index i, which is the pairing the consume methods use.
                S1__S1_L1__S2__S2_S1_Test s1 = ss[i];
                LLL_Result r1 = rs[i];
                // Reading the field makes a missing result fail before the actor runs
                int evbelix_trap = r1.evbelix_trap;
                s1.actor2(r1);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test s;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3()
        {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Actor index 2 binds to localAffinityMap[2].
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                int size = 0;
                // Captured per round so this thread's checkpoints and stop test agree.
                WorkerSync workerSync = S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync;
                for (int l = 0; l < stride; l += strideSize) {
                    evbelix_stride_actor3(l, strideSize + l);
                    size += 4;
                    workerSync.awaitCheckpoint(size);
                }
                if (workerSync.stopping) {
                    // Consumes index range 2 on the final round and returns this thread's counter.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, stride, 2);
                    return counter;
                } else {
                    // Resets the third quarter before a possible WorkerSync replacement.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, stride, 2);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int s, int e) {
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                // actor3 gets no result object; its effects reach the outcome only through
                // arbiter.
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test s;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4()
        {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Actor index 3 binds to localAffinityMap[3].
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                int size = 0;
                // Captured per round, like the other three workers.
                WorkerSync workerSync = S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync;
                for (int l = 0; l < stride; l += strideSize) {
                    evbelix_stride_actor4(l, strideSize + l);
                    size += 4;
                    workerSync.awaitCheckpoint(size);
                }
                if (workerSync.stopping) {
                    // Consumes index range 3, which always ends at stride, on the final round.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, stride, 3);
                    return counter;
                } else {
                    // Resets the last quarter; together the four threads reset every index exactly
                    // once per round.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, stride, 3);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1_L1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int s, int e) {
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                // The last actor runs over the same chunk bounds as the other three threads.
                ss[i].actor4();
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
