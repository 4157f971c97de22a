/*
 * Drives a three-actor concurrency test over S1_L2_S3__S2_S1__S3_Test instances, running each
 * actor on its own thread and collecting IIII_Result outcomes in Counter objects. sanityCheck
 * first runs the actors once on a single instance so that exceptions surface. It then hands a
 * TestResourceEstimator to config.adjustStrideCount. internalRun allocates strideSize*strideCount
 * instance/result pairs shared by three CounterThread workers, starts them, sleeps for config.time
 * milliseconds and raises control.stopping. Each worker repeatedly sweeps every instance in
 * stride-sized blocks and meets the others at WorkerSync checkpoints. It then has the arbiter read
 * its third of the slots, records them and zeroes them for the next round, until a round's
 * WorkerSync carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * config and control come from Runner; the timed worker classes below are non-static, so they
 * reach config, control and workerSync through the enclosing runner.
 */
public final class S1_L2_S3__S2_S1__S3_Test_jcstress extends Runner<IIII_Result> {
    /**
     * The current round's synchronizer. It is volatile because the runner writes it before
     * starting the workers and the worker that wins tryStartUpdate replaces it mid-run, while
     * every worker rereads it at the start of each round.
     */
    volatile WorkerSync workerSync;

    public S1_L2_S3__S2_S1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        
        // The API check runs before the resource check, so an exception thrown by an actor or the
        // arbiter ends sanityCheck before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into r; the three APICheck classes differ
     * only in which actor they call, and only actor1 is handed the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_S3__S2_S1__S3_Test t;
        S1_L2_S3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_S3__S2_S1__S3_Test t, S1_L2_S3__S2_S1__S3_Test ss, IIII_Result rr) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = ss;
            this.r = rr;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears the references so the finished thread object no longer keeps the instance and
         * result reachable.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_S3__S2_S1__S3_Test t;
        S1_L2_S3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_S3__S2_S1__S3_Test t, S1_L2_S3__S2_S1__S3_Test ss, IIII_Result rr) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = ss;
            this.r = rr;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_S3__S2_S1__S3_Test t;
        S1_L2_S3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_S3__S2_S1__S3_Test t, S1_L2_S3__S2_S1__S3_Test ss, IIII_Result rr) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = ss;
            this.r = rr;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor exactly once, concurrently, on one fresh instance and one result, then
     * applies the arbiter and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_L2_S3__S2_S1__S3_Test t = new S1_L2_S3__S2_S1__S3_Test();
        IIII_Result r = new IIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        actor1.start();
        actor2.start();
        actor3.start();
        // Threads are joined in the order 1, 2, 3 and the first throwable found in that order is
        // rethrown; if actor1 failed, actor2 and actor3 are not joined here.
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        // The arbiter runs only after all three joins, so by the join's happens-before rule it
        // sees every actor's writes to t.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource probe for actor1: it calls actor1 once on each of the size instances with no
     * checkpoints and reports the bytes allocated across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_S3__S2_S1__S3_Test [] ss;
        IIII_Result [] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is a before/after difference around the loop only, so thread start-up is
            // not counted.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same shape as the actor1 probe, but it calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_S3__S2_S1__S3_Test [] ss;
        IIII_Result [] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same shape as the actor1 probe, but it calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_S3__S2_S1__S3_Test [] ss;
        IIII_Result [] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Sizing callback given to config.adjustStrideCount; each runWith call runs one full pass over
     * size fresh instances and reports its cost, and every outcome it produces is still recorded
     * into the counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to elapsed rather than overwriting it, so the caller can sum several calls:
         * elapsed[0] gains each probe thread's allocation plus the allocation seen on this thread
         * from start to end, and elapsed[1] gains wall-clock nanoseconds. The arrays are filled
         * inside the measured span, so their allocation counts too.
         */
        @Override
        public void runWith(int size, long[] elapsed) {
            long initNs = System.nanoTime();
            long initAlloc = AllocProfileSupport.getAllocatedBytes();
            S1_L2_S3__S2_S1__S3_Test[] ss = new S1_L2_S3__S2_S1__S3_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2_S3__S2_S1__S3_Test t = new S1_L2_S3__S2_S1__S3_Test();
                rs[c] = new IIII_Result();
                ss[c] = t;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            try {
                // An InterruptedException skips that thread's result and purge, but the method
                // still goes on to the next thread and to the arbiter pass.
                actor1.join();
                elapsed[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                elapsed[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                elapsed[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            // The arbiter pass runs only after every join, and recording follows it; for example,
            // size 4 records four outcomes, each with count 1.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long finalNs = System.nanoTime();
            long finalAlloc = AllocProfileSupport.getAllocatedBytes();
            elapsed[0] += finalAlloc - initAlloc;
            elapsed[1] += finalNs - initNs;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator's outcomes go into the same counter that sanityCheck was given.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Each worker sweeps this many instances per round; for example, strideSize 100 and
        // strideCount 5 give 500 instance/result pairs, swept in five strides of 100. The product
        // must fit in an int.
        int totalSize = config.strideSize * config.strideCount;

		S1_L2_S3__S2_S1__S3_Test[] ss = new S1_L2_S3__S2_S1__S3_Test[totalSize];
		IIII_Result[] rs = new IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new S1_L2_S3__S2_S1__S3_Test();
            rs[c] = new IIII_Result();
        }

        // The first WorkerSync for the three workers is built with stopping false, so the first
        // round never ends the run; later rounds get a fresh one that carries control.stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Reset before the workers start, because workers copy control.stopping into each
        // replacement WorkerSync.
        control.stopping = false;

        // Binds this control thread; the workers later bind themselves to their own
        // localAffinityMap entries.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort; failures are ignored.
            }
        }

        {
			ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(3);
			
			threads.add(new EvbelixThread_actor1(ss, rs, null));
			threads.add(new EvbelixThread_actor2(ss, rs, null));
			threads.add(new EvbelixThread_actor3(ss, rs, null));
			
			for (CounterThread<IIII_Result> t : threads) {
                t.start();
            }

            // With config.time of 0 or less, the stop flag is raised right after start, so the
            // first WorkerSync built after that carries it.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException e) {
                    // Interrupted while waiting: fall through and stop the workers.
                }
            }
            // Workers never read this flag mid-round; it reaches them only through the next
            // WorkerSync built after a successful tryStartUpdate.
            control.stopping = true;

            // Returns while the workers may still be running; nothing here joins them or collects
            // their counters.
            return threads;
        }

    }
    
    /**
     * Final-round consumption: runs the arbiter on this worker's third of the slots and records
     * it, without resetting anything. The slice is [size*actorId/3, size*(actorId+1)/3); for size
     * 10, ids 0, 1 and 2 get [0,3), [3,6) and [6,10), so the three slices cover every slot exactly
     * once even when size is not divisible by 3.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_L2_S3__S2_S1__S3_Test a, int size, int actorId) {
        int start = size * actorId / 3;
        int end = size * (actorId + 1) / 3;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Uses the same slicing as evbelix_ni_consume_final, but each slot is recorded and then zeroed
     * so the next round can reuse the arrays.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_L2_S3__S2_S1__S3_Test a, int size, int actorId) {
        int start = size * actorId / 3;
        int end = size * (actorId + 1) / 3;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            S1_L2_S3__S2_S1__S3_Test s = ss[c];
            s.arbiter(r);
            // Zeroed after the arbiter has read them, so the next round's actors start with 0 in
            // all three fields.
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            counter.record(r, 1);
            // Result fields are cleared only after record, so the recorded outcome is the one this
            // round produced.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    
    /**
     * Timed worker for actor1; it returns its counter from internalRun once a round ends with the
     * stop flag set.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_L2_S3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_L2_S3__S2_S1__S3_Test a;

        public EvbelixThread_actor1(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_L2_S3__S2_S1__S3_Test a) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.a = a;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the loop is one round: sweep all totalSize instances in strides, consume
         * this worker's third, then either stop or move to a new WorkerSync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int blockSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 uses entry 0 of localAffinityMap; the actor2 and actor3 workers use
                // entries 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint and the stop test in this round use the
                // same WorkerSync even after another worker replaces the field.
                WorkerSync sync = workerSync;

                int checkpointCounter = 0;

                // totalSize is an exact multiple of blockSize, so c + blockSize never passes
                // totalSize; with strideSize 100 and strideCount 5 the strides run from [0,100) to
                // [400,500).
                for (int c = 0; c < totalSize; c += blockSize) {
                    evbelix_stride_actor1(c, c + blockSize);
                    // Grows by the worker count after each stride, so the values awaited are 3, 6,
                    // 9 and so on, matching across all three workers for the same stride.
                    checkpointCounter += 3;
                    sync.awaitCheckpoint(checkpointCounter);
                }

                // The flag was fixed when this WorkerSync was built, so all three workers take the
                // same branch for this round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, a, totalSize, 0);
                    return counter;
                }

                // Consumption of this worker's third follows the round's last checkpoint, because
                // the arbiter reads slots that all three actors wrote.
                evbelix_consume_reinit(counter, ss, rs, a, totalSize, 0);

                // Only the worker for which tryStartUpdate returns true installs the next
                // WorkerSync, copying the current control.stopping; every worker then calls
                // postUpdate before reading workerSync again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls actor1 for each slot in [start, end), passing that slot's own result; the other
         * two workers call their own actors on the same instances.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1_L2_S3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_S3__S2_S1__S3_Test s = ss[c];
                IIII_Result r = rs[c];
                int t = r.evbelix_trap;
				
				s.actor1(r);
            }
        }

        /**
         * Drops the shared arrays so the finished thread object no longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            a = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, with actorId 1 and affinity entry 1; actor2 takes
     * no result, so its stride touches only the instances.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_L2_S3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_L2_S3__S2_S1__S3_Test a;

        public EvbelixThread_actor2(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_L2_S3__S2_S1__S3_Test a) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.a = a;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int blockSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpointCounter = 0;

                for (int c = 0; c < totalSize; c += blockSize) {
                    evbelix_stride_actor2(c, c + blockSize);
                    checkpointCounter += 3;
                    sync.awaitCheckpoint(checkpointCounter);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, a, totalSize, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, a, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
            S1_L2_S3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_S3__S2_S1__S3_Test s = ss[c];
                
				s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            a = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, with actorId 2 and affinity entry 2; actor3 takes
     * no result here, so its stride touches only the instances.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_L2_S3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_L2_S3__S2_S1__S3_Test a;

        public EvbelixThread_actor3(S1_L2_S3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_L2_S3__S2_S1__S3_Test a) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.a = a;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int blockSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpointCounter = 0;

                for (int c = 0; c < totalSize; c += blockSize) {
                    evbelix_stride_actor3(c, c + blockSize);
                    checkpointCounter += 3;
                    sync.awaitCheckpoint(checkpointCounter);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, a, totalSize, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, a, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor3(int start, int end) {
            S1_L2_S3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_S3__S2_S1__S3_Test s = ss[c];
                
				s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            a = null;
        }
    }
}
