package xDB_9_0_1;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a numeric field as a server statistic. StatisticsMap finds the marked fields by
 * reflection, so the annotation is kept at run time.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Statistic {
    /** The name under which the statistic is published. */
    String name();

    /** The position of the statistic among the statistics of its class. */
    int index();
}
