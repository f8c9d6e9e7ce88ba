/*
 * Type-level table metadata kept at runtime for reflection. The name is the only element without a
 * default and so must always be given; log defaults to true.
 */
package art.library.persistence.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Table
{
	public String name();
	public String json() default "";
	public boolean log() default true;
    public String partition() default "";
	public String create() default "";
	public String postgresql() default "";
    public String oracle() default "";
    public String sqlserver() default "";
}
