// Stand-in for the host platform: the base of an operation plug-in, which an entity's metadata registers ("plugins").
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/** A new instance runs for each operation: initialize, beforeExecuteOperation, the operation, afterExecuteOperation. */
public abstract class AbstractOperationServicePlugIn {
    private String entityNumber;
    private OperateOption option;

    public void initialize(String entityNumber, OperateOption option) {
        this.entityNumber = entityNumber;
        this.option = option;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The operation's option: the variables the caller set for the plug-ins. */
    public OperateOption getOption() {
        return option;
    }

    /** Before the data is written (the database still holds the pre-image); validation errors added to e refuse the operation. */
    public void beforeExecuteOperation(BeforeOperationArgs e) {
    }

    /** After the data is written, in the operation's transaction: an exception rolls the operation back and is thrown on. */
    public void afterExecuteOperation(AfterOperationArgs e) {
    }
}
