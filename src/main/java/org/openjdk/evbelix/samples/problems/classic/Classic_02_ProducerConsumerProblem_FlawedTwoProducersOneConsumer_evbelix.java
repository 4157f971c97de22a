/*
 * Runs the three actions of Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer
 * (producer1, producer2 and consumer) on three threads at once and counts how often each
 * III_Result outcome appears. sanityCheck runs first: one instance is shared by three plain
 * threads, then a resource pass over arrays of instances is handed to config.adjustStrideCount.
 * internalRun fills len = strideSize * strideCount instance and result slots, starts one
 * CounterThread per action over the same arrays, sleeps config.time milliseconds and raises
 * control.stopping. Each worker sweeps every slot stride by stride, meeting the others at a
 * WorkerSync checkpoint after each stride, then records and resets its own third of the slots.
 */
package org.openjdk.evbelix.samples.problems.classic;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

public final class Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix extends Runner<III_Result> {

    /**
     * Shared round coordinator for the three workers. It is volatile because whichever worker wins
     * tryStartUpdate replaces it, while the others read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> cnt) throws Throwable {
        // The API pass runs before the resource pass. A Throwable from any actor thread is
        // rethrown here, which ends the check before the resource pass starts.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs producer1 once on the shared instance s, writing into r. The caller passes null for t.
     */
    private static class EvbelixThread_APICheck_producer1 extends VoidThread {
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t;
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_producer1(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t, Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_producer1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.producer1(r);
        }

        /**
         * Drops the references after the join so that the instance and result can be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the producer1 check thread, but it calls producer2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_producer2 extends VoidThread {
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t;
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_producer2(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t, Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_producer2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.producer2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape again, calling consumer on the same instance and result as the two producers.
     */
    private static class EvbelixThread_APICheck_consumer extends VoidThread {
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t;
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_consumer(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t, Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_consumer");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.consumer(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Puts one fresh instance and one result under all three actions at once, so the single
     * recorded outcome reflects whichever interleaving happened. All threads are started before
     * any join, so the actions overlap.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> cnt) throws Throwable {
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s = new Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer();
        III_Result r = new III_Result();
        VoidThread t0 = new EvbelixThread_APICheck_producer1(null, s, r);
        VoidThread t1 = new EvbelixThread_APICheck_producer2(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_consumer(null, s, r);
        t0.start();
        t1.start();
        t2.start();
        // Joins in start order. The first thread found with a throwable aborts the check, which
        // leaves later threads unjoined and unpurged and the result unrecorded.
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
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
        // Exactly one outcome, with weight 1, per API check.
        cnt.record(r, 1);
    }

    /**
     * Each call runs producer1 across the first size slots and returns the bytes allocated on this
     * thread meanwhile, as the end reading of AllocProfileSupport.getAllocatedBytes minus the
     * start reading.
     */
    private static class EvbelixThread_ResourceCheck_producer1 extends LongThread {
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_producer1(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_producer1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_producer1(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_producer1(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls, org.openjdk.evbelix.infra.results.III_Result[] lr, int len) {
            // Slot c of ls is always paired with slot c of lr. The other two resource threads use
            // the same pairing, so all three actions hit each instance.
            for (int c = 0; c < len; c++) {
                ls[c].producer1(lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation measurement as the producer1 resource thread, calling producer2 instead.
     */
    private static class EvbelixThread_ResourceCheck_producer2 extends LongThread {
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_producer2(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_producer2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_producer2(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_producer2(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls, org.openjdk.evbelix.infra.results.III_Result[] lr, int len) {
            for (int c = 0; c < len; c++) {
                ls[c].producer2(lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation measurement again, calling consumer on the same slots as both producers.
     */
    private static class EvbelixThread_ResourceCheck_consumer extends LongThread {
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_consumer(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_consumer");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_consumer(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_consumer(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls, org.openjdk.evbelix.infra.results.III_Result[] lr, int len) {
            for (int c = 0; c < len; c++) {
                ls[c].consumer(lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs and measures one round of size slots for the resource check. Its outcomes are also
     * recorded into cnt.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> cnt;

        public TestResourceEstimator(Counter<III_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * cnts[0] collects allocated bytes and cnts[1] collects elapsed nanoseconds. Both are only
         * added to, so totals build across calls. For example, size 100 creates 100 instances and
         * 100 results, runs the three threads over them, then records 100 outcomes.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls = new Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[size];
            org.openjdk.evbelix.infra.results.III_Result[] lr = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int c = 0; c < size; c++) {
                Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s = new Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread t0 = new EvbelixThread_ResourceCheck_producer1(ls, lr, size);
            LongThread t1 = new EvbelixThread_ResourceCheck_producer2(ls, lr, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_consumer(ls, lr, size);
            t0.start();
            t1.start();
            t2.start();
            // An interrupt while joining skips that thread's byte count and purge, but the other
            // joins still run.
            try {
                t0.join();
                cnts[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {}
            try {
                t1.join();
                cnts[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                cnts[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            // Recording happens after all joins, so no actor is still writing into a result while
            // it is counted.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Adds the calling thread's allocation for the whole call on top of the per-thread
            // sums added above.
            cnts[0] += (endAlloc - startAlloc);
            cnts[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> cnt) throws Throwable {
        // The estimator shares cnt with the API check, so its outcomes join the sanity tally.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total slots per round. For example, strideSize 50 and strideCount 4 give 200 slots
        // walked in 4 strides.
        int len = config.strideSize * config.strideCount;
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls = new Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[len];
        org.openjdk.evbelix.infra.results.III_Result[] lr = new org.openjdk.evbelix.infra.results.III_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer();
            lr[c] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // Three parties, one per worker. The first coordinator starts with stopping false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before any worker starts, so a WorkerSync built from it before the sleep ends
        // keeps the run going.
        control.stopping = false;
        // A failure to bind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_producer1(ls, lr, null));
        threads.add(new EvbelixThread_producer2(ls, lr, null));
        threads.add(new EvbelixThread_consumer(ls, lr, null));
        // All three threads are started before the sleep, so the timed window covers them running
        // together.
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep and stopping is raised at once. Workers only see
        // the stop through a WorkerSync created after the flag is set, so they still finish at
        // least one more full round.
        if (config.time > 0) {
            try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {}
        }
        // This flag is read only when a worker builds the next WorkerSync. The threads are
        // returned while still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Records, without resetting, the results in the slice from index*len/3 up to but not
     * including (index+1)*len/3 on the final round. For example, len 10 gives slots 0-2 for index
     * 0, 3-5 for index 1 and 6-9 for index 2. The last bound works out to len, so each slot is
     * counted exactly once across the three workers.
     */
    public static void evbelix_ni_consume_final(
            Counter<III_Result> cnt,
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls,
            III_Result[] lr,
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer test,
            int len,
            int index
    ) {
        int left = (index * len) / 3;
        int right = ((index + 1) * len) / 3;
        for (int c = left; c < right; c++) {
            III_Result r = lr[c];
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s = ls[c];
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(
            Counter<III_Result> cnt,
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls,
            III_Result[] lr,
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer test,
            int len,
            int index
    ) {
        // Uses the same three-way split as evbelix_ni_consume_final, so each worker resets only
        // its own slice. The slices never overlap.
        int left = (index * len) / 3;
        int right = ((index + 1) * len) / 3;
        for (int c = left; c < right; c++) {
            III_Result r = lr[c];
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s = ls[c];
            // A fresh instance per slot keeps this round's state out of the next round. The old
            // instance is dropped.
            ls[c] = new Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer();
            // Recorded before r1, r2 and r3 are zeroed, so the tally sees this round's values.
            // Swapping the order would count zeros.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker at index 0. It runs producer1 on every slot each round, but records and resets only
     * the first third. It is an inner class, so it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_producer1 extends CounterThread<III_Result> {

        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss;
        III_Result[] rs;
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer test;


        public EvbelixThread_producer1(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls, III_Result[] lr, Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t) {
            super("EvbelixThread_producer1");
            this.ss = ls;
            this.rs = lr;
            this.test = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_producer1();
        }

        /**
         * Builds this worker's Counter across all rounds and returns it once a round ends under a
         * stopping WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_producer1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap. The other workers use entries 1
                // and 2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride and the stop test below use the same
                // coordinator even if another worker swaps the field meanwhile.
                WorkerSync s = workerSync;
                {
        int check = 0;
        for (int c = 0; c < len; c += stride) {
                    evbelix_stride_producer1(c, c + stride);
                    // The checkpoint target grows by 3 per stride, the same 3 given as the party
                    // count to WorkerSync. With 4 strides the targets are 3, 6, 9 and 12.
                    check += 3;
                    s.awaitCheckpoint(check);
                }
    }
                // Final round: record this worker's slice without a reset and leave the loop.
                if (s.stopping) {
                    Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix.evbelix_ni_consume_final(
                            cnt,
                            ss,
                            rs,
                            null,
                            len,
                            0
                    );
                    break;
                }
                // Not stopping: record this slice, then give each slot a new instance and a zeroed
                // result for the next round.
                Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix.evbelix_consume_reinit(
                        cnt,
                        ss,
                        rs,
                        null,
                        len,
                        0
                );
                // The worker that wins tryStartUpdate builds the next coordinator, copying the
                // stop flag as it stands now. Every worker, winner or not, then calls postUpdate
                // on the old coordinator s.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs producer1 on slots l up to but not including r, which is one stride's worth. The
         * arrays are read into locals first.
         */
        private void evbelix_stride_producer1(int l, int r) {
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls = ss;
            III_Result[] lr = rs;
            for (int c = l; c < r; c++) {
                Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s = ls[c];
                III_Result r0 = lr[c];
                int trap_r = r0.evbelix_trap;
                s.producer1(r0);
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
     * Worker at index 1. It runs producer2 over all slots each round and records and resets only
     * the middle third.
     */
    public class EvbelixThread_producer2 extends CounterThread<III_Result> {

        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss;
        III_Result[] rs;
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer test;


        public EvbelixThread_producer2(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls, III_Result[] lr, Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t) {
            super("EvbelixThread_producer2");
            this.ss = ls;
            this.rs = lr;
            this.test = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_producer2();
        }

        private Counter<III_Result> evbelix_iteration_producer2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to entry 1 of localAffinityMap.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                {
        int check = 0;
        for (int c = 0; c < len; c += stride) {
                    evbelix_stride_producer2(c, c + stride);
                    // Uses the same checkpoint targets as producer1, so all three workers wait on
                    // matching values.
                    check += 3;
                    s.awaitCheckpoint(check);
                }
    }
                if (s.stopping) {
                    // Index 1 selects the middle slice, e.g. slots 3-5 when len is 10.
                    Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix.evbelix_ni_consume_final(
                            cnt,
                            ss,
                            rs,
                            null,
                            len,
                            1
                    );
                    break;
                }
                Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix.evbelix_consume_reinit(
                        cnt,
                        ss,
                        rs,
                        null,
                        len,
                        1
                );
                // Same replacement step as in producer1: whoever wins builds the next coordinator,
                // and all workers post to the old one.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs producer2 on one stride of slots, on the same instances that producer1 and consumer
         * use.
         */
        private void evbelix_stride_producer2(int l, int r) {
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls = ss;
            III_Result[] lr = rs;
            for (int c = l; c < r; c++) {
                Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s = ls[c];
                III_Result r0 = lr[c];
                int trap_r = r0.evbelix_trap;
                s.producer2(r0);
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
     * Worker at index 2. It runs consumer over all slots each round and owns the last third, which
     * absorbs any remainder of len divided by 3.
     */
    public class EvbelixThread_consumer extends CounterThread<III_Result> {

        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ss;
        III_Result[] rs;
        Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer test;


        public EvbelixThread_consumer(Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls, III_Result[] lr, Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer t) {
            super("EvbelixThread_consumer");
            this.ss = ls;
            this.rs = lr;
            this.test = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_consumer();
        }

        private Counter<III_Result> evbelix_iteration_consumer() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to entry 2 of localAffinityMap.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                {
        int check = 0;
        for (int c = 0; c < len; c += stride) {
                    evbelix_stride_consumer(c, c + stride);
                    // Uses the same checkpoint step of 3 as the producers, so the stride
                    // boundaries line up across all three workers.
                    check += 3;
                    s.awaitCheckpoint(check);
                }
    }
                if (s.stopping) {
                    // Index 2 gives right = len, so the final slots past 2*len/3 are recorded
                    // here.
                    Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix.evbelix_ni_consume_final(
                            cnt,
                            ss,
                            rs,
                            null,
                            len,
                            2
                    );
                    break;
                }
                // Resets slots 2*len/3 through len-1 for the next round.
                Classic_02_ProducerConsumerProblem_FlawedTwoProducersOneConsumer_evbelix.evbelix_consume_reinit(
                        cnt,
                        ss,
                        rs,
                        null,
                        len,
                        2
                );
                // Builds the next coordinator only if this worker wins tryStartUpdate, carrying
                // the current value of control.stopping.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs consumer on one stride of slots, each slot paired with its own result.
         */
        private void evbelix_stride_consumer(int l, int r) {
            Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer[] ls = ss;
            III_Result[] lr = rs;
            for (int c = l; c < r; c++) {
                Classic_02_ProducerConsumerProblem.FlawedTwoProducersOneConsumer s = ls[c];
                III_Result r0 = lr[c];
                int trap_r = r0.evbelix_trap;
                s.consumer(r0);
            }
        }

        /**
         * Drops the array references after the run so that the instances and results can be
         * collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }


}
