/*
 * Stand-in for the JDK 8 annotation sun.misc.Contended, which JDK 17 no longer has. The tests
 * import it to ask for padding around a field; javac sees this copy through
 * --patch-module jdk.unsupported=stubs. It asks the VM for nothing: the tests also carry
 * jdk.internal.vm.annotation.Contended, which the VM honours under -XX:-RestrictContended.
 */
package sun.misc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This copy is kept only in class files, unlike JDK 8's sun.misc.Contended, which is kept at
 * runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Contended {
    String value() default "";
}
