/*
 * Base for validators that check one value as soon as they are constructed. A blank value gets a
 * "cannot be empty" error only when blankAble is false, and in that case prepare and check are
 * skipped. Otherwise prepare runs, then check runs if doCheck is set. A KDBizException thrown by
 * either becomes the message read through getErrorMsg.
 */
package kd.bos.permission.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础数据校验基类
 */
@SdkInternal
public class BaseDataValidator {

	protected String checkObj;

	protected String checkObjName;

	protected String errorMsg;

	private boolean doCheck;

	private static final Log log = LogFactory.getLog(BaseDataValidator.class);

	public BaseDataValidator(String checkObj, String checkObjName, boolean blankAble) {
		this(checkObj, checkObjName, blankAble, true);
	}

	public BaseDataValidator(String checkObj, String checkObjName, boolean blankAble, boolean doCheck) {
		this.checkObj = checkObj;
		this.checkObjName = checkObjName;
		this.doCheck = doCheck;
		if(StringUtils.isBlank(checkObj)) {
			if (!blankAble) {
				addErrorMsg(checkObjName + ResManager.loadKDString("不能为空。", "BaseDataValidator_0", "bos-mservice-permission", new Object[0]));
			}
			return;
		}

		// This runs inside the constructor, so a subclass's prepare and check execute before that
		// subclass's field initializers and constructor body have run.
		validate();
	}

	private final void validate() {
		try {
			prepare();
			if(doCheck){
				check();
			}

		} catch (KDBizException e) {
			// Only KDBizException is turned into an error message; any other exception propagates
			// out of the constructor.
			addErrorMsg(e.getMessage());
		}
	}

	public final void addErrorMsg(String errorMsg) {
		// Each call overwrites the previous value, so only the last message is kept; the field
		// stays null while no error was added.
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public void prepare() {
		log.debug("默认数据准备处理。");
	}

	public void check() {
		log.debug("默认校验规则。");
	}


}
