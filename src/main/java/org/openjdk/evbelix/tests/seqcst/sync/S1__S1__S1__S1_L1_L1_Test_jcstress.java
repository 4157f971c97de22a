/*
 * Runs a four-actor stress test against arrays of test objects and tallies what each instance's
 * arbiter leaves in its III_Result. sanityCheck runs first: one instance through all four actors
 * on their own threads, then a sizing pass that measures allocation and time so config can set the
 * stride count. internalRun builds strideSize*strideCount instances, starts four CounterThreads,
 * sleeps for config.time ms and then raises control.stopping. Each worker walks every stride in a
 * pass, meeting the others at WorkerSync checkpoints after each stride. Between passes each worker
 * consumes and resets its quarter of the arrays, and a fresh workerSync carries the stopping flag
 * into the next pass.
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

public final class S1__S1__S1__S1_L1_L1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers and replaced between passes by whichever worker wins
     * tryStartUpdate; volatile so a worker starting its next pass reads the newly installed
     * instance rather than a stale one.
     */
    volatile WorkerSync workerSync;
    public S1__S1__S1__S1_L1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Constructed with t always null by evbelix_sanityCheck_API; only s is used by
         * internalRun, and purge drops all three references once the thread has been joined.
         */
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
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
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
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
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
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
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor4 is the only actor given the result object, so it is the one writing
            // observations into r during the API check.
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Uses one instance and one result for all four threads, starts them all before joining any,
     * and joins in actor order, rethrowing the first throwable found in that order.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable{
        S1__S1__S1__S1_L1_L1_Test s = new S1__S1__S1__S1_L1_L1_Test();
        III_Result r = new III_Result();
        EvbelixThread_APICheck_actor1 t_1 = new EvbelixThread_APICheck_actor1( null, s, r);
        EvbelixThread_APICheck_actor2 t_2 = new EvbelixThread_APICheck_actor2( null, s, r);
        EvbelixThread_APICheck_actor3 t_3 = new EvbelixThread_APICheck_actor3( null, s, r);
        EvbelixThread_APICheck_actor4 t_4 = new EvbelixThread_APICheck_actor4( null, s, r);
        t_1.start();
        t_2.start();
        t_3.start();
        t_4.start();
        t_1.join();
        if (t_1.throwable() != null) {
            throw t_1.throwable();
        }
        t_1.purge();
        t_2.join();
        if (t_2.throwable() != null) {
            throw t_2.throwable();
        }
        t_2.purge();
        t_3.join();
        if (t_3.throwable() != null) {
            throw t_3.throwable();
        }
        t_3.purge();
        t_4.join();
        if (t_4.throwable() != null) {
            throw t_4.throwable();
        }
        t_4.purge();
        // arbiter runs only after all four joins, so it observes every actor's writes; the single
        // outcome is recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Unlike the worker threads, this runs actor1 over every slot in sequence with no
         * checkpoints, so it measures cost rather than interleaving; internalRun returns the
         * difference in getAllocatedBytes across the loop.
         */
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            // Covers indices 0 to size-1; the arrays passed in by runWith have exactly size
            // entries.
            for (int t = 0; t < size; t++) {
                ss[t].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
            // Pairs each instance with the result at the same index, the same pairing arbiter
            // later uses in runWith.
            for (int t = 0; t < size; t++) {
                ss[t].actor4(rs[t]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets config size the run: runWith adds allocated bytes into result[0] and elapsed
     * nanoseconds into result[1], accumulating with += rather than overwriting, and records every
     * outcome into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            // Timing and allocation start before array setup, so the totals include building the
            // instances, the four actor threads, arbiter and recording.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1__S1_L1_L1_Test[] ss = new S1__S1__S1__S1_L1_L1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int t = 0; t < size; t++) {
                S1__S1__S1__S1_L1_L1_Test s = new S1__S1__S1__S1_L1_L1_Test();
                III_Result r = new III_Result();
                rs[t] = r;
                ss[t] = s;
            }
            EvbelixThread_ResourceCheck_actor1 t_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 t_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbelixThread_ResourceCheck_actor3 t_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            EvbelixThread_ResourceCheck_actor4 t_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t_1.start();
            t_2.start();
            t_3.start();
            t_4.start();
            // An interrupted join skips both adding that thread's allocation and purging it; the
            // remaining threads are still joined.
            try {
                t_1.join();
                result[0] += t_1.result();
                t_1.purge();
            } catch (InterruptedException ie) {
                // Do nothing
            }
            try {
                t_2.join();
                result[0] += t_2.result();
                t_2.purge();
            } catch (InterruptedException ie) {
                // Do nothing
            }
            try {
                t_3.join();
                result[0] += t_3.result();
                t_3.purge();
            } catch (InterruptedException ie) {
                // Do nothing
            }
            try {
                t_4.join();
                result[0] += t_4.result();
                t_4.purge();
            } catch (InterruptedException ie) {
                // Do nothing
            }
            // arbiter is applied only after all four joins, so each slot's result reflects all
            // actors for that slot.
            for (int t = 0; t < size; t++) {
                ss[t].arbiter(rs[t]);
            }
            for (int t = 0; t < size; t++) {
                // Each call adds exactly size observations to the counter, one per slot.
                counter.record(rs[t], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // result[0] ends up holding the four threads' own allocation deltas plus the caller's
            // delta over the whole call.
            result[0] += (endAlloc - startAlloc);
            result[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Outcomes recorded by the estimator during sizing land in the same counter that
        // sanityCheck was given.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
      // For example strideSize 100 and strideCount 4 give 400 instance/result pairs, each reused
      // on every pass.
      int size = config .strideSize *  config.strideCount;
        S1__S1__S1__S1_L1_L1_Test[] ss = new S1__S1__S1__S1_L1_L1_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int t = 0; t < size; t++) {
            S1__S1__S1__S1_L1_L1_Test s = new S1__S1__S1__S1_L1_L1_Test();
            III_Result r = new III_Result();
            ss[t] = s;
            rs[t] = r;
        }
        // Created with stopping false so the first pass never ends the run; 4 is the number of
        // workers that must reach each checkpoint, matching the four threads started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts so that a replacement WorkerSync built between early
        // passes does not carry a stale true.
        control.stopping = false;
        if (config.localAffinity) {
            // Binding failures are ignored; the run proceeds without affinity for this thread.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        ArrayList<CounterThread<III_Result>> result = new ArrayList<>(4);
        // The third argument is null for every worker; they only forward it to the consume
        // methods.
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<?> r : result) {
            r.start();
        }

        // With time 0 or less, stopping is raised at once; workers still finish a first pass on
        // the initial sync (stopping false), reset, and end after the next pass on the replacement
        // sync built with true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
        // Workers never read control.stopping directly; it reaches them only through the next
        // WorkerSync created in a worker's update step, and the threads are returned still
        // running.
        control.stopping = true;
        return result;
    }

    /**
     * Each worker takes the slice from workerId*size/4 to (workerId+1)*size/4; with size 10 the
     * slices are 0-2, 2-5, 5-7 and 7-10, sharing boundaries so every index is handled exactly
     * once. No reset follows because the run is ending.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test s, int size, int workerId) {
        int chunkStart = workerId * size / 4;
        int chunkStop = (workerId + 1) * size / 4;
        for (int t = chunkStart; t < chunkStop; t++) {
            III_Result r = rs[t];
            ss[t].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but after arbiter and recording it zeroes the
     * touched fields so the objects can be reused for the next pass; the zeroing comes after
     * record so the recorded outcome is the one just produced.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test s, int size, int workerId) {
        int chunkStart = workerId * size / 4;
        int chunkStop = (workerId + 1) * size / 4;
        for (int t = chunkStart; t < chunkStop; t++) {
            III_Result r = rs[t];
            S1__S1__S1__S1_L1_L1_Test s0 = ss[t];
            s0.arbiter(r);
            s0.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Actor actor1
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        /**
         * ss and rs are the same arrays handed to all four workers; this worker only calls actor1
         * on them during strides and touches its own quarter while consuming.
         */
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s = null;

        public EvbelixThread_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test s) {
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
         * Each pass walks every stride and after each one calls awaitCheckpoint with a target that
         * grows by 4, one per worker; with strideCount 3 the targets are 4, 8 and 12. All four
         * workers compute the same size and strideSize, so they make the same number of checkpoint
         * calls per pass.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int ce = 0;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Index 0 in the affinity map matches this worker's id, the same id used for its
                // consume slice.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so every checkpoint, the exit check and the update step use
                // the same instance even if another worker installs a new one mid-pass.
                WorkerSync sync = workerSync;
                int localCe = ce;
                for (int stride_c = 0; stride_c < size; stride_c += strideSize) {
                    evbelix_stride_actor1(stride_c, stride_c + strideSize);
                    localCe += 4;
                    sync.awaitCheckpoint(localCe);
                }
                // The exit decision comes from the sync used for this pass, not from
                // control.stopping, so it follows the flag captured when that sync was built.
                boolean exit = sync.stopping;
                if (exit) {
                    // Final consume covers only slice 0; the other three workers consume their own
                    // slices before returning.
                    S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    return counter;
                }

                S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                // Only the worker for which tryStartUpdate returns true installs the next
                // WorkerSync, snapshotting control.stopping; every worker then calls postUpdate on
                // the old instance.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Fields are copied to locals before the loop; the range is [start, end), and end
            // never exceeds size because size is a whole multiple of strideSize.
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a = start; a < end; a++) {
                ss[a].actor1();
            }
        }

        @Override
        public void purge() {
            // Drops the array references after the thread has finished.
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Actor actor2
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        /**
         * Same pass structure as actor1, running actor2 on every slot with worker id 1 for
         * affinity and the consume slice.
         */
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s = null;

        public EvbelixThread_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int ce = 0;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map, matching the id passed to both consume calls below.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int localCe = ce;
                for (int stride_c = 0; stride_c < size; stride_c += strideSize) {
                    evbelix_stride_actor2(stride_c, stride_c + strideSize);
                    localCe += 4;
                    sync.awaitCheckpoint(localCe);
                }
                boolean exit = sync.stopping;
                if (exit) {
                    // Consumes slice 1, from size/4 to 2*size/4, before returning this worker's
                    // counter.
                    S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    return counter;
                }

                // The reset must finish before this worker reaches postUpdate and starts another
                // pass over the same objects.
                S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a = start; a < end; a++) {
                ss[a].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Actor actor3
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        /**
         * Same pass structure as actor1, running actor3 with worker id 2.
         */
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s = null;

        public EvbelixThread_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int ce = 0;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 2 of the affinity map, matching the consume id.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int localCe = ce;
                for (int stride_c = 0; stride_c < size; stride_c += strideSize) {
                    evbelix_stride_actor3(stride_c, stride_c + strideSize);
                    localCe += 4;
                    sync.awaitCheckpoint(localCe);
                }
                boolean exit = sync.stopping;
                if (exit) {
                    // Consumes slice 2, from 2*size/4 to 3*size/4.
                    S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    return counter;
                }

                S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                if (sync.tryStartUpdate()) {
                    // Any of the four workers may be the one that installs the replacement; the
                    // winner is decided by tryStartUpdate, not by worker id.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a = start; a < end; a++) {
                ss[a].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Actor actor4
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        /**
         * Same pass structure as actor1, running actor4 with worker id 3; this is the only worker
         * that reads rs during strides.
         */
        S1__S1__S1__S1_L1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s = null;

        public EvbelixThread_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int ce = 0;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 3 of the affinity map, matching the consume id.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int localCe = ce;
                for (int stride_c = 0; stride_c < size; stride_c += strideSize) {
                    evbelix_stride_actor4(stride_c, stride_c + strideSize);
                    localCe += 4;
                    sync.awaitCheckpoint(localCe);
                }
                boolean exit = sync.stopping;
                if (exit) {
                    // Consumes the last slice, from 3*size/4 to size, so integer rounding never
                    // leaves trailing indices unhandled.
                    S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    return counter;
                }

                S1__S1__S1__S1_L1_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // actor4 receives the result at the same index as its instance, which is the pairing
            // arbiter and record use when the slice is consumed.
            S1__S1__S1__S1_L1_L1_Test lt_s = null;
            for (int a = start; a < end; a++) {
                lt_s = ss[a];
                III_Result lt_r = rs[a];
                int trap = lt_r.evbelix_trap;
                lt_s.actor4(lt_r);
            }
        }

        @Override
        public void purge() {
            // Clears the shared array references held by this worker once its counter has been
            // returned.
            ss = null;
            rs = null;
            s = null;
        }
    }

}
