/*
 * Runs four actor methods concurrently against arrays of test-state objects and counts each
 * III_Result outcome that arbiter produces. sanityCheck runs first: one object goes through all
 * four actors on fresh threads, then a resource estimate is handed to config.adjustStrideCount.
 * internalRun then allocates strideSize * strideCount objects and starts four CounterThreads. Each
 * thread sweeps the whole array one stride at a time and meets the others at WorkerSync
 * checkpoints after every stride. After a full sweep, each worker judges and records its own
 * quarter of the array, and also resets it unless the round's sync says stop. The volatile
 * workerSync is replaced between rounds, and a replacement created after control.stopping turns
 * true makes the round that uses it the last one.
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

public final class S1__S1_L1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Barrier for the current round. Each worker reads it once per round into a local, and one
     * worker swaps it for a new instance between rounds. Because it is volatile, that swap and
     * internalRun's initial write are visible to every worker.
     */
    volatile WorkerSync workerSync;


    public S1__S1_L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Gives actor1 its own thread during the API check. internalRun makes exactly one call on the
     * shared object, and purge clears all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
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

    /**
     * actor2 is the only actor call that is handed the shared result object, so this is the one
     * API-check thread that passes r along.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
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
     * Same single-call wrapper as for actor1, but invoking actor3. Its purge is called only after
     * its join succeeds.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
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

    /**
     * Same single-call wrapper, invoking actor4. It is joined last in the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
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
     * All four threads are started before any join so that their actor calls can overlap on one
     * object. Joins go in order 1 to 4. The first thread that reports a throwable has it rethrown,
     * so later threads are then left unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L1_S1__S2__S2_Test s = new S1__S1_L1_S1__S2__S2_Test();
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
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it sees the state left by every actor.
        // Exactly one outcome is recorded per API check.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every object in the batch and returns the change in
     * AllocProfileSupport.getAllocatedBytes across the loop. TestResourceEstimator adds that value
     * to costs[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        /**
         * Calls actor1 once per index from 0 to size - 1 with no checkpoints, so a batch is one
         * uninterrupted pass.
         */
        private void evbelix_check_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement as actor1's resource thread. Here each call is given rs[c], so object c and
     * result c stay paired by index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        /**
         * Index c pairs the object with its own result slot. arbiter later reads the same rs[c]
         * for ss[c].
         */
        private void evbelix_check_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same allocation-delta measurement around a full pass of actor3 calls.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same allocation-delta measurement around a full pass of actor4 calls.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Implements ResourceEstimator for the stride-count adjustment. Each runWith call builds a
     * fresh batch, runs all four actors over it, then judges and records every outcome into the
     * counter supplied at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            // Both baselines are taken before the arrays and objects are allocated, so batch
            // construction is included in the elapsed time added to costs[1] and in the allocation
            // delta added to costs[0].
            long selfbase = System.nanoTime();
            long selfmem = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L1_S1__S2__S2_Test[] ss = new S1__S1_L1_S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L1_S1__S2__S2_Test s = new S1__S1_L1_S1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Threads are joined in order. If a join is interrupted, that thread's result is not
            // added and its purge is skipped, and the remaining joins still run.
            try {
                t1.join();
                costs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                costs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                costs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                costs[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // arbiter runs only after every join has been attempted, so with no interruption each
            // object has had all four actor calls.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every slot is recorded exactly once per runWith call, so a batch of size n adds n
            // outcomes to the counter.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long selfbaseUpd = System.nanoTime();
            long selfmemUpd = AllocProfileSupport.getAllocatedBytes();
            // The estimator's own allocation delta is added on top of the four thread deltas.
            // Example: thread results of 0, 64, 0 and 0 bytes plus a self delta of 4096 raise
            // costs[0] by 4160.
            costs[0] += (selfmemUpd - selfmem);
            costs[1] += (selfbaseUpd - selfbase);
        }

    }

    /**
     * The estimator shares the API check's counter, so any runWith call made through
     * adjustStrideCount adds its outcomes there.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }


    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total number of objects. Example: strideSize 100 and strideCount 10 give 1000 objects,
        // which each worker sweeps as 10 strides per round.
        int size = config.strideSize * config.strideCount;

        S1__S1_L1_S1__S2__S2_Test[] ss = new S1__S1_L1_S1__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_L1_S1__S2__S2_Test();
            rs[c] = new III_Result();
        }

        // The first barrier is created for 4 parties with stopping false before any worker starts,
        // so the first round is never the final one. control.stopping is also cleared, so
        // replacements created in early rounds do not stop the run.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding this thread is optional: any exception is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // All four workers share the same two arrays and get a null test argument. Their worker
        // indices 0 to 3 are fixed inside each class.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // When config.time is zero or negative there is no sleep, and stopping is raised at once,
        // so workers end after the round whose replacement sync sees it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers never read control.stopping directly. It reaches them only through the next
        // WorkerSync created by tryStartUpdate's winner. The threads are returned while still
        // running.
        control.stopping = true;
        return threads;
    }

    /**
     * Worker w judges and records indices from size*w/4 up to size*(w+1)/4, without resetting
     * them. Example: size 10 gives 0 to 2, 2 to 5, 5 to 7 and 7 to 10. The chunks are contiguous
     * and together cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> p, S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S1__S2__S2_Test test, int size, int worker) {
        int chunkBase = size * worker / 4;
        int chunkNext = size * (worker + 1) / 4;

        for (int c = chunkBase; c < chunkNext; c++) {
            final III_Result r = rs[c];
            ss[c].arbiter(r);
            p.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<III_Result> p, S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S1__S2__S2_Test test, int size, int worker) {
        // Uses the same four-way split as evbelix_ni_consume_final, so each slot is consumed by
        // the same worker in every round.
        int chunkBase = size * worker / 4;
        int chunkNext = size * (worker + 1) / 4;

        // For each slot, arbiter runs before the actor-state fields x1 and x2 are zeroed, and the
        // outcome is recorded before the three result fields are zeroed. The next sweep then
        // reuses these same objects with those fields at zero.
        for (int c = chunkBase; c < chunkNext; c++) {
            final III_Result r = rs[c];
            final S1__S1_L1_S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            p.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner rather than static, so it reads config, workerSync and control from the enclosing
     * runner. This is worker 0: it runs actor1 and consumes the first quarter of the array.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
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
            // These must equal the values internalRun used to size the arrays, or the stride loop
            // would index past their end.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<III_Result> p = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The barrier is read once so that the whole round, including the stop test, uses
                // one instance even if another worker installs a replacement mid-round.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base+stride);
                    // The checkpoint grows by the worker count per stride. With three strides the
                    // calls pass 4, 8 and 12, and this worker starts stride k+1 only after its
                    // call for stride k returns.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop flag comes from this round's snapshot. The final round consumes without
                // resetting and then leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(p, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(p, ss, rs, null, size, 0);
                }

                // Only the worker that wins tryStartUpdate creates the next barrier, capturing
                // control.stopping at that moment. Every worker, winner or not, then calls
                // postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return p;
        }

        /**
         * Runs actor1 on indices nnn up to mmm, exclusive. The array fields are copied into locals
         * before the loop.
         */
        private void evbelix_stride_actor1(int nnn, int mmm) {
            
                S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                for (int c = nnn; c < mmm; c++) {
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

    /**
     * Worker 1: runs actor2 with each object's own result slot, binds to localAffinityMap[1] and
     * consumes the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<III_Result> p = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(p, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(p, ss, rs, null, size, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return p;
        }

        /**
         * Same half-open stride range as the other workers. Each call here passes rs[c] together
         * with ss[c].
         */
        private void evbelix_stride_actor2(int nnn, int mmm) {
            
                S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                for (int c = nnn; c < mmm; c++) {
                    int trap = rs[c].evbelix_trap; // kickoff
                    ss[c].actor2(rs[c]);
                }
            
        }

        @Override
        public void purge() {
            
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker 2: runs actor3, binds to localAffinityMap[2] and consumes the third quarter of the
     * array.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<III_Result> p = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Snapshot of the shared barrier for this round. It is the same pattern as the
                // other workers, which is needed because all four must call awaitCheckpoint on one
                // instance.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor3(base, base+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(p, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(p, ss, rs, null, size, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return p;
        }

        private void evbelix_stride_actor3(int nnn, int mmm) {
            
                S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                for (int c = nnn; c < mmm; c++) {
                    ss[c].actor3();
                }
            
        }

        @Override
        public void purge() {
            
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker 3: runs actor4, binds to localAffinityMap[3] and consumes the last quarter, which
     * ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<III_Result> p = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Snapshot of this round's barrier, read once so the stride checkpoints and the
                // stop test agree.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor4(base, base+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(p, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(p, ss, rs, null, size, 3);
                }

                // Any of the four workers may win this and create the next barrier. Which one does
                // has no effect on the partitioning.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return p;
        }

        /**
         * Runs actor4 on the half-open range of indices given by the stride loop.
         */
        private void evbelix_stride_actor4(int nnn, int mmm) {
            
                S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                for (int c = nnn; c < mmm; c++) {
                    ss[c].actor4();
                }
            
        }

        /**
         * Clears the array and test references once the thread's work is over.
         */
        @Override
        public void purge() {
            
            ss = null;
            rs = null;
            test = null;
        }
    }


}
