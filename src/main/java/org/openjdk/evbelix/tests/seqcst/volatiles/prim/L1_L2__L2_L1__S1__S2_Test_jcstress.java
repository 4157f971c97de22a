/*
 * Runs one four-actor concurrency test, where each actor thread applies its own action to every
 * test-object and result pair in shared arrays, one stride-sized batch at a time, and all four
 * meet at a WorkerSync checkpoint after each batch. After each full pass, every actor arbitrates
 * and records its own quarter of the pairs into a private Counter, then resets them; the actor
 * whose tryStartUpdate succeeds installs a fresh WorkerSync carrying the current control.stopping
 * value. internalRun creates the arrays, starts the actors, sleeps for the configured time and
 * then raises the stop flag. sanityCheck first runs every action once on a single shared instance,
 * then hands a resource estimator to the config.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * Delegates to test: org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L2_L1__S1__S2_Test
 */
public final class L1_L2__L2_L1__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {

   /**
    * The current pass's barrier, shared by all four actors and replaced between passes; it is
    * volatile so that actors reading it at the start of a pass see the instance written by
    * whichever actor replaced it.
    */
   volatile WorkerSync workerSync;

    public L1_L2__L2_L1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwable from any actor or from the
     * arbiter ends sanityCheck before the estimator is built.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
            evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared test object and the shared result; purge drops the
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor3 takes no result argument, so only the shared test object is used when the thread
     * runs.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Like the actor3 check thread: calls actor4 on the shared test object with no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * All four actions run concurrently on one test object and write into one result object. Each
     * thread is joined in turn, and its throwable, if any, is rethrown before the next join. The
     * arbiter runs only after all four joins, so it sees every write made by the actors, and a
     * single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2__L2_L1__S1__S2_Test test = new L1_L2__L2_L1__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures allocation by reading the allocated-byte figure before and after the loop; for
     * example, readings of 1000 and 1400 make internalRun return 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * Walks indices 0 to sizeSmallChunk - 1, so both arrays must hold at least sizeSmallChunk
         * entries; a size of zero runs nothing, and the thread then reports the difference of two
         * back-to-back readings.
         */
        private void evbelix_check_actor1(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int sizeSmallChunk) {
            for (int i = 0; i < sizeSmallChunk; i++) {
                    L1_L2__L2_L1__S1__S2_Test s = ss[i];
                    IIIIII_Result r = rs[i];
                    s.actor1(r);
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * Same loop as the actor1 check, calling actor2 with the result at the same index.
         */
        private void evbelix_check_actor2(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int sizeSmallChunk) {
            for (int i = 0; i < sizeSmallChunk; i++) {
                    L1_L2__L2_L1__S1__S2_Test s = ss[i];
                    IIIIII_Result r = rs[i];
                    s.actor2(r);
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * actor3 takes no result, so only the test objects are indexed.
         */
        private void evbelix_check_actor3(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int sizeSmallChunk) {
            for (int i = 0; i < sizeSmallChunk; i++) {
                    L1_L2__L2_L1__S1__S2_Test s = ss[i];
                    s.actor3();
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_L1__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * Like the actor3 loop: actor4 is called on each test object with no result.
         */
        private void evbelix_check_actor4(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int sizeSmallChunk) {
            for (int i = 0; i < sizeSmallChunk; i++) {
                    L1_L2__L2_L1__S1__S2_Test s = ss[i];
                    s.actor4();
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }

    /**
     * Lets the config drive trial runs of the test at chosen chunk sizes; each trial adds its
     * allocation bytes to results[0] and its elapsed nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * results needs at least two slots, and values are added rather than assigned, so repeated
         * trials accumulate in the same array. Each pair is freshly allocated, so every trial
         * starts from new objects.
         */
        public void runWith(int sizeSmallChunk, long[] results) {
            long initialTime = System.nanoTime();
            long initialMem = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L2_L1__S1__S2_Test[] ss = new L1_L2__L2_L1__S1__S2_Test[sizeSmallChunk];
            IIIIII_Result[] rs = new IIIIII_Result[sizeSmallChunk];
            for (int i = 0; i < sizeSmallChunk; i++) {
               L1_L2__L2_L1__S1__S2_Test s = new L1_L2__L2_L1__S1__S2_Test();
               IIIIII_Result r = new IIIIII_Result();
               ss[i] = s;
               rs[i] = r;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sizeSmallChunk);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sizeSmallChunk);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sizeSmallChunk);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sizeSmallChunk);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // If a join is interrupted, that actor's bytes are not added and it is not purged; the
            // remaining actors are still joined.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor3.join();
                results[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor4.join();
                results[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Arbitration waits until every actor has been joined, so each result reflects all
            // four actions on its object.
            for (int i = 0; i < sizeSmallChunk; i++) {
                L1_L2__L2_L1__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                s.arbiter(r);
            }

            // Each outcome is recorded into the counter passed to sanityCheck, so trial outcomes
            // are counted alongside the API-check outcome.
            for (int i = 0; i < sizeSmallChunk; i++) {
               IIIIII_Result r = rs[i];
               counter.record(r, 1);
            }
            long finalTime = System.nanoTime();
            long finalMem = AllocProfileSupport.getAllocatedBytes();
            // results[0] gets both the per-actor loop deltas and this whole-trial delta, which
            // also covers building the arrays and objects; with four actors reporting 100 bytes
            // each and a trial delta of 900, results[0] grows by 1300.
            results[0] += finalMem - initialMem;
            results[1] += finalTime - initialTime;
        }
    }

    /**
     * The estimator is passed to config.adjustStrideCount, which decides how to use it; the actors
     * and internalRun later read strideSize and strideCount from the same config.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // One pass covers every pair; for example, strideSize 256 and strideCount 40 give 10240
        // pairs, and each actor later consumes a quarter of them.
        int SIZE = config.strideSize * config.strideCount;
        L1_L2__L2_L1__S1__S2_Test[] ss = new L1_L2__L2_L1__S1__S2_Test[SIZE];
        IIIIII_Result[] rs = new IIIIII_Result[SIZE];
        for (int i = 0; i < SIZE; i++) {
           ss[i] = new L1_L2__L2_L1__S1__S2_Test(); rs[i] = new IIIIII_Result();
        }


        // Four parties, one for each actor thread. control.stopping is cleared before any actor
        // starts, so a flag left over from an earlier run cannot enter the WorkerSync instances
        // built after each pass.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }

        ArrayList<CounterThread<IIIIII_Result>> algs = new ArrayList<>(4);

        // The single-object slot is passed as null; the consume methods accept it but work only
        // from the arrays.
        CounterThread a1 = new EvbelixThread_actor1(ss, rs, null);
        algs.add(a1);
        CounterThread a2 = new EvbelixThread_actor2(ss, rs, null);
        algs.add(a2);
        CounterThread a3 = new EvbelixThread_actor3(ss, rs, null);
        algs.add(a3);
        CounterThread a4 = new EvbelixThread_actor4(ss, rs, null);
        algs.add(a4);


        // The actors start at once, and internalRun returns without joining them; the caller is
        // left to collect each thread's Counter.
        for (CounterThread t : algs) {
           t.start();
        }
        // With config.time of zero or less there is no sleep, and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
              // pass
            }
        }
        // Actors never read control.stopping directly; the flag reaches them only through the next
        // WorkerSync built after a pass, so passes already under way run to the end.
        control.stopping = true;

        return algs;
    }

    /**
     * Each actor owns indices from actorNum*SIZE/4 up to (actorNum*SIZE+SIZE)/4, with integer
     * division. For SIZE 10 the slices are 0..1, 2..4, 5..6 and 7..9, so the four slices cover
     * every index once with no overlap, even when SIZE is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter,
                L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L1__S1__S2_Test s, int SIZE, int actorNum) {
        int ssStart = (actorNum * SIZE)     / 4;
        int ssEnd   = (actorNum * SIZE + SIZE) / 4;
        for (int i = ssStart; i < ssEnd; i++) {
             IIIIII_Result r = rs[i];
             L1_L2__L2_L1__S1__S2_Test ts = ss[i];
             ts.arbiter(r);
             counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume. Each pair is arbitrated and recorded
     * before its fields are zeroed, because zeroing first would record a cleared result. Clearing
     * x1, x2 and r1 to r6 lets the next pass start every pair from zero again.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter,
                L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L1__S1__S2_Test s, int SIZE, int actorNum) {
        int ssStart = (actorNum * SIZE)     / 4;
        int ssEnd   = (actorNum * SIZE + SIZE) / 4;
        for (int i = ssStart; i < ssEnd; i++) {
           IIIIII_Result r = rs[i];
           L1_L2__L2_L1__S1__S2_Test ts = ss[i];
           ts.arbiter(r);
           ts.x1 = 0;
           ts.x2 = 0;
           counter.record(r, 1);
           r.r1 = 0;
           r.r2 = 0;
           r.r3 = 0;
           r.r4 = 0;
           r.r5 = 0;
           r.r6 = 0;
        }
    }


   /**
    * An inner, non-static class, so it reads config, control and the workerSync field of the
    * enclosing runner; it is actor index 0, affinity slot 0 and slice 0.
    */
   public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
       L1_L2__L2_L1__S1__S2_Test[] ss;
       IIIIII_Result[] rs;
       L1_L2__L2_L1__S1__S2_Test s;

       public EvbelixThread_actor1(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
          super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

       public Counter<IIIIII_Result> internalRun() {
          return evbelix_iteration_actor1();
       }

       /**
        * Each pass runs SIZE / BATCH batches, and SIZE is a whole multiple of BATCH. After each
        * batch the checkpoint target rises by 4, one arrival per actor; with SIZE 1024 and BATCH
        * 256 the targets are 4, 8, 12 and 16. No actor starts the next batch until all four have
        * finished the current one.
        */
       private Counter<IIIIII_Result> evbelix_iteration_actor1() {
          int SIZE = config.strideSize * config.strideCount;
          int BATCH = config.strideSize;

          Counter<IIIIII_Result> counter = new Counter<>();
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[0]);
          }

          while (true) {
              // Read once per pass, so every checkpoint and the stop check in this pass use the
              // same instance, even after another actor replaces the field.
              WorkerSync sync = workerSync;
              int expect = 0;
              for (int b = 0; b < SIZE; b += BATCH) {
                 evbelix_stride_actor1(b, b + BATCH);
                 expect += 4;
                 sync.awaitCheckpoint(expect);
              }
              // Checked only after a full pass over SIZE. The last round's results are left for
              // evbelix_ni_consume_final rather than being reset.
              if (sync.stopping) {
                break;
              }

              // Only this actor's quarter is consumed and reset, so four actors together cover
              // every pair once per pass without touching each other's slices.
              evbelix_consume_reinit(counter, ss, rs, s, SIZE, 0);
              // Only the actor whose tryStartUpdate succeeds builds the next WorkerSync; every
              // actor then calls postUpdate on the old one before reading the field again at the
              // top of the loop.
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }

          // After the stop, the last pass's quarter is arbitrated and recorded without being
          // reset, and the Counter is returned for the runner to collect.
          evbelix_ni_consume_final(counter, ss, rs, s, SIZE, 0);

          return counter;
       }

       /**
        * Calls actor1 with each index's own result, over the half-open range start to end.
        */
       private void evbelix_stride_actor1(int start, int end) {
           L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
           IIIIII_Result[] rs = this.rs;
           for (int i = start; i < end; i++) {
               L1_L2__L2_L1__S1__S2_Test s = ss[i];
               IIIIII_Result r = rs[i];
               int trap = r.evbelix_trap;
                  s.actor1(r);
           }
       }

       /**
        * Drops the array references once the thread is finished with them.
        */
       public void purge() {
           ss = null;
           rs = null;
           s = null;
       }
   }

   /**
    * Mirrors actor1's thread with index 1: affinity slot 1, slice 1, and a call to actor2 that
    * takes a result.
    */
   public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
       L1_L2__L2_L1__S1__S2_Test[] ss;
       IIIIII_Result[] rs;
       L1_L2__L2_L1__S1__S2_Test s;

       public EvbelixThread_actor2(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

       public Counter<IIIIII_Result> internalRun() {
          return evbelix_iteration_actor2();
       }

       /**
        * Same pass, checkpoint and swap cycle as actor1; the four actors must run the same number
        * of batches per pass, or the checkpoint targets would not line up.
        */
       private Counter<IIIIII_Result> evbelix_iteration_actor2() {
          int SIZE = config.strideSize * config.strideCount;
          int BATCH = config.strideSize;

          Counter<IIIIII_Result> counter = new Counter<>();
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[1]);
          }

          while (true) {
              WorkerSync sync = workerSync;
              int expect = 0;
              for (int b = 0; b < SIZE; b += BATCH) {
                 evbelix_stride_actor2(b, b + BATCH);
                 expect += 4;
                 sync.awaitCheckpoint(expect);
              }
              if (sync.stopping) {
                break;
              }

              evbelix_consume_reinit(counter, ss, rs, s, SIZE, 1);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }

          evbelix_ni_consume_final(counter, ss, rs, s, SIZE, 1);

          return counter;
       }

       private void evbelix_stride_actor2(int start, int end) {
           L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
           IIIIII_Result[] rs = this.rs;
           for (int i = start; i < end; i++) {
               L1_L2__L2_L1__S1__S2_Test s = ss[i];
               IIIIII_Result r = rs[i];
               int trap = r.evbelix_trap;
                  s.actor2(r);
           }
       }

       public void purge() {
           ss = null;
           rs = null;
           s = null;
       }
   }

   /**
    * Mirrors actor1's thread with index 2, but its action, actor3, takes no result, so results are
    * still arbitrated and consumed for slice 2 without this thread writing them.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
       L1_L2__L2_L1__S1__S2_Test[] ss;
       IIIIII_Result[] rs;
       L1_L2__L2_L1__S1__S2_Test s;

       public EvbelixThread_actor3(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
          super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

       public Counter<IIIIII_Result> internalRun() {
          return evbelix_iteration_actor3();
       }

       private Counter<IIIIII_Result> evbelix_iteration_actor3() {
          int SIZE = config.strideSize * config.strideCount;
          int BATCH = config.strideSize;

          Counter<IIIIII_Result> counter = new Counter<>();
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[2]);
          }

          while (true) {
              WorkerSync sync = workerSync;
              int expect = 0;
              for (int b = 0; b < SIZE; b += BATCH) {
                 evbelix_stride_actor3(b, b + BATCH);
                 expect += 4;
                 sync.awaitCheckpoint(expect);
              }
              if (sync.stopping) {
                break;
              }

              // Consumes slice 2; results in this slice were written only by the actors that take
              // a result.
              evbelix_consume_reinit(counter, ss, rs, s, SIZE, 2);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }

          evbelix_ni_consume_final(counter, ss, rs, s, SIZE, 2);

          return counter;
       }

       /**
        * Only the test objects are read; the result array is fetched but not indexed here.
        */
       private void evbelix_stride_actor3(int start, int end) {
           L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
           IIIIII_Result[] rs = this.rs;
           for (int i = start; i < end; i++) {
               L1_L2__L2_L1__S1__S2_Test s = ss[i];
                  s.actor3();
           }
       }

       public void purge() {
           ss = null;
           rs = null;
           s = null;
       }
   }

   /**
    * Mirrors actor3's thread with index 3: affinity slot 3, slice 3, and a call to actor4 with no
    * result.
    */
   public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
       L1_L2__L2_L1__S1__S2_Test[] ss;
       IIIIII_Result[] rs;
       L1_L2__L2_L1__S1__S2_Test s;

       public EvbelixThread_actor4(L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
          super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
        }

       public Counter<IIIIII_Result> internalRun() {
          return evbelix_iteration_actor4();
       }

       /**
        * Same cycle as the other actors; affinity slot 3 requires localAffinityMap to hold at
        * least four entries when local affinity is enabled.
        */
       private Counter<IIIIII_Result> evbelix_iteration_actor4() {
          int SIZE = config.strideSize * config.strideCount;
          int BATCH = config.strideSize;

          Counter<IIIIII_Result> counter = new Counter<>();
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[3]);
          }

          while (true) {
              WorkerSync sync = workerSync;
              int expect = 0;
              for (int b = 0; b < SIZE; b += BATCH) {
                 evbelix_stride_actor4(b, b + BATCH);
                 expect += 4;
                 sync.awaitCheckpoint(expect);
              }
              if (sync.stopping) {
                break;
              }

              evbelix_consume_reinit(counter, ss, rs, s, SIZE, 3);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }

          evbelix_ni_consume_final(counter, ss, rs, s, SIZE, 3);

          return counter;
       }

       /**
        * Calls actor4 on each test object in the batch range; no result is passed.
        */
       private void evbelix_stride_actor4(int start, int end) {
           L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
           IIIIII_Result[] rs = this.rs;
           for (int i = start; i < end; i++) {
               L1_L2__L2_L1__S1__S2_Test s = ss[i];
                  s.actor4();
           }
       }

       public void purge() {
           ss = null;
           rs = null;
           s = null;
       }
   }

}
