package com.belrevex.ccgames.skeleton.dispatch;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the protobuf class that travels under a kind id. Without remoteClass the annotated
 * method's return type is that class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MessageHandler {

    int kindId();

    /**
     * void.class means "not given".
     */
    Class<?> remoteClass() default void.class;

}
