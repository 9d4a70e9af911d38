// Stands in for AndroidEventBus's @Subcriber annotation (spelled so upstream): marks a one-parameter method as receiver of a tag.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subcriber {
    String tag() default EventBus.DEFAULT_TAG;
}
