/*
 * Runtime-visible field annotation that gives a column its name and index position.
 */
package xDB_9_0_1;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ColumnInfo {
   String name();

   int index();
}
