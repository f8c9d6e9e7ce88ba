/*
 * Type-level annotation, kept at runtime, listing SQL statements for each dialect; each array
 * defaults to one empty string, not an empty array.
 */
package art.library.persistence.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SQL
{
    String[] postgresql () default "";
    String[] oracle () default "";
    String[] sqlserver () default "";
}
