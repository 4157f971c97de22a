/*
 * Runs a two-thread concurrency test in which one thread calls actor1 and the other calls actor2
 * of a GetAndDec_CAS instance on the same S and JJ_Result objects, and tallies each JJ_Result in a
 * Counter. sanityCheck first runs one pair once to surface exceptions, then measures time and
 * allocation for batches so config can adjust the stride count. internalRun allocates
 * strideSize*strideCount pairs, starts both workers, sleeps config.time milliseconds and then sets
 * control.stopping. Each worker walks the arrays stride by stride through WorkerSync checkpoints,
 * then tallies and resets its own half, and one worker installs a fresh WorkerSync built from
 * control.stopping for the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndDec_CAS_evbelix extends Runner<JJ_Result> {



/**
 * Volatile so that both workers see the replacement installed by whichever of them wins
 * tryStartUpdate; each worker reads it once per round.
 */
volatile WorkerSync workerSync;

public AtomicLongFieldUpdaterPairwiseTests_GetAndDec_CAS_evbelix(ForkedTestConfig config) {
super(config);
}

@Override
public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
// The API check runs before resource estimation, so an exception from an actor is thrown before
// any batch is sized.
evbelix_sanityCheck_API(counter);
evbelix_sanityCheck_Resource(counter);
}

/**
 * Runs actor1 once for the API check; purge drops the references after the thread has been joined.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS t;
AtomicLongFieldUpdaterPairwiseTests.S s;
JJ_Result r;

public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
super("EvbelixThread_APICheck_actor1");
this.t = t;
this.s = s;
this.r = r;
}

@Override
public void internalRun() {
t.actor1(s, r);
}

@Override
public void purge() {
t = null;
s = null;
r = null;
}
}

private static class EvbelixThread_APICheck_actor2 extends VoidThread {
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS t;
AtomicLongFieldUpdaterPairwiseTests.S s;
JJ_Result r;

public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
super("EvbelixThread_APICheck_actor2");
this.t = t;
this.s = s;
this.r = r;
}

@Override
public void internalRun() {
t.actor2(s, r);
}

@Override
public void purge() {
t = null;
s = null;
r = null;
}
}

/**
 * Both threads share one S and one JJ_Result, so the recorded outcome comes from one real
 * interleaving; a throwable from thread1 is rethrown before thread2 is even joined.
 */
private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
JJ_Result r = new JJ_Result();
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS();

VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

thread1.start();
thread2.start();
thread1.join();
if (thread1.throwable() != null) {
throw thread1.throwable();
}
thread1.purge();
thread2.join();
if (thread2.throwable() != null) {
throw thread2.throwable();
}
thread2.purge();
counter.record(r, 1);
}

/**
 * Returns the difference in getAllocatedBytes taken around its loop, as the allocation figure for
 * actor1's calls.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
AtomicLongFieldUpdaterPairwiseTests.S[] ss;
JJ_Result[] rs;
int size;

public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
super("EvbelixThread_ResourceCheck_actor1");
this.ss = ss;
this.rs = rs;
this.size = size;
}

@Override
public long internalRun() {
long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor1(ss, rs, size);
long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
return (after - before);
}

private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
// Each resource-check thread builds its own test instance, whereas internalRun shares one instance
// between both workers.
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS();
for (int c = 0; c < size; c++) {
t.actor1(ls[c], lr[c]);
}
}

@Override
public void purge() {
ss = null;
rs = null;
}
}

private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
AtomicLongFieldUpdaterPairwiseTests.S[] ss;
JJ_Result[] rs;
int size;

public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
super("EvbelixThread_ResourceCheck_actor2");
this.ss = ss;
this.rs = rs;
this.size = size;
}

@Override
public long internalRun() {
long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor2(ss, rs, size);
long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
return (after - before);
}

private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS();
for (int c = 0; c < size; c++) {
t.actor2(ls[c], lr[c]);
}
}

@Override
public void purge() {
ss = null;
rs = null;
}
}

/**
 * Passed to config.adjustStrideCount; each runWith(size, cnts) adds bytes to cnts[0] and elapsed
 * nanoseconds to cnts[1].
 */
private static class TestResourceEstimator implements ResourceEstimator {
final Counter<JJ_Result> counter;

public TestResourceEstimator(Counter<JJ_Result> counter) {
this.counter = counter;
}

@Override
public void runWith(int size, long[] cnts) {
long time1 = System.nanoTime();
long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
JJ_Result[] lr = new JJ_Result[size];
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS();

// Fresh S and JJ_Result per index, so the two actors meet on slot c only.
for (int c = 0; c < size; c++) {
AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
JJ_Result r = new JJ_Result();
lr[c] = r;
ls[c] = s;
}

LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

thread1.start();
thread2.start();
// If a join is interrupted, that thread's bytes are not added and it is not purged.
try {
thread1.join();
cnts[0] += thread1.result();
thread1.purge();
} catch (InterruptedException e) {
// pass
}
try {
thread2.join();
cnts[0] += thread2.result();
thread2.purge();
} catch (InterruptedException e) {
// pass
}

// Every outcome of the batch is recorded, so estimation runs also feed the counter passed to
// sanityCheck.
for (int c = 0; c < size; c++) {
counter.record(lr[c], 1);
}

long time2 = System.nanoTime();
long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
// The whole-run allocation, including the array setup above, is added on top of the per-thread
// figures.
cnts[0] += (alloc2 - alloc1);
cnts[1] += (time2 - time1);
}
}

private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
config.adjustStrideCount(new TestResourceEstimator(counter));
}

@Override
public ArrayList<CounterThread<JJ_Result>> internalRun() {
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS();
// With strideSize 100 and strideCount 10 this is 1000 S/JJ_Result pairs, each index shared by both
// actors.
int len = config.strideSize * config.strideCount;
AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
JJ_Result[] lr = new JJ_Result[len];
for (int c = 0; c < len; c++) {
ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
lr[c] = new JJ_Result();
}

// The first sync is built with false and two parties; later syncs take control.stopping instead.
workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
control.stopping = false;

if (config.localAffinity) {
try {
// Binding failure is ignored, so a run without affinity support still proceeds.
AffinitySupport.tryBind();
} catch (Exception e) { /* do nothing */ }
}

ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

threads.add(new EvbelixThread_actor1(ls, lr, test));
threads.add(new EvbelixThread_actor2(ls, lr, test));

for (CounterThread<JJ_Result> t : threads) {
t.start();
}

// With config.time of zero or less there is no sleep and stopping is set at once.
if (config.time > 0) {
try {
TimeUnit.MILLISECONDS.sleep(config.time);
} catch (InterruptedException e) {
// pass
}
}
// Workers see this flag only through the next WorkerSync built from control.stopping; the threads
// are returned still running.
control.stopping = true;
return threads;
}

/**
 * Tallies this worker's half without resetting it, for the final round: actorIndex 0 covers [0,
 * len/2) and 1 covers [len/2, len), so with len 1001 the halves are 0..500 and 500..1001.
 */
public static void evbelix_ni_consume_final(
Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test, int len, int actorIndex) {
int left = actorIndex * len / 2;
int right = (actorIndex + 1) * len / 2;
for (int c = left; c < right; c++) {
JJ_Result r = lr[c];
AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

cnt.record(r, 1);
}
}

/**
 * Same half split as the final tally, so each index is recorded and reset by exactly one worker;
 * the S is replaced and r1, r2 zeroed so the next round starts from fresh state.
 */
public static void evbelix_consume_reinit(
Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test, int len, int actorIndex) {
int left = actorIndex * len / 2;
int right = (actorIndex + 1) * len / 2;
for (int c = left; c < right; c++) {
JJ_Result r = lr[c];
AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();

cnt.record(r, 1);
r.r1 = 0; r.r2 = 0;
}
}





/**
 * Inner class, so it reads the enclosing config, control and workerSync fields directly.
 */
public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
AtomicLongFieldUpdaterPairwiseTests.S[] ss;
JJ_Result[] rs;
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test;

public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test) {
super("EvbelixThread_actor1");
this.ss = ss;
this.rs = rs;
this.test = test;
}

@Override
public Counter<JJ_Result> internalRun() {
return evbelix_iteration_actor1();
}

private Counter<JJ_Result> evbelix_iteration_actor1() {
int len = config.strideSize * config.strideCount;
int stride = config.strideSize;
Counter<JJ_Result> counter = new Counter<>();

if (config.localAffinity) {
// Pins this worker to the first entry of the affinity map.
AffinitySupport.bind(config.localAffinityMap[0]);
}

for (;;) {
// Held in a local so the whole pass uses one sync even after the other worker replaces the field.
WorkerSync sync = workerSync;

int check = 0;
int start = 0;
// The second argument updates start before the call runs, so with stride 100 and len 1000 the
// calls cover 0..100, 100..200 up to 900..1000.
while (start  < len) {
evbelix_stride_actor1(start, start += stride);
// check rises by two per stride, matching the two parties the sync was built with.
check += 2;
sync.awaitCheckpoint(check);
}

// On a stopping sync the worker records its half without reinitialising and ends, returning its
// counter.
if (sync.stopping) {
evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
return counter;
}

evbelix_consume_reinit(counter, ss, rs, test, len, 0);

// Only the worker that wins tryStartUpdate builds the next sync; both call postUpdate.
if (sync.tryStartUpdate()) {
workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
}
sync.postUpdate();
}
}

private void evbelix_stride_actor1(int start, int end) {
// Fields are copied to locals for the loop.
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS lt = test;
AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
JJ_Result[] lr = rs;

for (int c = start; c < end; c++) {
AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
JJ_Result r = lr[c];
// Reading these fields dereferences r and s before the actor call.
int trap_r = r.evbelix_trap;
long trap_s = s.v;
lt.actor1(s, r);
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
 * Mirror of EvbelixThread_actor1 for actor2, with actor index 1.
 */
public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
AtomicLongFieldUpdaterPairwiseTests.S[] ss;
JJ_Result[] rs;
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test;

public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS test) {
super("EvbelixThread_actor2");
this.ss = ss;
this.rs = rs;
this.test = test;
}

@Override
public Counter<JJ_Result> internalRun() {
return evbelix_iteration_actor2();
}

private Counter<JJ_Result> evbelix_iteration_actor2() {
int len = config.strideSize * config.strideCount;
int stride = config.strideSize;
Counter<JJ_Result> counter = new Counter<>();

if (config.localAffinity) {
// Pins this worker to the second entry of the affinity map.
AffinitySupport.bind(config.localAffinityMap[1]);
}

for (;;) {
WorkerSync sync = workerSync;

int check = 0;
int start = 0;
while (start  < len) {
evbelix_stride_actor2(start, start += stride);
check += 2;
sync.awaitCheckpoint(check);
}

if (sync.stopping) {
// Index 1 selects the upper half of the arrays for the final tally.
evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
return counter;
}

// Index 1 resets only the upper half, leaving the lower half to the actor1 worker.
evbelix_consume_reinit(counter, ss, rs, test, len, 1);

if (sync.tryStartUpdate()) {
workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
}
sync.postUpdate();
}
}

private void evbelix_stride_actor2(int start, int end) {
AtomicLongFieldUpdaterPairwiseTests.GetAndDec_CAS lt = test;
AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
JJ_Result[] lr = rs;

for (int c = start; c < end; c++) {
AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
JJ_Result r = lr[c];
int trap_r = r.evbelix_trap;
long trap_s = s.v;
lt.actor2(s, r);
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
