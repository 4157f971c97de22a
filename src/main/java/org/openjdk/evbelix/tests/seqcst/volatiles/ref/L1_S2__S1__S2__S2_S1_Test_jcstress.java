/*
 * Runs a four-actor concurrency test over many L1_S2__S1__S2__S2_S1_Test instances, each paired
 * with an LLL_Result, and tallies the outcomes in Counter objects. sanityCheck first runs each
 * actor once on its own thread against a single instance, then lets the config size the stride
 * count from a timed, allocation-measured trial run. internalRun builds strideSize*strideCount
 * instances, starts four CounterThreads that each call one actor across the whole array in
 * strides, sleeps for the configured time and then raises the stopping flag. The threads meet at
 * WorkerSync checkpoints after every stride. After a full pass each thread arbitrates and records
 * its own quarter of the array, then either returns its counter or resets that quarter and
 * installs a fresh WorkerSync for the next pass.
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

/**
 * Runner specialised to LLL_Result; the outer instance's config, control and workerSync are read
 * by the non-static actor thread classes below.
 */
public final class L1_S2__S1__S2__S2_S1_Test_jcstress extends Runner<LLL_Result> {


    /**
     * Shared by the runner and all four actor threads, and replaced at the end of each pass by
     * whichever thread wins tryStartUpdate. Being volatile, a replacement written by one thread is
     * seen by the others when they reread the field at the start of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs first and rethrows the first actor failure it finds, so a failing
        // actor stops sanityCheck before any resource sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call on a shared instance for the API check; evbelix_sanityCheck_API
     * passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, LLL_Result r) {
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
            // Clearing the references after join lets the test instance and result be released
            // even while the thread object is still reachable.
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same shape as the actor1 wrapper, but actor2 is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, LLL_Result r) {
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

    /**
     * Same shape as the actor2 wrapper, calling actor3 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, LLL_Result r) {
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
     * Same shape as the actor2 wrapper, calling actor4 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, LLL_Result r) {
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
     * Runs all four actors once against one shared instance and one shared result, then arbitrates
     * and records that single outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S2__S1__S2__S2_S1_Test test = new L1_S2__S1__S2__S2_S1_Test();
        LLL_Result result = new LLL_Result();

        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // All four threads are started before any is joined, so the actors can run concurrently on
        // the same instance.
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();

        // Threads are joined in actor order; a throwable captured by a thread is rethrown before
        // the next thread is joined.
        tActor1.join();
        if (tActor1.throwable() != null) {
            throw tActor1.throwable();
        }

        tActor1.purge();

        tActor2.join();
        if (tActor2.throwable() != null) {
            throw tActor2.throwable();
        }

        tActor2.purge();

        tActor3.join();
        if (tActor3.throwable() != null) {
            throw tActor3.throwable();
        }

        tActor3.purge();

        tActor4.join();
        if (tActor4.throwable() != null) {
            throw tActor4.throwable();
        }

        tActor4.purge();

        // arbiter runs only after every join has returned, so it observes all writes the actors
        // made; join gives that happens-before edge.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first strideSize instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            // The readings are taken right before and after the actor loop, so the returned delta
            // covers only the actor calls and not thread start-up.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            // Both arrays must hold at least strideSize entries; runWith sizes them to exactly
            // strideSize.
            for (int i = 0; i < strideSize; i++) {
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
     * Same measurement as the actor1 resource thread, applied to actor2, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Same measurement as the actor1 resource thread, applied to actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Same measurement as the actor1 resource thread, applied to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Handed to config.adjustStrideCount, which calls runWith with a stride size and a two-slot
     * accumulator; trial outcomes are recorded into the counter given to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to data rather than assigning, so across calls data[0] accumulates bytes and
         * data[1] accumulates nanoseconds. data[0] receives both the four per-thread allocation
         * deltas and the allocation delta of the whole call, while data[1] covers setup, actor
         * runs, arbitration and recording.
         */
        @Override
        public void runWith(int strideSize, long[] data) {
            long time = System.nanoTime();
            long allocTime = AllocProfileSupport.getAllocatedBytes();


            // Each index gets its own fresh test instance and result, so the four actors meet only
            // on the same index, never across indexes.
            L1_S2__S1__S2__S2_S1_Test[] ss = new L1_S2__S1__S2__S2_S1_Test[strideSize];
            LLL_Result[] rs = new LLL_Result[strideSize];
            for (int i = 0; i < strideSize; i++) {
                L1_S2__S1__S2__S2_S1_Test t = new L1_S2__S1__S2__S2_S1_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = t;
                rs[i] = r;
            }

            // All four threads share the same two arrays; each one walks every index with its own
            // actor.
            LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);

            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();
            // An interruption during a join skips adding that thread's allocation and skips its
            // purge, then moves on to the next thread.
            try {
                tActor1.join();
                data[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException e) { }
            try {
                tActor2.join();
                data[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException e) { }
            try {
                tActor3.join();
                data[0] += tActor3.result();
                tActor3.purge();
            } catch (InterruptedException e) { }
            try {
                tActor4.join();
                data[0] += tActor4.result();
                tActor4.purge();
            } catch (InterruptedException e) { }

            // Arbitration runs only after all four threads have been joined, so each result
            // reflects the finished actor calls on its index.
            for (int i = 0; i < strideSize; i++) {
                ss[i].arbiter(rs[i]);
            }
    
            // Each result is recorded with a count of 1, so one runWith call adds strideSize
            // outcomes to the counter.
            for (int i = 0; i < strideSize; i++) {
                counter.record(rs[i], 1);
            }

            long timeEnd = System.nanoTime();
            long allocTimeEnd = AllocProfileSupport.getAllocatedBytes();
            data[0] += (allocTimeEnd - allocTime);
            data[1] += (timeEnd - time);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // Sizing is delegated to the config, which drives the estimator; the chosen values come
        // back through config.strideSize and config.strideCount, which internalRun reads.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total instance count for one pass, for example strideSize 256 and strideCount 4 give
        // 1024 instances, which each actor thread later covers in four strides of 256.
        int strideSize = config.strideSize * config.strideCount;

        L1_S2__S1__S2__S2_S1_Test[] ss = new L1_S2__S1__S2__S2_S1_Test[strideSize];
        LLL_Result[] rs = new LLL_Result[strideSize];
        for (int i = 0; i < strideSize; i++) {
            L1_S2__S1__S2__S2_S1_Test t = new L1_S2__S1__S2__S2_S1_Test();
            LLL_Result r = new LLL_Result();
            ss[i] = t;
            rs[i] = r;
        }

        // The 4 is the number of actor threads that meet at each checkpoint; the first WorkerSync
        // starts with stopping false, and control.stopping is reset before any thread starts.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored, so a platform without affinity support still runs the test
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<>(4);

        // Each thread gets the shared arrays and a null test; the threads differ only in which
        // actor they call and which quarter they consume.
        CounterThread<LLL_Result> tActor1 = new EvbelixThread_actor1(ss, rs, null);
        list.add(tActor1);
        CounterThread<LLL_Result> tActor2 = new EvbelixThread_actor2(ss, rs, null);
        list.add(tActor2);
        CounterThread<LLL_Result> tActor3 = new EvbelixThread_actor3(ss, rs, null);
        list.add(tActor3);
        CounterThread<LLL_Result> tActor4 = new EvbelixThread_actor4(ss, rs, null);
        list.add(tActor4);

        for (CounterThread r : list) {
            r.start();
        }

        // With a non-positive time the runner does not sleep and raises stopping immediately after
        // starting the threads.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }

        // Workers do not read control.stopping directly: it is copied into each replacement
        // WorkerSync built at the end of a pass, and the workers test that object's stopping
        // field.
        control.stopping = true;

        // The threads may still be running when the list is returned; their counters are available
        // only through the CounterThread objects.
        return list;
    }

    /**
     * Arbitrates and records one quarter of the array, chosen by threadId from 0 to 3, without
     * resetting anything; the actor threads call it once, on the pass where they see stopping.
     */
    public static void evbelix_ni_consume_final(
            Counter<LLL_Result> counter,
            L1_S2__S1__S2__S2_S1_Test[] ss,
            LLL_Result[] rs,
            L1_S2__S1__S2__S2_S1_Test test,
            int strideSize,
            int threadId) {
        // The product is taken before dividing so the four slices tile the array with no gap or
        // overlap even when the count is not a multiple of 4. For example, with 10 instances the
        // slices are 0..2, 2..5, 5..7 and 7..10. This needs strideSize*4 to fit in an int.
        int base = threadId * strideSize / 4;

        int strideEnd = (threadId + 1) * strideSize / 4;
        for (int i = base; i < strideEnd; i++) {
            LLL_Result r = rs[i];
            // arbiter fills the result before it is recorded, so the counter sees the final
            // outcome for that index.
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but each instance is also reset for the next round.
     */
    public static void evbelix_consume_reinit(
            Counter<LLL_Result> counter,
            L1_S2__S1__S2__S2_S1_Test[] ss,
            LLL_Result[] rs,
            L1_S2__S1__S2__S2_S1_Test test,
            int strideSize,
            int threadId) {
        // Uses the same slice bounds as evbelix_ni_consume_final, so with the same threadId both
        // methods touch exactly the same indexes.
        int base = threadId * strideSize / 4;
        
        int strideEnd = (threadId + 1) * strideSize / 4;
        for (int i = base; i < strideEnd; i++) {
            LLL_Result r = rs[i];
            L1_S2__S1__S2__S2_S1_Test s = ss[i];
            s.arbiter(r);

            // The instance's x1 and x2 are set to null so the next pass starts from cleared
            // fields; the four threads' slices never overlap, so no two threads reset the same
            // index.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // The result fields are cleared only after counter.record has been called with r.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Actor thread 0: calls actor1 on every instance in strides and consumes slice 0 of the array.
     * It is non-static because it reads the outer config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a WorkerSync reports stopping and returns the counter holding
         * this thread's slice outcomes from every pass.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int strideSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            // Thread 0 binds to localAffinityMap[0]; the other actor threads use indexes 1 to 3.
            if (L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per pass so every checkpoint in the pass uses the same
                // WorkerSync, even after another thread replaces the field.
                final WorkerSync s = L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // Because strideSize is stride times strideCount, strideI1 never passes the array
                // end. With stride 256 and 1024 instances the checkpoints awaited are 4, 8, 12 and
                // 16, adding one per actor thread per stride.
                for (int strideI0 = 0; strideI0 < strideSize; strideI0 += stride) {
                    int strideI1 = (strideI0 + stride);
                    evbelix_stride_actor1(strideI0, strideI1);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // Checked only after the last checkpoint of a pass, so a stop request takes effect
                // at pass boundaries and the final pass is still consumed.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 0);
                    return counter;
                }
                // Resets this thread's slice so the same instances and results can be reused on
                // the next pass.
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 0);
                // When tryStartUpdate returns true, this thread builds the replacement WorkerSync,
                // carrying the current control.stopping into it.
                if (s.tryStartUpdate()) {
                    L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every thread whether or not it performed the update.
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on indexes strideI0 up to strideI1, exclusive, passing each instance its
         * own result; the arrays are read into locals first.
         */
        private void evbelix_stride_actor1(int strideI0, int strideI1) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = strideI0; i < strideI1; i++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[i];
                LLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the thread's work is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Actor thread 1: same pass, checkpoint and consume loop as thread 0, but calls actor2 and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                // Binds to affinity slot 1, matching threadId 1 used when consuming.
                AffinitySupport.bind(L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per pass, as in thread 0, so a mid-pass replacement does not split the
                // pass across two WorkerSync objects.
                final WorkerSync s = L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int strideI0 = 0; strideI0 < strideSize; strideI0 += stride) {
                    int strideI1 = (strideI0 + stride);
                    evbelix_stride_actor2(strideI0, strideI1);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Consumes slice 1 only; the other three slices are consumed by the other
                    // actor threads.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 1);
                if (s.tryStartUpdate()) {
                    L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the instance array is indexed here.
         */
        private void evbelix_stride_actor2(int strideI0, int strideI1) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = strideI0; i < strideI1; i++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[i];
                s.actor2();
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
     * Actor thread 2: same loop as thread 0, but calls actor3, binds to affinity slot 2 and
     * consumes slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int strideSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync s = L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int strideI0 = 0; strideI0 < strideSize; strideI0 += stride) {
                    int strideI1 = (strideI0 + stride);
                    evbelix_stride_actor3(strideI0, strideI1);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Final pass consumes slice 2 without resetting it.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 2);
                    return counter;
                }
                // Reset of slice 2 must come before postUpdate so the next pass starts from
                // cleared instances.
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 2);
                if (s.tryStartUpdate()) {
                    L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in the stride; no result is passed.
         */
        private void evbelix_stride_actor3(int strideI0, int strideI1) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = strideI0; i < strideI1; i++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[i];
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
     * Actor thread 3: same loop as thread 0, but calls actor4, binds to affinity slot 3 and
     * consumes the last slice, which ends at the array end.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int strideSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync s = L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int strideI0 = 0; strideI0 < strideSize; strideI0 += stride) {
                    int strideI1 = (strideI0 + stride);
                    evbelix_stride_actor4(strideI0, strideI1);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Slice 3 ends at 4*strideSize/4, which equals strideSize, so the last index
                    // is always covered.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 3);
                // Any of the four threads may be the one that installs the replacement WorkerSync,
                // depending on tryStartUpdate.
                if (s.tryStartUpdate()) {
                    L1_S2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in the stride; no result is passed.
         */
        private void evbelix_stride_actor4(int strideI0, int strideI1) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = strideI0; i < strideI1; i++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[i];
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

}
