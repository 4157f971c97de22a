/*
 * Runs a three-actor stress harness over L1_S2__S1_S3__S2_L3_Test. It pairs each of
 * config.strideSize * config.strideCount slots with one LLLLL_Result and has three worker threads
 * call actor1, actor2 and actor3 on every slot. Afterwards arbiter runs on each slot and the
 * result is tallied in a Counter. Sanity checking first runs the three actors once on a single
 * state, rethrowing any actor failure, and then gives a TestResourceEstimator to
 * config.adjustStrideCount to measure allocation and time per batch. In internalRun the workers
 * move stride by stride and meet at a shared WorkerSync checkpoint after each stride. Between
 * rounds each worker consumes only its own third of the slots, and the sync object is replaced
 * each round until the stop flag ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_S2__S1_S3__S2_L3_Test_jcstress extends Runner<LLLLL_Result> {

/**
 * Shared checkpoint object for the current round. It is volatile so that a replacement published
 * by one worker at the end of a round is seen by the others when they read it at the start of the
 * next round.
 */
volatile WorkerSync workerSync;

/**
 * Estimator handed to config.adjustStrideCount. Each runWith builds verifyCount fresh state/result
 * pairs, runs the three actors concurrently over them, then arbitrates and records every result.
 */
private static class TestResourceEstimator implements ResourceEstimator {

final Counter<LLLLL_Result> counter;

public TestResourceEstimator(Counter<LLLLL_Result> counter) {
this.counter = counter;
}

/**
 * Adds to resourceArr[0] the bytes each actor thread allocated plus the allocation of the whole
 * call, and adds the elapsed nanoseconds to resourceArr[1]. It only adds and never resets, so
 * values accumulate across calls.
 */
public void runWith(int verifyCount, long[] resourceArr) {
long startTime = System.nanoTime();
long startRes = AllocProfileSupport.getAllocatedBytes();

L1_S2__S1_S3__S2_L3_Test[] ss = new L1_S2__S1_S3__S2_L3_Test[verifyCount];
LLLLL_Result[] rs = new LLLLL_Result[verifyCount];

for (int c = 0; c < verifyCount; c++) {
L1_S2__S1_S3__S2_L3_Test s = new L1_S2__S1_S3__S2_L3_Test();
LLLLL_Result r = new LLLLL_Result();
rs[c] = r;
ss[c] = s;
}

LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, verifyCount);
LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, verifyCount);
LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, verifyCount);

actor1Thread.start();
actor2Thread.start();
actor3Thread.start();

// Each join has its own try, so an interrupt while waiting for one actor still lets the remaining
// actors be joined and counted.
try {
actor1Thread.join();
resourceArr[0] += actor1Thread.result();
actor1Thread.purge();
} catch (InterruptedException ie) {
}
try {
actor2Thread.join();
resourceArr[0] += actor2Thread.result();
actor2Thread.purge();
} catch (InterruptedException ie) {
}
try {
actor3Thread.join();
resourceArr[0] += actor3Thread.result();
actor3Thread.purge();
} catch (InterruptedException ie) {
}

// Arbiter runs only after all three actors have been joined, so it observes every actor's writes
// to that slot.
for (int c = 0; c < verifyCount; c++) {
ss[c].arbiter(rs[c]);
}

for (int c = 0; c < verifyCount; c++) {
this.counter.record(rs[c], 1);
}

long endTime = System.nanoTime();
long endRes = AllocProfileSupport.getAllocatedBytes();
resourceArr[0] += endRes - startRes;
resourceArr[1] += endTime - startTime;
}
}

public L1_S2__S1_S3__S2_L3_Test_jcstress(ForkedTestConfig config) {
super(config);
}

@Override
public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
// The API check runs first, so an actor that throws is reported before any batch is measured.
evbelix_sanityCheck_API(counter);
evbelix_sanityCheck_Resource(counter);
}

/**
 * Runs actor1 once on state s with result r. evbelix_sanityCheck_API passes null for t, which
 * purge later clears.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {

L1_S2__S1_S3__S2_L3_Test t;
L1_S2__S1_S3__S2_L3_Test s;
LLLLL_Result r;

public EvbelixThread_APICheck_actor1(L1_S2__S1_S3__S2_L3_Test t, L1_S2__S1_S3__S2_L3_Test s, LLLLL_Result r) {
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

private static class EvbelixThread_APICheck_actor2 extends VoidThread {

L1_S2__S1_S3__S2_L3_Test t;
L1_S2__S1_S3__S2_L3_Test s;
LLLLL_Result r;

public EvbelixThread_APICheck_actor2(L1_S2__S1_S3__S2_L3_Test t, L1_S2__S1_S3__S2_L3_Test s, LLLLL_Result r) {
super("EvbelixThread_APICheck_actor2");
this.t = t;
this.s = s;
this.r = r;
}

public void internalRun() {
s.actor2();
}

public void purge() {
t = null;
s = null;
r = null;
}
}

private static class EvbelixThread_APICheck_actor3 extends VoidThread {

L1_S2__S1_S3__S2_L3_Test t;
L1_S2__S1_S3__S2_L3_Test s;
LLLLL_Result r;

public EvbelixThread_APICheck_actor3(L1_S2__S1_S3__S2_L3_Test t, L1_S2__S1_S3__S2_L3_Test s, LLLLL_Result r) {
super("EvbelixThread_APICheck_actor3");
this.t = t;
this.s = s;
this.r = r;
}

public void internalRun() {
s.actor3(r);
}

public void purge() {
t = null;
s = null;
r = null;
}
}

/**
 * Starts each actor once on one fresh state and result, all three at the same time, and rethrows
 * the first failure it finds in join order actor1, actor2, actor3. Only when no actor failed is
 * the result arbitrated and recorded once.
 */
private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
L1_S2__S1_S3__S2_L3_Test s = new L1_S2__S1_S3__S2_L3_Test();
LLLLL_Result r = new LLLLL_Result();

VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, s, r);
VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, s, r);
VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, s, r);

actor1Thread.start();
actor2Thread.start();
actor3Thread.start();

actor1Thread.join();
if (actor1Thread.throwable() != null) {
throw actor1Thread.throwable();
}
actor1Thread.purge();
actor2Thread.join();
if (actor2Thread.throwable() != null) {
throw actor2Thread.throwable();
}
actor2Thread.purge();
actor3Thread.join();
if (actor3Thread.throwable() != null) {
throw actor3Thread.throwable();
}
actor3Thread.purge();

s.arbiter(r);
counter.record(r, 1);
}

/**
 * Resource-check worker that runs actor1 over every slot in order. It returns the bytes allocated
 * around that loop, as read from AllocProfileSupport.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

L1_S2__S1_S3__S2_L3_Test[] ss;
LLLLL_Result[] rs;
int verifyCount;

public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, int verifyCount) {
super("EvbelixThread_ResourceCheck_actor1");
this.ss = ss;
this.rs = rs;
this.verifyCount = verifyCount;
}

public long internalRun() {
long startRes = AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor1(ss, rs, verifyCount);
long endRes = AllocProfileSupport.getAllocatedBytes();
return endRes - startRes;
}

private void evbelix_check_actor1(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, int verifyCount) {
for (int c = 0; c < verifyCount; c++) {
ss[c].actor1(rs[c]);
}
}

/**
 * Drops the array references after the result has been read, so the batch can be collected.
 */
public void purge() {
this.ss = null;
this.rs = null;
}
}

private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

L1_S2__S1_S3__S2_L3_Test[] ss;
LLLLL_Result[] rs;
int verifyCount;

public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, int verifyCount) {
super("EvbelixThread_ResourceCheck_actor2");
this.ss = ss;
this.rs = rs;
this.verifyCount = verifyCount;
}

public long internalRun() {
long startRes = AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor2(ss, rs, verifyCount);
long endRes = AllocProfileSupport.getAllocatedBytes();
return endRes - startRes;
}

private void evbelix_check_actor2(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, int verifyCount) {
for (int c = 0; c < verifyCount; c++) {
ss[c].actor2();
}
}

public void purge() {
this.ss = null;
this.rs = null;
}
}

private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

L1_S2__S1_S3__S2_L3_Test[] ss;
LLLLL_Result[] rs;
int verifyCount;

public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, int verifyCount) {
super("EvbelixThread_ResourceCheck_actor3");
this.ss = ss;
this.rs = rs;
this.verifyCount = verifyCount;
}

public long internalRun() {
long startRes = AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor3(ss, rs, verifyCount);
long endRes = AllocProfileSupport.getAllocatedBytes();
return endRes - startRes;
}

private void evbelix_check_actor3(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, int verifyCount) {
for (int c = 0; c < verifyCount; c++) {
ss[c].actor3(rs[c]);
}
}

public void purge() {
this.ss = null;
this.rs = null;
}
}

private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
config.adjustStrideCount(new TestResourceEstimator(counter));
}

public ArrayList<CounterThread<LLLLL_Result>> internalRun() {

// Example: strideSize 10 and strideCount 30 give 300 slots, each with its own state and result;
// each actor touches every slot once per round.
int totalStrides = config.strideSize * config.strideCount;

L1_S2__S1_S3__S2_L3_Test[] ss = new L1_S2__S1_S3__S2_L3_Test[totalStrides];
LLLLL_Result[] rs = new LLLLL_Result[totalStrides];

for (int c = 0; c < totalStrides; c++) {
L1_S2__S1_S3__S2_L3_Test s = new L1_S2__S1_S3__S2_L3_Test();
LLLLL_Result r = new LLLLL_Result();

rs[c] = r;
ss[c] = s;
}

// Three parties meet at each checkpoint. Stopping starts false, so rounds continue until the flag
// below is raised.
workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
this.control.stopping = false;

// A failure to bind is swallowed, so the run continues without affinity.
if (config.localAffinity) {
try {
   AffinitySupport.tryBind();
} catch (Exception e) {}
}

final ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<CounterThread<LLLLL_Result>>(3);

threads.add(new EvbelixThread_actor1(ss, rs, null));
threads.add(new EvbelixThread_actor2(ss, rs, null));
threads.add(new EvbelixThread_actor3(ss, rs, null));

for (CounterThread t : threads) {
t.start();
}
// The calling thread sleeps for the configured time while the workers run, then raises the stop
// flag. Workers pick the flag up only when a round ends and the next WorkerSync is built from
// control.stopping; they return after a round whose sync has stopping set.
if (config.time > 0) {
try {
TimeUnit.MILLISECONDS.sleep(config.time);
} catch (InterruptedException e) {
}
}
this.control.stopping = true;

// The threads are returned without being joined; the caller collects their Counters.
return threads;

}

/**
 * Arbitrates and records one actor's third of the slots without resetting them, and is used on the
 * final round only. Example: with totalStrides 300 and actorIndex 1 it covers slots 100 to 199.
 * Integer division makes the three ranges cover all slots even when totalStrides is not a multiple
 * of three: for 10 they are 0-3, 3-6 and 6-10.
 */
public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_S3__S2_L3_Test test, int totalStrides, int actorIndex) {
int actorStart = actorIndex * totalStrides / 3;
int actorEnd = (actorIndex + 1) * totalStrides / 3;

for (int c = actorStart; c < actorEnd; c++) {
  LLLLL_Result r  = rs[c];

  ss[c].arbiter(r);
  counter.record(r, 1);
}
}

/**
 * Uses the same split as evbelix_ni_consume_final. After recording each result it sets the state
 * fields x1..x3 and the result fields r1..r5 back to null, ready for the next round.
 */
public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_S3__S2_L3_Test test, int totalStrides, int actorIndex) {
int actorStart = actorIndex * totalStrides / 3;
int actorEnd = (actorIndex + 1) * totalStrides / 3;

for (int c = actorStart; c < actorEnd; c++) {
  LLLLL_Result r  = rs[c];
  L1_S2__S1_S3__S2_L3_Test test_c = ss[c];

  test_c.arbiter(r);

  test_c.x1 = null;
  test_c.x2 = null;
  test_c.x3 = null;
  counter.record(r, 1);

  r.r1 = null;
  r.r2 = null;
  r.r3 = null;
  r.r4 = null;
  r.r5 = null;
}
}

/**
 * Worker for actor1. Each round it runs actor1 over all slots stride by stride and waits at the
 * shared checkpoint after each stride. It then consumes the first third of the slots (actorIndex
 * 0).
 */
public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

L1_S2__S1_S3__S2_L3_Test[] ss;
LLLLL_Result[] rs;
L1_S2__S1_S3__S2_L3_Test test;

public EvbelixThread_actor1(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_S3__S2_L3_Test test) {
super("EvbelixThread_actor1");
this.ss = ss;
this.rs = rs;
this.test = test;
}

public Counter<LLLLL_Result> internalRun() {
return evbelix_iteration_actor1();
}

private Counter<LLLLL_Result> evbelix_iteration_actor1() {
final int totalStrides = config.strideSize * config.strideCount;
  final int strideSize = config.strideSize;

final Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

// Binds to affinity map entry 0; the actor2 and actor3 workers use entries 1 and 2.
if (L1_S2__S1_S3__S2_L3_Test_jcstress.this.config.localAffinity) {
   AffinitySupport.bind(L1_S2__S1_S3__S2_L3_Test_jcstress.this.config.localAffinityMap[0]);
}

final L1_S2__S1_S3__S2_L3_Test_jcstress owner = L1_S2__S1_S3__S2_L3_Test_jcstress.this;

while (true) {
// Reads the current sync once per round, so the whole round uses the same checkpoint object even
// after another worker publishes a replacement.
final WorkerSync sync = owner.workerSync;

int syncCtr = 0;
for (int c = 0; c < totalStrides; c += strideSize) {
evbelix_stride_actor1(c,  c + strideSize);
// The checkpoint count grows by three per stride, matching the three parties given to WorkerSync.
// Example: with 30 strides the last wait is for 90.
syncCtr += 3;
sync.awaitCheckpoint(syncCtr);
} 

  if (sync.stopping) {
evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
return counter;
}

// Each worker resets only its own third, so the three resets never touch the same slot.
evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);

// Only the worker that wins tryStartUpdate builds the next WorkerSync, which copies the current
// stop flag. Every worker calls postUpdate.
if (sync.tryStartUpdate())
owner.workerSync = new WorkerSync(owner.control.stopping, 3, owner.config.spinLoopStyle);

sync.postUpdate();
  }
}

private void evbelix_stride_actor1(int from, int max) {
L1_S2__S1_S3__S2_L3_Test[] ss = this.ss;
LLLLL_Result[] rs = this.rs;

for (int c = from; c < max; c++) {
L1_S2__S1_S3__S2_L3_Test s = ss[c];
LLLLL_Result r = rs[c];
int strideCtr = r.evbelix_trap;
s.actor1(r);
}
}

/**
 * Clears the array references once the thread is done, so the slot arrays can be collected.
 */
public void purge() {
this.ss = null;
this.rs = null;
this.test = null;
}
}

/**
 * Worker for actor2, with the same round structure as the actor1 worker but consuming the middle
 * third (actorIndex 1).
 */
public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

L1_S2__S1_S3__S2_L3_Test[] ss;
LLLLL_Result[] rs;
L1_S2__S1_S3__S2_L3_Test test;

public EvbelixThread_actor2(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_S3__S2_L3_Test test) {
super("EvbelixThread_actor2");
this.ss = ss;
this.rs = rs;
this.test = test;
}

public Counter<LLLLL_Result> internalRun() {
return evbelix_iteration_actor2();
}

private Counter<LLLLL_Result> evbelix_iteration_actor2() {
final int totalStrides = config.strideSize * config.strideCount;
  final int strideSize = config.strideSize;

final Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

if (L1_S2__S1_S3__S2_L3_Test_jcstress.this.config.localAffinity) {
   AffinitySupport.bind(L1_S2__S1_S3__S2_L3_Test_jcstress.this.config.localAffinityMap[1]);
}

final L1_S2__S1_S3__S2_L3_Test_jcstress owner = L1_S2__S1_S3__S2_L3_Test_jcstress.this;

while (true) {
final WorkerSync sync = owner.workerSync;

int syncCtr = 0;
for (int c = 0; c < totalStrides; c += strideSize) {
evbelix_stride_actor2(c,  c + strideSize);
syncCtr += 3;
sync.awaitCheckpoint(syncCtr);
} 

  if (sync.stopping) {
evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
return counter;
}

evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);

if (sync.tryStartUpdate())
owner.workerSync = new WorkerSync(owner.control.stopping, 3, owner.config.spinLoopStyle);

sync.postUpdate();
  }
}

private void evbelix_stride_actor2(int from, int max) {
L1_S2__S1_S3__S2_L3_Test[] ss = this.ss;
LLLLL_Result[] rs = this.rs;

for (int c = from; c < max; c++) {
L1_S2__S1_S3__S2_L3_Test s = ss[c];
// actor2 takes no result argument, so only the states array is read here.
s.actor2();
}
}

public void purge() {
this.ss = null;
this.rs = null;
this.test = null;
}
}

/**
 * Worker for actor3, with the same round structure but consuming the last third (actorIndex 2).
 */
public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

L1_S2__S1_S3__S2_L3_Test[] ss;
LLLLL_Result[] rs;
L1_S2__S1_S3__S2_L3_Test test;

public EvbelixThread_actor3(L1_S2__S1_S3__S2_L3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_S3__S2_L3_Test test) {
super("EvbelixThread_actor3");
this.ss = ss;
this.rs = rs;
this.test = test;
}

public Counter<LLLLL_Result> internalRun() {
return evbelix_iteration_actor3();
}

private Counter<LLLLL_Result> evbelix_iteration_actor3() {
final int totalStrides = config.strideSize * config.strideCount;
  final int strideSize = config.strideSize;

final Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

if (L1_S2__S1_S3__S2_L3_Test_jcstress.this.config.localAffinity) {
   AffinitySupport.bind(L1_S2__S1_S3__S2_L3_Test_jcstress.this.config.localAffinityMap[2]);
}

final L1_S2__S1_S3__S2_L3_Test_jcstress owner = L1_S2__S1_S3__S2_L3_Test_jcstress.this;

while (true) {
final WorkerSync sync = owner.workerSync;

int syncCtr = 0;
for (int c = 0; c < totalStrides; c += strideSize) {
evbelix_stride_actor3(c,  c + strideSize);
syncCtr += 3;
sync.awaitCheckpoint(syncCtr);
} 

  if (sync.stopping) {
evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 2);
return counter;
}

// The last third also absorbs any slots left over by the integer division in the range split.
evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 2);

if (sync.tryStartUpdate())
owner.workerSync = new WorkerSync(owner.control.stopping, 3, owner.config.spinLoopStyle);

sync.postUpdate();
  }
}

private void evbelix_stride_actor3(int from, int max) {
L1_S2__S1_S3__S2_L3_Test[] ss = this.ss;
LLLLL_Result[] rs = this.rs;

for (int c = from; c < max; c++) {
L1_S2__S1_S3__S2_L3_Test s = ss[c];
LLLLL_Result r = rs[c];
int strideCtr = r.evbelix_trap;
s.actor3(r);
}
}

public void purge() {
this.ss = null;
this.rs = null;
this.test = null;
}
}

}
