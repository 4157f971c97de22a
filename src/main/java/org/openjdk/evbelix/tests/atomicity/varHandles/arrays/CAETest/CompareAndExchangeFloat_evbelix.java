/*
 * Drives the CompareAndExchangeFloat state through two concurrent actors and an arbiter, and
 * tallies each resulting FFF_Result in a Counter. sanityCheck first runs one state on two fresh
 * threads, so a failing actor surfaces as an exception. It then hands a TestResourceEstimator to
 * the config, which times batches and measures their allocation to adjust the stride count.
 * internalRun allocates strideSize*strideCount states and results, starts one CounterThread per
 * actor, sleeps for config.time and then raises control.stopping. Each actor walks all states
 * stride by stride, meeting the other at WorkerSync checkpoints, then arbitrates and records its
 * own half, resetting it unless the round's WorkerSync says to stop.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CAETest;

import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class CompareAndExchangeFloat_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.FFF_Result> {
/**
 * Shared by both actor threads and replaced between rounds by whichever actor wins tryStartUpdate;
 * each actor copies it into a local once per round, so a whole round uses one instance.
 */
volatile WorkerSync workerSync;
public CompareAndExchangeFloat_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
super(config);
}
@Override
public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> counter) throws java.lang.Throwable {
// The API check runs before the resource check, so an actor exception is rethrown before any batch
// is measured.
evbelix_sanityCheck_API(counter);
evbelix_sanityCheck_Resource(counter);
}
/**
 * Runs actor1 once on the single sanity-check state; purge drops the references after join so the
 * state and result can be collected.
 */
private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
CompareAndExchangeFloat t;
CompareAndExchangeFloat s;
org.openjdk.evbelix.infra.results.FFF_Result r;
public EvbelixThread_APICheck_actor1(CompareAndExchangeFloat t, CompareAndExchangeFloat s, org.openjdk.evbelix.infra.results.FFF_Result r) {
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
/**
 * Mirror of the actor1 check thread, calling actor2 on the same state and result.
 */
private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
CompareAndExchangeFloat t;
CompareAndExchangeFloat s;
org.openjdk.evbelix.infra.results.FFF_Result r;
public EvbelixThread_APICheck_actor2(CompareAndExchangeFloat t, CompareAndExchangeFloat s, org.openjdk.evbelix.infra.results.FFF_Result r) {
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
/**
 * Both threads share one state and one result; each thread is joined and its throwable rethrown
 * before arbiter1 runs, so the arbiter only reads the state after both actors have finished, and
 * the single outcome is recorded with count 1.
 */
private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> counter) throws java.lang.Throwable {
CompareAndExchangeFloat s = new CompareAndExchangeFloat();
org.openjdk.evbelix.infra.results.FFF_Result r = new org.openjdk.evbelix.infra.results.FFF_Result();
VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
t1.start();
t2.start();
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
s.arbiter1(r);
counter.record(r, 1);
}
/**
 * Runs actor1 over the first size states and returns the bytes allocated during that loop, taken
 * as the difference between two AllocProfileSupport readings.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
CompareAndExchangeFloat[] ss;
org.openjdk.evbelix.infra.results.FFF_Result[] rs;
int size;
public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeFloat[] ss, org.openjdk.evbelix.infra.results.FFF_Result[] rs, int size) {
super("EvbelixThread_ResourceCheck_actor1");
this.ss = ss;
this.rs = rs;
this.size = size;
}
@Override
public long internalRun() {
long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor1(ss, rs, size);
return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
}
private void evbelix_check_actor1(CompareAndExchangeFloat[] ss, org.openjdk.evbelix.infra.results.FFF_Result[] rs, int size) {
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
CompareAndExchangeFloat[] ss;
org.openjdk.evbelix.infra.results.FFF_Result[] rs;
int size;
public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeFloat[] ss, org.openjdk.evbelix.infra.results.FFF_Result[] rs, int size) {
super("EvbelixThread_ResourceCheck_actor2");
this.ss = ss;
this.rs = rs;
this.size = size;
}
@Override
public long internalRun() {
long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor2(ss, rs, size);
return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
}
private void evbelix_check_actor2(CompareAndExchangeFloat[] ss, org.openjdk.evbelix.infra.results.FFF_Result[] rs, int size) {
for (int c = 0; c < size; c++) {
ss[c].actor2(rs[c]);
}
}
@Override
public void purge() {
ss = null;
rs = null;
}
}
/**
 * Runs one batch of batchSize states end to end. resultSink[0] accumulates allocated bytes from
 * both actor threads plus this thread's delta, and resultSink[1] accumulates elapsed nanoseconds.
 */
private static class TestResourceEstimator implements ResourceEstimator {
final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> counter;
public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> counter) {
this.counter = counter;
}
@Override
public void runWith(int batchSize, long[] resultSink) {
// Start time in nanoseconds; it is subtracted from instances2 to give the value added to
// resultSink[1].
long instances = System.nanoTime();
long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
CompareAndExchangeFloat[] ss = new CompareAndExchangeFloat[batchSize];
org.openjdk.evbelix.infra.results.FFF_Result[] rs = new org.openjdk.evbelix.infra.results.FFF_Result[batchSize];
for (int c = 0; c < batchSize; c++) {
CompareAndExchangeFloat s = new CompareAndExchangeFloat();
org.openjdk.evbelix.infra.results.FFF_Result r = new org.openjdk.evbelix.infra.results.FFF_Result();
ss[c] = s;
rs[c] = r;
}
LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
t1.start();
t2.start();
try {
t1.join();
// Adds the allocation that actor1 reported for its own thread; this thread's allocation delta is
// added separately at the end.
resultSink[0] += t1.result();
t1.purge();
} catch (InterruptedException e) {
// skip
}
try {
t2.join();
resultSink[0] += t2.result();
t2.purge();
} catch (InterruptedException e) {
// skip
}
// Arbitration starts only after both joins, so each arbiter1 call reads its element after both
// actors have finished with it.
for (int c = 0; c < batchSize; c++) {
ss[c].arbiter1(rs[c]);
}
for (int c = 0; c < batchSize; c++) {
counter.record(rs[c], 1);
}
long instances2 = System.nanoTime();
long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
// For example, a batch that allocates 4096 bytes on this thread over 2000000 ns adds 4096 to
// resultSink[0] and 2000000 to resultSink[1].
resultSink[0] += alloc2 - alloc;
resultSink[1] += instances2 - instances;
}
}
private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> counter) throws java.lang.Throwable {
// The config calls the estimator as many times as it needs; every outcome from those runs is also
// recorded into the counter passed in here.
config.adjustStrideCount(new TestResourceEstimator(counter));
}
public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.FFF_Result>> internalRun() {
// For example, strideSize 64 and strideCount 10 give 640 states, each paired with its own result
// slot at the same index.
int stateCount = config.strideSize * config.strideCount;
CompareAndExchangeFloat[] ss = new CompareAndExchangeFloat[stateCount];
org.openjdk.evbelix.infra.results.FFF_Result[] rs = new org.openjdk.evbelix.infra.results.FFF_Result[stateCount];
for (int c = 0; c < stateCount; c++) {
CompareAndExchangeFloat s = new CompareAndExchangeFloat();
ss[c] = s;
org.openjdk.evbelix.infra.results.FFF_Result r = new org.openjdk.evbelix.infra.results.FFF_Result();
rs[c] = r;
}
// Built for two parties with stopping false; the actors build each later instance from
// control.stopping.
workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
control.stopping = false;
// Binding is only attempted, and any exception it throws is ignored.
if (config.localAffinity) {
try {
org.openjdk.evbelix.os.AffinitySupport.tryBind();
} catch (Exception e) {
// ignored
}
}
java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.FFF_Result>> threads = new java.util.ArrayList<>(2);
threads.add(new EvbelixThread_actor1(ss, rs, null));
threads.add(new EvbelixThread_actor2(ss, rs, null));
for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.FFF_Result> t : threads) {
t.start();
}
// The main thread only sets the run length: after config.time milliseconds it raises
// control.stopping, which reaches the actors through the next WorkerSync they build.
if (config.time > 0) {
try {
java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
} catch (InterruptedException ex) {
// ignored
}
}
control.stopping = true;
return threads;
}
/**
 * Actor localId covers indices from localId*stateCount/2 up to, but not including,
 * (localId+1)*stateCount/2. With stateCount 7, actor 0 takes 0..2 and actor 1 takes 3..6, so an
 * odd count still covers each index exactly once. This final pass does not reset anything.
 */
public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> cc, CompareAndExchangeFloat[] ts, org.openjdk.evbelix.infra.results.FFF_Result[] rs, CompareAndExchangeFloat local, int stateCount, int localId) {
// each actor consumes its own half of the states
for (int s = localId * stateCount / 2; s < (localId + 1) * stateCount / 2; s++) {
final org.openjdk.evbelix.infra.results.FFF_Result r = rs[s];
final CompareAndExchangeFloat t = ts[s];
t.arbiter1(r);
cc.record(r, 1);
}
}
/**
 * Uses the same half split as the final consumer, but also prepares each slot for the next round.
 */
public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> cc, CompareAndExchangeFloat[] ts, org.openjdk.evbelix.infra.results.FFF_Result[] rs, CompareAndExchangeFloat local, int stateCount, int localId) {
// each actor consumes and resets its own half of the states
for (int s = localId * stateCount / 2; s < (localId + 1) * stateCount / 2; s++) {
final org.openjdk.evbelix.infra.results.FFF_Result r = rs[s];
final CompareAndExchangeFloat t = ts[s];
t.arbiter1(r);
// The old state must go through arbiter1 before it is replaced, or its outcome would be lost.
final CompareAndExchangeFloat newT = new CompareAndExchangeFloat();
ts[s] = newT;
cc.record(r, 1);
// The result is zeroed after it is recorded, so the next round's actors write into fresh fields.
r.r1 = 0.0f;
r.r2 = 0.0f;
r.r3 = 0.0f;
}
}
public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.FFF_Result> {
CompareAndExchangeFloat[] ss;
org.openjdk.evbelix.infra.results.FFF_Result[] rs;
CompareAndExchangeFloat test;
public EvbelixThread_actor1(CompareAndExchangeFloat[] ss, org.openjdk.evbelix.infra.results.FFF_Result[] rs, CompareAndExchangeFloat test) {
super("EvbelixThread_actor1");
this.ss = ss;
this.rs = rs;
this.test = test;
}
@Override
public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> internalRun() {
return evbelix_iteration_actor1();
}
private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> evbelix_iteration_actor1() {
int stateCount = config.strideSize * config.strideCount;
int strideSize = config.strideSize;
org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> cc = new org.openjdk.evbelix.util.Counter<>();
if (config.localAffinity) {
// Actor1 binds to the first entry of localAffinityMap, and actor2 to the second.
org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
}
WorkerSync localWorkerSync;
while (true) {
// Snapshot taken once per round, because the other actor may replace workerSync during the update
// step at the end of the round.
localWorkerSync = workerSync;
int checkpoint = 0;
// The checkpoint grows by 2 per stride, one for each of the two actors; with three strides,
// awaitCheckpoint receives 2, 4 and 6.
for (int strideBottom = 0; strideBottom < stateCount; strideBottom += strideSize) {
evbelix_stride_actor1(strideBottom, strideBottom + strideSize);
checkpoint += 2;
localWorkerSync.awaitCheckpoint(checkpoint);
}
// Both actors read stopping from the same WorkerSync instance in a round, so both take the same
// branch.
if (localWorkerSync.stopping) {
evbelix_ni_consume_final(cc, ss, rs, null, stateCount, 0);
return cc;
}
evbelix_consume_reinit(cc, ss, rs, null, stateCount, 0);
// Only the thread for which tryStartUpdate returns true publishes the next WorkerSync, carrying
// the current control.stopping; both threads then call postUpdate.
if (localWorkerSync.tryStartUpdate()) {
workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
}
localWorkerSync.postUpdate();
}
}
/**
 * Runs actor1 over the states from strideBottom up to, but not including, strideTop; the array
 * fields are read into locals once, before the loop.
 */
private void evbelix_stride_actor1(int strideBottom, int strideTop) {
CompareAndExchangeFloat[] ss = this.ss;
org.openjdk.evbelix.infra.results.FFF_Result[] rs = this.rs;
for (int s = strideBottom; s < strideTop; s++) {
CompareAndExchangeFloat t = ss[s];
org.openjdk.evbelix.infra.results.FFF_Result r = rs[s];
int tr = r.evbelix_trap;
t.actor1(r);
}
}
@Override
public void purge() {
ss = null;
rs = null;
test = null;
}
}
/**
 * Mirror of EvbelixThread_actor1 that calls actor2 and consumes the upper half of the states.
 */
public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.FFF_Result> {
CompareAndExchangeFloat[] ss;
org.openjdk.evbelix.infra.results.FFF_Result[] rs;
CompareAndExchangeFloat test;
public EvbelixThread_actor2(CompareAndExchangeFloat[] ss, org.openjdk.evbelix.infra.results.FFF_Result[] rs, CompareAndExchangeFloat test) {
super("EvbelixThread_actor2");
this.ss = ss;
this.rs = rs;
this.test = test;
}
@Override
public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> internalRun() {
return evbelix_iteration_actor2();
}
private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> evbelix_iteration_actor2() {
int stateCount = config.strideSize * config.strideCount;
int strideSize = config.strideSize;
org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.FFF_Result> cc = new org.openjdk.evbelix.util.Counter<>();
if (config.localAffinity) {
// Actor2 uses the second affinity map entry.
org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
}
WorkerSync localWorkerSync;
while (true) {
localWorkerSync = workerSync;
int checkpoint = 0;
for (int strideBottom = 0; strideBottom < stateCount; strideBottom += strideSize) {
evbelix_stride_actor2(strideBottom, strideBottom + strideSize);
checkpoint += 2;
localWorkerSync.awaitCheckpoint(checkpoint);
}
if (localWorkerSync.stopping) {
evbelix_ni_consume_final(cc, ss, rs, null, stateCount, 1);
return cc;
}
// localId 1 selects the upper half of the states for arbitration and reset.
evbelix_consume_reinit(cc, ss, rs, null, stateCount, 1);
if (localWorkerSync.tryStartUpdate()) {
workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
}
localWorkerSync.postUpdate();
}
}
/**
 * Same stride walk as actor1, calling actor2 on each state.
 */
private void evbelix_stride_actor2(int strideBottom, int strideTop) {
CompareAndExchangeFloat[] ss = this.ss;
org.openjdk.evbelix.infra.results.FFF_Result[] rs = this.rs;
for (int s = strideBottom; s < strideTop; s++) {
CompareAndExchangeFloat t = ss[s];
org.openjdk.evbelix.infra.results.FFF_Result r = rs[s];
int tr = r.evbelix_trap;
t.actor2(r);
}
}
@Override
public void purge() {
ss = null;
rs = null;
test = null;
}
}
}
