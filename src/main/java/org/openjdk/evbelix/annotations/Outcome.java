/*
 * A repeatable runtime annotation on a test class; grade reads every one through
 * getAnnotationsByType, which also unwraps the Outcomes container.
 */
package org.openjdk.evbelix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Grades the results whose text is one of {@link #id()}; with no id, every result that no other
 * outcome names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Outcome.Outcomes.class)
public @interface Outcome {
    /**
     * An empty array makes a catch-all, and outcomeOf uses only the first such outcome.
     */
    String[] id() default {};

    Expect expect();

    /**
     * Printed beside each result this outcome grades.
     */
    String desc() default "";

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Outcomes {
        Outcome[] value();
    }
}
