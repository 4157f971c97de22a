/*
 * Runs the three-actor test above. A sanity phase first executes each actor once on fresh threads,
 * then sizes strides by timing and allocation; the main phase spreads strideSize times strideCount
 * test instances over three worker threads. Workers walk all instances in strides and meet at a
 * shared WorkerSync checkpoint after each stride. At the end of a round each worker runs the
 * arbiter on its third of the instances, records into its own Counter and resets them. The
 * volatile workerSync is swapped between rounds and carries the stop flag that internalRun raises
 * after the configured time.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.util.Counter;

public final class L1_S2_L1__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Every worker reads this into a local once per round; one worker installs a fresh instance
     * between rounds, and volatile makes that replacement visible to the others at their next
     * read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
        public L1_S2_L1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
           super(config);
        }
        /**
         * The API check runs before the resource check, so a failing actor aborts with its
         * throwable before any stride sizing happens.
         */
        @Override
        public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
       evbelix_sanityCheck_API(counter);
       evbelix_sanityCheck_Resource(counter);
   }
        /**
         * Runs actor1 a single time against the shared instance s; purge drops the references
         * after a successful join.
         */
        private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
       L1_S2_L1__S1__S2_Test t;
       L1_S2_L1__S1__S2_Test s;
       IIII_Result r;
       public EvbelixThread_APICheck_actor1(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, IIII_Result r) {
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
        private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
       L1_S2_L1__S1__S2_Test t;
       L1_S2_L1__S1__S2_Test s;
       IIII_Result r;
       public EvbelixThread_APICheck_actor2(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, IIII_Result r) {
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
        private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
       L1_S2_L1__S1__S2_Test t;
       L1_S2_L1__S1__S2_Test s;
       IIII_Result r;
       public EvbelixThread_APICheck_actor3(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, IIII_Result r) {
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
         * All three actors start together on one instance and one result; after they finish, the
         * arbiter fills r3 and r4 and the tuple is recorded once.
         */
        private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
       L1_S2_L1__S1__S2_Test t = new L1_S2_L1__S1__S2_Test();
       IIII_Result r = new IIII_Result();
       org.openjdk.evbelix.infra.runners.VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
       org.openjdk.evbelix.infra.runners.VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
       org.openjdk.evbelix.infra.runners.VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
       threadActor1.start();
       threadActor2.start();
       threadActor3.start();
       // Threads are joined in actor order and the first throwable found is rethrown, so threads
       // after a failing one are neither joined nor purged.
       threadActor1.join();
       if (threadActor1.throwable() != null) {
           throw threadActor1.throwable();
       } else {
           threadActor1.purge();
       }
       threadActor2.join();
       if (threadActor2.throwable() != null) {
           throw threadActor2.throwable();
       } else {
           threadActor2.purge();
       }
       threadActor3.join();
       if (threadActor3.throwable() != null) {
           throw threadActor3.throwable();
       } else {
           threadActor3.purge();
       }
       t.arbiter(r);
       counter.record(r, 1);
   }
        /**
         * Calls actor1 on each of the first size instances and returns the change in the
         * allocation counter around that loop.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
       L1_S2_L1__S1__S2_Test[] ss;
       IIII_Result[] rs;
       int size;
       public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor1");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }
       @Override
       public long internalRun() {
           long realAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor1(ss, rs, size);
           return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - realAlloc;
       }
       private void evbelix_check_actor1(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
           for (int c = 0; c < size; c++) {
               ss[c].actor1(rs[c]);
           }
       }
       @Override
       public void purge() {
           ss = null;
           rs = null;
       }
   }
        private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
       L1_S2_L1__S1__S2_Test[] ss;
       IIII_Result[] rs;
       int size;
       public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor2");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }
       @Override
       public long internalRun() {
           long realAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor2(ss, rs, size);
           return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - realAlloc;
       }
       private void evbelix_check_actor2(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
           for (int c = 0; c < size; c++) {
               ss[c].actor2();
           }
       }
       @Override
       public void purge() {
           ss = null;
           rs = null;
       }
   }
        private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
       L1_S2_L1__S1__S2_Test[] ss;
       IIII_Result[] rs;
       int size;
       public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor3");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }
       @Override
       public long internalRun() {
           long realAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor3(ss, rs, size);
           return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - realAlloc;
       }
       private void evbelix_check_actor3(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
           for (int c = 0; c < size; c++) {
               ss[c].actor3();
           }
       }
       @Override
       public void purge() {
           ss = null;
           rs = null;
       }
   }
        /**
         * Handed to config.adjustStrideCount to measure a stride of a given size; every call adds
         * into the same results array instead of overwriting it.
         */
        private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
       final org.openjdk.evbelix.util.Counter<IIII_Result> counter;
       public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
           this.counter = counter;
       }
       /**
        * Adds allocated bytes to results[0] and elapsed nanoseconds to results[1]; with
        * stride_count = 0 no actor call runs and only the setup of empty arrays and three threads
        * is measured.
        */
       @Override
       public void runWith(int stride_count, long[] results) {
           long startTime = System.nanoTime();
           long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
           L1_S2_L1__S1__S2_Test[] ts = new L1_S2_L1__S1__S2_Test[stride_count];
           IIII_Result[] rs = new IIII_Result[stride_count];
           for (int c = 0; c < stride_count; c++) {
               L1_S2_L1__S1__S2_Test t = new L1_S2_L1__S1__S2_Test();
               rs[c] = new IIII_Result();
               ts[c] = t;
           }
           org.openjdk.evbelix.infra.runners.LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ts, rs, stride_count);
           org.openjdk.evbelix.infra.runners.LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ts, rs, stride_count);
           org.openjdk.evbelix.infra.runners.LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ts, rs, stride_count);
           threadActor1.start();
           threadActor2.start();
           threadActor3.start();
           // An interrupted join skips that thread's bytes and its purge, and the next thread is
           // still joined.
           try {
               threadActor1.join();
               results[0] += threadActor1.result();
               threadActor1.purge();
           } catch (InterruptedException ex) {
           }
           try {
               threadActor2.join();
               results[0] += threadActor2.result();
               threadActor2.purge();
           } catch (InterruptedException ex) {
           }
           try {
               threadActor3.join();
               results[0] += threadActor3.result();
               threadActor3.purge();
           } catch (InterruptedException ex) {
           }
           // The arbiter runs after the joins above, so it reads the final x1 and x2 of each
           // instance.
           for (int c = 0; c < stride_count; c++) {
               ts[c].arbiter(rs[c]);
           }
           for (int c = 0; c < stride_count; c++) {
               counter.record(rs[c], 1);
           }
           long endTime = System.nanoTime();
           long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
           // Adds the counter change over the whole method on top of the per-actor amounts already
           // added.
           results[0] += endAlloc - startAlloc;
           results[1] += (endTime - startTime);
       }
   }
        private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
       config.adjustStrideCount(new TestResourceEstimator(counter));
   }
        /**
         * Every instance and result is allocated before any worker starts, so the threads only
         * share preallocated arrays; the returned threads may still be running their last round.
         */
        @Override
   public java.util.ArrayList<CounterThread<IIII_Result>> internalRun() {
       // All three workers index the same count slots; for example strideSize 4 and strideCount 3
       // give 12 instances, walked as strides 0 to 3, 4 to 7 and 8 to 11.
       int count = config.strideSize * config.strideCount;
       L1_S2_L1__S1__S2_Test[] ss = new L1_S2_L1__S1__S2_Test[count];
       IIII_Result[] rs = new IIII_Result[count];
       for (int c = 0; c < count; c++) {
           ss[c] = new L1_S2_L1__S1__S2_Test();
           rs[c] = new IIII_Result();
       }
       // The 3 passed here matches the three workers started below and the step of 3 each worker
       // adds to its checkpoint value.
       workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
       // Cleared before the workers start, so a stop raised in an earlier run cannot reach the
       // WorkerSync objects built during this one.
       control.stopping = false;
       if (config.localAffinity) {
           try {
               org.openjdk.evbelix.os.AffinitySupport.tryBind();
           } catch (Exception ex) {
               // no luck
           }
       }
       java.util.ArrayList<CounterThread<IIII_Result>> threads = new java.util.ArrayList<>(3);
       threads.add(new EvbelixThread_actor1(ss, rs, null));
       threads.add(new EvbelixThread_actor2(ss, rs, null));
       threads.add(new EvbelixThread_actor3(ss, rs, null));
       for (CounterThread<IIII_Result> t : threads) {
           t.start();
       }
       // With time 0 or less there is no wait, yet the WorkerSync built above has stopping false,
       // so the first round always runs through its reset and a worker can break no earlier than
       // the end of the second round.
       if (config.time > 0) {
           try {
               java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
           } catch (InterruptedException e) {
               // break early
           }
       }
       // Workers never read this flag directly; it reaches them only through the stopping value of
       // the next WorkerSync built in an update.
       control.stopping = true;
       return threads;
   }
        /**
         * Splits count into three contiguous slices by worker index c0. With count = 10 the slices
         * are 0 to 3, 3 to 6 and 6 to 10; each end equals the next start and c0 = 2 ends at count,
         * so there is no gap or overlap. 3 times count must fit in an int.
         */
        public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test s, int count, int c0) {
       int start = (c0 * count) / 3;
       int end = ((c0 + 1) * count) / 3;
       for (int c = start; c < end; c++) {
           IIII_Result r = rs[c];
           ss[c].arbiter(r);
           counter.record(r, 1);
       }
   }
        /**
         * Uses the same slicing as evbelix_ni_consume_final. It also zeroes each instance and
         * result after recording, so the next round starts from the default values the outcome
         * table assumes.
         */
        public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test s, int count, int c0) {
       int start = (c0 * count) / 3;
       int end = ((c0 + 1) * count) / 3;
       for (int c = start; c < end; c++) {
           IIII_Result r = rs[c];
           L1_S2_L1__S1__S2_Test sInst = ss[c];
           sInst.arbiter(r);
           // The fields are zeroed only after the arbiter has read them; zeroing first would make
           // every recorded r3 and r4 zero.
           sInst.x1 = 0;
           sInst.x2 = 0;
           counter.record(r, 1);
           r.r1 = 0;
           r.r2 = 0;
           r.r3 = 0;
           r.r4 = 0;
       }
   }
        /**
         * Non-static so it reads the runner's config, control and workerSync; it is the only
         * worker that writes result objects during strides, at indices the other two workers also
         * touch.
         */
        public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
       L1_S2_L1__S1__S2_Test[] ss;
       IIII_Result[] rs;
       L1_S2_L1__S1__S2_Test s;
       public EvbelixThread_actor1(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test s) {
           super("EvbelixThread_actor1");
           this.ss = ss;
           this.rs = rs;
           this.s = s;
       }
       @Override
       public Counter<IIII_Result> internalRun() {
           return evbelix_iteration_actor1();
       }
       /**
        * Each outer pass is one round over all count instances; the Counter ac collects this
        * worker's slice from every round plus the final one.
        */
       private Counter<IIII_Result> evbelix_iteration_actor1() {
           final int count = config.strideSize * config.strideCount;
           final int stride_size = config.strideSize;
           Counter<IIII_Result> ac = new Counter<>();
           if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
           }
           for (;;) {
               // Taken once per round, so every checkpoint of a round goes through the same
               // WorkerSync even after another worker has installed the next one.
               org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
               int current_stride = 0;
               for (int o = 0; o < count; o += stride_size) {
                   int end = o + stride_size;
                 evbelix_stride_actor1(o, end);
                 // After stride k the value is 3k, for example 3, 6 and 9 when strideCount is 3;
                 // it restarts at 0 with each round's WorkerSync.
                 current_stride += 3;
                 sync.awaitCheckpoint(current_stride);
               }
               // Stopping is checked only after a full round. The last round's results go to
               // evbelix_ni_consume_final and are not reset.
               if (sync.stopping) break;
               evbelix_consume_reinit(ac, ss, rs, s, count, 0);
               // Only the worker for which tryStartUpdate returns true builds the next WorkerSync,
               // copying control.stopping into it; all three then call postUpdate on the old one.
               if (sync.tryStartUpdate()) {
                   workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
               }
               sync.postUpdate();
           }
           evbelix_ni_consume_final(ac, ss, rs, s, count, 0);
           return ac;
       }
       /**
        * Covers indices start up to end, exclusive, pairing each instance with the result at the
        * same index.
        */
       private void evbelix_stride_actor1(int start, int end) {
           L1_S2_L1__S1__S2_Test[] ss = this.ss;
           IIII_Result[] rs = this.rs;
           for (int c = start; c < end; c++) {
                 L1_S2_L1__S1__S2_Test s = ss[c];
                 IIII_Result r = rs[c];

                 int t = r.evbelix_trap;
                s.actor1(r);
           }
       }
       @Override
       public void purge() {
           ss = null;
           rs = null;
           s = null;
       }
   }
        public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
       L1_S2_L1__S1__S2_Test[] ss;
       IIII_Result[] rs;
       L1_S2_L1__S1__S2_Test s;
       public EvbelixThread_actor2(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test s) {
           super("EvbelixThread_actor2");
           this.ss = ss;
           this.rs = rs;
           this.s = s;
       }
       @Override
       public Counter<IIII_Result> internalRun() {
           return evbelix_iteration_actor2();
       }
       /**
        * Same round structure as actor1's loop, but it binds to localAffinityMap[1] and owns the
        * middle slice of the arrays when consuming.
        */
       private Counter<IIII_Result> evbelix_iteration_actor2() {
           final int count = config.strideSize * config.strideCount;
           final int stride_size = config.strideSize;
           Counter<IIII_Result> ac = new Counter<>();
           if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
           }
           for (;;) {
               org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
               int current_stride = 0;
               for (int o = 0; o < count; o += stride_size) {
                   int end = o + stride_size;
                 evbelix_stride_actor2(o, end);
                 current_stride += 3;
                 sync.awaitCheckpoint(current_stride);
               }
               if (sync.stopping) break;
               // Slice 1 of 3, matching c0 = 1 in evbelix_ni_consume_final below.
               evbelix_consume_reinit(ac, ss, rs, s, count, 1);
               if (sync.tryStartUpdate()) {
                   workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
               }
               sync.postUpdate();
           }
           evbelix_ni_consume_final(ac, ss, rs, s, count, 1);
           return ac;
       }
       /**
        * actor2 takes no result object, so only the instance array is walked here.
        */
       private void evbelix_stride_actor2(int start, int end) {
           L1_S2_L1__S1__S2_Test[] ss = this.ss;
           IIII_Result[] rs = this.rs;
           for (int c = start; c < end; c++) {
                 ss[c].actor2();
           }
       }
       @Override
       public void purge() {
           ss = null;
           rs = null;
           s = null;
       }
   }
        public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
       L1_S2_L1__S1__S2_Test[] ss;
       IIII_Result[] rs;
       L1_S2_L1__S1__S2_Test s;
       public EvbelixThread_actor3(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test s) {
           super("EvbelixThread_actor3");
           this.ss = ss;
           this.rs = rs;
           this.s = s;
       }
       @Override
       public Counter<IIII_Result> internalRun() {
           return evbelix_iteration_actor3();
       }
       /**
        * Same round structure, with affinity slot 2 and the last slice of the arrays, which ends
        * exactly at count.
        */
       private Counter<IIII_Result> evbelix_iteration_actor3() {
           final int count = config.strideSize * config.strideCount;
           final int stride_size = config.strideSize;
           Counter<IIII_Result> ac = new Counter<>();
           if (config.localAffinity) {
               org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
           }
           for (;;) {
               org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
               int current_stride = 0;
               for (int o = 0; o < count; o += stride_size) {
                   int end = o + stride_size;
                 evbelix_stride_actor3(o, end);
                 current_stride += 3;
                 sync.awaitCheckpoint(current_stride);
               }
               if (sync.stopping) break;
               evbelix_consume_reinit(ac, ss, rs, s, count, 2);
               if (sync.tryStartUpdate()) {
                   workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
               }
               sync.postUpdate();
           }
           // Slice 2 ends at count, so with slices 0 and 1 every instance is arbitrated exactly
           // once in the final pass.
           evbelix_ni_consume_final(ac, ss, rs, s, count, 2);
           return ac;
       }
       private void evbelix_stride_actor3(int start, int end) {
           L1_S2_L1__S1__S2_Test[] ss = this.ss;
           IIII_Result[] rs = this.rs;
           for (int c = start; c < end; c++) {
                 ss[c].actor3();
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
