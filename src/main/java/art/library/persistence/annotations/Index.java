/*
 * Type-level index metadata, readable by reflection at runtime, holding a target DBMS, a command
 * and creation text for each dialect; every element defaults to an empty string.
 */
package art.library.persistence.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Index
{
	public String dbms() default "";
	public String command() default "";
	public String create_default() default "";
    public String create_oracle() default "";
    public String create_sqlserver() default "";
    public String create_postgresql() default "";
}
