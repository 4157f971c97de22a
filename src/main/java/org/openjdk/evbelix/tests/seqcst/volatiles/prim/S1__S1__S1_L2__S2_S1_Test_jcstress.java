/*
 * Runs the four actor methods of S1__S1__S1_L2__S2_S1_Test at the same time on many fresh
 * instances, then has each instance's arbiter fill an III_Result and tallies those results in a
 * Counter. sanityCheck first runs each actor once on a single instance in separate threads, then
 * hands a resource estimator to the config. internalRun allocates strideSize * strideCount
 * test/result pairs, starts one worker thread per actor, sleeps for config.time milliseconds and
 * then raises the stop flag. Each worker runs its actor over the shared arrays stride by stride,
 * meeting the others at checkpoints of the shared WorkerSync. After each round a worker arbitrates
 * and records its own quarter of the instances, then either resets them for another round or, once
 * the round's WorkerSync reports stopping, returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * Typed on III_Result, so every outcome recorded here is the three int fields r1, r2 and r3 that
 * the arbiter and actor3 write.
 */
public final class S1__S1__S1_L2__S2_S1_Test_jcstress extends Runner<III_Result> {
    /**
     * Shared by all four workers and replaced once per round; it is volatile so a replacement
     * published by one worker is seen by the others when they read it at the start of their next
     * round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must run first because its result is the first one recorded; the resource
     * check reuses the same counter, so its runs add to the same tally.
     */
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs each actor exactly once on one shared instance, each in its own thread, then arbitrates
     * and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L2__S2_S1_Test test = new S1__S1__S1_L2__S2_S1_Test();
        III_Result result = new III_Result();
        // The null first argument fills testRef, which these threads only store and clear.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, test, result);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        // Threads are joined in actor order, and the first failure found is rethrown at once. For
        // example, if actor2 threw, thread3 and thread4 are then never joined or purged, and
        // nothing is recorded.
        thread1.join();
        if(thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
            thread2.join();
            if(thread2.throwable() != null) {
                throw thread2.throwable();
            } else {
                thread2.purge();
                thread3.join();
                if(thread3.throwable() != null) {
                    throw thread3.throwable();
                } else {
                    thread3.purge();
                    thread4.join();
                    if(thread4.throwable() != null) {
                        throw thread4.throwable();
                    } else {
                        thread4.purge();
                        // The arbiter runs only after all four joins, so it sees every write the
                        // actors made; join gives that happens-before edge.
                        test.arbiter(result);
                        counter.record(result, 1L);
                    }
                }
            }
        }
    }

    /**
     * The estimator records into the same counter as the API check, so every instance it
     * arbitrates adds to the sanity tally.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new S1__S1__S1_L2__S2_S1_Test_jcstress.TestResourceEstimator(counter));
    }

    /**
     * Returns the worker threads while they are still running; they stop on their own only after a
     * round whose WorkerSync was built once the stop flag below was set.
     */
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 3 give 30 instances per round, run as three
        // strides of 10.
        int total = this.config.strideSize * this.config.strideCount;
        S1__S1__S1_L2__S2_S1_Test[] tests = new S1__S1__S1_L2__S2_S1_Test[total];
        III_Result[] results = new III_Result[total];

        int index;
        for(index = 0; index < total; ++index) {
            tests[index] = new S1__S1__S1_L2__S2_S1_Test();
            results[index] = new III_Result();
        }

        // The first WorkerSync is built with stopping false and a party count of 4, one per actor
        // thread, so at least the first full round always runs and reinitialises.
        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Must be cleared before the workers start, because each worker that wins tryStartUpdate
        // copies this flag into the next round's WorkerSync.
        this.control.stopping = false;
        if(this.config.localAffinity) {
            // A failed bind is swallowed, so the run goes on without affinity rather than
            // aborting.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                ;
            }
        }

        // The list order matches the actor indexes 0 to 3 that the workers use for their affinity
        // slot and for their quarter of the results.
        ArrayList threads = new ArrayList(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        Iterator iterator = threads.iterator();

        while(iterator.hasNext()) {
            CounterThread thread = (CounterThread)iterator.next();
            thread.start();
        }

        // With time 0 or less there is no sleep: the stop flag is raised right after the threads
        // start, so the run lasts about as long as the rounds that began before a worker copied
        // the flag.
        if(this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                ;
            }
        }

        // Workers never read this flag directly; each new WorkerSync takes a copy of it when it is
        // built, so stopping takes effect at the end of the round after the next replacement.
        this.control.stopping = true;
        return threads;
    }

    // Each of the 4 actors consumes its own quarter of the results.
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, S1__S1__S1_L2__S2_S1_Test test, int total, int actorIndex) {
        // Integer division splits the array without gaps or overlap, because each quarter ends
        // where the next begins. With total 30, actor 0 takes 0 to 7, actor 1 takes 7 to 15, actor
        // 2 takes 15 to 22 and actor 3 takes 22 to 30. The last end is always total.
        int index = actorIndex * total / 4;

        // No fields are reset here because the calling worker leaves its loop right after this
        // final pass.
        for(int end = (actorIndex + 1) * total / 4; index < end; ++index) {
            III_Result result = results[index];
            S1__S1__S1_L2__S2_S1_Test current = tests[index];
            current.arbiter(result);
            counter.record(result, 1L);
        }

    }

    /**
     * Used between rounds: it splits the instances into quarters just as evbelix_ni_consume_final
     * does, but also resets each instance it has recorded so the next round starts from zeroed
     * state.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, S1__S1__S1_L2__S2_S1_Test test, int total, int actorIndex) {
        int index = actorIndex * total / 4;

        for(int end = (actorIndex + 1) * total / 4; index < end; ++index) {
            III_Result result = results[index];
            S1__S1__S1_L2__S2_S1_Test current = tests[index];
            current.arbiter(result);
            // Test and result fields are zeroed only after arbiter and record have used them;
            // resetting earlier would record zeros instead of what the actors produced.
            current.x1 = 0;
            current.x2 = 0;
            counter.record(result, 1L);
            // All three result fields are cleared because actor3 and the arbiter write into this
            // same object again in the next round.
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
        }

    }

    /**
     * Runs actor1 once for the API check; its field layout matches the other three API-check
     * threads, and only actor3 uses the result field.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test testRef;
        S1__S1__S1_L2__S2_S1_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_S1_Test testRef, S1__S1__S1_L2__S2_S1_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.testRef = testRef;
            this.test = test;
            this.result = result;
        }

        /**
         * Any throwable raised here is read back through throwable() after join by
         * evbelix_sanityCheck_API.
         */
        public void internalRun() {
            this.test.actor1();
        }

        /**
         * Called only after a successful join, so nulling the fields cannot race with internalRun.
         */
        public void purge() {
            this.testRef = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test testRef;
        S1__S1__S1_L2__S2_S1_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_S1_Test testRef, S1__S1__S1_L2__S2_S1_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.testRef = testRef;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            this.test.actor2();
        }

        public void purge() {
            this.testRef = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test testRef;
        S1__S1__S1_L2__S2_S1_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_S1_Test testRef, S1__S1__S1_L2__S2_S1_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.testRef = testRef;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            // actor3 is the only actor that takes the result object, so it writes result fields
            // while the other actors run.
            this.test.actor3(this.result);
        }

        public void purge() {
            this.testRef = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test testRef;
        S1__S1__S1_L2__S2_S1_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_S1_Test testRef, S1__S1__S1_L2__S2_S1_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.testRef = testRef;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            this.test.actor4();
        }

        public void purge() {
            this.testRef = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * An inner, non-static class because every iteration reads the outer config, control and the
     * current workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2__S2_S1_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, S1__S1__S1_L2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return this.evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed here rather than passed in. It must equal the array length built in
            // internalRun, or the stride loop would index past the arrays or skip entries.
            int total = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideCount;
            int strideSize = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap; actor1 uses slot 0 and
                // actors 2 to 4 use slots 1 to 3.
                AffinitySupport.bind(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinityMap[0]);
            }

            do {
                // The shared field is read once per round. A replacement published mid-round by
                // another worker does not affect this round, which keeps using the sync it started
                // with.
                WorkerSync sync = S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                // Strides advance by strideSize up to total. With total 30 and strideSize 10,
                // starts are 0, 10 and 20.
                for(int start = 0; start < total; start += strideSize) {
                    this.evbelix_stride_actor1(start, start + strideSize);
                    // The target rises by 4, the number of actor threads, per stride, so three
                    // strides pass 4, 8 and 12 to awaitCheckpoint.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stopping value was fixed when this round's WorkerSync was built, so all four
                // workers that shared it take this branch in the same round.
                if(sync.stopping) {
                    S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, null, total, 0);
                    break;
                }

                // Each worker handles only quarter 0 here. The other three quarters are recorded
                // by the other workers, whose counters are separate from this one.
                S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, null, total, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, which takes
                // control.stopping as it stands at that moment.
                if(sync.tryStartUpdate()) {
                    S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }

                // Called by every worker, winner or not, after the replacement (if any) has been
                // written to the volatile field.
                sync.postUpdate();
            } while(true);

            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_L2__S2_S1_Test[] tests = this.tests;
            III_Result[] results = this.results;

            // Only actor1 runs here, with no result object; results is loaded but only actor3's
            // stride passes it on.
            for(int index = start; index < end; ++index) {
                tests[index].actor1();
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2__S2_S1_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, S1__S1__S1_L2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return this.evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's loop, but using affinity slot 1 and results quarter 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int total = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideCount;
            int strideSize = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinityMap[1]);
            }

            do {
                WorkerSync sync = S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for(int start = 0; start < total; start += strideSize) {
                    this.evbelix_stride_actor2(start, start + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if(sync.stopping) {
                    // Quarter 1 is recorded here; with total 30 that is indexes 7 to 14.
                    S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, null, total, 1);
                    break;
                }

                S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, null, total, 1);
                if(sync.tryStartUpdate()) {
                    S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            } while(true);

            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_L2__S2_S1_Test[] tests = this.tests;
            III_Result[] results = this.results;

            for(int index = start; index < end; ++index) {
                tests[index].actor2();
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2__S2_S1_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, S1__S1__S1_L2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return this.evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1's loop, using affinity slot 2 and results quarter 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int total = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideCount;
            int strideSize = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinityMap[2]);
            }

            do {
                WorkerSync sync = S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for(int start = 0; start < total; start += strideSize) {
                    this.evbelix_stride_actor3(start, start + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if(sync.stopping) {
                    S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, null, total, 2);
                    break;
                }

                S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, null, total, 2);
                if(sync.tryStartUpdate()) {
                    S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            } while(true);

            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_L2__S2_S1_Test[] tests = this.tests;
            III_Result[] results = this.results;

            for(int index = start; index < end; ++index) {
                S1__S1__S1_L2__S2_S1_Test test = tests[index];
                III_Result result = results[index];
                // Touches the result before the actor runs, trapping a missing result early.
                int trap = result.evbelix_trap;
                // The result passed in is the one at the same index as the test, which is the pair
                // the arbiter later reads for that instance.
                test.actor3(result);
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2__S2_S1_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, S1__S1__S1_L2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return this.evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1's loop, using affinity slot 3 and the last quarter, which
         * always ends at total.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int total = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideCount;
            int strideSize = S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.localAffinityMap[3]);
            }

            do {
                WorkerSync sync = S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for(int start = 0; start < total; start += strideSize) {
                    this.evbelix_stride_actor4(start, start + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if(sync.stopping) {
                    // Quarter 3 runs from 3 * total / 4 to total; with total 30 that is indexes 22
                    // to 29.
                    S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, null, total, 3);
                    break;
                }

                S1__S1__S1_L2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, null, total, 3);
                if(sync.tryStartUpdate()) {
                    S1__S1__S1_L2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            } while(true);

            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_L2__S2_S1_Test[] tests = this.tests;
            III_Result[] results = this.results;

            for(int index = start; index < end; ++index) {
                tests[index].actor4();
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Runs actor1 over every instance in its own thread, so the estimator can measure what that
     * actor allocates.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            // The reported allocation is the change in this counter across the actor loop only;
            // the setup done in runWith is not included.
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor1(this.tests, this.results, this.size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Covers all size entries, unlike the workers, which split their loops into strides and
         * quarters.
         */
        private void evbelix_check_actor1(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor1();
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor2(this.tests, this.results, this.size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor2();
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor3(this.tests, this.results, this.size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                // Only actor3 receives the paired result, matching the API check and the stride
                // loop.
                tests[index].actor3(results[index]);
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor4(this.tests, this.results, this.size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S2_S1_Test[] tests, III_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor4();
            }

        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Builds a trial batch of a given size, runs it the same way the real workers do, and adds its
     * measured cost into totals.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * totals[0] collects allocated bytes and totals[1] collects elapsed nanoseconds; both are
         * added to, never reset, so repeated calls sum their costs.
         */
        public void runWith(int size, long[] totals) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // Instances are made here, outside the actor threads, so their allocation counts only
            // in the overall byte delta taken at the end.
            S1__S1__S1_L2__S2_S1_Test[] tests = new S1__S1__S1_L2__S2_S1_Test[size];
            III_Result[] results = new III_Result[size];

            int index;
            for(index = 0; index < size; ++index) {
                S1__S1__S1_L2__S2_S1_Test test = new S1__S1__S1_L2__S2_S1_Test();
                III_Result result = new III_Result();
                results[index] = result;
                tests[index] = test;
            }

            // The same fresh arrays go to all four threads, so each instance gets each actor once,
            // run concurrently.
            final LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            final LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            final LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            final LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();

            // If a join is interrupted, that thread's result is not added and it is not purged,
            // but the remaining threads are still joined.
            try {
                thread1.join();
                totals[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                ;
            }

            try {
                thread2.join();
                totals[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                ;
            }

            try {
                thread3.join();
                totals[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                ;
            }

            try {
                thread4.join();
                totals[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                ;
            }

            // Arbitration runs only after all joins, and happens-before from join makes every
            // actor's writes visible to the arbiter.
            for(index = 0; index < size; ++index) {
                tests[index].arbiter(results[index]);
            }

            // Each instance counts once, so a trial of size N adds N outcomes to the shared
            // counter.
            for(index = 0; index < size; ++index) {
                this.counter.record(results[index], 1L);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This delta spans the whole method, including array setup, recording and the actor
            // loops already counted per thread above.
            totals[0] += endBytes - startBytes;
            // Elapsed time covers setup, the concurrent actor runs, the joins, arbitration and
            // recording.
            totals[1] += endTime - startTime;
        }
    }
}
