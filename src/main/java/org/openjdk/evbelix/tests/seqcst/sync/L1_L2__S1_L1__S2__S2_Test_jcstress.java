/*
 * Runs a four-thread test over arrays of L1_L2__S1_L1__S2__S2_Test instances, one IIIII_Result per
 * instance, and tallies the results in Counter objects. sanityCheck first runs each actor once on
 * a shared instance, then builds a TestResourceEstimator and hands it to config.adjustStrideCount.
 * internalRun allocates strideSize * strideCount instance/result pairs, starts four CounterThread
 * workers over the same two arrays, sleeps config.time milliseconds and then raises
 * control.stopping. Each worker calls its own actor across the arrays stride by stride, meeting
 * the others at workerSync checkpoints. Between rounds each worker runs arbiter on its quarter of
 * the indices, records those results and zeroes them; the volatile workerSync is replaced by
 * whichever worker gets true from tryStartUpdate.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * The inherited config supplies strideSize, strideCount, time, spinLoopStyle and the affinity
 * settings read below; control carries the stopping flag that the worker rounds pick up.
 */
public final class L1_L2__S1_L1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by all four workers, which read it at the top of every round, and rewritten by a
     * worker between rounds; volatile makes that new object visible to the other threads' next
     * read.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor is rethrown before the resource
        // probe is built.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance and result; the t field is set to null by its caller
     * and only ever cleared, never read.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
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

    /**
     * Same holder as the actor1 one, calling actor2 with the shared result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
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
     * actor3 takes no result argument, so r is held here only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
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
     * Like the actor3 holder, actor4 is called without the result; r is kept only for purge.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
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
     * Builds one instance and one result, lets all four actors touch them concurrently, then
     * arbitrates and records a single observation with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so the four actor calls can overlap on the same
        // s and r.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first stored throwable it meets; if t1 failed, t2
        // to t4 are not joined or purged here.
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
        // arbiter runs only after every thread has been joined, so by the join rule of the Java
        // memory model it sees every actor's writes.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances without any checkpoint between calls, and reports
     * the difference in AllocProfileSupport.getAllocatedBytes taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The long returned here is what runWith later reads through result() and adds into
            // results[0].
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Visits indices 0 to strideSize - 1 in order; the caller passes size, which equals both
         * array lengths in runWith.
         */
        private void evbelix_check_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
            return after - before;
        }

        /**
         * Same walk as the actor1 check, passing each result to actor2.
         */
        private void evbelix_check_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
            return after - before;
        }

        /**
         * actor3 takes no result, so rs is never read in this loop.
         */
        private void evbelix_check_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
            return after - before;
        }

        /**
         * Same as the actor3 check but calling actor4; rs again goes unread.
         */
        private void evbelix_check_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Probe handed to config.adjustStrideCount: for a given size it runs one full round of all
     * four actors plus arbiter and recording, and adds bytes and elapsed nanoseconds into the
     * caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and allocation baselines are taken before the arrays are built, so the
            // whole-call totals include building size pairs.
            long nanoBefore = System.nanoTime();
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();

            // Fresh arrays on every call, so one probe never sees instances changed by an earlier
            // probe.
            L1_L2__S1_L1__S2__S2_Test[] ss = new L1_L2__S1_L1__S2__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];

            for (int c = 0; c < size; c++) {
                L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; the method carries on to arbitration regardless.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until all four joins above have returned, and it covers every
            // index, not a quarter split.
            for (int c = 0; c < size; c++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.arbiter(r);
            }

            // Every result is recorded with weight 1; for size 500 the counter gains 500
            // observations per call.
            for (int c = 0; c < size; c++) {
                IIIII_Result r = rs[c];
                counter.record(r, 1);
            }

            long nanoAfter = System.nanoTime();
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();

            // Both slots are added to, not overwritten: results[0] gets the four per-thread byte
            // counts plus the whole-call byte delta, and results[1] the elapsed nanoseconds, so
            // repeated calls accumulate in the same array.
            results[0] += bytesAfter - bytesBefore;
            results[1] += nanoAfter - nanoBefore;
        }
    };

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The counter given to sanityCheck is the one runWith records into.
        ResourceEstimator es = new TestResourceEstimator(counter);
        config.adjustStrideCount(es);
    }


    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total instance count, e.g. strideSize 100 and strideCount 5 give 500 pairs shared by all
        // four workers.
        int strideSize = config.strideSize * config.strideCount;
        L1_L2__S1_L1__S2__S2_Test[] ss = new L1_L2__S1_L1__S2__S2_Test[strideSize];
        IIIII_Result[] rs = new IIIII_Result[strideSize];

        for (int c = 0; c < strideSize; c++) {
            L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // First sync of the run: 4 is the worker count, matching the four threads added below and
        // the step of 4 in each checkpoint value; false goes in as the first argument.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, since later WorkerSync objects take control.stopping
        // as their first argument.
        control.stopping = false;

        // Binding failure is ignored; the workers bind themselves separately through
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
            }
        }

        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);

        // All four workers get the same two arrays and a null test argument.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }

        // With config.time of zero or less there is no sleep and stopping is raised at once; the
        // workers still finish a full round first, because they check stopping only after the last
        // stride.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Returns without joining; the caller gets the started threads and is left to collect
        // their counters.
        control.stopping = true;
        return list;
    }

    /**
     * Inner, not static, so it reads config, control and the current workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * Actor index 0 picks localAffinityMap[0] and the first quarter of indices in the consume
         * methods.
         */
        int actor;
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.actor = 0;
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One round calls actor1 on every index, stride by stride, waiting at a checkpoint after
         * each stride; it ends when the round's sync reports stopping, otherwise this worker
         * consumes its quarter and a new sync may be installed.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            WorkerSync cachedSync;
            int cp = 0, stride = 0;
            // Read once per run, so stride settings changed later do not affect a running worker.
            int strideCount = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            int totalSize = strideSize * strideCount;
            Counter<IIIII_Result> counter = new Counter<>();

            if (L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[actor]);
            }
            while (true) {
                // The sync is read once per round, so every checkpoint of a round uses the same
                // object even after another worker swaps the field.
                cachedSync = L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                cp = 0;
                // With strideSize 100 and totalSize 500 the strides are [0,100), [100,200) up to
                // [400,500), and the checkpoint values passed are 4, 8, 12, 16, 20; all four
                // workers pass this same sequence.
                for (int step = 0; step < totalSize; step += strideSize) {
                    stride = step;
                    evbelix_stride_actor1(stride, stride + strideSize);
                    cachedSync.awaitCheckpoint(cp += 4);
                }
                // Tested after a full round, so the round that sees stopping is still complete
                // before the break.
                if (cachedSync.stopping) {
                    break;
                }

                // Consumes before the sync update, so the zeroed pairs are in place for the next
                // round.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actor);
                // Only when tryStartUpdate returns true does this worker install a new sync; its
                // first argument is control.stopping as read at that moment, and it is the sync
                // the next round reads.
                if (cachedSync.tryStartUpdate()) {
                    L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync =
                            new WorkerSync(L1_L2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker whether or not its tryStartUpdate returned true.
                cachedSync.postUpdate();
            }

            // The last round skips evbelix_consume_reinit because of the break, so its results are
            // arbitrated and recorded here without being reset.
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actor);
            return counter;
        }

        /**
         * Copies the fields into locals before the loop; purge may null the fields, and the loop
         * reads only the locals.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                // Reading a field of r dereferences it before the actor call, so a null entry
                // throws here; the value itself is discarded.
                int ignore = r.evbelix_trap;

                s.actor1(r);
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
     * Same round structure as the actor1 worker with index 1: second quarter of indices and
     * localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        int actor;
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.actor = 1;
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical loop to the actor1 iteration; only the stride method and the actor index
         * differ.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            WorkerSync cachedSync;
            int cp = 0, stride = 0;
            int strideCount = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            int totalSize = strideSize * strideCount;
            Counter<IIIII_Result> counter = new Counter<>();

            if (L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[actor]);
            }
            while (true) {
                cachedSync = L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                cp = 0;
                for (int step = 0; step < totalSize; step += strideSize) {
                    stride = step;
                    evbelix_stride_actor2(stride, stride + strideSize);
                    // Checkpoint values must stay identical across all four workers, which is why
                    // each adds exactly 4 per stride.
                    cachedSync.awaitCheckpoint(cp += 4);
                }
                if (cachedSync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actor);
                if (cachedSync.tryStartUpdate()) {
                    L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync =
                            new WorkerSync(L1_L2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                cachedSync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actor);
            return counter;
        }

        /**
         * Same local-copy stride walk, passing each result to actor2.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int ignore = r.evbelix_trap;

                s.actor2(r);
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
     * Index 2: third quarter of indices and localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        int actor;
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.actor = 2;
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop; the stride method calls actor3, which takes no result.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            WorkerSync cachedSync;
            int cp = 0, stride = 0;
            int strideCount = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            int totalSize = strideSize * strideCount;
            Counter<IIIII_Result> counter = new Counter<>();

            if (L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[actor]);
            }
            while (true) {
                cachedSync = L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                cp = 0;
                for (int step = 0; step < totalSize; step += strideSize) {
                    stride = step;
                    evbelix_stride_actor3(stride, stride + strideSize);
                    cachedSync.awaitCheckpoint(cp += 4);
                }
                if (cachedSync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actor);
                if (cachedSync.tryStartUpdate()) {
                    L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync =
                            new WorkerSync(L1_L2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                cachedSync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actor);
            return counter;
        }

        /**
         * rs is copied but unused, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[c];
                s.actor3();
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
     * Index 3: last quarter, ending at totalSize, and localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        int actor;
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.actor = 3;
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop; the stride method calls actor4, which takes no result.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            WorkerSync cachedSync;
            int cp = 0, stride = 0;
            int strideCount = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            int totalSize = strideSize * strideCount;
            Counter<IIIII_Result> counter = new Counter<>();

            if (L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[actor]);
            }
            while (true) {
                cachedSync = L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                cp = 0;
                for (int step = 0; step < totalSize; step += strideSize) {
                    stride = step;
                    evbelix_stride_actor4(stride, stride + strideSize);
                    cachedSync.awaitCheckpoint(cp += 4);
                }
                if (cachedSync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, actor);
                if (cachedSync.tryStartUpdate()) {
                    L1_L2__S1_L1__S2__S2_Test_jcstress.this.workerSync =
                            new WorkerSync(L1_L2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                cachedSync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actor);
            return counter;
        }

        /**
         * As with actor3, only the instances are used; rs goes unread.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[c];
                s.actor4();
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
     * The final consume for the last round does not reset anything, since no round follows. It
     * uses the same quarter split as evbelix_consume_reinit.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
                                        L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test test,
                                        int strideSize, int actorNum) {
        // each of the 4 actors handles its own quarter of the instances
        int chunkStart = strideSize * actorNum / 4;
        // Quarter bounds use integer division, so an uneven total still leaves no gap or overlap:
        // for a total of 10 the four ranges are [0,2), [2,5), [5,7), [7,10).
        int chunkEnd = strideSize * (actorNum+1) / 4;
        // arbiter runs on instance c with result c before that result is recorded.
        for (int c = chunkStart; c < chunkEnd; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1_L1__S2__S2_Test s = ss[c];
            s.arbiter(r);

            counter.record(r, 1);
        }
    }

    /**
     * Between rounds each worker arbitrates, records and then zeroes its own quarter, so the four
     * workers write to disjoint indices; strideSize here receives totalSize from the callers.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
                                        L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test test,
                                        int strideSize, int actorNum) {
        int chunkStart = strideSize * actorNum / 4;
        int chunkEnd = strideSize * (actorNum+1) / 4;
        for (int c = chunkStart; c < chunkEnd; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1_L1__S2__S2_Test s = ss[c];
            // arbiter must see the round's values, so the instance fields are zeroed only after it
            // returns.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;

            // Recording comes before r1 to r5 are zeroed, so the counter keeps this round's values
            // and the next round starts from zero.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

}
