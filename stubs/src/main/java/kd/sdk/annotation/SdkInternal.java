package kd.sdk.annotation;

import java.lang.annotation.Documented;

/**
 * Stand-in for the host platform's SDK marker annotation of the same name.
 */
@Documented
public @interface SdkInternal {
}
