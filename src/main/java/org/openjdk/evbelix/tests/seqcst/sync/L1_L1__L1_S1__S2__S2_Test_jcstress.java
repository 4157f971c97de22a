/*
 * Runs four actor methods of L1_L1__L1_S1__S2__S2_Test concurrently over an array of fresh
 * instances and tallies each instance's final IIIII_Result in a Counter. A sanity pass first runs
 * all four actors once on one instance, then runs a sizing pass through a ResourceEstimator that
 * times and measures allocation. The measured run fills SS = strideSize * strideCount instance and
 * result pairs and starts four CounterThread workers. The workers go stride by stride, stay in
 * step through a shared WorkerSync, then each arbitrates and records its own quarter of the array.
 * One worker swaps in a new WorkerSync after each round, until the stop flag set after config.time
 * ends the run.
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

public final class L1_L1__L1_S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Current barrier for the worker rounds. It is volatile because one worker replaces it between
     * rounds while the others read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API pass first, then the sizing pass. A Throwable from either one
     * propagates to the caller.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs each actor once on a single shared instance and result, each on its own thread. After
     * all four finish, it arbitrates and records that one outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__L1_S1__S2__S2_Test s = new L1_L1__L1_S1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order and each failure is rethrown as soon as it is seen. A
        // failure in t1 therefore ends the check before t2 to t4 are joined, and arbiter never
        // runs.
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
        // The arbiter runs only after every actor thread has joined. It therefore sees the state
        // left by all four actors.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Wraps one call of actor1 for the API pass. The t field is always given null here; only s and
     * r are used. The actor2, actor3 and actor4 variants below differ only in which actor they
     * call. actor3 and actor4 take no result argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_S1__S2__S2_Test t, s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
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
         * Drops this thread object's references to the test instance and result after the join.
         * The thread object then no longer keeps them reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_S1__S2__S2_Test t, s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }


        @Override
        public void internalRun() {
                              s.actor2(r);
                      }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_S1__S2__S2_Test t, s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }


        @Override
        public void internalRun() {
                              s.actor3();
                      }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_S1__S2__S2_Test t, s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }


        @Override
        public void internalRun() {
                              s.actor4();
                      }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }


    /**
     * Sizing-pass worker that runs actor1 on every element of the given arrays. It returns, as a
     * long, the change in the allocation counter across that run. The other three ResourceCheck
     * classes are the same except for the actor they call.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
                                      // The allocation counter is read just before and just after
                                      // the loop. The returned difference covers only the actor
                                      // calls, not thread setup.
                                      long start = AllocProfileSupport.getAllocatedBytes();
                                      evbelix_check_actor1(ss, rs, size);
                                      return AllocProfileSupport.getAllocatedBytes() - start;
                              }

        private void evbelix_check_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
                                        for (int c = 0; c < size; c++) {
                                            ss[c].actor1(rs[c]);
                                        }
                                    }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
                                      long start = AllocProfileSupport.getAllocatedBytes();
                                      evbelix_check_actor2(ss, rs, size);
                                      return AllocProfileSupport.getAllocatedBytes() - start;
                              }

        private void evbelix_check_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
                                        for (int c = 0; c < size; c++) {
                                            ss[c].actor2(rs[c]);
                                        }
                                    }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
                                      long start = AllocProfileSupport.getAllocatedBytes();
                                      evbelix_check_actor3(ss, rs, size);
                                      return AllocProfileSupport.getAllocatedBytes() - start;
                              }

        private void evbelix_check_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
                                        for (int c = 0; c < size; c++) {
                                            ss[c].actor3();
                                        }
                                    }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
                                      long start = AllocProfileSupport.getAllocatedBytes();
                                      evbelix_check_actor4(ss, rs, size);
                                      return AllocProfileSupport.getAllocatedBytes() - start;
                              }

        private void evbelix_check_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
                                        for (int c = 0; c < size; c++) {
                                            ss[c].actor4();
                                        }
                                    }

        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Sizing probe handed to config.adjustStrideCount. Each runWith call runs a full batch of the
     * given size, and its results go into the same counter as the real run.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }


        /**
         * Adds to result[0] the bytes allocated and to result[1] the nanoseconds taken by one
         * batch of size instances. It adds rather than overwrites, so a caller can sum over
         * repeated calls.
         */
        @Override
        public void runWith(int size, long[] result) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
                          
            // Builds one test instance and one result per index. The same index c pairs ss[c] with
            // rs[c] in every actor thread and in the arbiter loop below.
            L1_L1__L1_S1__S2__S2_Test[] ss = new L1_L1__L1_S1__S2__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__L1_S1__S2__S2_Test s = new L1_L1__L1_S1__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[i] = r;
                ss[i] = s;
                              }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join is followed by adding that thread's own allocation figure to result[0].
            // Only then is the thread purged, because purge clears the arrays the thread holds.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // swallow
            }
                          
            // Arbitration runs only after all four threads have been joined, so each instance
            // holds the effect of all four actors before its result is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
                          
            long stop = System.nanoTime();
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            // result[0] receives this method's own allocation difference on top of the four
            // per-thread figures already added. result[1] receives the wall-clock time of the
            // whole batch, including setup and recording.
            result[0] += stopBytes - startBytes;
            result[1] += stop - start;
        }
    }


    /**
     * Lets the configuration pick its stride count by calling back into the estimator. Any
     * outcomes produced while sizing are recorded into the counter passed in.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    /**
     * Allocates the full working set, starts four workers and lets them run for config.time
     * milliseconds. It then raises control.stopping and returns the workers without joining them.
     * They end on their own once a WorkerSync created after the flag reports stopping.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {

        // For example, strideSize 3 and strideCount 4 give SS = 12 instances. Workers step through
        // them in strides of 3.
        int SS = config.strideSize * config.strideCount;
        L1_L1__L1_S1__S2__S2_Test[] ss = new L1_L1__L1_S1__S2__S2_Test[SS];
        IIIII_Result[] rs = new IIIII_Result[SS];
        for (int i = 0; i < SS; i++) {
            L1_L1__L1_S1__S2__S2_Test s = new L1_L1__L1_S1__S2__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The first barrier starts with stopping false and a party count of 4, one per worker.
        // Later barriers take their stopping value from control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind the calling thread is ignored, so the test still runs without
        // affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        ArrayList<CounterThread<IIIII_Result>> workers = new ArrayList<CounterThread<IIIII_Result>>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> w : workers) w.start();

        // With config.time of zero or less, the sleep is skipped and the stop flag is raised at
        // once. The workers then run until they pick up a WorkerSync carrying that flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // Workers never read this flag directly. It reaches them only through the next WorkerSync
        // built in tryStartUpdate. So every worker finishes its current round and one more full
        // round before it sees stopping.
        control.stopping = true;
        return workers;
    }

    /**
     * Arbitrates and records the quarter of the array that belongs to worker index, leaving the
     * objects as they are because they will not be reused. The bounds SS*index/4 and
     * SS*(index+1)/4 split any SS with no gaps or overlap. With SS = 10 the four ranges are [0,2),
     * [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test sample, int SS, int index) {
             for (int i = SS * index / 4; i < SS * (index + 1) / 4; i++) {
                 IIIII_Result r = rs[i];
                 ss[i].arbiter(r);
                 counter.record(r, 1);
             }
         }

    /**
     * Same quarter split as the final pass. After recording each entry, it also clears the
     * instance fields x1 and x2 and result fields r1 to r5 so the same objects can serve the next
     * round.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test sample, int SS, int index) {
             for (int i = SS * index / 4; i < SS * (index + 1) / 4; i++) {
                 IIIII_Result r = rs[i];
                 L1_L1__L1_S1__S2__S2_Test s = ss[i];
                 s.arbiter(r);
                 // The resets follow arbiter and record, so those calls see this round's values.
                 // Zeroing earlier would make the counter record cleared fields.
                 s.x1 = 0;
                 s.x2 = 0;
                 counter.record(r, 1);
                 r.r1 = 0;
                 r.r2 = 0;
                 r.r3 = 0;
                 r.r4 = 0;
                 r.r5 = 0;
             }
         }


    /**
     * Measured worker that drives actor1 over every instance in stride-sized steps and records the
     * outcomes of quarter 0. It is an inner class because it reads config, control and the outer
     * workerSync field. The sample field is given null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S1__S2__S2_Test sample;

        public EvbelixThread_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }


        @Override
        public Counter<IIIII_Result> internalRun() {
                                return evbelix_iteration_actor1();
                            }

        /**
         * Runs rounds until a barrier says stopping, then returns the counter holding every
         * outcome this worker recorded for its quarter across all rounds.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
                                    int SS = config.strideSize * config.strideCount;
                                    int T = config.strideSize;
                                    Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

                                    // Pins this worker to the first entry of the affinity map.
                                    // Workers 2 to 4 use entries 1 to 3.
                                    if (config.localAffinity) {
                                        AffinitySupport.bind(config.localAffinityMap[0]);
                                    }

                                    while (true) {
                                        // The barrier is copied once per round. A swap by another
                                        // worker in the middle of the round then leaves this
                                        // worker using the same instance for its checkpoints, the
                                        // stopping test and postUpdate.
                                        WorkerSync sync = workerSync;
                                        int checkpoint = 0;

                                        // main loop
                                        for (int t = 0; t < SS; t += T) {
                                            // Since SS is a whole multiple of T, t + T never
                                            // passes SS. With SS = 12 and T = 3 the strides are
                                            // [0,3), [3,6), [6,9) and [9,12).
                                            evbelix_stride_actor1(t, t + T);
                                            // The checkpoint grows by 4 per stride, matching the
                                            // party count given to WorkerSync. With four strides
                                            // the awaited values are 4, 8, 12 and 16.
                                            checkpoint += 4;
                                            sync.awaitCheckpoint(checkpoint);
                                            // main loop close
                                        }

                                        // The stopping value is fixed when the barrier is created,
                                        // so every worker holding the same sync makes the same
                                        // choice here. On stop, the quarter is recorded without a
                                        // reset and the loop ends.
                                        if (sync.stopping) {
                                            L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, SS, 0);
                                            break;
                                        }

                                        // Arbitration and reset touch only this worker's quarter.
                                        // The other workers handle the other three quarters at the
                                        // same time, so no index is handled twice.
                                        L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, SS, 0);

                                        // Check if we can start the next iteration by running the update
                                        if (sync.tryStartUpdate()) {
                                            // Only the worker whose tryStartUpdate returns true
                                            // installs the next barrier, so each round creates one
                                            // new barrier. It copies control.stopping as it is at
                                            // that moment.
                                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                        }

                                        // Wait for others
                                        sync.postUpdate();
                                    }
                                    // Reached only through the stopping branch above. The counter
                                    // holds outcomes from every reinit round plus the final one.
                                    return counter;
                                }

        /**
         * Calls actor1 on each instance in [s, e) with its paired result. The arrays are read into
         * locals once per stride rather than through the fields for each element.
         */
        private void evbelix_stride_actor1(int s, int e) {
                                    L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                                    IIIII_Result[] rs = this.rs;
                                    for (int c = s; c < e; c++) {
                                        L1_L1__L1_S1__S2__S2_Test s1 = ss[c];
                                        IIIII_Result r = rs[c];
                                        int trap = r.evbelix_trap;
                              s1.actor1(r);
                            }
                                }

        /**
         * Clears the arrays and sample once the worker is done, so this thread object no longer
         * keeps the working set reachable.
         */
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, driving actor2 with its paired result. It binds
     * to affinity map entry 1 and records quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S1__S2__S2_Test sample;

        public EvbelixThread_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }


        @Override
        public Counter<IIIII_Result> internalRun() {
                                return evbelix_iteration_actor2();
                            }

        /**
         * Identical to the actor1 iteration apart from the actor called, the affinity slot and the
         * quarter index 1 passed to the consume methods.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
                                    int SS = config.strideSize * config.strideCount;
                                    int T = config.strideSize;
                                    Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

                                    if (config.localAffinity) {
                                        AffinitySupport.bind(config.localAffinityMap[1]);
                                    }

                                    while (true) {
                                        WorkerSync sync = workerSync;
                                        int checkpoint = 0;

                                        // main loop
                                        for (int t = 0; t < SS; t += T) {
                                            evbelix_stride_actor2(t, t + T);
                                            checkpoint += 4;
                                            sync.awaitCheckpoint(checkpoint);
                                            // main loop close
                                        }

                                        if (sync.stopping) {
                                            L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, SS, 1);
                                            break;
                                        }

                                        L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, SS, 1);

                                        // Check if we can start the next iteration by running the update
                                        if (sync.tryStartUpdate()) {
                                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                        }

                                        // Wait for others
                                        sync.postUpdate();
                                    }
                                    return counter;
                                }

        private void evbelix_stride_actor2(int s, int e) {
                                    L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                                    IIIII_Result[] rs = this.rs;
                                    for (int c = s; c < e; c++) {
                                        L1_L1__L1_S1__S2__S2_Test s1 = ss[c];
                                        IIIII_Result r = rs[c];
                                        int trap = r.evbelix_trap;
                              s1.actor2(r);
                            }
                                }

        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same round structure as the other workers, driving actor3. It binds to affinity map entry 2
     * and records quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S1__S2__S2_Test sample;

        public EvbelixThread_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }


        @Override
        public Counter<IIIII_Result> internalRun() {
                                return evbelix_iteration_actor3();
                            }

        /**
         * Identical to the actor1 iteration apart from the actor called, the affinity slot and the
         * quarter index 2.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
                                    int SS = config.strideSize * config.strideCount;
                                    int T = config.strideSize;
                                    Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

                                    if (config.localAffinity) {
                                        AffinitySupport.bind(config.localAffinityMap[2]);
                                    }

                                    while (true) {
                                        WorkerSync sync = workerSync;
                                        int checkpoint = 0;

                                        // main loop
                                        for (int t = 0; t < SS; t += T) {
                                            evbelix_stride_actor3(t, t + T);
                                            checkpoint += 4;
                                            sync.awaitCheckpoint(checkpoint);
                                            // main loop close
                                        }

                                        if (sync.stopping) {
                                            L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, SS, 2);
                                            break;
                                        }

                                        L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, SS, 2);

                                        // Check if we can start the next iteration by running the update
                                        if (sync.tryStartUpdate()) {
                                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                        }

                                        // Wait for others
                                        sync.postUpdate();
                                    }
                                    return counter;
                                }

        private void evbelix_stride_actor3(int s, int e) {
                                    L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                                    IIIII_Result[] rs = this.rs;
                                    for (int c = s; c < e; c++) {
                              // actor3 takes no result argument, so this stride loop reads only
                              // the instance array. rs is loaded but not passed.
                              ss[c].actor3();
                            }
                                }

        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same round structure as the other workers, driving actor4. It binds to affinity map entry 3
     * and records the last quarter, index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S1__S2__S2_Test sample;

        public EvbelixThread_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }


        @Override
        public Counter<IIIII_Result> internalRun() {
                                return evbelix_iteration_actor4();
                            }

        /**
         * Identical to the actor1 iteration apart from the actor called, the affinity slot and the
         * quarter index 3. That quarter runs up to SS itself.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
                                    int SS = config.strideSize * config.strideCount;
                                    int T = config.strideSize;
                                    Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

                                    if (config.localAffinity) {
                                        AffinitySupport.bind(config.localAffinityMap[3]);
                                    }

                                    while (true) {
                                        WorkerSync sync = workerSync;
                                        int checkpoint = 0;

                                        // main loop
                                        for (int t = 0; t < SS; t += T) {
                                            evbelix_stride_actor4(t, t + T);
                                            checkpoint += 4;
                                            sync.awaitCheckpoint(checkpoint);
                                            // main loop close
                                        }

                                        if (sync.stopping) {
                                            L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, SS, 3);
                                            break;
                                        }

                                        L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, SS, 3);

                                        // Check if we can start the next iteration by running the update
                                        if (sync.tryStartUpdate()) {
                                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                        }

                                        // Wait for others
                                        sync.postUpdate();
                                    }
                                    return counter;
                                }

        private void evbelix_stride_actor4(int s, int e) {
                                    L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                                    IIIII_Result[] rs = this.rs;
                                    for (int c = s; c < e; c++) {
                              // Like actor3, actor4 takes no result argument, so only the instance
                              // at index c is touched in each step.
                              ss[c].actor4();
                            }
                                }

        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }


}
