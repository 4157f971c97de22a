/*
 * Runs a four-actor concurrency test over arrays of test instances and LLL_Result objects, and
 * counts how often each outcome appears. sanityCheck first runs each actor once on a single shared
 * instance. It then hands a resource estimator to the config so stride sizing can draw on measured
 * allocation and elapsed time. internalRun allocates strideSize × strideCount instances and starts
 * four CounterThreads, each calling one actor across every instance stride by stride, then sleeps
 * for config.time ms and raises control.stopping. Workers meet at WorkerSync checkpoints after
 * each stride; between rounds each one arbitrates, records and resets its own quarter of the
 * arrays, and one worker publishes the next WorkerSync, which carries the stop flag forward.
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
 * Runner typed on LLL_Result; config and control, used throughout, are not declared here and so
 * come from Runner.
 */
public final class S1_L2__S2__S2__S2_S1_Test_jcstress extends Runner<LLL_Result>  {
    /**
     * Replaced once per round by whichever worker wins tryStartUpdate; volatile so the others,
     * which read it at each round start, see the new instance. It must be assigned before the
     * workers start, because each reads it first.
     */
    volatile WorkerSync workerSync;
    public S1_L2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> result) throws Throwable {
        // The API check runs first and rethrows any actor failure before the estimator reaches the
        // config; both checks record into the same result counter.
        evbelix_sanityCheck_API(result);
		evbelix_sanityCheck_Resource(result);
    }

    /**
     * Wraps a single call to actor1 with the shared result; actor1 is the only actor that takes
     * the result object.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test owner;
        S1_L2__S2__S2__S2_S1_Test test;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S2__S2__S2_S1_Test owner, S1_L2__S2__S2__S2_S1_Test test, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor1(r);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor2 takes no argument, so r is only held and then
     * cleared in purge.
     */
    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test owner;
        S1_L2__S2__S2__S2_S1_Test test;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S2__S2__S2_S1_Test owner, S1_L2__S2__S2__S2_S1_Test test, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    /**
     * Same wrapper pattern for actor3, which also takes no argument.
     */
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test owner;
        S1_L2__S2__S2__S2_S1_Test test;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S2__S2__S2_S1_Test owner, S1_L2__S2__S2__S2_S1_Test test, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    /**
     * Same wrapper pattern for actor4, which also takes no argument.
     */
    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test owner;
        S1_L2__S2__S2__S2_S1_Test test;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1_L2__S2__S2__S2_S1_Test owner, S1_L2__S2__S2__S2_S1_Test test, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<LLL_Result> result) throws Throwable {
        // One instance and one result are shared by all four threads, so the four actor calls run
        // concurrently against the same object.
        S1_L2__S2__S2__S2_S1_Test test = new S1_L2__S2__S2__S2_S1_Test();
        LLL_Result g = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, g);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, g);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, g);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, g);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in start order; the first throwable found is rethrown, after which later threads
        // are neither joined nor purged and the arbiter is not called.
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
        // The arbiter runs only after all four joins, so it follows every actor's effects; the
        // single outcome is recorded with count 1.
        test.arbiter(g);
        result.record(g, 1);
    }
    /**
     * Measures one actor over every instance: internalRun returns the difference between
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
	    int count;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.r = r;
	        this.count = count;
        }

        @Override
        public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor1(tests, r, count);
			return (AllocProfileSupport.getAllocatedBytes() - start);
        }

		private void evbelix_check_actor1(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
			// count is the estimator's synthStrideCount, which equals both array lengths, so c
			// stays inside both arrays.
			for (int c = 0; c < count; c++) {
				tests[c].actor1(r[c]);
			}
		}

        @Override
        public void purge() {
            tests = null;
            r = null;
        }
    }

    /**
     * Same measurement for actor2; r is passed along but actor2 never uses a result.
     */
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
	    int count;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.r = r;
	        this.count = count;
        }

        @Override
        public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor2(tests, r, count);
			return (AllocProfileSupport.getAllocatedBytes() - start);
        }

		private void evbelix_check_actor2(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
			for (int c = 0; c < count; c++) {
				tests[c].actor2();
			}
		}

        @Override
        public void purge() {
            tests = null;
            r = null;
        }
    }

    /**
     * Same measurement for actor3, which also takes no result.
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
	    int count;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.r = r;
	        this.count = count;
        }

        @Override
        public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor3(tests, r, count);
			return (AllocProfileSupport.getAllocatedBytes() - start);
        }

		private void evbelix_check_actor3(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
			for (int c = 0; c < count; c++) {
				tests[c].actor3();
			}
		}

        @Override
        public void purge() {
            tests = null;
            r = null;
        }
    }

    /**
     * Same measurement for actor4, which also takes no result.
     */
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
	    int count;

        public EvbelixThread_ResourceCheck_actor4(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.r = r;
	        this.count = count;
        }

        @Override
        public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor4(tests, r, count);
			return (AllocProfileSupport.getAllocatedBytes() - start);
        }

		private void evbelix_check_actor4(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, int count) {
			for (int c = 0; c < count; c++) {
				tests[c].actor4();
			}
		}

        @Override
        public void purge() {
            tests = null;
            r = null;
        }
    }

    /**
     * Given to config.adjustStrideCount; each runWith call performs one full synthetic round, adds
     * its cost into nums and records every outcome into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int synthStrideCount, long[] nums) {
			long startNat = System.nanoTime();
			long startAlloc = AllocProfileSupport.getAllocatedBytes();
	        S1_L2__S2__S2__S2_S1_Test[] tests = new S1_L2__S2__S2__S2_S1_Test[synthStrideCount];
            LLL_Result[] r = new LLL_Result[synthStrideCount];
            // Each index gets a fresh instance and result, so no state carries over between
            // runWith calls.
            for (int c = 0; c < synthStrideCount; c++) {
                S1_L2__S2__S2__S2_S1_Test i = new S1_L2__S2__S2__S2_S1_Test();
                LLL_Result ri = new LLL_Result();
                tests[c] = i;
                r[c] = ri;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, r, synthStrideCount);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, r, synthStrideCount);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, r, synthStrideCount);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, r, synthStrideCount);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join is swallowed: that thread's byte count is not added and it is
            // not purged, but the remaining threads are still joined.
            try {
                t1.join();
                nums[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                nums[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                nums[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                nums[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // Arbitration starts only after all four joins, and each result is then recorded once.
            for (int c = 0; c < synthStrideCount; c++) {
                tests[c].arbiter(r[c]);
            }
            for (int c = 0; c < synthStrideCount; c++) {
                counter.record(r[c], 1);
            }
			long endNat = System.nanoTime();
			long endAlloc = AllocProfileSupport.getAllocatedBytes();
			// nums[0] therefore receives the per-thread loop deltas plus this thread's own delta
			// over the whole call, which covers building the arrays and recording.
			nums[0] += (endAlloc - startAlloc);
			nums[1] += (endNat - startNat);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> result) throws Throwable {
        // The estimator records into the counter passed to sanityCheck, so outcomes from sizing
        // runs are counted alongside the API check's single outcome.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Returns the started workers while they are still running; stopping is signalled here but not
     * awaited.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Example: strideSize 3 and strideCount 2 give 6 instances, which each worker walks as
        // strides [0,3) and [3,6).
        int actualStrideCount = config.strideSize * config.strideCount;
        S1_L2__S2__S2__S2_S1_Test[] tests = new S1_L2__S2__S2__S2_S1_Test[actualStrideCount];
        LLL_Result[] r = new LLL_Result[actualStrideCount];
        for (int c = 0; c < actualStrideCount; c++) {
            tests[c] = new S1_L2__S2__S2__S2_S1_Test();
            r[c] = new LLL_Result();
        }

        // Built with stopping false and 4 parties before any worker starts, so every worker's
        // first round runs through to consumption rather than breaking.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each winner of tryStartUpdate copies
        // control.stopping into the next WorkerSync.
        control.stopping = false;

		// A failed tryBind is ignored and the run continues; each worker also binds itself to its
		// own map entry.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) { // ignore
			}
		}

        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<>(4);
        // List order matches actors 1 to 4, and those workers consume quarters 0 to 3.
        list.add(new EvbelixThread_actor1(tests, r, null));
        list.add(new EvbelixThread_actor2(tests, r, null));
        list.add(new EvbelixThread_actor3(tests, r, null));
        list.add(new EvbelixThread_actor4(tests, r, null));

        for (CounterThread<LLL_Result> c : list) {
	        c.start();
        }

        // A non-positive time skips the sleep, so stopping is raised at once; an interrupted sleep
        // also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* ignore */ }
        }
        // Workers only see this through the next WorkerSync a winner creates, so the current round
        // and at least one further round of strides still run before they break.
        control.stopping = true;
        return list;
    }

    
    /**
     * Called once per worker after the stop, over its own quarter; unlike evbelix_consume_reinit
     * it leaves instances and results unchanged.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1_L2__S2__S2__S2_S1_Test[] tests,
		LLL_Result[] r, S1_L2__S2__S2__S2_S1_Test i, int actualStrideCount, int consumer) {
        // Example with 10 instances: consumers 0 to 3 take [0,2), [2,5), [5,7) and [7,10), so the
        // quarters cover each index exactly once even when the count is not a multiple of 4.
        int start = consumer * actualStrideCount / 4;
        int end   = (consumer + 1) * actualStrideCount / 4;

        for (int c = start; c < end; c++) {
            LLL_Result s = r[c];
            tests[c].arbiter(s);
            counter.record(s, 1);
        }
    }

    /**
     * Runs between rounds on the caller's own quarter, using the same split as
     * evbelix_ni_consume_final, so no two workers handle the same index here.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1_L2__S2__S2__S2_S1_Test[] tests,
		LLL_Result[] r, S1_L2__S2__S2__S2_S1_Test i, int actualStrideCount, int consumer) {
        int start = consumer * actualStrideCount / 4;
        int end   = (consumer + 1) * actualStrideCount / 4;

        for (int c = start; c < end; c++) {
            LLL_Result s = r[c];
            S1_L2__S2__S2__S2_S1_Test test = tests[c];
            test.arbiter(s);

            // Cleared only after arbitration, so the next round's actors start from null fields on
            // this instance.
            test.x1 = null;
            test.x2 = null;

            // Recorded before r1 to r3 are nulled, so record is called while the arbiter's values
            // are still in place.
            counter.record(s, 1);

            // Nulling the result fields lets the next round begin from null outcomes again.
            s.r1 = null;
            s.r2 = null;
            s.r3 = null;
        }
    }

    /**
     * Inner class so it can read config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
        S1_L2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor1(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, S1_L2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.r = r;
            this.i = i;
        }

		@Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every stride and waits at a checkpoint after each one; the
         * worker then either stops or consumes its quarter and moves to the next WorkerSync.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
			// Uses map entry 0 while the other workers use entries 1 to 3, so the map needs four
			// entries whenever localAffinity is on.
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[0]);
			}
            while (true) {
	            // Read once per round, so all strides of a round use one WorkerSync even after a
	            // winner replaces the field.
	            WorkerSync s = workerSync;
                int lastCheckpoint = 0;
                for (int strideStart = 0; strideStart < actualStrideCount; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The target rises by 4 per stride, the party count given to WorkerSync: with
                    // 2 strides the waits are for 4 and then 8.
                    lastCheckpoint += 4;
                    s.awaitCheckpoint(lastCheckpoint);
                }
                // stopping is fixed when the WorkerSync is built, so all four workers get the same
                // answer for a round and break together.
                if (s.stopping) break;
                evbelix_consume_reinit(counter, tests, r, null, actualStrideCount, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync, while
                // every worker calls postUpdate.
                if (s.tryStartUpdate()) {
	                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            // The final round's results are arbitrated and recorded into this worker's counter
            // without being reset.
            evbelix_ni_consume_final(counter, tests, r, null, actualStrideCount, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices [strideStart, strideEnd), each call getting the result object at
         * the same index.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            S1_L2__S2__S2__S2_S1_Test[] as = tests;
            LLL_Result[] rs = r;
            for (int c = strideStart; c < strideEnd; c++) {
				S1_L2__S2__S2__S2_S1_Test t = as[c];
				LLL_Result ri = rs[c];
				int tr = ri.evbelix_trap;
                t.actor1(ri);
            }
        }

        @Override
        public void purge() {
            tests = null;
            r = null;
            i = null;
        }
    }

    /**
     * Follows the same round and checkpoint protocol as the actor1 worker, with affinity entry 1
     * and consumer quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
        S1_L2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor2(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, S1_L2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.r = r;
            this.i = i;
        }

		@Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}
            while (true) {
	            WorkerSync s = workerSync;
                int lastCheckpoint = 0;
                for (int strideStart = 0; strideStart < actualStrideCount; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    lastCheckpoint += 4;
                    s.awaitCheckpoint(lastCheckpoint);
                }
                if (s.stopping) break;
                // Consumes quarter 1, so this worker arbitrates and resets a different slice from
                // the others.
                evbelix_consume_reinit(counter, tests, r, null, actualStrideCount, 1);
                if (s.tryStartUpdate()) {
	                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            evbelix_ni_consume_final(counter, tests, r, null, actualStrideCount, 1);
            return counter;
        }

        /**
         * Calls actor2 on each instance in the stride; the result array is not used because actor2
         * takes no argument.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1_L2__S2__S2__S2_S1_Test[] as = tests;
            LLL_Result[] rs = r;
            for (int c = strideStart; c < strideEnd; c++) {
				S1_L2__S2__S2__S2_S1_Test t = as[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            r = null;
            i = null;
        }
    }

    /**
     * Follows the same round and checkpoint protocol, with affinity entry 2 and consumer quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
        S1_L2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor3(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, S1_L2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.r = r;
            this.i = i;
        }

		@Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}
            while (true) {
	            WorkerSync s = workerSync;
                int lastCheckpoint = 0;
                for (int strideStart = 0; strideStart < actualStrideCount; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    lastCheckpoint += 4;
                    s.awaitCheckpoint(lastCheckpoint);
                }
                if (s.stopping) break;
                // Consumes quarter 2 between rounds.
                evbelix_consume_reinit(counter, tests, r, null, actualStrideCount, 2);
                if (s.tryStartUpdate()) {
	                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            evbelix_ni_consume_final(counter, tests, r, null, actualStrideCount, 2);
            return counter;
        }

        /**
         * Calls actor3 on each instance in the stride, with no result argument.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1_L2__S2__S2__S2_S1_Test[] as = tests;
            LLL_Result[] rs = r;
            for (int c = strideStart; c < strideEnd; c++) {
				S1_L2__S2__S2__S2_S1_Test t = as[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            r = null;
            i = null;
        }
    }

    /**
     * Follows the same round and checkpoint protocol, with affinity entry 3 and consumer quarter
     * 3, the last slice, which ends at actualStrideCount.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1_L2__S2__S2__S2_S1_Test[] tests;
        LLL_Result[] r;
        S1_L2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor4(S1_L2__S2__S2__S2_S1_Test[] tests, LLL_Result[] r, S1_L2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.r = r;
            this.i = i;
        }

		@Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}
            while (true) {
	            WorkerSync s = workerSync;
                int lastCheckpoint = 0;
                for (int strideStart = 0; strideStart < actualStrideCount; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    lastCheckpoint += 4;
                    s.awaitCheckpoint(lastCheckpoint);
                }
                if (s.stopping) break;
                // Consumes quarter 3, which picks up any remainder indices left by the integer
                // division.
                evbelix_consume_reinit(counter, tests, r, null, actualStrideCount, 3);
                if (s.tryStartUpdate()) {
	                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            evbelix_ni_consume_final(counter, tests, r, null, actualStrideCount, 3);
            return counter;
        }

        /**
         * Calls actor4 on each instance in the stride, with no result argument.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1_L2__S2__S2__S2_S1_Test[] as = tests;
            LLL_Result[] rs = r;
            for (int c = strideStart; c < strideEnd; c++) {
				S1_L2__S2__S2__S2_S1_Test t = as[c];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            r = null;
            i = null;
        }
    }
}
