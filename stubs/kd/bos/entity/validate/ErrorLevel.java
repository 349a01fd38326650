// Stand-in for the host platform: the severity of a validation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error
}
