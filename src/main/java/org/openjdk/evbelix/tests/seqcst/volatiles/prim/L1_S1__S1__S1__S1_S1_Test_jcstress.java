/*
 * Runs four concurrent actors over arrays of test instances and their two-int results, then
 * tallies each result into Counters after an arbiter pass. Before measuring, sanityCheck runs one
 * instance with a single call per actor, then a sized trial through a ResourceEstimator that
 * totals allocated bytes and elapsed nanoseconds. internalRun builds strideSize * strideCount
 * instance/result pairs and starts four CounterThreads, each walking every index with its own
 * actor, then sets control.stopping after config.time milliseconds. The workers share the volatile
 * workerSync and wait on its checkpoints after each stride. Between rounds each worker consumes
 * and resets its own quarter of the arrays, and one of them installs a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Runner whose result type is II_Result; config and control come from the Runner base and are read
 * by both the outer methods and the inner worker classes.
 */
public final class L1_S1__S1__S1__S1_S1_Test_jcstress extends Runner<II_Result> {

    /**
     * Current round's sync object, read by all four workers and replaced between rounds by
     * whichever worker wins tryStartUpdate; volatile so the new instance is seen by the others
     * when they start their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a single instance must get through all four actors and the
     * arbiter before the larger resource trial runs.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; t is always passed as null, and
     * only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the held references once the thread has been joined and its throwable checked.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, II_Result r) {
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
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, II_Result r) {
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
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test s, II_Result r) {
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
     * Builds one instance and one result and runs all four actors on them at the same time; any
     * throwable from an actor is rethrown and aborts the check.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        L1_S1__S1__S1__S1_S1_Test sh = new L1_S1__S1__S1__S1_S1_Test();
        II_Result r = new II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, sh, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, sh, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, sh, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, sh, r);
        // All four threads are started before any join, so the actors can overlap on the same
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order, so if several actors fail, the throwable from the
        // lowest-numbered one is rethrown, and later threads are neither joined nor purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes, and the result
        // is then recorded once into the caller's counter.
        sh.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Calls actor1 on every index of the trial arrays and returns the bytes that getAllocatedBytes
     * reports as allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns after - before; for example, readings of 1000 and 1640 yield 640 bytes for this
         * loop.
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Covers indices 0 to size-1; size must not exceed the length of either array.
         */
        private void evbelix_check_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the actor1 thread, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement pattern, driving actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement pattern, driving actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Estimator handed to config.adjustStrideCount; each runWith call executes s full
     * instance/result pairs and adds its cost into data.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to data[0] and nanoseconds to data[1] without clearing them first, so
         * repeated calls accumulate. Results are also recorded into the shared counter.
         */
        @Override
        public void runWith(int s, long[] data) {
            long startTime = System.nanoTime();
            long startLT = AllocProfileSupport.getAllocatedBytes();

            // A fresh instance and result for each of the s slots, so the trial starts from newly
            // constructed objects.
            L1_S1__S1__S1__S1_S1_Test[] ss = new L1_S1__S1__S1__S1_S1_Test[s];
            II_Result[] rs = new II_Result[s];

            for (int c = 0; c < s; c++) {
                L1_S1__S1__S1__S1_S1_Test sh = new L1_S1__S1__S1__S1_S1_Test();
                II_Result r = new II_Result();
                ss[c] = sh;
                rs[c] = r;
            }
            // Each of the four threads walks all s slots with its own actor, so slot c gets all
            // four actors, possibly interleaved.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each worker's byte count is added as soon as it is joined. If a join is interrupted,
            // that thread's result and purge are skipped and the next join still runs.
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                data[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                data[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // arbiter runs on every slot only after all joins, and every slot is then recorded
            // with weight 1, so the counter gains exactly s entries.
            for (int c = 0; c < s; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < s; c++) {
                counter.record(rs[c], 1L);
            }

            // data[0] gets the calling thread's own allocation across the whole run on top of the
            // per-worker figures, and data[1] gets total wall time from the first nanoTime read.
            long endTime = System.nanoTime();
            long endLT = AllocProfileSupport.getAllocatedBytes();
            data[0] += (endLT - startLT);
            data[1] += (endTime - startTime);
        }
    }

    /**
     * Hands the estimator to the config's adjustStrideCount; runWith is the only method the
     * estimator defines.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        this.config.adjustStrideCount(estimator);
    }

    /**
     * Prepares shared arrays, starts the four workers and sets control.stopping after the
     * configured time. It returns the running workers without joining them.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // Example: strideSize 64 and strideCount 40 give 2560 instance/result pairs shared by all
        // four workers; the product must fit in an int.
        int totalStrideCount = strideSize * strideCount;

        L1_S1__S1__S1__S1_S1_Test[] ss = new L1_S1__S1__S1__S1_S1_Test[totalStrideCount];
        II_Result[] rs = new II_Result[totalStrideCount];

        for (int c = 0; c < totalStrideCount; c++) {
            L1_S1__S1__S1__S1_S1_Test sh = new L1_S1__S1__S1__S1_S1_Test();
            II_Result r = new II_Result();
            ss[c] = sh;
            rs[c] = r;
        }
        // The first round's sync starts with stopping false and four parties, matching the four
        // workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; workers copy this flag into each new WorkerSync they
        // create between rounds.
        control.stopping = false;
        // Any exception from the bind attempt is ignored, so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow
            }
        }

        // Worker order matters: actor1 through actor4 pass worker numbers 0 to 3 to the consume
        // methods and use localAffinityMap slots 0 to 3.
        ArrayList<CounterThread<II_Result>> workers = new ArrayList<>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<II_Result> worker : workers) {
            worker.start();
        }
        // With time 0 or less there is no sleep, and stopping is set right after the workers
        // start. An interrupt ends the sleep early.
        if (config.time > 0) {
            try { java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) {}
        }
        // Stopping is not immediate: the next WorkerSync a worker creates carries stopping true,
        // and the round run under that sync ends with the final consume.
        control.stopping = true;

        return workers;
    }

    /**
     * Final pass for worker workerNum: arbiter and record each slot in its quarter without
     * resetting, since no later round reuses them.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s, int totalStrides, int workerNum) {
        // each worker consumes its own quarter of the results
        int strideHead = workerNum * totalStrides / 4;
        // Example with totalStrides 10: worker 0 gets [0,2), worker 1 [2,5), worker 2 [5,7),
        // worker 3 [7,10). Each bound is the next worker's start, so every index is covered
        // exactly once.
        int strideTail = (workerNum + 1) * totalStrides / 4;


        // Each recorded result has already been through arbiter on its own instance.
        for (int i = strideHead; i < strideTail; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }
    /**
     * Between-round pass for worker workerNum: arbiter and record each slot in its quarter, then
     * zero the fields the next round relies on.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s, int totalStrides, int workerNum) {
        // each worker consumes its own quarter of the results
        int strideHead = workerNum * totalStrides / 4;
        int strideTail = (workerNum + 1) * totalStrides / 4;

        // Uses the same quarter bounds as the final pass, so the four workers never touch the same
        // index here.
        for (int i = strideHead; i < strideTail; i++) {
            II_Result r = rs[i];
            L1_S1__S1__S1__S1_S1_Test l = ss[i];
            l.arbiter(r);
            // x1, r1 and r2 are zeroed after arbiter and record have used them, so the next round
            // starts from zeroed fields on the same objects.
            l.x1 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker that runs actor1 on every index each round and returns the counter built by its
     * consume passes once a round ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
	II_Result[] rs;
	L1_S1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
	    this.rs = rs;
	    this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until the round's WorkerSync reports stopping, then returns this
         * worker's counter.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            // Binds to slot 0 of the affinity map; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {

                // The field is read once per round, so all strides in the round use the same sync
                // even if another worker replaces the field meanwhile.
                WorkerSync ws = workerSync;
                int checkpoint = 0;
                // checkpoint goes 4, 8, 12, ... one step of four per stride, the same count as the
                // four parties given to WorkerSync.
                for (int stride = 0; stride < totalStrides; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                // The final consume and break happen only when the sync used for this round
                // carries stopping.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 0);
                    break;
                } else {
                    // Consumes and resets quarter 0 before the sync update, so this worker's slots
                    // are reinitialised before postUpdate.
                    evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 0);
                    // If tryStartUpdate returns true, this worker installs the next round's sync,
                    // which copies control.stopping as it stands at that moment.
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the round's sync, whether or not it did the
                    // update.
                    ws.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on indices start to end-1, passing each slot's own result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S1__S1_S1_Test s = ss[i];
                II_Result r = rs[i];
                int interesting = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears all three references; s is not read by the loop shown here.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor2, worker number 1 and affinity slot 1; its round loop matches actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
	II_Result[] rs;
	L1_S1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
	    this.rs = rs;
	    this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {

                WorkerSync ws = workerSync;
                int checkpoint = 0;
                for (int stride = 0; stride < totalStrides; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 1);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
            return counter;
        }

        /**
         * actor2 takes no result, so only the instance array is used in the stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor2();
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
     * Worker for actor3, worker number 2 and affinity slot 2; its round loop matches actor1's.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
	II_Result[] rs;
	L1_S1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
	    this.rs = rs;
	    this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {

                WorkerSync ws = workerSync;
                int checkpoint = 0;
                for (int stride = 0; stride < totalStrides; stride += strideSize) {
                    evbelix_stride_actor3(stride, stride + strideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 2);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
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
    /**
     * Worker for actor4, worker number 3 and affinity slot 3. With integer division, its quarter
     * ends at totalStrides.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
	II_Result[] rs;
	L1_S1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
	    this.rs = rs;
	    this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {

                WorkerSync ws = workerSync;
                int checkpoint = 0;
                for (int stride = 0; stride < totalStrides; stride += strideSize) {
                    evbelix_stride_actor4(stride, stride + strideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 3);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor4 on each instance in [start, end), as the other actors do within the same
         * stride.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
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
