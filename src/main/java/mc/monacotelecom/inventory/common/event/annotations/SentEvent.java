/*
 * Marks methods whose return value is sent as an event; runtime retention lets the adviser read
 * value reflectively.
 */
package mc.monacotelecom.inventory.common.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
public @interface SentEvent {
	Class<?> value();
}
