/*
 * Decides whether the current user may run a form operation, acting as a form lifecycle facade.
 * hasRight copies the operation, its view and the caller's map into instance fields, returns early
 * on several opt-outs, and resolves a permission item when the operation has none bound. It then
 * sends control to a list, bill or dynamic-form check, chosen by view type. Those checks call
 * PermissionService for one dimension org or for a batch, and some operations then go on to
 * data-rule matching. Each denial adds a fatal error to the shared OperationResult and, for
 * function checks, writes an audit entry, so most methods depend on hasRight having filled the
 * fields first.
 */
package kd.bos.permission.domainsplit.form;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.form.operate.View;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.utils.DbTypeConverter;

public class PermFormFacadeImpl implements IFormLifecycleFacade {
	private static Log log = LogFactory.getLog(PermFormFacadeImpl.class);


	/**
	 * Key under which every denial is grouped in the operation's validate result.
	 */
	private static final String PERMISSION = "permission";

	/**
	 * Resource project passed to ResManager and MultiLangEnumBridge when loading localized
	 * messages.
	 */
	private static final String SYSTEM = "bos-mservice-permission";

	/**
	 * These fields hold one call's state; hasRight sets them, and the check, message and log
	 * methods read them instead of taking parameters.
	 */
	private FormOperate formOperate = null;
	private IFormView formView = null;

	private OperateOption option = null;

	private OperationResult operationResult = null;

	/**
	 * Entity used for metadata, permission items and service checks, while entityId, taken from
	 * the operation, supplies the caption and the logged business object.
	 */
	private String realEntityId = "";

	private String  permissionItemId = "";

	private String operateKey = null;

	private boolean needSelectData = false;

	private LocaleString operateName = null;

	private String entityId = "";

	private Long mainOrgId = null;

	/**
	 * Rows selected in a list view; may be null, which getCheckRightRowsInList turns into an empty
	 * list.
	 */
	private ListSelectedRowCollection listSelectedData = null;

	/**
	 * Filled only by checkRightInListForm when the operation needs selected data.
	 */
	private List<ListSelectedRow> checkRightRows = null;

	/**
	 * Custom show-parameter key; when it holds Boolean TRUE, checks run with an empty app id.
	 */
	private static final String PERM_IGNORE_CHECKAPP = "PERM_IGNORE_CHECKAPP";

	@Override
	public FacadeResult hasRight(Map<String, Object> map) {

		// Code starts at 1 so every early return below means allowed; only denial paths set it to
		// 0.
		FacadeResult facadeResult = new FacadeResult();
		facadeResult.setCode(1);
		this.formOperate = (FormOperate) map.get("formOperate");
		this.formView = formOperate.getView();

		FormShowParameter fsp = formView.getFormShowParameter();
		// Both custom parameters are used only when they have the expected type; any other value
		// leaves the local null, and the skip is then ignored.
		Object skipAllOpCheckRightObj =  fsp.getCustomParam("FormOperate_SkipAllOpCheckRight");
		Object skipCheckPermItemIdsObj =  fsp.getCustomParam("FormOperate_SkipCheckPermItemIds");
		Boolean skipAllOpCheckRight = null;
		if(null != skipAllOpCheckRightObj && skipAllOpCheckRightObj instanceof Boolean){
			skipAllOpCheckRight = (Boolean)skipAllOpCheckRightObj;
		}
		List<String> skipCheckPermItemIds = null;
		if(null != skipCheckPermItemIdsObj && skipCheckPermItemIdsObj instanceof List){
			skipCheckPermItemIds = (List<String>)skipCheckPermItemIdsObj;
		}

		this.operateKey = formOperate.getOperateKey();
		this.option = formOperate.getOption();
		this.entityId = formOperate.getEntityId();
		this.needSelectData = formOperate.needSelectData();
		this.operateName = formOperate.getOperateName();
		this.listSelectedData = formOperate.getListSelectedData();

		// The casts throw ClassCastException if the caller stores other types under these keys;
		// mainOrgId may be null and only feeds the audit log org.
		this.permissionItemId = (String) map.get("permissionItemId");
		this.operationResult = (OperationResult) map.get("operationResult");
		this.realEntityId = (String) map.get("realEntityId");

		this.mainOrgId = (Long)map.get("mainOrgId");

		if(log.isInfoEnabled())
		{
			log.debug("OperateKey={}, permissionItemId={}",operateKey,permissionItemId);
		}
		// A null or empty item set means the entity defines no permission items, which is treated
		// the same as having function control switched off.
		Set<String> permissionItems = EntityMetadataCache.getPermissionItems(realEntityId);

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(realEntityId);
		// 实体控制方式为不进行功能控制，直接返回
		if((!mainEntityType.getPermissionControlType().isControlFunction()) || (permissionItems == null) || permissionItems.isEmpty()) {
			return facadeResult;
		}

		// 须控制功能权限
		if(mainEntityType.getPermissionControlType().isAnonymousUserControl() && RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
			// 属于匿名用户，并且实体配置了“针对匿名用户控制”标识，不须进行权限校验
			return facadeResult;
		}

		// Reads the option variable as text, defaulting to "false", so only a value that parses as
		// true skips the check; hasRight itself sets it further down and removes it on failure.
		boolean isHasRight = Boolean.parseBoolean(this.option.getVariableValue("ishasright", String.valueOf(false)));
		if (isHasRight ) {
			log.info("PermFormFacadeImpl.hasRight: option set ishasright = true, pass");
			return facadeResult;
		}

		//第一优先级: FormShowParameter中设置的 跳过所有操作权限检测
		if(Boolean.TRUE.equals(skipAllOpCheckRight)){
			log.info("PermFormFacadeImpl.hasRight: FormShowParameter set skipAllOpCheckRight = true, pass");
			// These three option variables mark the operation as passed, record the app id used
			// for checking, and tell later stages to skip data-permission checks.
			this.option.setVariableValue("ishasright", String.valueOf(true));
			String checkRightAppId = this.getCheckRightAppId();
			this.option.setVariableValue("currbizappid", checkRightAppId);
			this.option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
			return facadeResult;
		}

		// 动态表单新增/修改操作，操作绑定权限在配置时没有选择，这里再根据单据实际状态判断权限
		if (StringUtils.isBlank(permissionItemId)) {
			if( formOperate instanceof Save) {
				DynamicObject dataEntity = this.formOperate.getView().getModel().getDataEntity(true);
				boolean addNew = !dataEntity.getDataEntityState().getFromDatabase();
				if (addNew) {
					if (permissionItems.contains("47156aff000000ac")) {
						this.permissionItemId = "47156aff000000ac";
					}
				} else {
					if (permissionItems.contains("4715a0df000000ac")) {
						this.permissionItemId = "4715a0df000000ac";
					}
				}
			} else if( formOperate instanceof Modify) {
				// Modify prefers 4715a0df000000ac and falls back to 47150e89000000ac when the
				// entity lacks the first.
				if (permissionItems.contains("4715a0df000000ac")) {
					this.permissionItemId = "4715a0df000000ac";
					log.info("Not found modify permission in OperteContext, reset permissionItemId to PermItemConst.ITEM_MODIFY ");
				} else if (permissionItems.contains("47150e89000000ac")) {
					this.permissionItemId = "47150e89000000ac";
					log.info("Not found modify permission in OperteContext, reset permissionItemId to PermItemConst.ITEM_VIEW");
				}
			} else if( formOperate instanceof View) {
				if (permissionItems.contains("47150e89000000ac")) {
					this.permissionItemId = "47150e89000000ac";
					log.info("Not found view permission in OperteContext, reset permissionItemId to PermItemConst.ITEM_VIEW");
				}
			} else if(formOperate instanceof Refresh) {
				if (permissionItems.contains("47150e89000000ac")) {
					this.permissionItemId = "47150e89000000ac";
					log.info("Not found Refresh permission in OperteContext, reset permissionItemId to PermItemConst.ITEM_VIEW");
				}
			}

			// 表单有“查看”权限的状态（FormShowParameter的hasRight属性），默认就有“查看”权限，避免进行查看权限的校验。
			if("47150e89000000ac".equals(permissionItemId)){
				boolean formShowParahasRight = this.formView.getFormShowParameter().isHasRight();
				if(formShowParahasRight){
					log.info("PermFormFacadeImpl.hasRight: check view permission when formShowParameter is 'HasRight'. pass checkPerm.");
					return facadeResult;
				}
			}

			// Inference found nothing, or the operation is of another type, so there is nothing to
			// check.
			if (StringUtils.isBlank(permissionItemId)) {
				// 操作没有绑定权限点,不需要走权限校验
				if (log.isInfoEnabled()) {
					log.info("PermFormFacadeImpl.hasRight: operate does not bind permissionItem, pass checkPerm.");
				}
				return facadeResult;
			}
		}

		//第二优先级: FormShowParameter中设置的 指定操作权限点跳过检测
		if(null != skipCheckPermItemIds && !skipCheckPermItemIds.isEmpty()){
			if(skipCheckPermItemIds.contains(permissionItemId) ){
				log.info("PermFormFacadeImpl.hasRight: FormShowParameter set skipCheckPermItemIds contains '" + permissionItemId + "', pass");
				this.option.setVariableValue("ishasright", String.valueOf(true));
				String checkRightAppId = this.getCheckRightAppId();
				this.option.setVariableValue("currbizappid", checkRightAppId);
				this.option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
				return facadeResult;
			}
		}


		// New is checked at app level with no dimension and returns here, so ishasright is not set
		// and no data-rule check runs.
		if (formOperate instanceof New) {

			long userId = RequestContext.get().getCurrUserId();
			PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
			String checkRightAppId = this.getCheckRightAppId();
			// Boolean result mapped to 1 or 0 so a denial can put 0 into the facade code.
			boolean hasPerm = permissionService.checkPermission(userId, checkRightAppId, this.realEntityId, this.permissionItemId);
			int ret = hasPerm ? 1 : 0;
			if (ret == 0) {
				String msg = this.getNoPermMsg();
				// 构造校验结果，校验错误，告诉前端不能操作
				ValidateResult validateResult = new ValidateResult();
				ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", msg,
						ErrorLevel.FatalError);
				validateResult.addErrorInfo(info);
				this.operationResult.setSuccess(false);
				this.operationResult.getValidateResult().addValidateError(PERMISSION, validateResult);
				AppLogInfo logInfo = buildLogInfo(msg, this.mainOrgId);
				this.addNewOperLog(logInfo);
				facadeResult.setCode(ret);
			}
			return facadeResult;
		}

		// Set before the checks so later stages see a pass; it is removed again below whenever the
		// operation result has failed.
		this.option.setVariableValue("ishasright", String.valueOf(true));

		String checkRightAppId = this.getCheckRightAppId();
		this.option.setVariableValue("currbizappid", checkRightAppId);

		// List views check the selected rows, bill views add a data-rule check on the open bill,
		// and any other view checks only the model's dimension field.
		if (this.formView instanceof IListView) {
			checkRightInListForm(mainEntityType, this.operationResult);
		} else if (this.formView instanceof IBillView) {
			checkRightInBillForm(mainEntityType, this.operationResult);
		} else {
			checkRightInDynamicForm(mainEntityType, this.operationResult);
		}

		// The checks report denial by marking operationResult, not through their return values, so
		// the result is read here.
		if (!this.operationResult.isSuccess()) {
			this.option.removeVariable("ishasright");
			facadeResult.setCode(0);
			return facadeResult;
		}

		return facadeResult;
	}

	/**
	 * Builds the audit entry's name and description from multilingual resources, filling the
	 * description with the form caption and item name; object id, org, description, time, client
	 * IP and app id come from logInfo.
	 */
	private void addNewOperLog(AppLogInfo logInfo) {

		MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("越权访问", "PermFormFacadeImpl_6" , SYSTEM);
		MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("无“%1$s”的“%2$s”权限，请联系管理员。", "PermFormFacadeImpl_0" , SYSTEM);
		String curEntityName = FormMetadataCache.getFormConfig(entityId).getCaption().toString();
		String permItemName = PermItemHelper.getPermItemNameById(permissionItemId);
		String[] opDescParam = {curEntityName, permItemName};
		// Falls back to an empty name when the operation has no name.
		String opNameZh_CN = null == this.operateName?"":this.operateName.getLocaleValue_zh_CN();
		PermCommonUtil.addLog(operateKey, opNameZh_CN, logInfo.getBizObjID(), logInfo.getOrgID(),
				"0", operateKey, opNameLangEnumBridge, opDescLangEnumBridge, opDescParam,
				logInfo.getOpDescription(), logInfo.getOpTime(), logInfo.getClientIP(), logInfo.getBizAppID());
	}

	/**
	 * Formats the localized denial text from the caption of entityId's form and the name of the
	 * current permissionItemId, so the item must already be resolved.
	 */
	private String getNoPermMsg()
	{
		String curEntityName = FormMetadataCache.getFormConfig(entityId).getCaption().toString();
		String permItemName = PermItemHelper.getPermItemNameById(permissionItemId);
		return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "PermFormFacadeImpl_0" , SYSTEM),
				curEntityName, permItemName);
	}

	/**
	 * Runs the dimension check first; the bill's data-rule check runs only if that passed.
	 * hasRight decides from result.isSuccess(), since the 1 returned here does not reflect a
	 * data-rule failure.
	 */
	protected int checkRightInBillForm(MainEntityType mainEntityType, OperationResult result) {
		int hasRight = checkRightInDynamicForm(mainEntityType, result);
		if (!result.isSuccess()) {
			this.option.removeVariable("ishasright");
			return 0;
		}

		doDataRuleCheckInBill(mainEntityType, result);

		return hasRight;
	}

	/**
	 * Finds the open bill's primary key and matches it against data rules through
	 * commonCheckDataRule, passing no bill-number map.
	 */
	private void doDataRuleCheckInBill(MainEntityType mainEntityType, OperationResult result){

		if(mainEntityType == null){
			return;
		}
		//单据检查单据, 需要取pkId值来做判断
		Object pkId = null;
		// A pk on BillShowParameter takes precedence over the model's data entity.
		FormShowParameter showParameter = this.formView.getFormShowParameter();
		if(showParameter instanceof BillShowParameter){
			BillShowParameter billParam = (BillShowParameter)showParameter;
			pkId = billParam.getPkId();
		}
		if(pkId == null){
			pkId = this.formView.getModel().getDataEntity().getPkValue();
		}
		// No pk on either side means there is no stored bill to match, so the rule check is
		// skipped.
		if(pkId == null){
			return ;
		}
		int dbType = mainEntityType.getPrimaryKey().getDbType();
		// Converts the pk to the database type of the entity's primary key before it is passed to
		// the plugins and the service.
		pkId = DbTypeConverter.safeConvert(dbType, pkId);

		BeforeDoCheckDataPermissionArgs checkArgs = new BeforeDoCheckDataPermissionArgs(formOperate);
		checkArgs.setPkId(pkId);

		commonCheckDataRule(mainEntityType, result, checkArgs, new Object[]{pkId},null);

	}

	/**
	 * Checks function permission against the dimension org held in the current model, returning 1
	 * whatever the outcome; denial is recorded in result.
	 */
	protected int checkRightInDynamicForm(MainEntityType mainEntityType, OperationResult result) {

		String dimType = mainEntityType.getPermissionControlType().getDimension();
		String dimFldKey = mainEntityType.getPermissionControlType().getDataDimensionField();
		String dimAssistFldKey = mainEntityType.getPermissionControlType().getDataAssistDimensionField();

		// Field keys configured on the permission control type but missing from the entity are
		// dropped, so they are treated as unset.
		if(StringUtils.isNotBlank(dimFldKey)  &&  mainEntityType.findProperty(dimFldKey) == null)
			dimFldKey = null;
		if(StringUtils.isNotBlank(dimAssistFldKey)  &&  mainEntityType.findProperty(dimAssistFldKey) == null)
			dimAssistFldKey = null;

		// 从单据模型中获取组织字段值
		List<CheckDimObjParam> checkOrgWrapList = new ArrayList<>();
		CheckDimObjParam dimObjParam = new CheckDimObjParam();

		if(StringUtils.isNotBlank(dimAssistFldKey)) {
			//辅助维度组织
			DynamicObject assistDimObj = (DynamicObject)this.formView.getModel().getValue(dimAssistFldKey);
			// An empty assist field gives assist org 0.
			long dimAssistObjId = assistDimObj == null ? 0 : assistDimObj.getLong("id");
			dimObjParam.setAssistDimensionOrg(dimAssistObjId);
		}
		// For DIM_ORG with no dimension field, the entity's main org field is used when it has
		// one.
		if(StringUtils.equalsIgnoreCase(dimType, "DIM_ORG")  &&  StringUtils.isBlank(dimFldKey) &&
				StringUtils.isNotBlank(mainEntityType.getMainOrg())){
			//未指定维度字段时使用主组织字段
			dimFldKey = mainEntityType.getMainOrg();
		}

		//DIM_NULL或无维度字段时不按维度校验
		if (StringUtils.equalsIgnoreCase(dimType, "DIM_NULL")  ||  StringUtils.isBlank(dimFldKey)){
			// Passing 0 with a null type makes checkFunctionPermission check with DIM_NULL.
			doPermission(result, this.permissionItemId, 0L, null);
			return 1;
		}

		IDataEntityProperty findProperty = mainEntityType.findProperty(dimFldKey);
		// 如果是多选基础资料,字段值处理
		boolean isMulBdProp = findProperty instanceof MulBasedataProp;

		Object dimFieldObj = this.formView.getModel().getValue(dimFldKey);
		//添加id至后续权限检查对象中
		Object pkId = this.formView.getModel().getDataEntity().getPkValue();
		// A single base-data value gives one parameter carrying its id and the record pk.
		if (dimFieldObj instanceof DynamicObject) {
			DynamicObject dimObj = (DynamicObject)dimFieldObj;
			long dimObjId = dimObj == null ? 0 : dimObj.getLong("id");
			dimObjParam.setDimensionOrg(dimObjId);
			dimObjParam.setId(pkId);
			checkOrgWrapList.add(dimObjParam);
		}else if(isMulBdProp && dimFieldObj instanceof DynamicObjectCollection) {

			// A multi-select field gives one parameter per row with a non-zero fbasedataid_id, all
			// sharing the same record pk; rows with null or 0 are left out.
			DynamicObjectCollection rows = (DynamicObjectCollection)dimFieldObj;
			for (DynamicObject row : rows) {
				Long bdId = row.getLong("fbasedataid_id");
				if (bdId != null && Long.compare(0L, bdId) != 0) {
					dimObjParam =  new CheckDimObjParam();
					dimObjParam.setDimensionOrg(bdId);
					dimObjParam.setId(pkId);
					checkOrgWrapList.add(dimObjParam);
				}
			}
		}
		// Example: an empty org field yields null, neither branch adds anything, the list stays
		// empty, and one check runs at dimension 0 with the entity's dimension type.
		if (dimObjParam.getDimensionOrg() == null || dimObjParam.getDimensionOrg() == 0L || checkOrgWrapList.isEmpty()){
			doPermission(result, this.permissionItemId, 0L, dimType);
		} else {
			doPermissionBatch(result,permissionItemId,checkOrgWrapList,mainEntityType);
		}

		return 1;
	}

	/** 列表页权限检查 begin **/
	protected List<ListSelectedRow> getCheckRightRowsInList() {
		List<ListSelectedRow> list = new ArrayList<>();
		if(null != this.listSelectedData){
			list.addAll(this.listSelectedData);
		}
		return list;
	}

	/**
	 * Checks function permission for a list operation, using the dimension orgs of the selected
	 * records, then runs the data-rule check. Returns 0 on any failure and 1 otherwise.
	 */
	protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {

		// Operations that need no selected rows are checked once at dimension 0 with the entity's
		// dimension type.
		if(!this.needSelectData){
			// 列表页按钮操作，不用选中数据下，不必校验维度字段
			PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
			String dimType = permissionControlType.getDimension();
			doPermission(result, this.permissionItemId, 0L, dimType);
		}else{
			this.checkRightRows = this.getCheckRightRowsInList();

			if (CollectionUtils.isEmpty(checkRightRows)){
				// Passing 0 with a null type makes checkFunctionPermission check with DIM_NULL.
				doPermission(result, this.permissionItemId, 0L, null);

			} else {

				PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
				String dimType = permissionControlType.getDimension();
				String dimFldKey = permissionControlType.getDataDimensionField();
				String dimAssitFldKey = permissionControlType.getDataAssistDimensionField();

				if(StringUtils.isNotBlank(dimFldKey)  &&  mainEntityType.findProperty(dimFldKey) == null)
					dimFldKey = null;
				if(StringUtils.isNotBlank(dimAssitFldKey)  &&  mainEntityType.findProperty(dimAssitFldKey) == null)
					dimAssitFldKey = null;

				Set<Long> dimFldValues = new HashSet<Long>();

				// A non-blank verifyOrg in the page cache must parse as a long, or parseLong
				// throws. The return skips the failure handling and data-rule check below, and
				// hasRight still reads result.
				IPageCache pageCache = this.formView.getService(IPageCache.class);
				String verifyOrg = pageCache.get("verifyOrg");
				if(verifyOrg!=null && verifyOrg.trim().length()>0){ //页面缓存指定了校验组织时，按该组织校验
					dimFldValues.add(Long.parseLong(verifyOrg));
					for(Long orgId : dimFldValues){
						doPermission(result, this.permissionItemId, orgId, null);
					}
					return 1;
				}

				// Only DIM_ORG with a blank dimension field falls back to the main org, when the
				// entity has one.
				if(StringUtils.equalsIgnoreCase(dimType, "DIM_ORG") && StringUtils.isBlank(dimFldKey)){
					dimType = "DIM_ORG";
					//按主组织作为维度字段校验
					if(StringUtils.isNotBlank(mainEntityType.getMainOrg())) {
						dimFldKey = mainEntityType.getMainOrg();
					}
				}
				//DIM_NULL不按维度校验
				if(StringUtils.equalsIgnoreCase(dimType, "DIM_NULL") || StringUtils.isBlank(dimFldKey)){
					doPermission(result, this.permissionItemId, 0L, null);
				} else {
					// Selected rows may repeat a pk, so a set removes duplicates before the query.
					Set<Object> pkIds = new HashSet<>(16);
					List<CheckDimObjParam> dimObjParamList = new ArrayList<>();
					for(ListSelectedRow row : checkRightRows) {
						Object pkId = row.getPrimaryKeyValue();
						pkIds.add(pkId);
					}

					QFilter[] filters = {};
					// One pk uses an equality filter and several use "in".
					if (pkIds.size() == 1) {
						filters = new QFilter[] {new QFilter("id", "=", pkIds.iterator().next())};
					} else {
						filters = new QFilter[] {new QFilter("id", "in", pkIds.toArray())};
					}
					// The entity name serves as both the algo key and the entity queried.
					String algoKey = mainEntityType.getName();
					String entityName = mainEntityType.getName();
					String selectFields = "id";
					if(StringUtils.isNotBlank(dimFldKey)) {
						selectFields = selectFields+","+dimFldKey;
					}
					// The assist field is queried only when it differs from the dimension field.
					// Example: dimension "org" and assist "org" give selectFields "id,org".
					if(dimAssitFldKey!=null && StringUtils.isNotBlank(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)) {
						selectFields = selectFields+","+dimAssitFldKey;
					}
					String orderBys = null;
					ORM orm = ORM.create();
					// try-with-resources closes the DataSet even if conversion throws.
					try (DataSet ds = orm.queryDataSet(algoKey, entityName, selectFields, filters,orderBys)) {
						DynamicObjectCollection objs = orm.toPlainDynamicObjectCollection(ds);
						for (DynamicObject obj : objs) {
							CheckDimObjParam dimObjParam = new CheckDimObjParam();
							if(StringUtils.isNotBlank(dimFldKey)) {
								dimObjParam.setDimensionOrg(obj.getLong(dimFldKey));
								dimObjParam.setId(obj.get("id"));
							}
							if(dimAssitFldKey!=null && StringUtils.isNotBlank(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)) {
								dimObjParam.setAssistDimensionOrg(obj.getLong(dimAssitFldKey));
							}
							// Only parameters that got a dimension org are kept for the batch
							// check.
							if(dimObjParam.getDimensionOrg()!=null) {
								dimObjParamList.add(dimObjParam);
							}
						}
					}
					// When the query built nothing, one check runs at dimension 0 with the
					// entity's dimension type.
					if (!dimObjParamList.isEmpty()) {
						doPermissionBatch(result,permissionItemId,dimObjParamList,mainEntityType);
					} else {
						doPermission(result, this.permissionItemId, 0L, dimType);
					}
				}
			}
		}

		// Removes ishasright and skips data rules once the function check has denied.
		if (!result.isSuccess()) {
			this.option.removeVariable("ishasright");
			return 0;
		}
		doDataRuleCheckInList(mainEntityType, result);
		if (!result.isSuccess()) {
			return 0;
		}
		return 1;
	}

	/**
	 * Runs data-rule matching for list operations that need selected rows, and only when rows are
	 * selected and a focus row exists.
	 */
	private void doDataRuleCheckInList(MainEntityType mainEntityType, OperationResult result){

		if(!this.needSelectData){
			return ;
		}

		if(this.listSelectedData==null || this.listSelectedData.isEmpty()){
			return ;
		}


		BeforeDoCheckDataPermissionArgs checkArgs = new BeforeDoCheckDataPermissionArgs(formOperate);
		checkArgs.setListSelectedData(this.listSelectedData);

		// 没有焦点行时不校验数据规则
		if(this.formOperate==null || this.formOperate.getListFocusRow() == null){
			return ;
		}

		// Modify with 4715a0df000000ac matches only the focus row's bill, however many rows are
		// selected; all other cases match every selected row.
		if ("4715a0df000000ac".equals(permissionItemId) && formOperate instanceof Modify) {
			// 列表中修改操作， 不管有多少个选择行，只要有一个选择行有焦点，就使用焦点行对应的单据id去校验规则。
			Object primaryKeyValue = this.formOperate.getListFocusRow().getPrimaryKeyValue();
			if(primaryKeyValue != null){
				commonCheckDataRule(mainEntityType, result, checkArgs, new Object[]{primaryKeyValue},null);
			}
		} else {
			// 其他情况都使用列表所选中的数据去校验规则
			ListSelectedRowCollection listSelectedRows = this.formOperate.getListSelectedData();
			List<Object> primaryKeyValues = new ArrayList<>(listSelectedRows.size());
			// Maps each pk to its bill number so the error message can list the failing bills.
			Map<Object, String> pkBillNoMap = new HashMap<>(listSelectedRows.size());
			for(ListSelectedRow listSelectedRow : listSelectedRows){
				Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
				primaryKeyValues.add(primaryKeyValue);
				pkBillNoMap.put(primaryKeyValue, listSelectedRow.getBillNo());
			}
			if(!primaryKeyValues.isEmpty()){
				commonCheckDataRule(mainEntityType, result, checkArgs, primaryKeyValues.toArray(),pkBillNoMap);
			}
		}
	}
	/** 数据规则权限校验 **/
	private void commonCheckDataRule(MainEntityType mainEntityType, OperationResult result,
			BeforeDoCheckDataPermissionArgs checkArgs, Object[] primaryKeyValues,Map<Object,String> pkBillNoMap){

		// Returns without checking when old data rules are enabled, which includes the case where
		// their setting record is missing.
		if(hasEnableOldDataRule()){
			return;
		}

		// 触发
		FormViewPluginProxy formViewPluginProxy = this.formView.getService(FormViewPluginProxy.class);
		// Plugins run before the operation filter below, so they see every operation, not only
		// those isExtraFormOperate accepts.
		formViewPluginProxy.fireBeforeCheckDataPermission(checkArgs);
		if(checkArgs.isCancel()){
			// 构造校验结果，校验错误，告诉前端不能操作
			ValidateResult validateResult = new ValidateResult();
			ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", checkArgs.getCancelMessage(),
					ErrorLevel.FatalError);
			validateResult.addErrorInfo(info);
			result.setSuccess(false);
			result.getValidateResult().addValidateError(PERMISSION, validateResult);
		}
		//取消默认客户端规则校验
		if(checkArgs.isSkipCheckDataPermission()){
			// The flag goes into the option's variable map so later client-side rule checks are
			// skipped too.
			this.option.getVariables().put("skipCheckDataPermission", "true");
		}
		//不继续执行
		if(checkArgs.isSkipCheckDataPermission() || checkArgs.isCancel()){
			return;
		}

		// 只对特定操作做数据规则校验
		if(!isExtraFormOperate()) {
			return;
		}

		long userId = RequestContext.get().getCurrUserId();
		// Uses the show parameter's check-right app number as given, not the id that
		// getCheckRightAppId resolves.
		String bizAppId = this.formView.getFormShowParameter().getCheckRightAppId();
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		//输出结果
		Map<Object,Boolean> pkMatchMap = new HashMap<>(8);
		boolean existError = false;
		String fatalErrorMsg = null;
		try{
			pkMatchMap = permissionService.
					matchDataRule(userId, bizAppId, mainEntityType.getName(), this.permissionItemId, primaryKeyValues,null);
		}catch(KDException e){
			ErrorCode errorCode = e.getErrorCode();
			if(errorCode != null){
				if("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD".equals(errorCode.getCode())){
					fatalErrorMsg = errorCode.getMessage();
					this.formView.showErrorNotification(fatalErrorMsg);
					existError = true;
				}else{
					throw e;
				}
			}
		}

		String entityName = mainEntityType.getDisplayName().getLocaleValue();
		// Bill count is the number of pks sent, not the number that failed.
		result.setBillCount(primaryKeyValues.length);

		ValidateResult validateResult = new ValidateResult();
		List<Object> errorBillNos = new ArrayList<>(primaryKeyValues.length);
		// A false entry flags an error; its bill number is collected only when a map was passed,
		// which the bill path does not do.
		for(Map.Entry<Object,Boolean> entry : pkMatchMap.entrySet()){
			Object pkId = entry.getKey();
			if(!entry.getValue()){
				existError = true;
				if(pkBillNoMap != null){
					errorBillNos.add(pkBillNoMap.get(pkId));
				}
			}
		}
		// Message choice: the service's own message if it threw; the multi-bill message listing
		// failing bill numbers when more than one pk was sent; otherwise the single-bill message.
		if(existError){
			String errorMsg = null;
			if(StringUtils.isNotBlank(fatalErrorMsg)){
				errorMsg = fatalErrorMsg;
			} else if(primaryKeyValues.length > 1){
				String errorBillNosStr = errorBillNos.toString();
				// 去除第一个[和最后一个]
				errorBillNosStr = errorBillNosStr.substring(1,errorBillNosStr.length()-1);
				errorMsg = String.format(ResManager.loadKDString("%1$s失败，只有全部单据满足【%2$s】【%3$s】的数据规则权限才可成功执行。其中有【%4$s】条单据不满足数据规则，具体为：%5$s。",
						"PermFormFacadeImpl_2", SYSTEM),
						this.getLocaleOperateName(),entityName,PermItemHelper.getPermItemNameById(this.permissionItemId),errorBillNos.size(),errorBillNosStr);
			} else {
				errorMsg = String.format(ResManager.loadKDString("不能%1$s。您没有【%2$s】【%3$s】的数据规则权限，请联系管理员。","PermFormFacadeImpl_4" , SYSTEM),this.getLocaleOperateName(),entityName,PermItemHelper.getPermItemNameById(this.permissionItemId));
			}
			ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "errorcode_001", this.getLocaleOperateName(),errorMsg,
					ErrorLevel.FatalError);
			validateResult.addErrorInfo(info);
			result.setSuccess(false);
			result.getValidateResult().addValidateError(PERMISSION, validateResult);
		}

	}

	/**
	 * Reads the cached setting record with id 1 from perm_olddataruleenable; a missing record
	 * returns true, otherwise the record's enable_olddatarule flag.
	 */
	private static boolean hasEnableOldDataRule(){
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("perm_olddataruleenable");
		Map<Object, DynamicObject> rets = BusinessDataReader.loadFromCache(new Object[]{1L}, type,
				false);
		DynamicObject dObj = rets.get(1L);
		if(dObj == null){
			return true;
		}
		return dObj.getBoolean("enable_olddatarule");
	}

	/**
	 * Runs one function check; it only adds failures and never sets result back to success, so
	 * denials from earlier checks remain.
	 */
	private void doPermission(OperationResult result, String  permissionItemId, long dimId, String dimType) {
		// Only a return of exactly 1 from the service counts as allowed.
		boolean hasPerm = checkFunctionPermission(dimId, dimType, permissionItemId) == 1;
		if (!hasPerm){
			String msg = this.getNoPermMsg();
			// 构造校验结果，校验错误，告诉前端不能操作
			ValidateResult validateResult = new ValidateResult();
			ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", msg,
					ErrorLevel.FatalError);
			validateResult.addErrorInfo(info);
			result.setSuccess(false);
			result.getValidateResult().addValidateError(PERMISSION, validateResult);
			AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
			this.addNewOperLog(logInfo);
		}
	}

	/**
	 * Checks a batch of dimension orgs after the copy org validation, adding one denial error and
	 * audit entry when the service reports failures.
	 */
	private void doPermissionBatch(OperationResult result, String  permissionItemId, List<CheckDimObjParam> dimObjParamList,MainEntityType mainEntityType) {

		//是否有业务组织
		boolean orgValid = checkOrgBusiOperValid(result,permissionItemId,dimObjParamList);
		// The org validation has already added its own error, so no permission check or log
		// follows.
		if (!orgValid){
			return;
		}

		//还剩下的权限点
		List<CheckDimObjParam> tempDimObjParamList = new ArrayList<>(dimObjParamList);

		List<CheckDimObjParam> checkList = checkFunctionPermissionBatch(permissionItemId, dimObjParamList);

		// 列表日志 begin
		if(mainEntityType instanceof QueryEntityType){
			Set<Object> pkIds = new HashSet<>(8);
			for (CheckDimObjParam tempParam : tempDimObjParamList) {
				Object pkId = tempParam.getId();
				pkIds.add(pkId);
			}

			if (checkList != null)
			{
				int checkListCount = checkList.size();
				// An empty returned list means nothing failed.
				if (checkListCount == 0) {
					return;
				}

				// removeAll matches by CheckDimObjParam.equals; when checkList is null nothing is
				// removed and every pk counts as denied.
				tempDimObjParamList.removeAll(checkList);

				for(CheckDimObjParam tempParam : tempDimObjParamList){
					Object pkId = tempParam.getId();
					pkIds.remove(pkId);
				}
			}

			if(!pkIds.isEmpty()){
				String msg = this.getNoPermMsg();
				// 构造校验结果，校验错误，告诉前端不能操作
				ValidateResult validateResult = new ValidateResult();
				ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", msg,
						ErrorLevel.FatalError);
				validateResult.addErrorInfo(info);
				result.setSuccess(false);
				result.getValidateResult().addValidateError(PERMISSION, validateResult);
				AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
				this.addNewOperLog(logInfo);
			}

			// 列表日志  end
		} else {
			//无权限
			if (checkList == null || !checkList.isEmpty()) {
				String msg = this.getNoPermMsg();
				// 构造校验结果，校验错误，告诉前端不能操作
				ValidateResult validateResult = new ValidateResult();
				ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", msg,
						ErrorLevel.FatalError);
				validateResult.addErrorInfo(info);
				result.setSuccess(false);
				result.getValidateResult().addValidateError(PERMISSION, validateResult);
				AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
				this.addNewOperLog(logInfo);
			}
		}
	}

	/**
	 * For Copy with a single non-zero dimension org, item 47156aff000000ac and an org-type
	 * dimension, requires that org to be usable in the entity's org view. In every other case it
	 * returns true without checking.
	 */
	private boolean checkOrgBusiOperValid(OperationResult result, String  permissionItemId, List<CheckDimObjParam> dimObjParamList) {

		if(formOperate instanceof  Copy){

			if(null!=dimObjParamList && !dimObjParamList.isEmpty() && Objects.equals(1,dimObjParamList.size())){
				CheckDimObjParam checkDimObjParam = dimObjParamList.get(0);

				if(null==checkDimObjParam){
					return true;
				}

				Long dimId = checkDimObjParam.getDimensionOrg();

				if(null==dimId|| Objects.equals(0L,dimId)){
					return true;
				}

				if(!"47156aff000000ac".equals(permissionItemId)){
					return true;
				}

				//当前单据的权限控制类型
				String dimType = FormHelper.getPermissionControlType(realEntityId).getDimension();

				//查看单据权限控制类型是不是以组织维度配置的权限
				if ("bos_org".equals(dimType) ||  "DIM_ORG".equals(dimType)) {
					//获取视图
					String viewNum = PermCommonUtil.getPermOrgViewScheme(realEntityId);
					long viewId = OrgViewSchemaHelper.getViewId(viewNum);

					List<Long> filterOrgList = Lists.newArrayList(dimId);
					String orgFunc = PermCommonUtil.getPermOrgFuncId(realEntityId);

					boolean orgOK = true;
					// With org function "01" the org only has to pass the not-frozen filter;
					// otherwise it must pass the enabled filter first and then the not-frozen
					// filter.
					if ("01".equals(orgFunc)) {
						List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
						//没有不封存组织id,则是封存的组织
						if (!notFreezeList.contains(dimId)) {
							orgOK = false;
						}
					} else {
						List<Long> enableList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, true, false);

						//不能是禁用的
						if (enableList.contains(dimId)) {
							List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
							//没有不封存组织id,则是封存的组织
							if (!notFreezeList.contains(dimId)) {
								orgOK = false;
							}
						} else {
							orgOK = false;
						}
					}

					if (!orgOK) {
						Map<Long, Org> orgMap = OrgHelper.getOrgMap(filterOrgList);
						// The org name is empty in the message when the org cannot be found.
						Org org = null == orgMap || orgMap.isEmpty() ? null : orgMap.get(dimId);
						String orgName = null == org ? "" : org.getOrgName();
						String msg = ResManager.loadKDString("“%s”已经禁用或职能封存，不能复制。", "PermFormFacadeImpl_5", SYSTEM,orgName);
						// 构造校验结果，校验错误，告诉前端不能操作
						ValidateResult validateResult = new ValidateResult();
						ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", msg,
								ErrorLevel.FatalError);
						validateResult.addErrorInfo(info);
						result.setSuccess(false);
						result.getValidateResult().addValidateError(PERMISSION, validateResult);
						return false;
					}

				}
			}
		}
		return true;
	}

	/** 日志 **/
	protected AppLogInfo buildLogInfo(String msg, Long orgId) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(RequestContext.get().getCurrUserId());
		String appNumber = this.formView.getFormShowParameter().getAppId();
		// The default is a single space, which counts as blank, so a failed app lookup falls
		// through to the BizAppService lookup below.
		String appId = " ";
		if(StringUtils.isNotEmpty(appNumber)){
			AppInfo appInfo = AppHelper.getMetaAppInfo(appNumber);
			if (null != appInfo){
				appId = appInfo.getId();
			}
		}
		if(StringUtils.isBlank(appId)) {

			BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);

			String billFormId = "";
			// A list supplies its bill form id and a bill supplies its own form id; other show
			// parameters leave it blank, and appId then stays " ".
			if(this.formView.getFormShowParameter() instanceof ListShowParameter) {
				ListShowParameter param = (ListShowParameter) this.formView.getFormShowParameter();
				billFormId = param.getBillFormId();
			} else if(this.formView.getFormShowParameter() instanceof BillShowParameter) {
				BillShowParameter param = (BillShowParameter) this.formView.getFormShowParameter();
				billFormId = param.getFormId();
			}
			if(StringUtils.isNotBlank(billFormId)) {
				appId = bizAppService.getAppIdByFormNum(billFormId);
			}

		}

		logInfo.setBizAppID(appId);
		logInfo.setBizObjID(this.entityId);
		// A null or 0 org falls back to the request context's org.
		if(orgId != null && Long.compare(0L,orgId) != 0) {
			logInfo.setOrgID(orgId);
		} else {
			logInfo.setOrgID(RequestContext.get().getOrgId());
		}
		TimeService timeService = new TimeService();
		logInfo.setOpTime(timeService.getCurrentSystemTime());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setOpName(this.getLocaleOperateName());
		logInfo.setOpDescription(msg);
		return logInfo;
	}


	/**
	 * Never returns null; a missing operation name gives "".
	 */
	private String getLocaleOperateName() {
		String localeName = this.operateName == null ? null : this.operateName.toString();
		return localeName == null ? "" : localeName;
	}
	/** 检验权限基础 **/
	protected int checkFunctionPermission(long dimId, String dimType, String permissionItemId) {

		long userId = RequestContext.get().getCurrUserId();

		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		String bizAppId = this.getCheckRightAppId();
		// 不需校验应用维度
		Boolean ignoreCheckAppFlag = (Boolean)this.formView.getFormShowParameter().getCustomParam(PERM_IGNORE_CHECKAPP);

		// An app id that is missing, or ignored through the custom parameter, is sent as "".
		boolean needIgnoreCheckApp = StringUtils.isEmpty(bizAppId) || Boolean.TRUE.equals(ignoreCheckAppFlag);

		if(needIgnoreCheckApp) {
			bizAppId = "";
		}
		String dimensionType = "";
		// Without an explicit type, dimension 0 means DIM_NULL and any other id means DIM_ORG.
		// Example: doPermission(result, item, 0L, null) checks with "DIM_NULL".
		if(StringUtils.isEmpty(dimType)) {
			if(Objects.equals(0L,dimId)) {
				dimensionType = "DIM_NULL";
			}else {
				dimensionType = "DIM_ORG";
			}
		}else {
			dimensionType = dimType;
		}

		return permissionService.checkPermission(userId, dimensionType, dimId, bizAppId, this.realEntityId, permissionItemId);
	}

	/**
	 * Uses the same app-id rule as the single check; doPermissionBatch reads the returned list as
	 * the parameters that failed.
	 */
	protected List<CheckDimObjParam> checkFunctionPermissionBatch(String permissionItemId, List<CheckDimObjParam> dimObjParamList) {
		long userId = RequestContext.get().getCurrUserId();
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		String bizAppId = this.getCheckRightAppId();
		//根据参数决定是否忽略应用维度
		Boolean ignoreCheckAppFlag = (Boolean)this.formView.getFormShowParameter().getCustomParam(PERM_IGNORE_CHECKAPP);
		boolean needIgnoreCheckApp = StringUtils.isEmpty(bizAppId) || Boolean.TRUE.equals(ignoreCheckAppFlag);
		if(needIgnoreCheckApp) {
			bizAppId = "";
		}
		return permissionService.checkPermissionBatch(userId, bizAppId, this.realEntityId, permissionItemId, dimObjParamList);
	}


	/**
	 *  校验权限所用的应用id, 取自 formView.getFormShowParameter().getCheckRightAppId(),
	 *  设置了忽略应用维度时返回 null
	 */
	private String getCheckRightAppId() {
		//忽略应用维度
		Object customParam = this.formView.getFormShowParameter().getCustomParam(PERM_IGNORE_CHECKAPP);
		if(customParam != null && Boolean.TRUE.equals(customParam)) {
			return null;
		}
		// The show parameter holds an app number; a non-blank one is resolved to its id through
		// app metadata, and a blank one gives null.
		String bizAppNumber = this.formView.getFormShowParameter().getCheckRightAppId();
		if (StringUtils.isNotBlank(bizAppNumber)) {
			AppInfo appInfo = AppHelper.getMetaAppInfo(bizAppNumber);
			return appInfo.getId();
		}
		return null;
	}


	/**
	 * 判断当前操作是否需要做数据规则校验
	 *
	 * modifyOper:编辑操作
	 * view:查看
	 * print:打印
	 * push:下推
	 * newEntry:分录新增
	 * deleteEntry:行删除操作
	 */
	private boolean isExtraFormOperate(){

		// View matches by type alone, the next two match on item id alone, Modify also needs item
		// 4715a0df000000ac, and entry add or delete need any non-empty item.
		boolean view = formOperate instanceof View;
		//打印
		boolean print = "4730fc9e000000ac".equals(permissionItemId);

		//下推
		boolean push = "4730fc9f000002ae".equals(permissionItemId);

		//编辑
		boolean modifyOper = "4715a0df000000ac".equals(permissionItemId) && formOperate instanceof Modify;
		// 分录添加
		boolean newEntry = formOperate instanceof NewEntry && StringUtils.isNotEmpty(permissionItemId);
		// 行删除操作
		boolean deleteEntry = formOperate instanceof DeleteEntry && StringUtils.isNotEmpty(permissionItemId);
		return modifyOper ||
				view ||
				print||
				push||
				newEntry ||
				deleteEntry;
	}

}
