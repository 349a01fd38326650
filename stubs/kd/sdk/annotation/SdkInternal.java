// Stand-in for the host platform: marks a type or member as internal to the SDK.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkInternal {
}
