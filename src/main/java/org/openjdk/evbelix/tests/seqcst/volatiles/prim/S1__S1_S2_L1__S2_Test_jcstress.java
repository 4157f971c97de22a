/*
 * Drives the state class under three racing threads and tallies the result triples it produces.
 * sanityCheck first runs each actor once on fresh threads, then hands a sizing estimator to the
 * config. internalRun builds strideSize*strideCount state/result pairs, starts one CounterThread
 * per actor and raises control.stopping after config.time milliseconds. Each worker runs its actor
 * over every pair stride by stride, waiting on the shared WorkerSync. It then runs the arbiter on
 * its own third of the pairs and records them. The stop flag reaches the workers only through the
 * WorkerSync swapped in between passes.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1__S1_S2_L1__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a pass; volatile so the other
     * workers see the new instance when they reread it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        
        // The API check runs first, so a throwable from an actor method propagates out of
        // sanityCheck before any sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s; the caller reads throwable() after join to surface
     * any failure.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1_S2_L1__S2_Test t;
        S1__S1_S2_L1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_L1__S2_Test t, S1__S1_S2_L1__S2_Test s, III_Result r) {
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
            // Drops the references so the finished thread object no longer holds the checked state
            // and result.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2 with the shared result r, which is where
     * r1 gets filled.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1_S2_L1__S2_Test t;
        S1__S1_S2_L1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_L1__S2_Test t, S1__S1_S2_L1__S2_Test s, III_Result r) {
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
     * Same as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1_S2_L1__S2_Test t;
        S1__S1_S2_L1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_L1__S2_Test t, S1__S1_S2_L1__S2_Test s, III_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        // One state and one result shared by all three threads, so the check runs the actors
        // exactly as a single trial would.
        S1__S1_S2_L1__S2_Test s = new S1__S1_S2_L1__S2_Test();
        III_Result r = new III_Result();

        EvbelixThread_APICheck_actor1 APICheck_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 APICheck_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 APICheck_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three start before any join, so the actors may overlap on the same state.
        APICheck_actor1.start();
        APICheck_actor2.start();
        APICheck_actor3.start();

        // Joins in actor order and rethrows the first recorded throwable found, so a failure in
        // actor1 is reported ahead of one in actor2.
        APICheck_actor1.join();
        if (APICheck_actor1.throwable() != null) {
            throw APICheck_actor1.throwable();
        }
        APICheck_actor1.purge();
        APICheck_actor2.join();
        if (APICheck_actor2.throwable() != null) {
            throw APICheck_actor2.throwable();
        }
        APICheck_actor2.purge();
        APICheck_actor3.join();
        if (APICheck_actor3.throwable() != null) {
            throw APICheck_actor3.throwable();
        }
        APICheck_actor3.purge();
        // The arbiter runs only after all three joins, so it reads the final x1 and x2 of this
        // single trial; the triple is recorded once with weight 1.
        s.arbiter(r);

        counter.record(r, 1L);
    }

    /**
     * Runs actor1 across all size states of the estimator's batch and returns the change in
     * AllocProfileSupport's allocated-byte count over that loop; startTime and endTime hold byte
     * counts, not times.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            
            long startTime = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor1(ss, rs, size);
            
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor1(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Same as the actor1 resource thread, but passes rs[c] to actor2 so each state writes its own
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            
            long startTime = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor2(ss, rs, size);
            
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor2(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Same as the actor1 resource thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            
            long startTime = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor3(ss, rs, size);
            
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor3(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing probe: runs one batch of size trials the way a pass does and adds its cost into the
     * caller's sizeEstimates array, recording every result into the given counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * sizeEstimates[0] accumulates bytes and sizeEstimates[1] nanoseconds; both are added to,
         * never overwritten, so repeated calls sum. Example: thread deltas of 100, 200 and 300
         * bytes plus an overall delta of 1000 add 1600 to sizeEstimates[0].
         */
        @Override
        public void runWith(int size, long[] sizeEstimates) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

                        // A fresh state and result per index keeps each trial independent; with
                        // size 0 the arrays are empty and no actor, arbiter or record call
                        // happens.
                        S1__S1_S2_L1__S2_Test[] ss = new S1__S1_S2_L1__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_S2_L1__S2_Test s = new S1__S1_S2_L1__S2_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }
            EvbelixThread_ResourceCheck_actor1 actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbelixThread_ResourceCheck_actor3 actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();

            // An interrupted join skips that thread's byte count and purge, but the method still
            // moves on to the next thread and the arbiter pass.
            try {
                actor1.join();
                sizeEstimates[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                
            }
            try {
                actor2.join();
                sizeEstimates[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                
            }
            try {
                actor3.join();
                sizeEstimates[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                
            }
            // Each trial gets its arbiter call and exactly one record with weight 1.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);;
            }
            for (int c = 0; c < size; c++)
                counter.record(rs[c], 1L);

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            sizeEstimates[0] += endAlloc - startAlloc;
            sizeEstimates[1] += endTime - startTime;
        }
    }

    /**
     * runWith records into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns as soon as control.stopping is raised, while the workers may still be running their
     * current passes.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        
                // One state/result pair per trial of a pass; e.g. strideSize 100 and strideCount 5
                // give 500 pairs. All three workers run their actor on every pair, but each runs
                // the arbiter only on its own third.
                S1__S1_S2_L1__S2_Test[] ss = new S1__S1_S2_L1__S2_Test[config.strideSize * config.strideCount];
        III_Result[] rs = new III_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            S1__S1_S2_L1__S2_Test s = new S1__S1_S2_L1__S2_Test();
            III_Result r = new III_Result();
            rs[c] = r;
            ss[c] = s;
        }
        // Built with stopping false and three parties, one per worker; the workers replace it
        // between passes.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Each WorkerSync built between passes copies this flag, and a pass run under a true copy
        // is the last one, so it must be false while the run should continue.
        control.stopping = false;

        // Binding failures are ignored and the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

                ArrayList<CounterThread<III_Result>> list = new ArrayList<>(3);
        // List order matches the consumer slice index (0, 1, 2) each worker passes to the consume
        // methods.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<III_Result> s : list) {
            s.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                
            }
        }
        // A pass's sync copies control.stopping only when it is built. The pass already under way
        // therefore finishes with a reset, and at least one more pass runs before the workers
        // return.
        control.stopping = true;

        return list;
    }

    /**
     * Runs the arbiter and records the results for this consumer's third of the trials without
     * resetting them; used on the stopping pass. Slices run from consumer*total/3 to
     * (consumer+1)*total/3. With total 10 they are 0-3, 3-6 and 6-10, so the three consumers cover
     * each index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> c, S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2_Test s, int total, int consumer) {
        int start = (consumer + 0) * total / 3;
        int end   = (consumer + 1) * total / 3;
        for (int r = start; r < end; r++) {
            III_Result res = rs[r];
            ss[r].arbiter(res);;
            c.record(res, 1L);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but each state and result is also set back to the
     * zeros a new object holds, so the next pass starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> c, S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2_Test s, int total, int consumer) {
        int start = (consumer + 0) * total / 3;
        int end   = (consumer + 1) * total / 3;
        for (int r = start; r < end; r++) {
            III_Result res = rs[r];
            S1__S1_S2_L1__S2_Test sTest = ss[r];
            sTest.arbiter(res);;
            sTest.x1 = 0;
            sTest.x2 = 0;
            c.record(res, 1L);
            res.r1 = 0;
            res.r2 = 0;
            res.r3 = 0;
        }
    }

    /**
     * Worker for actor1: repeats full passes over all pairs until a pass's WorkerSync reports
     * stopping, then returns the counter holding results from its own slice. It is an inner class
     * so it reads the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L1__S2_Test s;

        public EvbelixThread_actor1(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            final int trips =
                config.strideSize * config.strideCount;
            final int step =
                config.strideSize;
            int checkpoint = 0;

            Counter<III_Result> counter = new Counter<>();
            WorkerSync sync;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // sync is read once per pass, so a WorkerSync swapped in by another worker only
            // applies from the next pass.
            while (true) {
                sync = workerSync;
                checkpoint = 0;
                // trips is always a multiple of step, so the last stride ends exactly at trips.
                // With trips 500 and step 100 this runs five strides, and the checkpoint target
                // goes 3, 6, 9, 12, 15: three per stride, matching the three parties of
                // WorkerSync.
                for (int c = 0; c < trips; c += step) {
                    evbelix_stride_actor1(c, c + step);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked after the last checkpoint wait of the pass; on a stopping pass this
                // worker's results are recorded but not reset, and the loop ends.
                if (sync.stopping) {
                    S1__S1_S2_L1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, trips, 0);
                    return counter;
                }
                // Own slice only: the other two workers consume the other thirds, so each trial is
                // recorded once per pass.
                S1__S1_S2_L1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, trips, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying
                // control.stopping at that moment; every worker calls postUpdate on the old sync
                // before rereading workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on pairs from start up to but not including end, reading the arrays through
         * locals.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_S2_L1__S2_Test[] ss = this.ss; III_Result[] rs = this.rs;
                        for (int r = start; r < end; r++) {
                ss[r].actor1();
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
     * Same loop as EvbelixThread_actor1, but with consumer slice 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L1__S2_Test s;

        public EvbelixThread_actor2(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2_Test s) {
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
            final int trips =
                config.strideSize * config.strideCount;
            final int step =
                config.strideSize;
            int checkpoint = 0;

            Counter<III_Result> counter = new Counter<>();
            WorkerSync sync;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < trips; c += step) {
                    evbelix_stride_actor2(c, c + step);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    S1__S1_S2_L1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, trips, 1);
                    return counter;
                }
                S1__S1_S2_L1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, trips, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like the actor1 stride, but passes each pair's result so actor2 can store r1 there.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_S2_L1__S2_Test[] ss = this.ss; III_Result[] rs = this.rs;
                        for (int r = start; r < end; r++) {
                S1__S1_S2_L1__S2_Test s0 = ss[r]; III_Result r0 = rs[r];
                int trap = r0.evbelix_trap;
                s0.actor2(r0);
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
     * Same loop as EvbelixThread_actor1, but with consumer slice 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L1__S2_Test s;

        public EvbelixThread_actor3(S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2_Test s) {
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
            final int trips =
                config.strideSize * config.strideCount;
            final int step =
                config.strideSize;
            int checkpoint = 0;

            Counter<III_Result> counter = new Counter<>();
            WorkerSync sync;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < trips; c += step) {
                    evbelix_stride_actor3(c, c + step);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    S1__S1_S2_L1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, trips, 2);
                    return counter;
                }
                S1__S1_S2_L1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, trips, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on pairs from start up to but not including end; actor3 takes no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_S2_L1__S2_Test[] ss = this.ss; III_Result[] rs = this.rs;
                        for (int r = start; r < end; r++) {
                ss[r].actor3();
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
