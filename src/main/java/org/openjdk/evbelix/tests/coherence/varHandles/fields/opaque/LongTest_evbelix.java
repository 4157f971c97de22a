/*
 * Drives LongTest's two actors for the harness: a one-shot API check, then a batch run per size
 * that feeds time and allocation into adjustStrideCount, then the timed run. During the timed run
 * the two actor threads sweep a shared array of LongTest and JJ_Result slots stride by stride,
 * meeting at a WorkerSync checkpoint after each stride. After each full pass, thread 0 counts and
 * resets the lower half of the slots and thread 1 the upper half. One thread then publishes a
 * fresh WorkerSync that copies control.stopping, and the pass whose sync reports stopping ends
 * with a final count and no reset.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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
 * Runs LongTest's two actors against arrays of state and result objects, one slot per iteration,
 * and counts the outcomes.
 */
public final class LongTest_evbelix extends Runner<JJ_Result> {
        /**
         * Runner keeps the config, and every later method reads strideSize, strideCount, time and
         * affinity settings from it.
         */
        public LongTest_evbelix(ForkedTestConfig config) {
            super(config);
        }

            /**
             * Volatile because one actor replaces it between rounds and the other reads it at the
             * start of its next round.
             */
            volatile WorkerSync workerSync;



        /**
         * The API check runs before the resource check.
         */
        public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
            // A throwing actor aborts sanityCheck here, and the resource estimate is then never
            // taken.
            evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);
        }

        /**
         * Runs actor1 once on the shared state; t is always passed as null and is only cleared by
         * purge.
         */
        private static class EvbelixThread_APICheck_actor1 extends VoidThread {
            LongTest t;
            LongTest s;
            JJ_Result r;
            public EvbelixThread_APICheck_actor1(LongTest t, LongTest s, JJ_Result r) {
                super("EvbelixThread_APICheck_actor1");
                this.t = t;
                this.s = s;
                this.r = r;
            }
            @Override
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

        /**
         * Second API-check thread; actor2 writes both of its reads into the shared r.
         */
        private static class EvbelixThread_APICheck_actor2 extends VoidThread {
            LongTest t;
            LongTest s;
            JJ_Result r;
            public EvbelixThread_APICheck_actor2(LongTest t, LongTest s, JJ_Result r) {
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

        private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
            LongTest s = new LongTest();
            JJ_Result r = new JJ_Result();
            // Both actors run once on one shared state, so a broken actor fails here before any
            // stress run.
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
            t1.start();
            t2.start();
            // A failure in t1 is rethrown before t2 is joined, so t2 may still be running when the
            // check fails.
            t1.join();
            if (t1.throwable() != null) {
                throw t1.throwable();
            }

            // Purged only after join, so the thread is done with its references.
            t1.purge();
            t2.join();
            if (t2.throwable() != null) {
                throw t2.throwable();
            }

            t2.purge();
            // Only the single API-check result is added to the counter, with weight 1.
            counter.record(r, 1L);
        }

        /**
         * Runs actor1 across the first size slots with no checkpoints and reports the bytes it
         * allocated.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
            LongTest[] ss;
            JJ_Result[] rs;
            int size;
            public EvbelixThread_ResourceCheck_actor1(LongTest[] ss, JJ_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor1");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }
            @Override
            public long internalRun() {
                // Allocation is measured inside the worker, so it counts only what the actor calls
                // allocate.
                long startAlloc = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
                long endAlloc = AllocProfileSupport.getAllocatedBytes();
                return endAlloc - startAlloc;
            }
            private void evbelix_check_actor1(LongTest[] ss, JJ_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    LongTest t = ss[i];
                            t.actor1();
                }
            }
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
        }

        /**
         * Same for actor2, which writes into rs[i] for each ss[i].
         */
        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
            LongTest[] ss;
            JJ_Result[] rs;
            int size;
            public EvbelixThread_ResourceCheck_actor2(LongTest[] ss, JJ_Result[] rs, int size) {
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
                return endAlloc - startAlloc;
            }
            private void evbelix_check_actor2(LongTest[] ss, JJ_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    LongTest t = ss[i];
                    JJ_Result r = rs[i];
                            t.actor2(r);
                }
            }
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
        }

     /**
      * Lets adjustStrideCount try batch sizes; each call builds cnt fresh pairs, runs both actors
      * over them and records every result.
      */
     private static class TestResourceEstimator implements ResourceEstimator {
            final Counter<JJ_Result> counter;
            public TestResourceEstimator(Counter<JJ_Result> counter) {
                this.counter = counter;
            }
            /**
             * Adds allocated bytes to data[0] and elapsed nanoseconds to data[1] for a run of cnt
             * iterations.
             */
            public void runWith(int cnt, long[] data) {
                long m1, m2;
                long t1, t2;

                t1 = System.nanoTime();
                m1 = AllocProfileSupport.getAllocatedBytes();

                // Fresh objects on every call, so separate batches never share state.
                LongTest[] ss = new LongTest[cnt];
                JJ_Result[] rs = new JJ_Result[cnt];
                for (int i = 0; i < cnt; i++) {
                    LongTest s = new LongTest();
                    JJ_Result r = new JJ_Result();
                    rs[i] = r;
                    ss[i] = s;
                }

  // The two threads run their loops without synchronization, so the pair at index i is raced only
  // if both threads reach i at about the same time.
  Thread t1_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, cnt);
 Thread t1_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, cnt);

 t1_actor1.start();
 t1_actor2.start();


  // An interrupt during a join skips both the allocation sum and the purge for that thread.
  try {
      t1_actor1.join();
      data[0] += ((EvbelixThread_ResourceCheck_actor1)t1_actor1).result();
      ((EvbelixThread_ResourceCheck_actor1)t1_actor1).purge();
  } catch (InterruptedException e) {}
 try {
      t1_actor2.join();
      data[0] += ((EvbelixThread_ResourceCheck_actor2)t1_actor2).result();
      ((EvbelixThread_ResourceCheck_actor2)t1_actor2).purge();
  } catch (InterruptedException e) {}


                // Results are recorded only after both actors are joined, so every slot holds a
                // finished pair of reads.
                for (int i = 0; i < cnt; i++) {
                    counter.record(rs[i], 1);
                }

                t2 = System.nanoTime();
                m2 = AllocProfileSupport.getAllocatedBytes();

                // data[0] gets both the actors' own allocation and the total for the whole run,
                // setup included.
                data[0] += (m2 - m1);
                // data[1] spans setup, both actor runs and recording, not just the actors' loops.
                data[1] += (t2 - t1);
            }
        }

        private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
            config.adjustStrideCount(new TestResourceEstimator(counter));
        }

        /**
         * Returns the two actor threads still running; the caller gathers their counters once they
         * break out after a stopping sync.
         */
        public ArrayList<CounterThread<JJ_Result>> internalRun() {
            // One object per iteration in a round, e.g. strideSize 100 and strideCount 4 give 400
            // slots.
            int actors = config.strideSize * config.strideCount;

            LongTest[] ss = new LongTest[actors];
            JJ_Result[] rs = new JJ_Result[actors];

            // All slots are allocated here and reused on every pass; evbelix_consume_reinit clears
            // them between passes.
            for (int s = 0; s < actors; s++) {
                ss[s] = new LongTest();
                rs[s] = new JJ_Result();
                                    }

             // Set before the threads start, so their first round sees a sync built for two
             // workers.
             workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
            // Cleared before start; it is set only after the sleep, and a round whose sync was
            // built after that ends the run.
            control.stopping = false;

            // A failed bind is ignored, and the run goes on without affinity.
            if (config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                    } catch (Exception e) {}
            }

            // The actor threads receive null as their test argument and work only through the
            // shared arrays.
            ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
            threads.add(new EvbelixThread_actor1(ss, rs, null));
             threads.add(new EvbelixThread_actor2(ss, rs, null));

            for (CounterThread<JJ_Result> t : threads) {
                t.start();
            }

            // With time 0 or less there is no sleep, so the run stops at the first sync created
            // after this point.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException ex) {
                }
            }

            // From here on, any sync built at the end of a pass carries stopping true, so the
            // actors leave after the pass that follows.
            control.stopping = true;
            return threads;
        }

     // Each actor thread consumes its own half of the results.
     public static void evbelix_ni_consume_final(Counter<JJ_Result> counter, LongTest[] ss, JJ_Result[] rs, LongTest evbelix_state, int evbelix_actors, int threadNum) {
        // Splits the slots into halves by thread. With 10 slots, thread 0 takes 0..4 and thread 1
        // takes 5..9. With 7, it is 0..2 and 3..6.
        int from = (threadNum * evbelix_actors / 2);
        int to = ((threadNum + 1) * evbelix_actors / 2);
        for (int i = from; i < to; i++) {
            JJ_Result r = rs[i];
            LongTest s = ss[i];
            // This is the final round, so the state and results are recorded but not reset.
            counter.record(r, 1);
        }
    }

    /**
     * Counts and resets one half of the slots; threads 0 and 1 cover disjoint halves, so neither
     * resets a slot the other is still counting.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> counter, LongTest[] ss, JJ_Result[] rs, LongTest evbelix_state, int evbelix_actors, int threadNum) {
        int from = (threadNum * evbelix_actors / 2);
        int to = ((threadNum + 1) * evbelix_actors / 2);
        for (int i = from; i < to; i++) {
            JJ_Result r = rs[i];
            LongTest s = ss[i];
            // Resets the field and result to defaults so the next round starts from the same
            // initial state as the first. Each thread resets only its own half.
            s.x = 0L;
            // Recorded before r1 and r2 are cleared, so the counted values are this pass's reads.
            counter.record(r, 1);

                r.r1 = 0L;
                r.r2 = 0L;
                    }
    }

            /**
             * An inner class, so it can read config, control and the enclosing workerSync field.
             */
            public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
            LongTest[] ss;
            JJ_Result[] rs;
            LongTest test;

            public EvbelixThread_actor1(LongTest[] ss, JJ_Result[] rs, LongTest test) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<JJ_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

/**
 * Repeats rounds over all slots until a round's sync reports stopping, then returns this thread's
 * counts.
 */
private Counter<JJ_Result> evbelix_iteration_actor1() {
                // Slots per pass, a multiple of strideSize, so the last stride's limit equals this
                // count and never runs past the arrays.
                int actors = config.strideSize * config.strideCount;
                LongTest[] ss = this.ss;
                JJ_Result[] rs = this.rs;
                int strideSize = config.strideSize;
                Counter<JJ_Result> counter = new Counter<>();


               if (config.localAffinity) {
                 // Actor 1 is pinned to entry 0 of the affinity map and actor 2 to entry 1.
                 AffinitySupport.bind(config.localAffinityMap[0]);
               }

                  while (true) {
                    // Read once per round so the whole round uses one sync, even after the other
                    // thread publishes a new one.
                    WorkerSync sync = workerSync;
                    int checkpoint = 0;

                   // With 400 slots and a stride of 100, strides start at 0, 100, 200 and 300, and
                   // the checkpoints awaited are 2, 4, 6 and 8.
                   for (int c = 0; c < actors; c += strideSize) {
                        evbelix_stride_actor1(c, c + strideSize);
                        // The step of 2 matches the two workers given to WorkerSync. Both actors
                        // wait on the same sequence of values after each stride.
                        checkpoint += 2;
                        sync.awaitCheckpoint(checkpoint);
                    }

                                        // The stop flag was copied into this sync when it was
                                        // created, so both actors make the same decision for the
                                        // round.
                                        if (sync.stopping) {
                        // Arbiter 0's half is counted one last time before the thread returns its
                        // counter.
                        evbelix_ni_consume_final(counter, ss, rs, null, actors, 0);
                        break;
                    }

                    // Done before the update so this thread's half is reset before the next round
                    // can start.
                    evbelix_consume_reinit(counter, ss, rs, null, actors, 0);
                    // Only the thread that wins tryStartUpdate publishes the next sync. Both
                    // threads still call postUpdate.
                    if (sync.tryStartUpdate()) {
                        // Copies control.stopping now; once internalRun has set it, the pass run
                        // under this new sync is the last.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both threads call this, and the winner calls it only after publishing the
                    // new sync.
                    sync.postUpdate();
                }

                // Holds counts from the lower half of each pass only.
                return counter;
            }

/**
 * Calls actor1 on each slot in [c, limit).
 */
private void evbelix_stride_actor1(int c, int limit) {
                    LongTest[] ss = this.ss;
                    JJ_Result[] rs = this.rs;
                                        for (int i = c; i < limit; i++) {
                        {
                        LongTest t = ss[i];

                        t.actor1();
                        
                    }
                }
            }




            /**
             * Clears the array and test references so this thread object no longer holds the
             * slots.
             */
            public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                
            }
        }
            /**
             * Mirror of the actor1 thread: affinity entry 1, actor2 on each slot, and the upper
             * half of the slots.
             */
            public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
            LongTest[] ss;
            JJ_Result[] rs;
            LongTest test;

            public EvbelixThread_actor2(LongTest[] ss, JJ_Result[] rs, LongTest test) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<JJ_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

/**
 * Same round structure as actor 1, but consumes and resets the second half of the slots.
 */
private Counter<JJ_Result> evbelix_iteration_actor2() {
                int actors = config.strideSize * config.strideCount;
                LongTest[] ss = this.ss;
                JJ_Result[] rs = this.rs;
                int strideSize = config.strideSize;
                Counter<JJ_Result> counter = new Counter<>();


               if (config.localAffinity) {
                 AffinitySupport.bind(config.localAffinityMap[1]);
               }

                  while (true) {
                    WorkerSync sync = workerSync;
                    int checkpoint = 0;

                   for (int c = 0; c < actors; c += strideSize) {
                        evbelix_stride_actor2(c, c + strideSize);
                        checkpoint += 2;
                        sync.awaitCheckpoint(checkpoint);
                    }

                                        if (sync.stopping) {
                        // Thread 1 counts the upper half for the last time; with 7 slots that is
                        // indices 3 to 6.
                        evbelix_ni_consume_final(counter, ss, rs, null, actors, 1);
                        break;
                    }

                    // Resets only the upper half and leaves the lower half to thread 0.
                    evbelix_consume_reinit(counter, ss, rs, null, actors, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

                return counter;
            }

private void evbelix_stride_actor2(int c, int limit) {
                    LongTest[] ss = this.ss;
                    JJ_Result[] rs = this.rs;
                                        for (int i = c; i < limit; i++) {
                        {
                        LongTest t = ss[i];

                        JJ_Result r = rs[i];
                        int evbelix_trap = r.evbelix_trap;

                        // Each state object's reads land in the result at the same index.
                        t.actor2(r);
                        }
                    }
            }




            public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                
            }
        }
        }
