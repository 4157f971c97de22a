/*
 * Drives IntTest with two worker threads over shared arrays that hold one fresh IntTest instance
 * and one II_Result slot per index. sanityCheck runs first: a single API pass, then sizing runs
 * that measure bytes and time through the estimator. internalRun then starts one thread per actor,
 * and both walk the arrays in strides, meeting at a WorkerSync checkpoint after each stride. At
 * the end of each pass, each thread records and reinitialises its own half of the slots. Between
 * passes the shared workerSync is swapped for a new one, and control.stopping, copied into that
 * new sync, ends the loop after the pass under way.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.arrays.acqrel;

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
 * Runs IntTest with two actors writing into II_Result: actor1 only updates state, actor2 reads
 * it into a result slot.
 */
public final class IntTest_evbelix extends Runner<II_Result> {
    /**
     * Volatile because the actor that wins tryStartUpdate installs the next round's sync, and the
     * other actor must see that new instance when its next pass starts.
     */
    volatile WorkerSync workerSync;

    /**
     * The config fields read below (strideSize, strideCount, time, localAffinity and
     * spinLoopStyle) set the shape of every run.
     */
    public IntTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor is reported before any
        // sizing work.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
    /**
     * Wraps one actor1 call for the API check; only s is used, and purge drops all references
     * after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        IntTest t;
        IntTest s;
        II_Result r;
        
        public EvbelixThread_APICheck_actor1(IntTest t, IntTest s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
        IntTest t;
        IntTest s;
        II_Result r;
        
        public EvbelixThread_APICheck_actor2(IntTest t, IntTest s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // actor2 writes into the shared result r, which the API check records afterwards.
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
     * Runs each actor once on one shared instance, so an API failure surfaces as the rethrown
     * throwable before any timed run; the single result still counts.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
    IntTest t = new IntTest();
    II_Result r = new II_Result();

    // Both threads share one IntTest and one result, so the actors race on the same state as they
    // do in a real run.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);

    t1.start();
    t2.start();
    // t1 is joined and checked before t2 is joined, so if both fail only t1's throwable is
    // rethrown, and t2 may still be running at that point.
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

    // Recorded once, with count 1, only after both threads have finished writing r.
    counter.record(r, 1L);

    }

    
    /**
     * Runs actor1 over the first s instances and returns the difference in AllocProfileSupport's
     * allocated-byte count across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        IntTest[] ss;
        II_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor1(IntTest[] tts, II_Result[] trs, int ts) {
            super("EvbelixThread_ResourceCheck_actor1");
            ss = tts;
            rs = trs;
            s = ts;
        }

        public long internalRun() {
            long startFp = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            long diffFp = AllocProfileSupport.getAllocatedBytes() - startFp;
            return diffFp;
        }

        private void evbelix_check_actor1(IntTest[] ss, II_Result[] rs, int s) {
            // s is the run size, so ss must hold at least s instances.
            for (int i = 0; i < s; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        IntTest[] ss;
        II_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor2(IntTest[] tts, II_Result[] trs, int ts) {
            super("EvbelixThread_ResourceCheck_actor2");
            ss = tts;
            rs = trs;
            s = ts;
        }

        public long internalRun() {
            long startFp = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            long diffFp = AllocProfileSupport.getAllocatedBytes() - startFp;
            return diffFp;
        }

        private void evbelix_check_actor2(IntTest[] ss, II_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                // Pairs instance i with result slot i, as in the timed run.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * A sizing probe that records every result it produces into counter, so these runs also count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> c) {
            counter = c;
        }

        /**
         * Adds allocated bytes to spent[0] and elapsed nanoseconds to spent[1] for a run over size
         * instances. If a join is interrupted, that thread's bytes are not added.
         */
        public void runWith(int size, long[] spent) {
            long startTime = System.nanoTime();
            long startFp = AllocProfileSupport.getAllocatedBytes();

            // Each call builds fresh instances and results, so no state carries over between
            // sizing runs.
            IntTest[] ss = new IntTest[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                IntTest s = new IntTest();
                II_Result r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            // An interrupted join skips that thread's result and its purge, and the run continues.
            try {
                t1.join();
                spent[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                spent[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            // Results are recorded only after both joins, so no slot is read while actor2 may
            // still be writing it.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long finishTime = System.nanoTime();
            long finishFp = AllocProfileSupport.getAllocatedBytes();
            // spent[0] also gets the bytes counted on this thread from start to finish, and
            // spent[1] gets the wall time of the whole run, with setup and recording included.
            spent[0] += (finishFp - startFp);
            spent[1] += (finishTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        // The estimator's counter is the one passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Total slots per pass; for example strideSize 100 and strideCount 10 give 1000.
        int SIZE = config.strideSize * config.strideCount;

        // One IntTest and one II_Result per slot. Both actors share these arrays for the whole
        // run, and slot c of each array belongs together.
        IntTest[] ss = new IntTest[SIZE];
        II_Result[] rs = new II_Result[SIZE];
        for (int c = 0; c < SIZE; c++) {
            IntTest s = new IntTest();
            II_Result r = new II_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Built with stopping false, so at least one full pass always runs, even when config.time
        // is 0.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before any thread starts, so a sync built between passes does not stop the run
        // early.
        control.stopping = false;
        // With localAffinity, the process is bound first, and each actor later binds itself to its
        // own map entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore exceptions if we could not bind the process
            }
        }
// The s field stays null; the consume methods never use their test parameter.
ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(2);threads.add(new EvbelixThread_actor1(ss, rs, null ));threads.add(new EvbelixThread_actor2(ss, rs, null ));
        // Both threads start together and wait on the same WorkerSync at the end of every stride.
        for (CounterThread<II_Result> t : threads) {
            t.start();
        }

        if (config.time > 0) {
            try {
                // The run length is this sleep on the calling thread; the actors keep making
                // passes until they see stopping.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Actors see this only through the next WorkerSync, which copies control.stopping, so they
        // stop after finishing the current pass.
        control.stopping = true;
        // The threads are returned still running, and joining them and collecting their counters
        // is left to the caller.
        return threads;
    }

    /**
     * Worker wid records only its half, so the two actors never touch the same slot. With SIZE 7,
     * wid 0 covers [0, 3) and wid 1 covers [3, 7). The integer division keeps the halves
     * contiguous and complete.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, IntTest[] ss, II_Result[] rs, IntTest test, int SIZE, int wid) {int start = (wid * SIZE) / 2;
        int end = ((wid + 1) * SIZE) / 2;
        for (int c = start; c < end; c++) {
            II_Result r = rs[c];
            IntTest s = ss[c];
// Counts each result without clearing it, since no pass follows.
counter.record(r, 1L);}}

        
    /**
     * Records each result first, then gives the slot fresh state and zeroed fields, so the next
     * pass starts from default values.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, IntTest[] ss, II_Result[] rs, IntTest test, int SIZE, int wid) {int start = (wid * SIZE) / 2;
        int end = ((wid + 1) * SIZE) / 2;
        for (int c = start; c < end; c++) {
            II_Result r = rs[c];
            IntTest s = ss[c];
            // The II_Result object itself is reused, so its fields are zeroed by hand instead of
            // being replaced.
            ss[c] = new IntTest();counter.record(r, 1L);
r.r1 = 0;
r.r2 = 0;
}}

    /**
     * Non-static, so it reads config, control and workerSync of the enclosing runner directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        IntTest[] ss;
        II_Result[] rs;
        IntTest s;

        public EvbelixThread_actor1(IntTest[] tts, II_Result[] trs, IntTest ts) {
            super("EvbelixThread_actor1");
            ss = tts;
            rs = trs;
            s = ts;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            // SIZE is a whole number of strides, so the stride loop ends exactly at SIZE.
            int SIZE = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>(); 
            if (config.localAffinity) {
                // Actor1 uses map entry 0 and actor2 uses entry 1, so they bind to different
                // entries.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            outer:
            while (true) {
                // Read once per pass, so every checkpoint of a pass waits on the same instance
                // even after the field is replaced.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // Strides run in lockstep. The checkpoint grows by 2 per stride, matching the 2
                // parties the sync was built with.
                for (int c = 0; c < SIZE; c += strideSize) {
                    // Covers slots [c, c + strideSize); with strideSize 100, c = 200 runs slots
                    // 200 to 299.
                    evbelix_stride_actor1(c, (c + strideSize));

                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after a whole pass. The final pass is therefore consumed below
                // without reinit.
                if (sync.stopping) {
                    break outer;
                }

                // wid 0 means this actor records and reinitialises only the lower half, and actor2
                // takes the upper half.
                evbelix_consume_reinit(counter, ss, rs, s, SIZE, 0);

                // Only one actor creates the next sync. Both call postUpdate before reading
                // workerSync again.
                if (sync.tryStartUpdate()) {
                    // Its stopping value is a snapshot of control.stopping, so a stop request set
                    // during this pass ends the next one.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // After stopping, each actor still counts its half of the last pass, so no slot goes
            // unrecorded.
            evbelix_ni_consume_final(counter, ss, rs, s, SIZE, 0);
            return counter;
        }

        /**
         * Only touches state; actor1 produces no result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            IntTest[] ss = this.ss;
            II_Result[] rs = this.rs;
        
            for (int c = from; c < to; c++) {
                {IntTest s = ss[c];
                s.actor1();}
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
     * Mirrors actor1 as worker id 1, and its strides are the ones that fill the result slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        IntTest[] ss;
        II_Result[] rs;
        IntTest s;

        public EvbelixThread_actor2(IntTest[] tts, II_Result[] trs, IntTest ts) {
            super("EvbelixThread_actor2");
            ss = tts;
            rs = trs;
            s = ts;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int SIZE = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>(); 
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            outer:
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < SIZE; c += strideSize) {
                    evbelix_stride_actor2(c, (c + strideSize));

                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Both actors read the same sync, so they leave after the same pass.
                if (sync.stopping) {
                    break outer;
                }

                evbelix_consume_reinit(counter, ss, rs, s, SIZE, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, s, SIZE, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            IntTest[] ss = this.ss;
            II_Result[] rs = this.rs;
        
            for (int c = from; c < to; c++) {
                {IntTest s = ss[c];
                II_Result r = rs[c];
                int trap = r.evbelix_trap;
                // actor2 fills r at the same index as the instance it runs on.
                s.actor2(r);}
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
