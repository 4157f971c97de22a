/*
 * Runs one four-actor concurrency test whose outcomes are LLL_Result objects. sanityCheck first
 * runs every actor once on a single shared instance, then lets the config size strides through a
 * resource estimator. internalRun fills arrays of test objects and results, starts one
 * CounterThread per actor and sleeps for the configured time. Each worker runs its actor over
 * every stride, meets the others at a checkpoint after each stride, then tallies and resets its
 * own quarter of the entries. The workers share the arrays and the volatile workerSync; between
 * passes one worker installs a fresh WorkerSync carrying control.stopping, which is how a stop
 * request reaches the loops.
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

public final class L1_S1__S1_S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate. It is volatile so that each
     * worker reading it at the top of its next pass sees the new instance and its stopping flag.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> cnt) throws Throwable {
        // The API check runs first and rethrows any actor failure, so a failing actor ends
        // sanityCheck before the resource estimator is ever handed to the config.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once against the shared test object. It is the only actor in this file that is
     * passed the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1_S1__S2__S2_Test spare;
        L1_S1__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_S1__S2__S2_Test spare, L1_S1__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            // Called only after a join that found no throwable, dropping the references so the
            // instance and result can be collected.
            spare = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same as the actor1 thread, but it invokes actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_S1__S2__S2_Test spare;
        L1_S1__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_S1__S2__S2_Test spare, L1_S1__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            spare = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same as the actor1 thread, but it invokes actor3 with no argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_S1__S2__S2_Test spare;
        L1_S1__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_S1__S2__S2_Test spare, L1_S1__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            spare = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same as the actor1 thread, but it invokes actor4 with no argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1_S1__S2__S2_Test spare;
        L1_S1__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_S1__S2__S2_Test spare, L1_S1__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            spare = null;
            test = null;
            result = null;
        }
    }

    /**
     * Executes all four actors concurrently on one instance and one result, then runs the arbiter
     * and records that single outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> cnt) throws Throwable {
        L1_S1__S1_S1__S2__S2_Test L1_S1__S1_S1__S2__S2_Test_O = new L1_S1__S1_S1__S2__S2_Test();
		LLL_Result L1_S1__S1_S1__S2__S2_Test_r = new LLL_Result();
		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, L1_S1__S1_S1__S2__S2_Test_O, L1_S1__S1_S1__S2__S2_Test_r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, L1_S1__S1_S1__S2__S2_Test_O, L1_S1__S1_S1__S2__S2_Test_r);
		VoidThread t3 = new EvbelixThread_APICheck_actor3(null, L1_S1__S1_S1__S2__S2_Test_O, L1_S1__S1_S1__S2__S2_Test_r);
		VoidThread t4 = new EvbelixThread_APICheck_actor4(null, L1_S1__S1_S1__S2__S2_Test_O, L1_S1__S1_S1__S2__S2_Test_r);
		t1.start();
		t2.start();
		t3.start();
		t4.start();
		// Threads are joined in actor order. The first one found with a throwable ends the check
		// by rethrowing it, and the threads after it are then neither joined nor purged.
		t1.join();
		if (t1.throwable() != null) { throw t1.throwable(); } else { t1.purge(); }
		t2.join();
		if (t2.throwable() != null) { throw t2.throwable(); } else { t2.purge(); }
		t3.join();
		if (t3.throwable() != null) { throw t3.throwable(); } else { t3.purge(); }
		t4.join();
		if (t4.throwable() != null) { throw t4.throwable(); } else { t4.purge(); }
        // The arbiter runs only after all four joins, so it sees the effects of every actor.
        L1_S1__S1_S1__S2__S2_Test_O.arbiter(L1_S1__S1_S1__S2__S2_Test_r);
        cnt.record(L1_S1__S1_S1__S2__S2_Test_r, 1);
    }

    /**
     * Runs actor1 across a whole stride of instances and returns the bytes allocated while doing
     * so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // The allocation window encloses only the actor loop, so thread construction and
            // startup are outside the measured figure.
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int v = 0; v < size; v++) {
                ss[v].actor1(rs[v]);
            }
        }

        @Override
        public void purge() {
            // purge clears the arrays but leaves size, which holds no references.
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the actor1 thread, with actor2 called on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int v = 0; v < size; v++) {
                ss[v].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the actor1 thread, with actor3 called on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int v = 0; v < size; v++) {
                ss[v].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the actor1 thread, with actor4 called on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int v = 0; v < size; v++) {
                ss[v].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Probes one stride the way the real run executes it. It adds the bytes allocated to info[0]
     * and the elapsed nanoseconds to info[1]; because it uses +=, repeated calls sum into the same
     * array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> cnt;

        public TestResourceEstimator(Counter<LLL_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int strideSize, long[] info) {
            // The time and allocation windows open before the arrays are built, so creating the
            // arrays and objects counts toward both totals.
            long time = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1_S1__S2__S2_Test[] ss = new L1_S1__S1_S1__S2__S2_Test[strideSize];
            LLL_Result[] rs = new LLL_Result[strideSize];
            for (int s = 0; s < strideSize; s++) {
                L1_S1__S1_S1__S2__S2_Test O = new L1_S1__S1_S1__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[s] = O;
                rs[s] = r;
            }
            // All four threads share the same arrays, so entry s of each array is raced on by the
            // four actors, as in the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's add and purge, leaving its bytes out of
            // info[0]. The later threads are still joined.
            try {
                t1.join();
                info[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                /* do nothing */
            }
            try {
                t2.join();
                info[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                /* do nothing */
            }
            try {
                t3.join();
                info[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                /* do nothing */
            }
            try {
                t4.join();
                info[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                /* do nothing */
            }
            // The arbiter runs for every instance only after all joins. Each outcome is then
            // recorded once into the sanity counter passed to the estimator.
            for (int s = 0; s < strideSize; s++) {
                ss[s].arbiter(rs[s]);
            }
			for (int s = 0; s < strideSize; s++) {
                cnt.record(rs[s], 1);
            }
            // stopAlloc holds the nanoTime end stamp. info[0] gets this method's own allocation
            // delta on top of the four per-thread figures already added.
            long stopAlloc = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            info[0] += (endAlloc - startAlloc);
            info[1] += (stopAlloc - time);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> cnt) throws Throwable {
        // Stride sizing is delegated to the config through adjustStrideCount. The estimator's
        // runWith serves as the probe that executes a stride and reports bytes and time.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        
		// The number of entries is strideSize * strideCount. For example, strideSize 100 and
		// strideCount 3 give 300 test objects and 300 results, worked through as three strides of
		// 100.
		final int ss = config.strideSize * config.strideCount;
		L1_S1__S1_S1__S2__S2_Test[] ss_ = new L1_S1__S1_S1__S2__S2_Test[ss];
		LLL_Result[] rs_ = new LLL_Result[ss];

		// Every slot gets its own test object and result up front. Workers only reuse them,
		// clearing fields between passes instead of allocating.
		for (int s = 0; s < ss; s++) {
			L1_S1__S1_S1__S2__S2_Test O = new L1_S1__S1_S1__S2__S2_Test();
			ss_[s] = O;
    		rs_[s] = new LLL_Result();
		}
		
		// The first WorkerSync is created with stopping false and the value 4, matching the four
		// actor threads. Every later one is created by a worker between passes.
		workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		// Reset before the workers start so that a leftover stop flag is not copied into the
		// WorkerSync a worker builds after the first pass.
		control.stopping = false;

        
        // Any exception from tryBind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
                ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        {
// Each worker gets the same two arrays and a null test reference. The thread class decides which
// actor method it calls and which quarter of the entries it tallies.
threads.add(new EvbelixThread_actor1(ss_, rs_, null));
threads.add(new EvbelixThread_actor2(ss_, rs_, null));
threads.add(new EvbelixThread_actor3(ss_, rs_, null));
threads.add(new EvbelixThread_actor4(ss_, rs_, null));
        }

        for (CounterThread<LLL_Result> thread : threads) {
            thread.start();
        }

        // The sleep sets the run length. With time 0 or less the stop flag is set at once, yet
        // workers still finish at least two full passes, because the first WorkerSync always
        // starts with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignoring the interrupt, no worries
            }
        }

        // Setting the flag does not stop the workers directly. It is copied into the next
        // WorkerSync a worker installs, and each worker breaks after finishing the pass that used
        // that sync.
        control.stopping = true;

        // Returned while the workers may still be running. Each one ends by itself after seeing a
        // stopping WorkerSync and returns its own Counter.
        return threads;
    }

    /**
     * Tallies one quarter of the entries after the last pass without clearing them. With size 10,
     * start 0 to 3 give [0,2), [2,5), [5,7) and [7,10). Because integer division makes each chunk
     * end where the next begins, every index is covered once even when size is not a multiple of
     * 4.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter,
L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S1__S2__S2_Test test, int size, int start) {
                int chunkStart = start * size / 4;
                int chunkEnd = (start + 1) * size / 4;
                for (int s = chunkStart; s < chunkEnd; s++) {
                    LLL_Result r = rs[s];
ss[s].arbiter(r);
counter.record(r, 1);
                }
    }

    /**
     * Per-pass tally of one quarter: it runs the arbiter, records the result, then nulls the test
     * object's x1 and x2 and the result's r1 to r3 so the next pass starts from null fields.
     * Recording comes before the result is cleared, so the counter gets this pass's values. The
     * chunk bounds are computed as in evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter,
L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S1__S2__S2_Test test, int size, int start) {
                int chunkStart = start * size / 4;
                int chunkEnd = (start + 1) * size / 4;
                for (int s = chunkStart; s < chunkEnd; s++) {
                    LLL_Result r = rs[s];
                    L1_S1__S1_S1__S2__S2_Test O = ss[s];
O.arbiter(r);
O.x1 = null;
O.x2 = null;
counter.record(r, 1);
r.r1 = null;
r.r2 = null;
r.r3 = null;
                }
    }
/**
 * Worker for actor1. It is an inner class so it can read config, control and workerSync of the
 * enclosing runner.
 */
public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
L1_S1__S1_S1__S2__S2_Test[] ss;LLL_Result[] rs;
            L1_S1__S1_S1__S2__S2_Test test;
            public EvbelixThread_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
                super("EvbelixThread_actor1");
this.ss = ss;
this.rs = rs;this.test = test;
            }

            @Override
            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor1();
            }
            private Counter<LLL_Result> evbelix_iteration_actor1() {
		        final int ss = config.strideSize * config.strideCount;
        		final int step = config.strideSize;

        		final Counter<LLL_Result> counter = new Counter<>();
                // Binds to entry 0 of the affinity map, while the other workers use entries 1 to
                // 3. The map therefore needs at least four entries when local affinity is on.
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
                while (true) {
                    // Read once per pass, so a replacement installed while this worker is mid-pass
                    // is picked up only at its next pass.
                    WorkerSync sync = workerSync;

                    int c = 0;
                    // Checkpoint values rise by 4 per stride. With 300 entries and strideSize 100
                    // they are 4, 8 and 12, the same sequence in all four workers for a given
                    // sync.
                    for (int s = 0; s < ss; s += step) {
                        evbelix_stride_actor1(s, s + step);
                        c += 4;
                        sync.awaitCheckpoint(c);
                    }

                    // Stopping is checked only after a full pass over all strides. Breaking here
                    // skips the reinit, so the last pass's results are counted once by
                    // evbelix_ni_consume_final and not cleared.
                    if (sync.stopping) {
                        break;
                    }
  
                    // Tallies and resets only quarter 0, after awaiting the pass's last
                    // checkpoint. The other three quarters belong to the other workers.
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, ss, 0);

                    // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                    // with control.stopping as its stopping flag. Every worker then calls
                    // postUpdate on the old sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                // The returned counter holds this worker's per-pass tallies of quarter 0 plus this
                // final one. The other quarters appear only in the other workers' counters.
                evbelix_ni_consume_final(counter, this.ss, this.rs, null, ss, 0);
                return counter;
            }

            /**
             * Runs actor1 on entries from strideStart up to, but not including, strideEnd. actor1
             * is the only actor in the timed run that is handed the result.
             */
            private void evbelix_stride_actor1(int strideStart, int strideEnd) {
    			L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
	    		LLL_Result[] rs = this.rs;
		    	for (int s = strideStart; s < strideEnd; s++) {
					L1_S1__S1_S1__S2__S2_Test O = ss[s];
			   		LLL_Result r = rs[s];
                    // touch the result first so a missing one fails here
                    int evbelix_trap = r.evbelix_trap;

                       O.actor1(r);
		    	}
            }

            @Override
            public void purge() {
                this.ss = null;
this.rs = null;this.test = null;
            }
        }
/**
 * Same loop as the actor1 worker, but with affinity entry 1, quarter 1, and actor2 called with no
 * result.
 */
public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
L1_S1__S1_S1__S2__S2_Test[] ss;LLL_Result[] rs;
            L1_S1__S1_S1__S2__S2_Test test;
            public EvbelixThread_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
                super("EvbelixThread_actor2");
this.ss = ss;
this.rs = rs;this.test = test;
            }

            @Override
            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor2();
            }
            private Counter<LLL_Result> evbelix_iteration_actor2() {
		        final int ss = config.strideSize * config.strideCount;
        		final int step = config.strideSize;

        		final Counter<LLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
                while (true) {
                    WorkerSync sync = workerSync;

                    int c = 0;
                    for (int s = 0; s < ss; s += step) {
                        evbelix_stride_actor2(s, s + step);
                        c += 4;
                        sync.awaitCheckpoint(c);
                    }

                    if (sync.stopping) {
                        break;
                    }
  
                    // Tallies and resets quarter 1, the second of the four chunks.
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, ss, 1);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                evbelix_ni_consume_final(counter, this.ss, this.rs, null, ss, 1);
                return counter;
            }

            /**
             * Calls actor2 on each instance of the stride. The results are not read or touched
             * here.
             */
            private void evbelix_stride_actor2(int strideStart, int strideEnd) {
    			L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
	    		LLL_Result[] rs = this.rs;
		    	for (int s = strideStart; s < strideEnd; s++) {
                       ss[s].actor2();
		    	}
            }

            @Override
            public void purge() {
                this.ss = null;
this.rs = null;this.test = null;
            }
        }
/**
 * Same loop as the actor1 worker, but with affinity entry 2, quarter 2, and actor3 called with no
 * result.
 */
public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
L1_S1__S1_S1__S2__S2_Test[] ss;LLL_Result[] rs;
            L1_S1__S1_S1__S2__S2_Test test;
            public EvbelixThread_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
                super("EvbelixThread_actor3");
this.ss = ss;
this.rs = rs;this.test = test;
            }

            @Override
            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor3();
            }
            private Counter<LLL_Result> evbelix_iteration_actor3() {
		        final int ss = config.strideSize * config.strideCount;
        		final int step = config.strideSize;

        		final Counter<LLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }
                while (true) {
                    WorkerSync sync = workerSync;

                    int c = 0;
                    for (int s = 0; s < ss; s += step) {
                        evbelix_stride_actor3(s, s + step);
                        c += 4;
                        sync.awaitCheckpoint(c);
                    }

                    if (sync.stopping) {
                        break;
                    }
  
                    // Tallies and resets quarter 2, the third of the four chunks.
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, ss, 2);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                evbelix_ni_consume_final(counter, this.ss, this.rs, null, ss, 2);
                return counter;
            }

            /**
             * Calls actor3 on each instance of the stride, leaving the results alone.
             */
            private void evbelix_stride_actor3(int strideStart, int strideEnd) {
    			L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
	    		LLL_Result[] rs = this.rs;
		    	for (int s = strideStart; s < strideEnd; s++) {
                       ss[s].actor3();
		    	}
            }

            @Override
            public void purge() {
                this.ss = null;
this.rs = null;this.test = null;
            }
        }
/**
 * Same loop as the actor1 worker, but with affinity entry 3, quarter 3, and actor4 called with no
 * result.
 */
public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
L1_S1__S1_S1__S2__S2_Test[] ss;LLL_Result[] rs;
            L1_S1__S1_S1__S2__S2_Test test;
            public EvbelixThread_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
                super("EvbelixThread_actor4");
this.ss = ss;
this.rs = rs;this.test = test;
            }

            @Override
            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor4();
            }
            private Counter<LLL_Result> evbelix_iteration_actor4() {
		        final int ss = config.strideSize * config.strideCount;
        		final int step = config.strideSize;

        		final Counter<LLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }
                while (true) {
                    WorkerSync sync = workerSync;

                    int c = 0;
                    for (int s = 0; s < ss; s += step) {
                        evbelix_stride_actor4(s, s + step);
                        c += 4;
                        sync.awaitCheckpoint(c);
                    }

                    if (sync.stopping) {
                        break;
                    }
  
                    // Tallies and resets quarter 3, which ends at index ss, so any remainder from
                    // the division by 4 lands here.
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, ss, 3);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                evbelix_ni_consume_final(counter, this.ss, this.rs, null, ss, 3);
                return counter;
            }

            /**
             * Calls actor4 on each instance of the stride, leaving the results alone.
             */
            private void evbelix_stride_actor4(int strideStart, int strideEnd) {
    			L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
	    		LLL_Result[] rs = this.rs;
		    	for (int s = strideStart; s < strideEnd; s++) {
                       ss[s].actor4();
		    	}
            }

            /**
             * Clears the array and test references once the worker is done with them.
             */
            @Override
            public void purge() {
                this.ss = null;
this.rs = null;this.test = null;
            }
        }
}
