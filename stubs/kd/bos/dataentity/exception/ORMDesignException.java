// Stand-in for the host platform: the ORM's error for a property or entity its metadata lacks.
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    public ORMDesignException(String message) {
        super(message);
    }
}
