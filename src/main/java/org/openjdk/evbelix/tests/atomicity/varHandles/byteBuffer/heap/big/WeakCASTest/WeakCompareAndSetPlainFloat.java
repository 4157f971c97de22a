/*
 * Defines the state for a two-actor test of VarHandle.weakCompareAndSetPlain on a float stored
 * big-endian in a heap ByteBuffer: both actors try to swap the same slot from 0.0 to different
 * values, and the arbiter reads what is left. A weak CAS may fail even when the value matches, so
 * both failing is accepted, while both succeeding is forbidden.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.WeakCASTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZZF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome(id = "true, false, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully")
@Outcome(id = "false, true, 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully")
@Outcome(id = "false, false, 0.0", expect = Expect.ACCEPTABLE, desc = "both may fail")
@Outcome(id = "true, true, 2.3509528E-38", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@Outcome(id = "true, true, 2.0", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@State
public class WeakCompareAndSetPlainFloat {

  @Contended
  @jdk.internal.vm.annotation.Contended
  static final int OFF = ByteBuffer.allocate(128).alignmentOffset(0, 8);

  @Contended
  @jdk.internal.vm.annotation.Contended
  static final VarHandle vh;

  @Contended
  @jdk.internal.vm.annotation.Contended
  ByteBuffer byteBuffer = ByteBuffer.allocate(OFF + 8);

  static {
                                try {
                                    vh = MethodHandles.byteBufferViewVarHandle(float[].class, ByteOrder.BIG_ENDIAN);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
  }

  @Actor
  public void actor1(ZZF_Result r) {
                                // Expects 0.0F, which matches the all-zero contents of a newly
                                // allocated buffer; on success r1 is true and the slot holds
                                // actor1's value.
                                r.r1 = vh.weakCompareAndSetPlain(byteBuffer, OFF, 0.0F, 2.3509528e-38F);
  }

  @Actor
  public void actor2(ZZF_Result r) {
                                r.r2 = vh.weakCompareAndSetPlain(byteBuffer, OFF, 0.0F, 2.0F);
  }

  @Arbiter
  public void arbiter1(ZZF_Result r) {
                                // Plain read by the arbiter after both actors have run; it gives
                                // 0.0 when neither CAS succeeded.
                                r.r3 = (float)vh.get(byteBuffer, OFF);
  }

}
