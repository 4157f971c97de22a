/*
 * Runs the two actor methods of CompareAndSetInt at the same time over shared arrays of instances,
 * then applies arbiter1 and tallies each ZZI_Result in a Counter. sanityCheck first runs each
 * actor once on its own thread and rethrows any failure, then lets config.adjustStrideCount size
 * the run through an estimator that times a trial. internalRun allocates strideSize * strideCount
 * instance/result pairs, starts two worker threads that share the workerSync field, sleeps
 * config.time ms and then sets control.stopping. In each round a worker covers every stride,
 * consumes and resets its own half of the arrays, and may install a fresh WorkerSync carrying the
 * stop flag; once a round's WorkerSync reports stopping, each worker records its half without
 * resetting and returns its counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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

public final class CompareAndSetInt_evbelix extends Runner<ZZI_Result> {

    /**
     * Each worker reads this once per round and may replace it after consuming; volatile makes a
     * replacement, whose stopping value is copied from control.stopping, visible to the other
     * worker in its next round.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);

    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
        // The API check runs first, so an actor failure is rethrown before the resource estimator
        // is ever run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; purge drops the references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
        // One instance and one result are shared by both threads, so arbiter1 sees the combined
        // effect of both actors.
        CompareAndSetInt s = new CompareAndSetInt();
        ZZI_Result r = new ZZI_Result();
        // Make threads
        
        VoidThread Thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
    
        VoidThread Thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
    
        // Fire threads
    
        Thread1.start();
        Thread2.start();
    
        // Waiting the threads, and check exceptions
        
        Thread1.join();
        // The first thread's failure is rethrown before Thread2 is joined or checked.
        if (Thread1.throwable() != null) {
            throw Thread1.throwable();
        }
        Thread1.purge();
    
        Thread2.join();
        if (Thread2.throwable() != null) {
            throw Thread2.throwable();
        }
        Thread2.purge();
    
        // Run normally:
        
        s.arbiter1(r);
        // arbiter1 runs only after both joins, and its result is recorded once.
        counter.record(r, 1);
        
    }

    /**
     * Trial-run thread for the estimator: calls actor1 on every index in order and returns the
     * change in AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startCpu = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endCpu = AllocProfileSupport.getAllocatedBytes();
            return endCpu - startCpu;
        }

        private void evbelix_check_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 trial thread but calls actor2; both threads walk the same indices.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startCpu = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endCpu = AllocProfileSupport.getAllocatedBytes();
            return endCpu - startCpu;
        }

        private void evbelix_check_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; each runWith call adds allocated bytes to costs[0] and
     * elapsed nanoseconds to costs[1] for a run of the given size.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int size, long[] costs) {

            // Both measurements start before the arrays are built, so the allocation and time of
            // setting up the instances count toward the cost.
            long startWall = System.nanoTime();
            long startCpu = AllocProfileSupport.getAllocatedBytes();

            CompareAndSetInt[] ss = new CompareAndSetInt[size];
            ZZI_Result[] rs = new ZZI_Result[size];
            for (int c = 0; c < size; c++) {
                CompareAndSetInt s = new CompareAndSetInt();
                rs[c] = new ZZI_Result();
                ss[c] = s;
            }

            LongThread Thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        
            LongThread Thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        
            Thread1.start();
            Thread2.start();
            
            // Waiting the threads, and check exceptions
            
            try {
                // If a join is interrupted, that thread's result is not added and purge is
                // skipped, and the next thread is still joined.
                Thread1.join();
                costs[0] += Thread1.result();
                Thread1.purge();
            } catch (InterruptedException e) {
                // trying next thread
            }
        
            try {
                Thread2.join();
                costs[0] += Thread2.result();
                Thread2.purge();
            } catch (InterruptedException e) {
                // trying next thread
            }
            
            // Arbiters run only after both joins, and every result is then recorded in a separate
            // pass.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endWall = System.nanoTime();
            long endCpu = AllocProfileSupport.getAllocatedBytes();

            // costs[0] gets three additions per run: each trial thread's difference and the
            // difference measured around the whole run.
            costs[0] += endCpu - startCpu;
            costs[1] += endWall - startWall;

        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 instance/result pairs, the same
        // size each worker recomputes.
        int size = config.strideSize * config.strideCount;
        
        CompareAndSetInt[] ss = new CompareAndSetInt[size];
        ZZI_Result[] rs = new ZZI_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new CompareAndSetInt();
            rs[c] = new ZZI_Result();
        }
        
        // The 2 matches the two worker threads added below; the initial instance is built with
        // stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, so a WorkerSync created during the first rounds does not
        // copy a stale true.
        control.stopping = false;
        
        if (config.localAffinity) {
            try {
                // A failure to bind is ignored and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not bother
            }
        }
        
        ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList<>(2);
        
        // null is passed for test; the workers use only ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        // kick the threads
        for (CounterThread<ZZI_Result> thread : threads) {
            thread.start();
        }
        // With time 0 or less there is no sleep and stopping is set at once; since the first
        // WorkerSync was built with false, each worker still completes one reinitialising round
        // before a stop can be seen.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break
            }
        }
        // Only a WorkerSync created after this point carries true, so the workers stop at the end
        // of the round after the next replacement.
        control.stopping = true;

        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt t, int size, int actor) {
        // Splits the indices in half by integer division; with size 5, actor 0 gets 0 to 1 (0 to
        // 5/2 = 2) and actor 1 gets 2 to 4 (2 to 10/2 = 5), so the halves never overlap and
        // together cover all indices.
        int actorStart = actor * size / 2;
        int actorEnd   = (actor + 1) * size / 2;
        for (int c = actorStart; c < actorEnd; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Used between rounds: applies arbiter1 and records each result in this actor's half, then
     * prepares the slot for the next round.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt t, int size, int actor) {
        int actorStart = actor * size / 2;
        int actorEnd   = (actor + 1) * size / 2;
        for (int c = actorStart; c < actorEnd; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            // A new instance replaces the used one, so the next round's actors start from a
            // freshly constructed state.
            ss[c] = new CompareAndSetInt();
            counter.record(r, 1);
            // The fields are cleared only after recording, so the counter is given this round's
            // values.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * Inner class so the worker can read config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt test;

        public EvbelixThread_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<ZZI_Result> counter = new Counter<>();
            // Selects the first half of the arrays for consume.
            final int actor = 0;

            if (config.localAffinity) {
                // Binds to the first entry of localAffinityMap; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Snapshot for the whole round: checkpoints, the stop check and the update all use
                // this instance even if the field is replaced during the round.
                final WorkerSync s = workerSync;
                int moves = 0;

                // moves rises by 2 per stride; with strideCount 4 the checkpoints are awaited with
                // 2, 4, 6 and 8.
                for (int base = 0; base < size; base+=stride) {
                    evbelix_stride_actor1(base, base + stride);
                    moves += 2;

                    s.awaitCheckpoint(moves);

                }

                // The stop decision comes from the snapshot's stopping flag, not from
                // control.stopping directly.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, actor);
                    break;
                }

                // Only this actor's half is consumed, so the two workers never arbitrate or reset
                // the same index.
                evbelix_consume_reinit(counter, ss, rs, null, size, actor);

                // When tryStartUpdate returns true, this thread installs a replacement whose
                // stopping copies control.stopping, which is how the stop set in internalRun
                // reaches the workers.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on each index in the half-open range from s to e; the fields are copied to
         * locals first.
         */
        private void evbelix_stride_actor1(int s, int e) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                CompareAndSetInt t = ss[c];
                ZZI_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt test;

        public EvbelixThread_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CASTest.CompareAndSetInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<ZZI_Result> counter = new Counter<>();
            // Selects the second half of the arrays for consume, matching the split in the consume
            // methods.
            final int actor = 1;

            if (config.localAffinity) {
                // Binds to the second entry of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Per-round snapshot, used the same way as in actor1's loop.
                final WorkerSync s = workerSync;
                int moves = 0;

                // Covers every index, not only this actor's half; the split applies only when
                // consuming.
                for (int base = 0; base < size; base+=stride) {
                    evbelix_stride_actor2(base, base + stride);
                    moves += 2;

                    s.awaitCheckpoint(moves);

                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, actor);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, actor);

                if (s.tryStartUpdate()) {
                    // Same replacement step as actor1.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 on each index from s up to e, exclusive.
         */
        private void evbelix_stride_actor2(int s, int e) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                CompareAndSetInt t = ss[c];
                ZZI_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
