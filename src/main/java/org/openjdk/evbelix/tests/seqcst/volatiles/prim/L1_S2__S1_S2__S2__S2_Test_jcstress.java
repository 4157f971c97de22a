/*
 * Runs a four-actor concurrency test over L1_S2__S1_S2__S2__S2_Test instances and tallies the
 * III_Result each instance ends with. sanityCheck first runs the actors once on plain threads,
 * then passes a TestResourceEstimator to config so it can size the strides. internalRun fills SIZE
 * = strideSize*strideCount test/result pairs and starts four CounterThreads that each sweep every
 * pair stride by stride, meeting at a shared WorkerSync after each stride. After each full round,
 * every thread arbitrates and counts its own quarter of the pairs, and one thread swaps in a fresh
 * WorkerSync. Once a sync carries the stopping flag set by internalRun after config.time ms, the
 * loops end and each thread returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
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
 * Runner subclass bound to III_Result; config and control are inherited from Runner, since neither
 * is declared here.
 */
public final class L1_S2__S1_S2__S2__S2_Test_jcstress extends Runner<III_Result> {
 /**
  * Barrier for the current round; volatile so that a WorkerSync swapped in by one actor thread is
  * seen by the others when they reread it at the top of their loop.
  */
 volatile WorkerSync workerSync;
 public L1_S2__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
 super(config); 
 } 
 
 @Override 
 public void sanityCheck(Counter<III_Result> counter) throws Throwable {
 evbelix_sanityCheck_API(counter); 
 evbelix_sanityCheck_Resource(counter);
 } 
 /**
  * Thread wrapper for the API check; actor1 is the only actor handed the shared III_Result.
  */
 private static class EvbelixThread_APICheck_actor1 extends VoidThread {
 L1_S2__S1_S2__S2__S2_Test unusedTest; 
 L1_S2__S1_S2__S2__S2_Test test; III_Result result; 
 public EvbelixThread_APICheck_actor1(L1_S2__S1_S2__S2__S2_Test unusedTest, L1_S2__S1_S2__S2__S2_Test test, III_Result result) {
 super("EvbelixThread_APICheck_actor1"); 
 this.unusedTest = unusedTest; 
 this.test = test; 
 this.result = result; 
 } 
 @Override 
 public void internalRun() {
 test.actor1(result);
 } @Override 
 public void purge() {
 unusedTest = null; 
 test = null; 
 result = null; 
 } 
 } 
 private static class EvbelixThread_APICheck_actor2 extends VoidThread {
 L1_S2__S1_S2__S2__S2_Test unusedTest; 
 L1_S2__S1_S2__S2__S2_Test test; III_Result result; 
 public EvbelixThread_APICheck_actor2(L1_S2__S1_S2__S2__S2_Test unusedTest, L1_S2__S1_S2__S2__S2_Test test, III_Result result) {
 super("EvbelixThread_APICheck_actor2"); 
 this.unusedTest = unusedTest; 
 this.test = test; 
 this.result = result; 
 } 
 @Override 
 public void internalRun() {
 test.actor2();
 } @Override 
 public void purge() {
 unusedTest = null; 
 test = null; 
 result = null; 
 } 
 } 
 private static class EvbelixThread_APICheck_actor3 extends VoidThread {
 L1_S2__S1_S2__S2__S2_Test unusedTest; 
 L1_S2__S1_S2__S2__S2_Test test; III_Result result; 
 public EvbelixThread_APICheck_actor3(L1_S2__S1_S2__S2__S2_Test unusedTest, L1_S2__S1_S2__S2__S2_Test test, III_Result result) {
 super("EvbelixThread_APICheck_actor3"); 
 this.unusedTest = unusedTest; 
 this.test = test; 
 this.result = result; 
 } 
 @Override 
 public void internalRun() {
 test.actor3();
 } @Override 
 public void purge() {
 unusedTest = null; 
 test = null; 
 result = null; 
 } 
 } 
 private static class EvbelixThread_APICheck_actor4 extends VoidThread {
 L1_S2__S1_S2__S2__S2_Test unusedTest; 
 L1_S2__S1_S2__S2__S2_Test test; III_Result result; 
 public EvbelixThread_APICheck_actor4(L1_S2__S1_S2__S2__S2_Test unusedTest, L1_S2__S1_S2__S2__S2_Test test, III_Result result) {
 super("EvbelixThread_APICheck_actor4"); 
 this.unusedTest = unusedTest; 
 this.test = test; 
 this.result = result; 
 } 
 @Override 
 public void internalRun() {
 test.actor4();
 } @Override 
 public void purge() {
 unusedTest = null; 
 test = null; 
 result = null; 
 } 
 } 
 /**
  * Runs each actor once on its own thread against one shared instance, with no barrier between
  * them. Joins happen in actor order, so if two actors fail, the lower-numbered actor's throwable
  * is thrown and later threads are left unjoined.
  */
 private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
 L1_S2__S1_S2__S2__S2_Test test = new L1_S2__S1_S2__S2__S2_Test(); 
 III_Result result = new III_Result(); 
 VoidThread EvbelixVoidThread_APICheck_actor1 = new EvbelixThread_APICheck_actor1(null, test, result); 
 VoidThread EvbelixVoidThread_APICheck_actor2 = new EvbelixThread_APICheck_actor2(null, test, result); 
 VoidThread EvbelixVoidThread_APICheck_actor3 = new EvbelixThread_APICheck_actor3(null, test, result); 
 VoidThread EvbelixVoidThread_APICheck_actor4 = new EvbelixThread_APICheck_actor4(null, test, result); 
 EvbelixVoidThread_APICheck_actor1.start(); 
 EvbelixVoidThread_APICheck_actor2.start(); 
 EvbelixVoidThread_APICheck_actor3.start(); 
 EvbelixVoidThread_APICheck_actor4.start(); 
 EvbelixVoidThread_APICheck_actor1.join(); 
 if (EvbelixVoidThread_APICheck_actor1.throwable() != null) throw EvbelixVoidThread_APICheck_actor1.throwable(); 
 EvbelixVoidThread_APICheck_actor1.purge(); 
 EvbelixVoidThread_APICheck_actor2.join(); 
 if (EvbelixVoidThread_APICheck_actor2.throwable() != null) throw EvbelixVoidThread_APICheck_actor2.throwable(); 
 EvbelixVoidThread_APICheck_actor2.purge(); 
 EvbelixVoidThread_APICheck_actor3.join(); 
 if (EvbelixVoidThread_APICheck_actor3.throwable() != null) throw EvbelixVoidThread_APICheck_actor3.throwable(); 
 EvbelixVoidThread_APICheck_actor3.purge(); 
 EvbelixVoidThread_APICheck_actor4.join(); 
 if (EvbelixVoidThread_APICheck_actor4.throwable() != null) throw EvbelixVoidThread_APICheck_actor4.throwable(); 
 EvbelixVoidThread_APICheck_actor4.purge(); 
 // The arbiter runs only after all four joins, so it sees every actor's writes through the
 // happens-before edge that join gives.
 test.arbiter(result);
 counter.record(result, 1); 
 } 
 /**
  * Resource-check thread: runs actor1 over the first size pairs and returns the difference between
  * two AllocProfileSupport byte readings taken around that loop.
  */
 private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 int size; 
 public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 super("EvbelixThread_ResourceCheck_actor1"); 
 this.tests = tests; 
 this.results = results; 
 this.size = size;
 } 
 @Override 
 public long internalRun() {
 long before = AllocProfileSupport.getAllocatedBytes();
 evbelix_check_actor1(tests, results, size);
 return AllocProfileSupport.getAllocatedBytes() - before;
 } 
 private void evbelix_check_actor1(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 for (int i = 0; i < size; i++) {
 tests[i].actor1(results[i]);
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 } 
 } 
 private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 int size; 
 public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 super("EvbelixThread_ResourceCheck_actor2"); 
 this.tests = tests; 
 this.results = results; 
 this.size = size;
 } 
 @Override 
 public long internalRun() {
 long before = AllocProfileSupport.getAllocatedBytes();
 evbelix_check_actor2(tests, results, size);
 return AllocProfileSupport.getAllocatedBytes() - before;
 } 
 private void evbelix_check_actor2(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 for (int i = 0; i < size; i++) {
 tests[i].actor2();
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 } 
 } 
 private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 int size; 
 public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 super("EvbelixThread_ResourceCheck_actor3"); 
 this.tests = tests; 
 this.results = results; 
 this.size = size;
 } 
 @Override 
 public long internalRun() {
 long before = AllocProfileSupport.getAllocatedBytes();
 evbelix_check_actor3(tests, results, size);
 return AllocProfileSupport.getAllocatedBytes() - before;
 } 
 private void evbelix_check_actor3(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 for (int i = 0; i < size; i++) {
 tests[i].actor3();
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 } 
 } 
 private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 int size; 
 public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 super("EvbelixThread_ResourceCheck_actor4"); 
 this.tests = tests; 
 this.results = results; 
 this.size = size;
 } 
 @Override 
 public long internalRun() {
 long before = AllocProfileSupport.getAllocatedBytes();
 evbelix_check_actor4(tests, results, size);
 return AllocProfileSupport.getAllocatedBytes() - before;
 } 
 private void evbelix_check_actor4(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
 for (int i = 0; i < size; i++) {
 tests[i].actor4();
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 } 
 } 
 /**
  * Estimator driven by config.adjustStrideCount; each runWith call does one full trial on size new
  * instances and adds its cost into data.
  */
 private static class TestResourceEstimator implements ResourceEstimator {
 final Counter<III_Result> counter;

 public TestResourceEstimator(Counter<III_Result> counter) {
 this.counter = counter;
 }

 @Override
 public void runWith(int size, long[] data) {
 long ct = System.nanoTime();
 long ab = AllocProfileSupport.getAllocatedBytes();
 L1_S2__S1_S2__S2__S2_Test[] tests = new L1_S2__S1_S2__S2__S2_Test[size];
 III_Result[] results = new III_Result[size];
 // Fresh pairs per call, so state from earlier trials does not carry into this one.
 for (int c = 0; c < size; c++) {
 L1_S2__S1_S2__S2__S2_Test t = new L1_S2__S1_S2__S2__S2_Test();
 III_Result r = new III_Result();
 results[c] = r;
 tests[c] = t;
 }
 LongThread EvbelixLongThread_ResourceCheck_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
 LongThread EvbelixLongThread_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
 LongThread EvbelixLongThread_ResourceCheck_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
 LongThread EvbelixLongThread_ResourceCheck_actor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
 EvbelixLongThread_ResourceCheck_actor1.start();
 EvbelixLongThread_ResourceCheck_actor2.start();
 EvbelixLongThread_ResourceCheck_actor3.start();
 EvbelixLongThread_ResourceCheck_actor4.start();
 // A thread whose join is interrupted adds nothing to data[0] and is not purged; the remaining
 // joins still go ahead.
 try {
 EvbelixLongThread_ResourceCheck_actor1.join(); data[0] += EvbelixLongThread_ResourceCheck_actor1.result(); EvbelixLongThread_ResourceCheck_actor1.purge();
 } catch (InterruptedException e) {
 } 
 try {
 EvbelixLongThread_ResourceCheck_actor2.join(); data[0] += EvbelixLongThread_ResourceCheck_actor2.result(); EvbelixLongThread_ResourceCheck_actor2.purge();
 } catch (InterruptedException e) {
 } 
 try {
 EvbelixLongThread_ResourceCheck_actor3.join(); data[0] += EvbelixLongThread_ResourceCheck_actor3.result(); EvbelixLongThread_ResourceCheck_actor3.purge();
 } catch (InterruptedException e) {
 } 
 try {
 EvbelixLongThread_ResourceCheck_actor4.join(); data[0] += EvbelixLongThread_ResourceCheck_actor4.result(); EvbelixLongThread_ResourceCheck_actor4.purge();
 } catch (InterruptedException e) {
 } 
 // Arbitration waits for all joins so each result holds the final state of all four actors;
 // recording is a separate pass afterwards.
 for (int c = 0; c < size; c++) {
 L1_S2__S1_S2__S2__S2_Test t = tests[c];
 t.arbiter(results[c]);
 } 
 for (int c = 0; c < size; c++) {
 this.counter.record(results[c], 1);
 } 
 // Elapsed time and allocation span the whole call, including array setup, thread start,
 // arbitration and recording.
 long ca = System.nanoTime();
 long aa = AllocProfileSupport.getAllocatedBytes();
 data[0] += (aa - ab);
 data[1] += (ca - ct);
 } 
 } 
 /**
  * Stride sizing is left to config, which calls the estimator's runWith as it needs.
  */
 private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
 config.adjustStrideCount(new TestResourceEstimator(counter)); 
 } 
 
 @Override 
 public ArrayList<CounterThread<III_Result>> internalRun() {
 int totalActors = 4;
 // Each actor thread computes the same SIZE from the same config fields; the stride loops rely on
 // SIZE being a whole multiple of strideSize, which holds because it is strideSize times
 // strideCount.
 int iters = config.strideSize * config.strideCount;
 L1_S2__S1_S2__S2__S2_Test[] tests = new L1_S2__S1_S2__S2__S2_Test[iters];
 III_Result[] results = new III_Result[iters];
 for (int c = 0; c < iters; c++) {
 tests[c] = new L1_S2__S1_S2__S2__S2_Test();
 results[c] = new III_Result();
 } 
 // Created before any thread starts, so each thread's first read of workerSync sees it; built with
 // stopping false, so at least one full round runs.
 this.workerSync = new WorkerSync(false, totalActors, config.spinLoopStyle);
 control.stopping = false;
 // A binding failure is swallowed and the test runs unbound.
 if (config.localAffinity) {
 try {
 AffinitySupport.tryBind();
 } catch (Exception e) {
 } 
 } 
 ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(totalActors);
 CounterThread<III_Result> counterThread;
 // The per-thread test field is given null; these threads work only through the arrays.
 counterThread = new EvbelixThread_actor1(tests, results, null);
 threads.add(counterThread);
 counterThread = new EvbelixThread_actor2(tests, results, null);
 threads.add(counterThread);
 counterThread = new EvbelixThread_actor3(tests, results, null);
 threads.add(counterThread);
 counterThread = new EvbelixThread_actor4(tests, results, null);
 threads.add(counterThread);
 for (CounterThread<III_Result> t : threads) {
 t.start();
 } 
 // With time 0 or less, stopping is set at once, yet the first round still runs in full, since its
 // WorkerSync was built with stopping false.
 if (config.time > 0) {
 try {
 TimeUnit.MILLISECONDS.sleep(config.time);
 } catch (InterruptedException e) {}
 } 
 // Threads are returned still running, not joined. The flag takes effect only through the next
 // WorkerSync created, which copies control.stopping.
 control.stopping = true;
 return threads;
 } 
 /**
  * Final-round consumer: arbitrates and counts the slice chosen by duty 0 to 3, without resetting
  * it. With iters=10, duty 0 takes [0,2), 1 takes [2,5), 2 takes [5,7) and 3 takes [7,10), so the
  * slices cover each index once even when iters is not a multiple of 4.
  */
 public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S2__S1_S2__S2__S2_Test unusedTest, int iters, int duty) {
 int M = 4;
 int start, end;
 start = duty * iters / M;
 end = (duty + 1) * iters / M; 
 for (int c = start; c < end; c++) {
 III_Result result = results[c];
 L1_S2__S1_S2__S2__S2_Test test = tests[c];
 test.arbiter(result);
 counter.record(result, 1);
 } 
 } 
 /**
  * Same slicing as the final consumer, but after counting it zeroes the test's x1 and x2 and the
  * result's r1 to r3, so the next round starts from the initial state.
  */
 public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S2__S1_S2__S2__S2_Test unusedTest, int iters, int duty) {
 int M = 4;
 int start, end;
 start = duty * iters / M;
 end = (duty + 1) * iters / M; 
 for (int c = start; c < end; c++) {
 III_Result result = results[c];
 L1_S2__S1_S2__S2__S2_Test test = tests[c];
 // The arbiter must see the round's x1 and x2, so it runs before they are zeroed; likewise record
 // is called before r1 to r3 are cleared.
 test.arbiter(result);
 test.x1 = 0;
 test.x2 = 0;
 counter.record(result, 1);
 result.r1 = 0;
 result.r2 = 0;
 result.r3 = 0;
 } 
 } 
 /**
  * Measuring thread for actor1: each round sweeps every pair in strides, then consumes the slice
  * for duty 0, repeating until a sync reports stopping.
  */
 public class EvbelixThread_actor1 extends CounterThread<III_Result> {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 L1_S2__S1_S2__S2__S2_Test test;  
 public EvbelixThread_actor1(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S2__S1_S2__S2__S2_Test test) {
 super("EvbelixThread_actor1"); 
 this.tests = tests; 
 this.results = results; 
 this.test = test; 
 } 
 @Override 
 public Counter<III_Result> internalRun() {
 return evbelix_iteration_actor1();
 } private Counter<III_Result> evbelix_iteration_actor1() {
 // Must match the WorkerSync party count and the M of 4 used by both consumers.
 int ActorParticipants = 4;
 int SIZE = config.strideSize * config.strideCount;
 int STRIDE = config.strideSize;
 Counter<III_Result> counter = new Counter<III_Result>();
 if (config.localAffinity) {
 AffinitySupport.bind(config.localAffinityMap[0]);
 } 
 while (true) {
 // Read once per round, so all strides and the consume step of this round use one sync even if
 // another thread swaps workerSync meanwhile.
 WorkerSync sync = workerSync;
 int syncState = 0;
 // syncState is the checkpoint target after each stride; with strideCount 3 it passes 4, 8, 12,
 // growing by the number of actors.
 for (int c = 0; c < SIZE; c += STRIDE) {
 evbelix_stride_actor1(c, (c + STRIDE));
 syncState += ActorParticipants;
 sync.awaitCheckpoint(syncState);
 } 
 // stopping comes from the flag this sync was built with, so setting control.stopping ends the
 // loop only in a round whose sync was created after it.
 if (sync.stopping) { 
 evbelix_ni_consume_final(counter, tests, results, null, SIZE, 0);
 break;
 } else { 
 // Each thread arbitrates and clears only its own disjoint quarter, so no two threads touch one
 // index during the consume step.
 evbelix_consume_reinit(counter, tests, results, null, SIZE, 0);
 // Only the thread that wins tryStartUpdate publishes a new WorkerSync carrying the current
 // control.stopping; every thread, winner or not, then calls postUpdate on the old sync.
 if (sync.tryStartUpdate()) {
 workerSync = new WorkerSync(control.stopping, ActorParticipants, config.spinLoopStyle);
 } 
 sync.postUpdate();
 } 
 } 
 return counter; 
 } private void evbelix_stride_actor1(int start, int end) {
 L1_S2__S1_S2__S2__S2_Test[] tests = this.tests;
 III_Result[] results = this.results;
 for (int c = start; c < end; c++) {
 L1_S2__S1_S2__S2__S2_Test test = tests[c];
 III_Result result = results[c];
 // read the trap field before running the actor
 int trap = result.evbelix_trap;
 test.actor1(result);
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 test = null; 
 } 
 } public class EvbelixThread_actor2 extends CounterThread<III_Result> {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 L1_S2__S1_S2__S2__S2_Test test;  
 public EvbelixThread_actor2(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S2__S1_S2__S2__S2_Test test) {
 super("EvbelixThread_actor2"); 
 this.tests = tests; 
 this.results = results; 
 this.test = test; 
 } 
 @Override 
 public Counter<III_Result> internalRun() {
 return evbelix_iteration_actor2();
 } private Counter<III_Result> evbelix_iteration_actor2() {
 // Participant count and SIZE are recomputed per thread and must agree with the other three
 // actors.
 int ActorParticipants = 4;
 int SIZE = config.strideSize * config.strideCount;
 int STRIDE = config.strideSize;
 Counter<III_Result> counter = new Counter<III_Result>();
 if (config.localAffinity) {
 AffinitySupport.bind(config.localAffinityMap[1]);
 } 
 while (true) {
 WorkerSync sync = workerSync;
 int syncState = 0;
 for (int c = 0; c < SIZE; c += STRIDE) {
 evbelix_stride_actor2(c, (c + STRIDE));
 syncState += ActorParticipants;
 sync.awaitCheckpoint(syncState);
 } 
 if (sync.stopping) { 
 evbelix_ni_consume_final(counter, tests, results, null, SIZE, 1);
 break;
 } else { 
 evbelix_consume_reinit(counter, tests, results, null, SIZE, 1);
 if (sync.tryStartUpdate()) {
 workerSync = new WorkerSync(control.stopping, ActorParticipants, config.spinLoopStyle);
 } 
 sync.postUpdate();
 } 
 } 
 return counter; 
 } private void evbelix_stride_actor2(int start, int end) {
 L1_S2__S1_S2__S2__S2_Test[] tests = this.tests;
 III_Result[] results = this.results;
 for (int c = start; c < end; c++) {
 L1_S2__S1_S2__S2__S2_Test test = tests[c];
 test.actor2();
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 test = null; 
 } 
 } public class EvbelixThread_actor3 extends CounterThread<III_Result> {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 L1_S2__S1_S2__S2__S2_Test test;  
 public EvbelixThread_actor3(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S2__S1_S2__S2__S2_Test test) {
 super("EvbelixThread_actor3"); 
 this.tests = tests; 
 this.results = results; 
 this.test = test; 
 } 
 @Override 
 public Counter<III_Result> internalRun() {
 return evbelix_iteration_actor3();
 } private Counter<III_Result> evbelix_iteration_actor3() {
 int ActorParticipants = 4;
 int SIZE = config.strideSize * config.strideCount;
 int STRIDE = config.strideSize;
 Counter<III_Result> counter = new Counter<III_Result>();
 if (config.localAffinity) {
 AffinitySupport.bind(config.localAffinityMap[2]);
 } 
 while (true) {
 WorkerSync sync = workerSync;
 // Restarts at 0 each round because a fresh WorkerSync is used per round.
 int syncState = 0;
 for (int c = 0; c < SIZE; c += STRIDE) {
 evbelix_stride_actor3(c, (c + STRIDE));
 syncState += ActorParticipants;
 sync.awaitCheckpoint(syncState);
 } 
 if (sync.stopping) { 
 evbelix_ni_consume_final(counter, tests, results, null, SIZE, 2);
 break;
 } else { 
 evbelix_consume_reinit(counter, tests, results, null, SIZE, 2);
 if (sync.tryStartUpdate()) {
 workerSync = new WorkerSync(control.stopping, ActorParticipants, config.spinLoopStyle);
 } 
 sync.postUpdate();
 } 
 } 
 return counter; 
 } private void evbelix_stride_actor3(int start, int end) {
 L1_S2__S1_S2__S2__S2_Test[] tests = this.tests;
 III_Result[] results = this.results;
 for (int c = start; c < end; c++) {
 L1_S2__S1_S2__S2__S2_Test test = tests[c];
 test.actor3();
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 test = null; 
 } 
 } public class EvbelixThread_actor4 extends CounterThread<III_Result> {
 L1_S2__S1_S2__S2__S2_Test[] tests; 
 III_Result[] results; 
 L1_S2__S1_S2__S2__S2_Test test;  
 public EvbelixThread_actor4(L1_S2__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S2__S1_S2__S2__S2_Test test) {
 super("EvbelixThread_actor4"); 
 this.tests = tests; 
 this.results = results; 
 this.test = test; 
 } 
 @Override 
 public Counter<III_Result> internalRun() {
 return evbelix_iteration_actor4();
 } private Counter<III_Result> evbelix_iteration_actor4() {
 int ActorParticipants = 4;
 int SIZE = config.strideSize * config.strideCount;
 int STRIDE = config.strideSize;
 Counter<III_Result> counter = new Counter<III_Result>();
 if (config.localAffinity) {
 AffinitySupport.bind(config.localAffinityMap[3]);
 } 
 while (true) {
 WorkerSync sync = workerSync;
 int syncState = 0;
 for (int c = 0; c < SIZE; c += STRIDE) {
 evbelix_stride_actor4(c, (c + STRIDE));
 syncState += ActorParticipants;
 sync.awaitCheckpoint(syncState);
 } 
 // Takes the same final-consume path as the other actors once this round's sync reports stopping,
 // then returns its own Counter.
 if (sync.stopping) { 
 evbelix_ni_consume_final(counter, tests, results, null, SIZE, 3);
 break;
 } else { 
 evbelix_consume_reinit(counter, tests, results, null, SIZE, 3);
 if (sync.tryStartUpdate()) {
 workerSync = new WorkerSync(control.stopping, ActorParticipants, config.spinLoopStyle);
 } 
 sync.postUpdate();
 } 
 } 
 return counter; 
 } private void evbelix_stride_actor4(int start, int end) {
 L1_S2__S1_S2__S2__S2_Test[] tests = this.tests;
 III_Result[] results = this.results;
 for (int c = start; c < end; c++) {
 L1_S2__S1_S2__S2__S2_Test test = tests[c];
 test.actor4();
 } 
 } @Override 
 public void purge() {
 tests = null; 
 results = null; 
 test = null; 
 } 
 } 
}
