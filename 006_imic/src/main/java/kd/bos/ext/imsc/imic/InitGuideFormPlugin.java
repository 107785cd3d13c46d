/*
 * Runs an initialization wizard page. Before the form opens, it picks an initialization scheme and
 * an organization for the current user. It shows the scheme's enabled steps in a wizard bar and
 * fills a list view and a card view with the enabled items of the chosen step, along with their
 * completion, data presence, assignees and check results. preOpenForm passes the scheme id and
 * organization through custom parameters, and the page cache then holds shared state such as
 * organization, view style, caliber, current step and a change snapshot. Marking goes through a
 * remote mark service, followed by a refresh operation, and pageRelease saves the user's last
 * style and organization.
 */
package kd.bos.ext.imsc.imic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.imsc.imic.util.DynamicObjectUtils;
import kd.bos.ext.imsc.imic.util.LockUtils;
import kd.bos.ext.imsc.imic.util.OpenPageUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 初始化向导表单插件
 */
public class InitGuideFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener, WizardStepsListener, RowClickEventListener {
	private static final Log log = LogFactory.getLog(InitGuideFormPlugin.class);

	private static final String INIT_ITEMS = "inititem";
	private static final String INIT_APPNUMBER = "initAppId";
	private static final String DIMENSION = "dimension";
	private static final String ORG = "org";
	private static final String INITIAL_SCHEME = "initialscheme";
	private static final String MARK_COMPLETE = "markcomplete";
	private static final String MARK_UN_COMPLETE = "markuncomplete";

	/**
	 * Key of the list entry grid. INITITEMENTRY_CARD is the card view of the same items, built
	 * from the same collection in the same order, so row i means the same item in both grids.
	 */
	private static final String INIT_SUB_ITEMS_ENTRY = "inititemsentry";
	/**
	 * Completion field of each list row. It is COMPLETE ("A") when a progress unit exists for the
	 * item in the current dimension, and NOT_COMPLETE ("B") otherwise.
	 */
	private static final String COMPLETE_STATUS = "completestatus";
	private static final String COMPLETE = "A";
	private static final String NOT_COMPLETE = "B";
	private static final String USEDIMENSION = "usedimension";
	private static final String COMPLETEDUSER = "completeduser";
	private static final String COMPLETEDTIME = "completedtime";

	/**
	 * The single progress bar and the SCHEDULE label are shown for the ALL_TASK and MUST_TASK
	 * calibers. The flexes holding the all and required bar pairs are shown only for BOTH_TASK.
	 */
	private static final String PROGRESS_BAR = "progressbarap";
	private static final String WIZARDAP = "wizardap";
	private static final String ALL_PROGRESS = "allprogress";
	private static final String ALL_MUST_PROGRESS = "allmustprogress";
	private static final String STEP_PROGRESS = "stepprogress";
	private static final String STEP_MUST_PROGRESS = "stepmustprogress";
	private static final String ALL_LABEL = "alllabel";
	private static final String ALL_MUST_LABEL = "allmustlabel";
	private static final String STEP_LABEL = "steplabel";
	private static final String INIT_CONFIG_MUST_SET = "initconfigmustset";
	private static final String MUST_SET = "mustset";
	private static final String DEFAULT_CALIBER = "defaultcaliber";
	/**
	 * Values of the scheme's defaultcaliber field. setProgressCaliber copies them into the page
	 * cache, and any value other than "B" or "C" is cached as ALL_TASK.
	 */
	private static final String ALL_TASK = "A";
	private static final String MUST_TASK = "B";
	private static final String BOTH_TASK = "C";
	private static final String ALL_PROGRESS_FLEX = "allprogressflex";
	private static final String STEP_PROGRESS_FLEX = "stepprogressflex";

	private static final String SCHEDULE = "schedule";

	private static final String STEP_MUST_LABEL = "stepmustlabel";
	/**
	 * Custom parameter and page cache key for the selected organization id, held as a string.
	 * While it is absent, progress and data queries add no dimension filter.
	 */
	private static final String DEFAULT_ORG_ID = "defaultOrgId";
	private static final String BOS_ORG = "bos_org";

	private static final String FIELD_HASDATA = "hasdata";
	/**
	 * Values of the hasdata combo. createComboItems adds a third item with an empty value for rows
	 * whose data presence is not checked.
	 */
	private static final String HASDATA = "A";
	private static final String NODATA = "B";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String IMIC_INITIAL_SCHEME = "imic_initialscheme";

	private static final String ITEM_GROUP = "itemgroup";
	private static final String INITENTRY_ITEMS = "imic_initentry_items";
	private static final String IMIC_PROGRESSUNIT = "imic_progressunit";
	private static final String PREVIEW = "preview";
	private static final String CURRENT_STATUS = "currentStatus";
	/**
	 * Field of a progress unit that points at the scheme item entry it completes. A unit exists
	 * only for completed items, one per item and dimension.
	 */
	private static final String INITIAL_SCHEME_ENTRY_ID = "initialschemeentryid";

	/**
	 * Page cache key for the view style. Only "list" selects the list grid; any other value,
	 * including null, is treated as the card view by setListOrCardHide and getEntryGrid.
	 */
	private static final String VIEW_STYLE = "defaultstyle";
	private static final String INITITEMENTRY_CARD = "inititementry_card";

	private static final String BIZ_APP_NUMBER = "bizAppNumber";

	private static final Pattern PATTERN = Pattern.compile("msvc://(\\w+\\.\\w+\\.\\w+\\.\\w+)");

	private static final String ALL_SELECT = "allselect";

	private static final String UN_SELECT = "unselect";

	/**
	 * Keys of the two lists in the map returned by getItemsIdMap.
	 */
	private static final String ALL_ITEMS_ID = "allItemsId";
	private static final String MUST_ITEMS_ID = "mustItemsId";

	private static final String F7_ORGIDS = "orgids";
	/**
	 * Same string as DEFAULT_CALIBER. It is also the page cache key under which the active caliber
	 * is stored.
	 */
	private static final String DEFAULTCALIBER = "defaultcaliber";
	/**
	 * 批量标记完成
	 */
	private static final String OP_BATCHMARKCOMPLETED = "batchmarkcomplete";
	/**
	 * 批量取消标记完成
	 */
	private static final String OP_BATCHMARKUNCOMPLETED = "batchmarkuncomplete";

	/**
	 * 组织内分配表
	 */
	private static final String IMIC_ASSIGNRECORD = "imic_assignrecord";

	/**
	 * 事项是否启用
	 */
	private static final String ITEM_ENABLED = "itemenabled";

	/**
	 * Foreground colors used by setCellColor: green for a true flag (completed or has data),
	 * orange for false or null.
	 */
	private static final String COLOR_GREEN = "#26B175";

	private static final String COLOR_ORANGE = "#ED812B";

	/**
	 * “填写检查结果”标签
	 */
	private static final String LABEL_FILL_CHECK_RESULT = "fillcheckresult";

	/**
	 * 检查结果字段标识
	 */
	private static final String CHECKRESULT = "checkresult";

	/**
	 * 责任人字段标识
	 */
	private static final String CHARGEUSER = "chargeuser";

	/**
	 * 检查人字段标识
	 */
	private static final String CHECKUSER = "checkuser";

	/**
	 * 初始化任务
	 */
	private static final String INITTASK = "inittask";

	/**
	 * 任务下达记录
	 */
	private static final String IMIC_TASKDISPATCHRECORD = "imic_taskdispatchrecord";

	/**
	 * 方案字段标识
	 */
	private static final String INITSCHEME = "initscheme";

	/**
	 * 任务检查结果表单
	 */
	private static final String IMIC_TASKCHECKRESULT = "imic_taskcheckresult";

	/**
	 * 检查结果记录
	 */
	private static final String IMIC_CHECKRESULTRECORD = "imic_checkresultrecord";

	/**
	 * 我的任务
	 */
	private static final String IMIC_MYTASK = "imic_mytask";

	/**
	 *获取初始化部署的应用标识
	 */
	private static final String DEFAULT_APP_NUMBER = "defaultAppNumber_imsc";

	/**
	 * 获取导航方案
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		// 获取传递过来是应用Id
		FormShowParameter formShowParameter = e.getFormShowParameter();

		// 应用
		String appNumber = (String) formShowParameter.getCustomParam("initAppId");
		// Falls back to the form's own app id when no initAppId parameter was passed. The result
		// is stored under DEFAULT_APP_NUMBER so that openInitItemForm can pass it on to the opened
		// page.
		appNumber = appNumber == null ? formShowParameter.getAppId() : appNumber;
		e.getFormShowParameter().setCustomParam(DEFAULT_APP_NUMBER, appNumber);

		// orgid
		Object orgId = formShowParameter.getCustomParam("defaultOrgId");
		// scheme
		DynamicObject scheme = getScheme(appNumber, e.getFormShowParameter());

		// orgId was read before getScheme ran, so an organization passed by the caller replaces
		// any default that getScheme wrote, converted to a string.
		if (orgId != null) {
			formShowParameter.setCustomParam("defaultOrgId", orgId.toString());
		}

		// When no scheme matched, the open is cancelled with a message that names the app. The app
		// is loaded from the cache by its number to get that name.
		if (scheme == null) {
			DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", new QFilter[]{new QFilter("number", QCP.equals, appNumber)});
			String appName = bizApp.getLocaleString(NAME).getLocaleValue();
			String tip = String.format(ResManager.loadKDString("获取%s应用下初始化方案异常，请联系管理员在实施服务云-初始化管理中心中进行方案设置。", "InitGuideFormPlugin_0", "bos-ext-imsc", new Object[0]), appName);
			e.setCancel(true);
			e.setCancelMessage(tip);
		} else {
			boolean isUseDmsn = scheme.getBoolean("usedimension");
			// A dimension scheme is accepted only when its dimension type is the organization
			// entity. Any other dimension type cancels the open with a message naming the scheme.
			if (isUseDmsn) {
				DynamicObject dimensionType = scheme.getDynamicObject("dimensiontype");
				String typeNumber = dimensionType.getString(NUMBER);
				if (!BOS_ORG.equals(typeNumber)) {
					String schemeName = scheme.getLocaleString(NAME).getLocaleValue();
					String tip = String.format(ResManager.loadKDString("初始化方案%s的维度类型不是组织类型，暂不支持非组织维度的初始化方案，请联系管理员在实施服务云-初始化管理中心中对初始化方案进行调整。", "InitGuideFormPlugin_10", "bos-ext-imsc", new Object[0]), schemeName);
					e.setCancel(true);
					e.setCancelMessage(tip);
				}
			} else {
				// A scheme without a dimension runs without an organization, so any default
				// written earlier is cleared. Later code then skips all dimension filters because
				// the page cache key is never set.
				e.getFormShowParameter().setCustomParam("defaultOrgId", null);
			}

			// afterCreateNewData reads this id back to load the scheme into the model.
			e.getFormShowParameter().setCustomParam("initSchemeId", scheme.getPkValue());
		}

	}

	/**
	 * 获取向导使用的初始化方案，并写入默认组织
	 */
	private DynamicObject getScheme(String appNumber, FormShowParameter formShowParameter) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("imic_initialscheme");

		// A preview open loads the scheme straight from initSchemeId and skips permission and
		// organization handling. Later code sees the same preview parameter and shows zero
		// progress.
		Object isPreView = formShowParameter.getCustomParam(PREVIEW);
		//若为预览状态，需按id获取方案
		if (!Objects.isNull(isPreView)){
			Object initSchemeId = formShowParameter.getCustomParam("initSchemeId");
			return BusinessDataServiceHelper.loadSingle(initSchemeId, dataEntityType);
		}

		long curUserId = UserServiceHelper.getCurrentUserId();
		String appId = AppMetadataCache.getAppInfoByNumber(appNumber).getId();
		String formId = formShowParameter.getFormId();
		// Collects the organizations where the user holds this permission item for the app and
		// form. The permission item id string is passed on unchanged.
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(curUserId, appId, formId, "47150e89000000ac");

		List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
		// Without all-org permission and with no permitted organization, no scheme is returned.
		// Past this point hasPermOrgs is non-empty whenever all-org permission is missing, which
		// the get(0) further down relies on.
		if(!userHasPermOrgs.hasAllOrgPerm() && hasPermOrgs.isEmpty()) {
			return null;
		}


		// 从我的任务跳转至向导页面不用管上次记录是啥
		Object dispatchOrgId = formShowParameter.getCustomParam("dispatchOrgId");
		// 组织
		log.info("我的任务打开的组织为 {}", dispatchOrgId);
		// An open from My Task with a dispatch organization uses the dispatch scheme, provided the
		// user may see that organization. For an organization-assigned scheme that is not shared,
		// that organization must also have an assignment record for the scheme, or null is
		// returned.
		if (dispatchOrgId != null) {
			Object dispatchSchemeId = formShowParameter.getCustomParam("dispatchSchemeId");
			DynamicObject dispatchScheme = BusinessDataServiceHelper.loadSingle(dispatchSchemeId, dataEntityType);
			boolean useDimension = dispatchScheme.getBoolean(USEDIMENSION);
			boolean isShare = dispatchScheme.getBoolean("isalluse");
			if(useDimension && !isShare) {
				QFilter allotSchemeFilter = new QFilter(INITIAL_SCHEME, QCP.in, dispatchSchemeId);
				QFilter defaultOrgFilter = new QFilter(ORG, QCP.equals, dispatchOrgId);
				DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(IMIC_ASSIGNRECORD, INITIAL_SCHEME, new QFilter[]{allotSchemeFilter, defaultOrgFilter});
				// 但是如果不属于任务所在组织，那么就不打开
				if (taskRecord == null) {
					return null;
				}
				if(userHasPermOrgs.hasAllOrgPerm()) {
					formShowParameter.setCustomParam(DEFAULT_ORG_ID, dispatchOrgId.toString());
					return dispatchScheme;
				} else {
					if(hasPermOrgs.contains(dispatchOrgId)) {
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, dispatchOrgId.toString());
						return dispatchScheme;
					}
					return null;
				}
			} else {
				// Shared or non-dimension dispatch schemes need only the permission check on the
				// dispatch organization.
				if(userHasPermOrgs.hasAllOrgPerm()) {
					formShowParameter.setCustomParam(DEFAULT_ORG_ID, dispatchOrgId.toString());
					return dispatchScheme;
				} else {
					if(hasPermOrgs.contains(dispatchOrgId)) {
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, dispatchOrgId.toString());
						return dispatchScheme;
					}
					return null;
				}
			}
		}


		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// A dimension parameter means the caller already chose both the organization and the
		// scheme. The value is cast to Long.
		Long orgId = (Long) customParams.get(DIMENSION);
		// 获取上次记录的样式、组织
		DynamicObject initGuideRecordDb = getInitGuideRecord(appNumber, curUserId);
		// The user's saved record for this app supplies the last view style. Without a record the
		// style is empty, so the scheme default applies, and the preferred organization below
		// becomes the login organization.
		String style = initGuideRecordDb != null ? initGuideRecordDb.getString("style") : "";
		formShowParameter.setCustomParam("record_style", style);

		if (orgId != null) {
			// 指定了维度时按传入的方案id获取方案
			Object schemePk = customParams.get(INITIAL_SCHEME);
			DynamicObject reportScheme = BusinessDataServiceHelper.loadSingle(schemePk, dataEntityType);
			boolean useDimension = reportScheme.getBoolean(USEDIMENSION);
			boolean isShare = reportScheme.getBoolean("isalluse");
			// An assigned scheme needs permission on the given organization. A shared or
			// non-dimension scheme takes the organization without any permission check.
			if (useDimension && !isShare) {
				// 如果存在于有权限组织内
				if(userHasPermOrgs.hasAllOrgPerm()) {
					formShowParameter.setCustomParam(DEFAULT_ORG_ID, orgId.toString());
					return reportScheme;
				} else {
					if(hasPermOrgs.contains(orgId)) {
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, orgId.toString());
						return reportScheme;
					}
					return null;
				}
			} else {
				formShowParameter.setCustomParam(DEFAULT_ORG_ID, orgId.toString());
				return reportScheme;
			}
		}

		QFilter enableFilter = new QFilter("enable", QCP.equals, true);
		String schemeNumber = (String) formShowParameter.getCustomParam("schemenumber");
		// Without a schemenumber parameter, every enabled scheme of the app is a candidate. With
		// one, only the enabled scheme with that number is a candidate. Only the listed fields are
		// loaded.
		QFilter filter = StringUtils.isBlank(schemeNumber) ? enableFilter.and(new QFilter("bizapp.number", QCP.equals, appNumber)):
				enableFilter.and(new QFilter("number", QCP.equals, schemeNumber));
		DynamicObject[] schemes = BusinessDataServiceHelper.load(IMIC_INITIAL_SCHEME,
				"id,number,name,usedimension,dimensiontype,orgviewtype,mulorgviewtype,isalluse"
				, new QFilter[]{filter}, null, -1);

		// 同一应用下不允许存在两个及以上的全员可用方案
		long isShareCount = Arrays.stream(schemes)
				.filter(scheme1 -> scheme1.getBoolean("isalluse"))
				.count();
		// More than one shared scheme among the candidates yields no scheme, and preOpenForm then
		// cancels the open.
		if (isShareCount > 1) {
			return null;
		}


		if (schemes.length > 0) {
			long loginOrgId = RequestContext.get().getOrgId();
			long defaultOrg;
			// The organization saved in the user's record takes precedence over the login
			// organization as the preferred default.
			if (initGuideRecordDb != null) {
				defaultOrg = initGuideRecordDb.getLong(ORG);
			} else {
				defaultOrg = loginOrgId;
			}
			// 属于组织分配的方案
			List<DynamicObject> allotSchemes = new ArrayList<>(8);
			// 有权限的组织id
			List<Long> hasOrgPermList = getHasOrgPermIds(userHasPermOrgs);
			// 获取组织视图映射
			Map<Long, List<String>> orgViewTypeMap = getViewTypeNumberList(schemes);
			// Candidates are checked in load order. The first scheme that is non-dimension,
			// shared, or of a non-organization dimension ends the search. Only
			// organization-dimension assigned schemes are gathered for the assignment lookup
			// below.
			for (DynamicObject scheme : schemes) {
				boolean useDimension = scheme.getBoolean(USEDIMENSION);
				boolean isShare = scheme.getBoolean("isalluse");
				if (!useDimension) {
					// If the user lacks permission on the preferred organization, the first
					// permitted organization becomes the default. With all-org permission the
					// preferred organization is kept.
					if (!userHasPermOrgs.hasAllOrgPerm() && !hasPermOrgs.contains(defaultOrg)) {
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, String.valueOf(hasPermOrgs.get(0)));
					} else {
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, String.valueOf(defaultOrg));
					}
					return scheme;
				}

				// A shared scheme limits the organization to permitted ones inside the scheme's
				// organization views. Example: preferred 100 with view organizations [200, 300]
				// gives 200; an empty list returns null.
				if (isShare) {
					// 全员可用时取组织视图内有权限的组织
					List<Long> viewOrgList = getOrgIdsByOrgViewNumbers(hasOrgPermList, orgViewTypeMap.get(scheme.getLong("id")), null, false);
					if (viewOrgList.contains(defaultOrg)) {
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, String.valueOf(defaultOrg));
						return scheme;
					} else if (!viewOrgList.isEmpty()) {
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, String.valueOf(viewOrgList.get(0)));
						return scheme;
					} else {
						return null;
					}
				}

				DynamicObject dimensionType = scheme.getDynamicObject("dimensiontype");
				String typeNumber = dimensionType.getString(NUMBER);
				// A scheme whose dimension type is not the organization entity is returned without
				// setting any default organization.
				if (!BOS_ORG.equals(typeNumber)) {
					return scheme;
				}
				allotSchemes.add(scheme);
			}

			if (!allotSchemes.isEmpty()) {
				// 组织维度，有权限分配过的方案
				List<Object> allotSchemeIds = allotSchemes.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
				Long schemeId = null;

				QFilter allotSchemeFilter = new QFilter(INITIAL_SCHEME, QCP.in, allotSchemeIds);
				QFilter defaultOrgFilter = new QFilter(ORG, QCP.equals, defaultOrg);
				// First looks for an assignment record that links any gathered scheme to the
				// preferred organization. It is used only if the user may also see that
				// organization.
				DynamicObject loginOrgAllot = BusinessDataServiceHelper.loadSingle(IMIC_ASSIGNRECORD, INITIAL_SCHEME, new QFilter[]{allotSchemeFilter, defaultOrgFilter});
				// 如果默认组织分配过，且有所有组织或默认组织的权限
				if (loginOrgAllot != null && (userHasPermOrgs.hasAllOrgPerm() || hasPermOrgs.contains(defaultOrg))) {
					formShowParameter.setCustomParam(DEFAULT_ORG_ID, String.valueOf(defaultOrg));
					schemeId = loginOrgAllot.getLong("initialscheme_id");
				}

				// Otherwise the first assignment record among the permitted organizations (all
				// organizations with all-org permission) decides both the scheme and the default
				// organization.
				if (schemeId == null) {
					QFilter allOrgFilter = null;
					if(userHasPermOrgs.hasAllOrgPerm()) {
						allOrgFilter = allotSchemeFilter;
					} else {
						allOrgFilter = allotSchemeFilter.and(new QFilter(ORG, QCP.in, hasPermOrgs));
					}
					DynamicObject otherOrgAllot = QueryServiceHelper.queryOne(IMIC_ASSIGNRECORD, "initialscheme.id, org.id", allOrgFilter.toArray());
					if (otherOrgAllot != null) {
						schemeId = otherOrgAllot.getLong("initialscheme.id");
						String defaultOrgId = otherOrgAllot.getString("org.id");
						formShowParameter.setCustomParam(DEFAULT_ORG_ID, defaultOrgId);
					}
				}
				// Maps the chosen scheme id back to its loaded object. If no assignment record was
				// found, schemeId stays null and the method returns null.
				for (DynamicObject scheme : allotSchemes) {
					if (schemeId != null && schemeId.equals(scheme.getPkValue())) {
						return scheme;
					}
				}
			}
		}


		return null;
	}

	/**
	 * 获取用户保存的记录
	 */
	private DynamicObject getInitGuideRecord(String appNumber, long curUserId) {
		// There is one record per app number and user, written by pageRelease. It is read through
		// the cache.
		QFilter appNumberFilter = new QFilter("bizappnumber", QCP.equals, appNumber);
		QFilter userFilter = new QFilter("user", QCP.equals, curUserId);
		return BusinessDataServiceHelper.loadSingleFromCache("imic_initguide_record", new QFilter[]{appNumberFilter, userFilter});
	}

	/**
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 列表超链接
		EntryGrid entryGrid = (EntryGrid) getView().getControl(INIT_SUB_ITEMS_ENTRY);
		// The list and card grids share the same hyperlink and row-click handlers. hyperLinkClick
		// and entryRowClick tell them apart by field name or grid key.
		entryGrid.addHyperClickListener(this);
		// 点击复选框
		entryGrid.addRowClickListener(this);

		// 卡片超链接
		EntryGrid cardEntryGrid = (EntryGrid) getView().getControl(INITITEMENTRY_CARD);
		cardEntryGrid.addHyperClickListener(this);
		// 点击复选框
		cardEntryGrid.addRowClickListener(this);

		// 基础资料字段select事件
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl("org");
		basedataEdit.addBeforeF7SelectListener(this);

		// 步骤条标题点击事件
		Wizard wizard = (Wizard) this.getControl(WIZARDAP);
		wizard.addWizardStepsListener(this);

		// 列表卡片页签切换
		Vector cardWhite = (Vector) this.getControl("card_white");
		// Clicks on these controls reach click(), which dispatches on the control key. The
		// fill-check-result label is also checked in beforeClick first.
		cardWhite.addClickListener(this);
		Vector listWhite = (Vector) this.getControl("list_white");
		listWhite.addClickListener(this);

		Label urlCardLabel = (Label) this.getControl("url_icon_card");
		urlCardLabel.addClickListener(this);

		// 全选
		Label selectAllLabel = (Label) this.getControl(ALL_SELECT);
		selectAllLabel.addClickListener(this);
		// 取消全选
		Label unSelectLabel = (Label) this.getControl(UN_SELECT);
		unSelectLabel.addClickListener(this);

		// 卡片上选择
		Button selectCard = (Button) this.getControl("select_card");
		selectCard.addClickListener(this);

		// 填写检查结果
		Label fillCheckResult = (Label) this.getControl(LABEL_FILL_CHECK_RESULT);
		fillCheckResult.addClickListener(this);
	}

	/**
	 * 加载数据
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Object initSchemeId = getView().getFormShowParameter().getCustomParam("initSchemeId");
		log.info("向导方案id为：" + initSchemeId);
		// The scheme must be in the model first, because every later builder reloads it through
		// getSchemeForForm using the id stored there.
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("imic_initialscheme", new QFilter[]{new QFilter("id", QCP.equals, initSchemeId)});
		this.getModel().setValue(INITIAL_SCHEME, scheme);
		String recordStyle = (String) getView().getFormShowParameter().getCustomParam("record_style");
		// A style saved by the user overrides the scheme's default style.
		String viewStyle = StringUtils.isBlank(recordStyle) ? scheme.getString("defaultstyle") : recordStyle;
		getPageCache().put(VIEW_STYLE, viewStyle);

		// Snapshot of the scheme's modify time and its assigned organizations. schemeWhetherModify
		// compares the live scheme against it before marking, filling check results, refreshing
		// and changing steps.
		getView().getPageCache().put("schemeFirstModifyTime", String.valueOf(scheme.getDate("modifytime").getTime()));
		getView().getPageCache().put("assignOrgSet", JSON.toJSONString(getAssignOrgSet()));

		String defaultOrgId = (String) getView().getFormShowParameter().getCustomParam(DEFAULT_ORG_ID);
		// The organization is cached before any progress query runs, because those queries add a
		// dimension filter only when this key is set.
		if (defaultOrgId != null) {
			getPageCache().put(DEFAULT_ORG_ID, defaultOrgId);
			getModel().setValue(ORG, Long.parseLong(defaultOrgId));
			log.info("初始化组织id为：" + defaultOrgId);
		}
		// The business app number is used later to resolve the app id for permission checks and to
		// find the saved guide record.
		getPageCache().put(BIZ_APP_NUMBER, scheme.getDynamicObject("bizapp").getString(NUMBER));

		// The caliber must be cached before getNotCompleteIndex and the progress methods run,
		// because they read it to choose between all items and required items.
		setProgressCaliber(scheme.getString(DEFAULTCALIBER));
		// 第一个未完成的步骤
		int rowIndex = getNotCompleteIndex();
		// An index of -1 means every step is complete, and setItemEntryValues then shows the last
		// step.
		setItemEntryValues(rowIndex);
		// 完成进度条
		setEntrySchedule();
		// 设置向导进度条
		setGuideProgress();

		// 初始化列表清单是否有数据
		createComboItems();
	}

	/**
	 * 创建下拉有无数据的值
	 */
	private void createComboItems() {
		// Replaces the hasdata combo items so that each of the three values setHasData writes
		// (HASDATA, NODATA and an empty value) has a caption. Only the first two items carry an
		// icon.
		List<ComboItem> comboItems = new ArrayList<>(16);
		ComboItem comboItem1 = new ComboItem();
		comboItem1.setCaption(new LocaleString(ResManager.loadKDString("有数据", "InitGuideFormPlugin_20", "bos-ext-imsc", new Object[0])));
		comboItem1.setValue(HASDATA);
		comboItem1.setImageKey("/icons/pc/label/gyl_ysj_50_20.png");
		comboItems.add(comboItem1);

		ComboItem comboItem2 = new ComboItem();
		comboItem2.setCaption(new LocaleString(ResManager.loadKDString("无数据", "InitGuideFormPlugin_21", "bos-ext-imsc", new Object[0])));
		comboItem2.setValue(NODATA);
		comboItem2.setImageKey("/icons/pc/label/gyl_wsj_50_20.png");
		comboItems.add(comboItem2);

		ComboItem comboItem3 = new ComboItem();
		comboItem3.setCaption(new LocaleString(ResManager.loadKDString("为空", "InitGuideFormPlugin_22", "bos-ext-imsc", new Object[0])));
		comboItem3.setValue("");
		comboItems.add(comboItem3);


		ComboEdit comboEdit = (ComboEdit) this.getView().getControl(FIELD_HASDATA);
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * 设置全员进度条、必做进度条
	 */
	private void setProgressCaliber(String defaultCaliber) {
		// "全员进度与必做进度"
		if (BOTH_TASK.equals(defaultCaliber)) {
			// BOTH_TASK shows the flexes with the all and required bar pairs and hides the single
			// bar and its label. Other values do the reverse.
			getView().setVisible(Boolean.TRUE, ALL_PROGRESS_FLEX, STEP_PROGRESS_FLEX);
			getView().setVisible(Boolean.FALSE, PROGRESS_BAR, SCHEDULE);

			getView().getPageCache().put(DEFAULTCALIBER, BOTH_TASK);
		} else {
			getView().setVisible(Boolean.FALSE, ALL_PROGRESS_FLEX, STEP_PROGRESS_FLEX);
			getView().setVisible(Boolean.TRUE, PROGRESS_BAR, SCHEDULE);
			if (MUST_TASK.equals(defaultCaliber)) {
				getView().getPageCache().put(DEFAULTCALIBER, MUST_TASK);
			} else {
				getView().getPageCache().put(DEFAULTCALIBER, ALL_TASK);
			}

		}
	}

	/**
	 * 设置向导进度条 set进度条
	 */
	private void setGuideProgress() {
		ProgressBar barAp = (ProgressBar) getView().getControl(PROGRESS_BAR);
		ProgressBar allProgress = (ProgressBar) getView().getControl(ALL_PROGRESS);
		ProgressBar allMustProgress = (ProgressBar) getView().getControl(ALL_MUST_PROGRESS);
		Label allLabel = (Label) this.getControl(ALL_LABEL);
		Label allMustLabel = (Label) this.getControl(ALL_MUST_LABEL);

		// A preview sets every bar and label to 0% without querying progress units.
		Object preView = getView().getFormShowParameter().getCustomParam(PREVIEW);
		if (!Objects.isNull(preView)) {
			barAp.setPercent(0);
			allProgress.setPercent(0);
			allMustProgress.setPercent(0);
			allLabel.setText("0%");
			allMustLabel.setText("0%");
			return;
		}

		// 全部事项id与必做事项id
		Map<String, List<Object>> map = getItemsIdMap();
		// The counts cover the whole scheme, using enabled items only. Required items must be both
		// enabled and marked as required.
		List<Object> allItemsId = map.get(ALL_ITEMS_ID);
		List<Object> mustItemsId = map.get(MUST_ITEMS_ID);

		QFilter allFilter = new QFilter(INITIAL_SCHEME_ENTRY_ID, QCP.in, allItemsId);
		QFilter mustFilter = new QFilter(INITIAL_SCHEME_ENTRY_ID, QCP.in, mustItemsId);

		String defaultOrgId = getView().getPageCache().get(DEFAULT_ORG_ID);
		if (defaultOrgId != null) {
			QFilter tempFilter = new QFilter(DIMENSION, QCP.equals, defaultOrgId);
			// When an organization is cached, the organization filter is added so that only
			// progress units of that dimension count.
			allFilter.and(tempFilter);
			mustFilter.and(tempFilter);
		}
		// 进度单元集合
		int mustFnItemsSize = 0;
		DynamicObjectCollection allFnEntryIds = QueryServiceHelper.query("imic_progressunit", INITIAL_SCHEME_ENTRY_ID,
				allFilter.toArray(), null, -1);

		// 可能出现已完成的必做，但是后来更改必做项，导致已完成必做项大于必做项
		for (DynamicObject fnEntry : allFnEntryIds) {
			// Required completions are counted from the all-items result. A unit counts only if
			// its item is currently both enabled and required, so later changes to the required
			// flags cannot push the count past the total.
			if (mustItemsId.contains(fnEntry.get(INITIAL_SCHEME_ENTRY_ID))) {
				mustFnItemsSize++;
			}
		}

		BigDecimal allItemsNum = new BigDecimal(allItemsId.size());
		BigDecimal fnItemsNum = new BigDecimal(allFnEntryIds.size());
		BigDecimal allMustItemsNum = new BigDecimal(mustItemsId.size());
		BigDecimal fnMustItemsNum = new BigDecimal(mustFnItemsSize);

		// The ratio is rounded half-up to two decimals and then scaled. Example: 3 of 7 done gives
		// 0.43, so 43%; 2 of 3 gives 0.67, so 67%. An empty allItemsId list makes the division
		// throw ArithmeticException.
		int allPercent = fnItemsNum.divide(allItemsNum, 2, RoundingMode.HALF_UP)
				.multiply(BigDecimal.valueOf(100)).intValue();

		// 没有必做项时
		int mustPercent;
		if (!allMustItemsNum.equals(BigDecimal.ZERO)) {
			mustPercent = fnMustItemsNum.divide(allMustItemsNum, 2, RoundingMode.HALF_UP)
					.multiply(BigDecimal.valueOf(100)).intValue();
		} else {
			// With no required items, the required bar shows 100%.
			mustPercent = 100;
		}

		// "必做口径"
		String defaultCaliber = getView().getPageCache().get(DEFAULTCALIBER);
		// The single bar follows the cached caliber. The paired bars and their labels always show
		// both figures.
		if (MUST_TASK.equals(defaultCaliber)) {
			barAp.setPercent(mustPercent);
		} else {
			barAp.setPercent(allPercent);
		}

		allProgress.setPercent(allPercent);
		allMustProgress.setPercent(mustPercent);
		allLabel.setText(allPercent + "%");
		allMustLabel.setText(mustPercent + "%");
 	}

	/**
	 * Collects the entry ids of enabled items across all steps of a freshly loaded scheme, and
	 * separately the ids that are both enabled and required. Steps are not removed here, but
	 * disabled items are filtered out either way.
	 */
	private Map<String, List<Object>> getItemsIdMap() {
		DynamicObject scheme = getSchemeForForm();
		DynamicObjectCollection itemGroups = scheme.getDynamicObjectCollection(ITEM_GROUP);
		Map<String, List<Object>> map = new HashMap<>(2);
		List<Object> allItemsId = new ArrayList<>(8);
		List<Object> mustItemsId = new ArrayList<>(8);
		for (DynamicObject itemGroup : itemGroups) {
			DynamicObjectCollection schemeItems = itemGroup.getDynamicObjectCollection(INITENTRY_ITEMS);
			for (DynamicObject item : schemeItems) {
				if (Boolean.TRUE.equals(item.getBoolean(INIT_CONFIG_MUST_SET)) && Boolean.TRUE.equals(item.getBoolean(ITEM_ENABLED))) {
					mustItemsId.add(item.get("id"));
				}
			}
			allItemsId.addAll(schemeItems.stream().filter(y -> y.getBoolean(ITEM_ENABLED)).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
		}

		map.put(ALL_ITEMS_ID, allItemsId);
		map.put(MUST_ITEMS_ID, mustItemsId);
		return map;
	}

	/**
	 * 设置步骤条
	 */
	private void setWizardStepValue() {
		Wizard wizardAp = (Wizard) this.getControl(WIZARDAP);

		// 设置panel样式
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// Sets the wizard's visual style through the client proxy before the steps are sent.
		proxy.setFieldProperty(WIZARDAP, "visualStyle", 1);

		// 获取当前方案下的事项以及事项个数
		DynamicObject scheme = getSchemeForForm();

		// 剔除事项全部禁用的步骤
		DynamicObjectCollection itemGroupCard = scheme.getDynamicObjectCollection(ITEM_GROUP);
		// Removes, from this loaded scheme, the steps whose items are all disabled. The per-step
		// lists built below and the step indexes then match the steps the user sees.
		removeDisEnableItemGroup(itemGroupCard);

		// 获取全员任务和必做任务id
		Map<String, List<Object>> map = getItemsIdMap();
		List<Object> itemsId;
		String defaultCaliber = getView().getPageCache().get(DEFAULTCALIBER);

		List<List<Object>> itemEntryIdsList;
		// The caliber decides which items count: items that are required and enabled under
		// MUST_TASK, and items that are enabled under any other value.
		if (MUST_TASK.equals(defaultCaliber)) {
			itemsId = map.get(MUST_ITEMS_ID);
			// 必做事项分组
			itemEntryIdsList = buildItemEntryIdsList(scheme, true);
		} else {
			itemsId = map.get(ALL_ITEMS_ID);
			itemEntryIdsList = buildItemEntryIdsList(scheme, false);
		}

		// 获取所有任务
		QFilter qFilters = new QFilter("id", QCP.is_notnull, " ");

		// 根据组织id
		String defaultOrgId = getView().getPageCache().get(DEFAULT_ORG_ID);
		// The optional organization filter and the item filter are chained onto a base filter on
		// id.
		if (defaultOrgId != null) {
			qFilters.and(new QFilter(DIMENSION, QCP.equals, defaultOrgId));
		}
		qFilters.and(new QFilter(INITIAL_SCHEME_ENTRY_ID, QCP.in, itemsId));

		DynamicObjectCollection allRecords = QueryServiceHelper.query(IMIC_PROGRESSUNIT, "id, initialschemeentryid",
				qFilters.toArray());

		// 事项组{ 索引：已经完成的个数, ... }
		Map<Integer, Integer> countMap = getItemGroupCompItemsMap(itemEntryIdsList, allRecords);

		List<StepsOption> stepsOptionList = new ArrayList<>(10);
		Object preView = getView().getFormShowParameter().getCustomParam(PREVIEW);

		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String parentFormId = getView().getFormShowParameter().getParentFormId();
		// When opened from My Task with a stepid, that step becomes the current one, but only
		// while no step index is cached yet.
		boolean fromMyTask = IMIC_MYTASK.equals(parentFormId) && customParams.containsKey("stepid");
		Long stepId = fromMyTask ? (Long) getView().getFormShowParameter().getCustomParam("stepid") : 0L;

		// 从我的任务打开时对应的步骤索引
		int taskDispatchRowIndex = 0;
		Map<Integer, String> statusMapping = new HashMap<>(8);
		int tempIndex = 0;
		int currentIndex = -1;
		// Each step gets a status: finish when all counted items are done, wait when none are,
		// process otherwise. A step with no counted items, such as no required items under
		// MUST_TASK, compares 0 with 0 and shows finish. The first wait or process step becomes
		// the current index.
		for (DynamicObject oneStep : itemGroupCard) {
			StepsOption stepsOption = new StepsOption();
			long oneStepId = oneStep.getLong("id");
			if (oneStepId == stepId) {
				taskDispatchRowIndex = tempIndex;
			}
			String stepName = oneStep.getLocaleString("stepname").getLocaleValue();
			stepsOption.setTitle(new LocaleString(stepName));
			// A preview sends titles only and skips the status and tempIndex update.
			if(!Objects.isNull(preView)){
				stepsOptionList.add(stepsOption);
				continue;
			}

			List<Object> itemsList = itemEntryIdsList.get(tempIndex);
			Integer completeCount = countMap.get(tempIndex);
			String stepStatus;
			if(completeCount == itemsList.size()) {
				stepStatus = "finish";
			} else if(completeCount == 0) {
				stepStatus = "wait";
				currentIndex = currentIndex == -1 ? tempIndex : currentIndex;
			} else {
				stepStatus = "process";
				currentIndex = currentIndex == -1 ? tempIndex : currentIndex;
			}
			stepsOption.setStatus(stepStatus);
			statusMapping.put(tempIndex, stepStatus);
			tempIndex++;
			stepsOptionList.add(stepsOption);
		}

		// 将步骤选项推送到前端
		sendRequestToView(stepsOptionList);

		Map<String, Object> currentStepMap = new HashMap<>(2);
		// 全部完成，选中最后一步
		currentIndex = currentIndex == -1 ? stepsOptionList.size() - 1 : currentIndex;
		// 预览时选中第一步
		if(!Objects.isNull(preView)){
			currentIndex = 0;
		}

		// An index cached by an earlier call overrides the computed one and is clamped to the last
		// step when steps have shrunk. Example: a cached 5 with 4 steps gives 3.
		String stepCurrentIndex = getView().getPageCache().get("stepCurrentIndex");
		if(stepCurrentIndex != null) {
			// 可能stepOptions有所变动
			if (Integer.parseInt(stepCurrentIndex) >= stepsOptionList.size()) {
				currentIndex = stepsOptionList.size() - 1;
			} else {
				currentIndex = Integer.parseInt(stepCurrentIndex);
			}
		}

		// The My Task step applies only on the first build, before any index is cached.
		if(stepCurrentIndex == null && fromMyTask) {
			currentIndex = taskDispatchRowIndex;
		}
		// Caches the chosen index. refresh, orgUpdateAction and openInitItemForm read it back as
		// the current step.
		getView().getPageCache().put("stepCurrentIndex", String.valueOf(currentIndex));
		currentStepMap.put("currentStep", currentIndex);
		// currentIndex is still -1 here only when there are no steps at all.
		if (currentIndex == -1) {
			currentStepMap.put(CURRENT_STATUS, "finish");
		} else {
			currentStepMap.put(CURRENT_STATUS, statusMapping.get(currentIndex));
		}

		wizardAp.setWizardCurrentStep(currentStepMap);
	}

	/**
	 * 按步骤构建启用事项的id集合
	 *
	 * @param scheme  初始化方案
	 * @param isMustSet  是否只取必做事项
	 * @return {@link List}<{@link List}<{@link Object}>>
	 */
	private List<List<Object>> buildItemEntryIdsList(DynamicObject scheme, boolean isMustSet) {
		// Returns one list per step, in the scheme's current step order. Callers remove disabled
		// steps from the same scheme object first, so list index i equals step index i.
		List<List<Object>> itemEntryIdsList = new ArrayList<>(10);
		DynamicObjectCollection itemGroupCard = scheme.getDynamicObjectCollection(ITEM_GROUP);
		for (DynamicObject itemGroup : itemGroupCard) {
			DynamicObjectCollection schemeItems = itemGroup.getDynamicObjectCollection(INITENTRY_ITEMS);

			List<Object> itemEntryIds = new ArrayList<>(2);
			if (isMustSet) {
				itemEntryIds = schemeItems.stream().filter(item -> item.getBoolean(INIT_CONFIG_MUST_SET)).filter(l -> l.getBoolean(ITEM_ENABLED)).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			} else {
				itemEntryIds = schemeItems.stream().filter(l -> l.getBoolean(ITEM_ENABLED)).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			}

			itemEntryIdsList.add(itemEntryIds);
		}
		return itemEntryIdsList;
	}

	/**
	 * 删除事项全部禁用的步骤
	 *
	 * @param itemGroupCard  步骤集合
	 */
	private void removeDisEnableItemGroup(DynamicObjectCollection itemGroupCard) {
		List<DynamicObject> deleteStep = new ArrayList<>(10);
		for (DynamicObject oneStep : itemGroupCard) {
			DynamicObjectCollection itemsEntry = oneStep.getDynamicObjectCollection(INITENTRY_ITEMS);
			int temp = 0;
			for (DynamicObject row : itemsEntry) {
				boolean itemIsEnable = row.getBoolean(ITEM_ENABLED);
				if (!itemIsEnable) {
					temp++;
				}
			}

			// A step is dropped when its disabled count reaches its item count, so a step with no
			// items at all (0 >= 0) is dropped too. The collection passed in is changed in place.
			if (temp >= itemsEntry.size()) {
				deleteStep.add(oneStep);
			}
		}
		itemGroupCard.removeAll(deleteStep);
	}

	/**
	 * 获取项目组已完成项映射
	 *
	 * @param itemEntryIdsList  项目信息列表
	 * @param allRecords        任务集合
	 * @return {@link Map}<{@link Integer}, {@link Integer}>
	 */
	private Map<Integer, Integer> getItemGroupCompItemsMap(List<List<Object>> itemEntryIdsList, DynamicObjectCollection allRecords) {
		// Key i is the step index and the value is how many progress units point at that step's
		// items. Example: step lists [[1,2],[3]] with units for 2 and 3 give {0=1, 1=1}.
		Map<Integer, Integer> countMap = new HashMap<>(2);
		for (int i = 0; i < itemEntryIdsList.size(); i++) {
			List<Object> oneStepIdList = itemEntryIdsList.get(i);

			int count = 0;
			for (DynamicObject allRecord : allRecords) {
				Long entryId = allRecord.getLong(INITIAL_SCHEME_ENTRY_ID);
				if (oneStepIdList.contains(entryId)) {
					count++;
				}
			}
			countMap.put(i, count);
		}
		return countMap;
	}

	private void sendRequestToView(List<StepsOption> stepsOptionList) {
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// Sends each step to the wizard's client method as a map holding the title and, when set,
		// the status.
		proxy.invokeControlMethod(WIZARDAP, "setWizardStepsOptions", new Object[]{stepsOptionList.stream().map(stepsOption -> {
            Map<String, Object> map = new HashMap<>(2);
            map.put("title", stepsOption.getTitle());
            if(stepsOption.getStatus()!=null){
                map.put("status", stepsOption.getStatus());
            }
            return map;
        }).collect(Collectors.toList())});
	}

	/**
	 * 设置列表，卡片实体值
	 *
	 * @param rowIndex  行索引
	 */
	private void setItemEntryValues(int rowIndex) {
		DynamicObject scheme = getSchemeForForm();

		// 获取组织以及初始化任务的责任人以及检查人
		Map<Long, DynamicObject> recordMap = getTaskDispatchRecord(scheme);
		log.info("InitGuideFormPlugin 有任务下达记录的任务项条数为{}", recordMap.size());
		// 获取检查结果
		Map<Long, String> checkResultMap = getCheckResultMap(scheme);
		log.info("InitGuideFormPlugin 有任务检查记录的任务项条数为{}", checkResultMap.size());

		// 方案内所有项目信息
		DynamicObjectCollection itemGroup = scheme.getDynamicObjectCollection(ITEM_GROUP);

		// 剔除事项全部禁用的步骤
		removeDisEnableItemGroup(itemGroup);

		// An index of -1, or one past the end, selects the last remaining step. Example: 4 steps
		// with rowIndex -1 give index 3. At least one step must survive the removal above for get
		// to succeed.
		int index = rowIndex != -1 && rowIndex < itemGroup.size() ? rowIndex : itemGroup.size() - 1;
		DynamicObject selectWizard = itemGroup.get(index);
		DynamicObjectCollection schemeItems = selectWizard.getDynamicObjectCollection(INITENTRY_ITEMS);

		// 删除被禁用的项
		List<DynamicObject> deleteItems = new ArrayList<>(10);
		for (DynamicObject schemeItem : schemeItems) {
			boolean itemEnabled = schemeItem.getBoolean(ITEM_ENABLED);
			if (!itemEnabled) {
				deleteItems.add(schemeItem);
			}
		}
		// Disabled items are removed from this step's collection. The list rows, card rows, data
		// checks and completion lookup below then all use the same enabled items in the same
		// order.
		schemeItems.removeAll(deleteItems);

		// delete实体
		getModel().deleteEntryData(INIT_SUB_ITEMS_ENTRY);
		getModel().deleteEntryData(INITITEMENTRY_CARD);
		// 列表赋值
		setListEntryValue(schemeItems, recordMap, checkResultMap);
		// 卡片赋值
		setCardEntryValue(schemeItems);
		// 数据线索赋值
		setHasData(schemeItems);

		Object isPreView = getView().getFormShowParameter().getCustomParam(PREVIEW);
		CardEntry cardEntry = (CardEntry) getView().getControl(INITITEMENTRY_CARD);
		// A preview shows every row as not complete and clears completion user and time, without
		// querying progress units.
		if(!Objects.isNull(isPreView)){
			for (int i = 0; i< schemeItems.size(); i++) {
				getModel().setValue(COMPLETE_STATUS, NOT_COMPLETE, i);

				cardEntry.setChildVisible(false, i, new String[]{"finish_card"});
				cardEntry.setChildVisible(true, i, new String[]{"unfinish_card"});
				getModel().setValue(COMPLETEDUSER, null, i);
				getModel().setValue(COMPLETEDTIME, null, i);
			}
		}else {
			// 项目单元，完成的话，就是标记过的
			List<Object> itemEntryIds = new ArrayList<>(10);
			schemeItems.forEach(l -> itemEntryIds.add(l.getPkValue()));

			// 初始化任务
			QFilter qFilter = new QFilter(INITIAL_SCHEME_ENTRY_ID, QCP.in, itemEntryIds);
			// 组织id
			String defaultOrgId = getView().getPageCache().get(DEFAULT_ORG_ID);
			if (defaultOrgId != null) {
				qFilter.and(new QFilter(DIMENSION, QCP.equals, defaultOrgId));
			}

			// 已完成的进度单元
			DynamicObject[] existUnit = BusinessDataServiceHelper.load(IMIC_PROGRESSUNIT,
					"completeduser,completedtime,initialschemeentryid", qFilter.toArray());
			Map<Object, DynamicObject> entryIdDyMap = new HashMap<>(8);
			// Units are keyed by the entry id of their scheme item. If a second unit exists for
			// the same item, it replaces the first in the map.
			Arrays.stream(existUnit).forEach(l -> {
				DynamicObject object = entryIdDyMap.put(l.getLong("initialschemeentryid_id"), l);
			});

			// 行状态设置
			AbstractGrid grid = (AbstractGrid) this.getView().getControl(INIT_SUB_ITEMS_ENTRY);
			List<CellStyle> cellStyleList = new ArrayList<>(10);
			for (int i = 0; i< schemeItems.size(); i++) {
				DynamicObject schemeItem = schemeItems.get(i);
				// 不为NULL这个项完成了
				DynamicObject progressUnit = entryIdDyMap.get(schemeItem.getPkValue());
				if (progressUnit != null) {
					getModel().setValue(COMPLETE_STATUS, COMPLETE, i);

					cardEntry.setChildVisible(false, i, new String[]{"unfinish_card"});
					cardEntry.setChildVisible(true, i, new String[]{"finish_card"});
					getModel().setValue(COMPLETEDUSER, progressUnit.get(COMPLETEDUSER), i);
					getModel().setValue(COMPLETEDTIME, progressUnit.get(COMPLETEDTIME), i);
				} else {
					cardEntry.setChildVisible(false, i, new String[]{"finish_card"});
					cardEntry.setChildVisible(true, i, new String[]{"unfinish_card"});
				}

				// Each row gets one style, green when completed. The grid receives the whole list
				// in one call.
				cellStyleList.add(setCellColor(COMPLETE_STATUS, i, progressUnit != null));
			}

			grid.setCellStyle(cellStyleList);
		}
	}

	/**
	 * 获取任务下达记录
	 *
	 * @param scheme    方案
	 * @return {@link Map}<{@link Long}, {@link DynamicObject}>
	 */
	private Map<Long, DynamicObject> getTaskDispatchRecord(DynamicObject scheme) {
		long schemeId = scheme.getLong("id");
		boolean useDimension = scheme.getBoolean(USEDIMENSION);
		QFilter filter = new QFilter("initscheme.id", QCP.equals, schemeId);
		// For dimension schemes, the records are limited to the organization in the model. With no
		// organization the map is empty and no assignees are shown.
		if (useDimension) {
			DynamicObject org = (DynamicObject) getModel().getValue(ORG);
			if (org == null) {
				log.info("InitGuideFormPlugin： 组织为空，查不到责任人");
				return Collections.emptyMap();
			}
			filter.and("dispatchorg.fbasedataid.id", QCP.equals, org.getLong("id"));
		}
		String selectRecordFields = String.join(",", CHARGEUSER, CHECKUSER, INITTASK);

		DynamicObject[] records = BusinessDataServiceHelper.load(IMIC_TASKDISPATCHRECORD, selectRecordFields, filter.toArray());
		// The map is keyed by the referenced task id, which setListEntryValue looks up with the
		// scheme item's entry id. Two records for the same task make toMap throw
		// IllegalStateException.
		Map<Long, DynamicObject> recordMap = Arrays.stream(records)
				.collect(Collectors.toMap(record -> record.getDynamicObject(INITTASK).getLong("id"),
						record -> record));
		return recordMap;
	}

	/**
	 * 获取检查结果映射
	 *
	 * @param scheme  方案
	 * @return {@link Map}<{@link Long}, {@link String}>
	 */
	private Map<Long, String> getCheckResultMap(DynamicObject scheme) {
		long schemeId = scheme.getLong("id");
		boolean useDimension = scheme.getBoolean(USEDIMENSION);
		QFilter filter = new QFilter("initscheme.id", QCP.equals, schemeId);
		if (useDimension) {
			DynamicObject org = (DynamicObject) getModel().getValue(ORG);
			if (org == null) {
				return Collections.emptyMap();
			}
			// For dimension schemes, only check results of the organization in the model are read.
			// An empty organization gives an empty map.
			filter.and("dispatchorg.id", QCP.equals, org.getLong("id"));
		}
		String selectRecordFields = String.join(",", INITTASK, CHECKRESULT, INITSCHEME);

		DynamicObject[] records = BusinessDataServiceHelper.load(IMIC_CHECKRESULTRECORD, selectRecordFields, filter.toArray());
		// Maps each task id to its check result text. Duplicate task ids make toMap throw
		// IllegalStateException.
		Map<Long, String> checkResultMap = Arrays.stream(records).collect(Collectors.toMap(record -> record.getDynamicObject(INITTASK).getLong("id"),
				record -> record.getString(CHECKRESULT)));

		return checkResultMap;
	}

	/**
	 * 设置卡片分录值
	 *
	 * @param schemeItems  方案项
	 */
	private void setCardEntryValue(DynamicObjectCollection schemeItems) {
		// Creates one card row per item and fills it from the item at the same index. The entry
		// was just cleared, so the returned row indexes run from 0 upward.
		int[] subEntryRows = this.getModel().batchCreateNewEntryRow(INITITEMENTRY_CARD, schemeItems.size());

		for (int subEntryRow : subEntryRows) {
			DynamicObject schemeItem = schemeItems.get(subEntryRow);
			// 事项名称
			getModel().setValue("itemname_card", schemeItem.getLocaleString("itemname"), subEntryRow);
			// 引用功能
			DynamicObject item = schemeItem.getDynamicObject("inititem");
			setEntryItemCaptionValue(schemeItem, subEntryRow, item, "inititems_card");
			// 是否必做
			getModel().setValue("mustset_card", schemeItem.get(INIT_CONFIG_MUST_SET), subEntryRow);

			getModel().setValue("description_card", schemeItem.getLocaleString("initconfigdescription"), subEntryRow);

			CardEntry cardEntry = (CardEntry) getView().getControl(INITITEMENTRY_CARD);
			// Every card starts unselected: the select marker is hidden and the unselect marker is
			// shown. setCardEntrySelectRows later flips them.
			cardEntry.setChildVisible(false, subEntryRow, new String[]{"select_card"});
			cardEntry.setChildVisible(true, subEntryRow, new String[]{"unselect_card"});

			// 配置链接
			String entryUrl = schemeItem.getString("initconfigurl");
			// The link icon appears only for items that have a config URL.
			cardEntry.setChildVisible(StringUtils.isNotBlank(entryUrl), subEntryRow, new String[]{"url_icon_card"});
		}
	}

	/**
	 * 设置列表分录值
	 *
	 * @param schemeItems   方案项
	 * @param recordMap     任务下达记录
	 * @param checkResultMap   检查结果映射
	 */
	private void setListEntryValue(DynamicObjectCollection schemeItems, Map<Long, DynamicObject> recordMap, Map<Long, String> checkResultMap) {
		int[] subEntryRows = this.getModel().batchCreateNewEntryRow(INIT_SUB_ITEMS_ENTRY, schemeItems.size());

		for (int subEntryRow : subEntryRows) {
			// itementryid holds the scheme item's entry id. Marking, batch marking and check
			// results read it back per row.
			DynamicObject schemeItem = schemeItems.get(subEntryRow);
			// 列表，卡片需要处理的id
			long itemId = schemeItem.getLong("id");
			// 初始化方案项配置Id
			getModel().setValue("itementryid", itemId, subEntryRow);
			// 方案项名称
			getModel().setValue("itemname", schemeItem.getLocaleString("itemname"), subEntryRow);
			// 引用的初始化资料
			DynamicObject item = schemeItem.getDynamicObject(INIT_ITEMS);
			if (item != null) {
				getModel().setValue("inititem_id", item.get("id"), subEntryRow);
			}
			// The reference is set even when it is null, which clears the field. inititem_id is
			// set only when an item exists.
			getModel().setValue(INIT_ITEMS, item, subEntryRow);

			// 参数
			String pageParam = schemeItem.getString("pageparam");
			getModel().setValue("pageparam", pageParam, subEntryRow);

			// 引用功能
			setEntryItemCaptionValue(schemeItem, subEntryRow, item, "inititemname");
			// 是否必做
			getModel().setValue(MUST_SET, schemeItem.get(INIT_CONFIG_MUST_SET), subEntryRow);

			getModel().setValue("initconfigdescription", schemeItem.getLocaleString("initconfigdescription"), subEntryRow);

			// 配置链接
			String entryUrl = schemeItem.getString("initconfigurl");
			// actualurl stays empty when there is no URL, and hideConfigUrlAp uses that to hide
			// the row's configurl operation.
			if (StringUtils.isNotBlank(entryUrl)) {
				getModel().setValue("actualurl", entryUrl, subEntryRow);
			}

			// 设置字段有关初始化任务的记录
			if (recordMap != null && recordMap.containsKey(itemId)) {
				// The charge user and check users are copied from the dispatch record of this item
				// when one exists. beforeClick later requires both on each row.
				DynamicObject record = recordMap.get(itemId);
				DynamicObject chargeUser = record.getDynamicObject(CHARGEUSER);
				DynamicObjectCollection checkuser = record.getDynamicObjectCollection(CHECKUSER);

				getModel().setValue(CHARGEUSER, chargeUser, subEntryRow);
				getModel().setValue(CHECKUSER, checkuser, subEntryRow);
			}

			// 设置检查结果
			if (checkResultMap != null && checkResultMap.containsKey(itemId)) {
				String checkResult = checkResultMap.get(itemId);
				getModel().setValue(CHECKRESULT, checkResult, subEntryRow);
			}
		}
	}

	/**
	 * Shows the referenced item's name, replaced by the scheme item's own caption when that
	 * caption is not blank. Nothing is written when no item is referenced.
	 */
	private void setEntryItemCaptionValue(DynamicObject schemeItem, int subEntryRow, DynamicObject item, String fieldName) {
		if (item != null) {
			String itemName = item.getLocaleString(NAME).getLocaleValue();
			OrmLocaleValue initItemCaption = (OrmLocaleValue) schemeItem.get("inititemcaption");
			if (initItemCaption != null && StringUtils.isNotBlank(initItemCaption.getLocaleValue())) {
				itemName = initItemCaption.getLocaleValue();
			}
			getModel().setValue(fieldName, itemName, subEntryRow);
		}
	}

	/**
	 * 获取第一个未完成步骤的索引
	 *
	 * @return int
	 */
	private int getNotCompleteIndex() {
		Object preView = getView().getFormShowParameter().getCustomParam(PREVIEW);
		// parentFormId
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String parentFormId = getView().getFormShowParameter().getParentFormId();
		boolean fromMyTask = IMIC_MYTASK.equals(parentFormId) && customParams.containsKey("stepid");
		Long stepId = fromMyTask ? (Long) getView().getFormShowParameter().getCustomParam("stepid") : 0L;

		DynamicObject scheme = getSchemeForForm();
		DynamicObjectCollection itemGroups = scheme.getDynamicObjectCollection(ITEM_GROUP);
		// Preview picks the first step with an enabled item. My Tasks picks the step whose id
		// matches stepid. Both search after disabled steps are removed.
		removeDisEnableItemGroup(itemGroups);
		// If neither the My Task step nor a previewed enabled step is found, execution falls
		// through to the completion search below.
		if (!Objects.isNull(preView) || fromMyTask) {
			for (int i = 0; i < itemGroups.size(); i++) {
				DynamicObject itemGroup = itemGroups.get(i);
				long groupId = itemGroup.getLong("id");
				if (fromMyTask) {
					if (groupId == stepId) {
						return i;
					}
				} else {
					// 预览时取第一个有启用事项的步骤
					DynamicObjectCollection itemsRows = itemGroup.getDynamicObjectCollection(INITENTRY_ITEMS);
					for (DynamicObject itemsRow : itemsRows) {
						boolean itemEnabled = itemsRow.getBoolean(ITEM_ENABLED);
						if (itemEnabled) {
							return i;
						}
					}
				}
			}
		}

		// Uses the same caliber choice and dimension filter as setWizardStepValue, so both agree
		// on which step is incomplete.
		Map<String, List<Object>> map = getItemsIdMap();
		String defaultCaliber = getView().getPageCache().get(DEFAULTCALIBER);

		List<Object> itemsId;
		List<List<Object>> itemEntryIdsList;
		if (MUST_TASK.equals(defaultCaliber)) {
			itemsId = map.get(MUST_ITEMS_ID);
			itemEntryIdsList = buildItemEntryIdsList(scheme, true);
		} else {
			itemsId = map.get(ALL_ITEMS_ID);
			itemEntryIdsList = buildItemEntryIdsList(scheme, false);
		}

		// 获取所有任务
		QFilter qFilters = new QFilter("id", QCP.is_notnull, " ");

		// 根据组织id
		String defaultOrgId = getView().getPageCache().get(DEFAULT_ORG_ID);
		if (defaultOrgId != null) {
			qFilters.and(new QFilter(DIMENSION, QCP.equals, defaultOrgId));
		}
		qFilters.and(new QFilter(INITIAL_SCHEME_ENTRY_ID, QCP.in, itemsId));

		DynamicObjectCollection allRecords = QueryServiceHelper.query(IMIC_PROGRESSUNIT, "id, initialschemeentryid",
				qFilters.toArray());

		Map<Integer, Integer> countMap = getItemGroupCompItemsMap(itemEntryIdsList, allRecords);
		// Returns the first key, in the map's iteration order, whose completed count is below its
		// step's item count. It returns -1 when every step is complete. Example: counts {0=2, 1=0}
		// with sizes [2,3] give 1.
		for (Map.Entry<Integer, Integer> countEntry : countMap.entrySet()) {
			Integer key = countEntry.getKey();
			Integer value = countEntry.getValue();
			if (value < itemEntryIdsList.get(key).size()) {
				return key;
			}
		}
		return -1;
	}

	/**
	 * 设置数据线索数据
	 */
	private void setHasData(DynamicObjectCollection schemeItems) {
		CardEntry cardEntry = (CardEntry) getView().getControl(INITITEMENTRY_CARD);

		AbstractGrid grid = (AbstractGrid) this.getView().getControl(INIT_SUB_ITEMS_ENTRY);
		List<CellStyle> csList = new ArrayList<>(10);

		for (int subEntryRow = 0; subEntryRow < schemeItems.size(); subEntryRow++) {
			DynamicObject schemeItemRow = schemeItems.get(subEntryRow);
			DynamicObject item = schemeItemRow.getDynamicObject(INIT_ITEMS);
			// JSON settings for the data check. When blank, the check depends only on the
			// referenced item.
			String dataJudgeBasis = schemeItemRow.getString("datajudgebasisdesc_tag");

			String queryEntity = "";
			// 组织绑定字段，不为空时按组织过滤
			String queryBoundField = "";
			String filterCon = "";

			// 默认是查询，查询是否有数据
			boolean isQueryHasData = true;
			// 是否是Bd_ctrlstrtg查询是否存在
			boolean isQueryCtrlstrtg = false;
			// 是否通过自定义微服务查询
			Boolean customizeConfig = null;
			String interfaceConfig = "";

			// Bill and base-data items are queried by default, using the item's number as the form
			// to check.
			if (item != null) {
				String modelType = item.getString("modeltype");
				if (StringUtils.equals("BillFormModel", modelType) || StringUtils.equals("BaseFormModel", modelType)) {
					queryEntity = item.getString("number");
				}
			}

			if (StringUtils.isNotBlank(dataJudgeBasis)) {
				JSONObject paramJson = JSON.parseObject(dataJudgeBasis);
				// 是否查询初始化事项是否有数据
				Boolean isQueryHasDataJson = paramJson.getBoolean("isqueryinititemhasdata");
				// A missing isqueryinititemhasdata flag counts as true, so the check runs unless
				// it is turned off explicitly.
				isQueryHasData = isQueryHasDataJson == null || isQueryHasDataJson ;
				String queryEntityJson = paramJson.getString("queryentity");
				if (StringUtils.isNotBlank(queryEntityJson)) {
					queryEntity = queryEntityJson;
				}

				customizeConfig = paramJson.getBoolean("customizeconfig");
				interfaceConfig = paramJson.getString("interfaceconfig");

				Boolean isQueryCtrlstrtgJson = paramJson.getBoolean("isbdctrlstrtgqueryhasdata");
				isQueryCtrlstrtg = isQueryCtrlstrtgJson != null && isQueryCtrlstrtgJson;
				queryBoundField = paramJson.getString("queryboundfield");
				filterCon = paramJson.getString("filtercondition");
			}


			// Rows with no entity, or with the check turned off, get an empty value and both card
			// badges hidden.
			if (!StringUtils.isBlank(queryEntity) && isQueryHasData) {
				// 获取实体
				String realEntityId = FormMetadataCache.getFormConfig(queryEntity).getEntityTypeId();
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(realEntityId);
				queryEntity = entityType.getName();
				if (StringUtils.isBlank(entityType.getAlias())) {
					getModel().setValue(FIELD_HASDATA, NODATA, subEntryRow);
					cardEntry.setChildVisible(false, subEntryRow, new String[]{"hasdata_card"});
				} else {
					List<QFilter> qFilterList = new ArrayList<>();
					Boolean exists = null;

					String orgId = getView().getPageCache().get(DEFAULT_ORG_ID);
					if (Boolean.TRUE.equals(customizeConfig)) {
						log.info("自定义微服务字符串信息：{}", interfaceConfig);
						Matcher matcher = PATTERN.matcher(interfaceConfig);
						if (matcher.find()) {
							String[] parts = matcher.group(1).split("\\.");
							String cloudId = parts[0];
							String appId = parts[1];
							String serverName = parts[2];
							String method = parts[3];
							try {
								// The service receives the entity name and the organization id and
								// must return a Boolean. A missing organization id fails the parse
								// inside the try and takes the same error path, which clears the
								// row and both badges.
								exists = (Boolean) DispatchServiceHelper.invokeBizService(cloudId, appId, serverName, method,
										new Object[]{queryEntity, Long.parseLong(orgId)});
							} catch (Exception ex) {
								getModel().setValue(FIELD_HASDATA, null, subEntryRow);
								cardEntry.setChildVisible(false, subEntryRow, new String[]{"hasdata_card", "notdata_card"});
								log.error("通过微服务查询是否有数据出错" + ex.getMessage(), ex);
							}
						}
					} else {
						// Organization filtering applies only when an organization is cached. It
						// uses either the base-data control strategy filter or an equality filter
						// on the configured field.
						if (StringUtils.isNotBlank(orgId)) {
							if (isQueryCtrlstrtg) {
								qFilterList.add(BaseDataServiceHelper.getBaseDataFilter(queryEntity, Long.parseLong(orgId)));
							} else if (StringUtils.isNotBlank(queryBoundField)) {
								qFilterList.add(new QFilter(queryBoundField, "=", Long.parseLong(orgId)));
							}
						}

						FilterCondition filterCondition = null;
						// A saved filter condition is deserialized and built into a QFilter
						// against the entity type.
						if (StringUtils.isNotBlank(filterCon)) {
							filterCondition = SerializationUtils.fromJsonString(filterCon, FilterCondition.class);
						}
						if (filterCondition != null) {
							FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
							filterBuilder.buildFilter();
							qFilterList.add(filterBuilder.getQFilter());
						}

						// With no filters, this checks whether the entity has any row at all.
						exists = QueryServiceHelper.exists(queryEntity, qFilterList.toArray(new QFilter[]{}));
					}

					// Writes HASDATA or NODATA, colors the cell and hides the opposite card badge.
					if (exists != null) {
						String hasData = Boolean.TRUE.equals(exists) ? HASDATA : NODATA;
						getModel().setValue(FIELD_HASDATA, hasData, subEntryRow);

						csList.add(setCellColor(FIELD_HASDATA, subEntryRow, exists));
						if (Boolean.TRUE.equals(exists)) {
							cardEntry.setChildVisible(false, subEntryRow, new String[]{"notdata_card"});
						} else {
							cardEntry.setChildVisible(false, subEntryRow, new String[]{"hasdata_card"});
						}
					}

				}
			} else {
				// 为空
				getModel().setValue(FIELD_HASDATA, null, subEntryRow);
				cardEntry.setChildVisible(false, subEntryRow, new String[]{"hasdata_card", "notdata_card"});
			}
		}

		// Styles exist only for rows that got a result from the microservice or the query.
		grid.setCellStyle(csList);
	}

	/**
	 * Builds a style for one cell: green when the flag is true, orange when it is false or null.
	 */
	private CellStyle setCellColor(String fieldKey, int subEntryRow, Boolean exists) {
		CellStyle cs = new CellStyle();
		if (Boolean.TRUE.equals(exists)) {
			cs.setForeColor(COLOR_GREEN);
		} else {
			cs.setForeColor(COLOR_ORANGE);
		}
		cs.setFieldKey(fieldKey);
		cs.setRow(subEntryRow);
		return cs;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// 隐藏跳转URL
		hideConfigUrlAp();
	}

	/**
	 * 加载完成后，设置是否显示维度、列表卡片的样式
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Runs after the model is bound, so step statuses and visibility are applied once the rows
		// from afterCreateNewData exist.
		super.afterBindData(e);

		// 设置步骤条
		setWizardStepValue();
		// 设置组织显示
		setDimensionHide();
		// 设置列表/卡片
		setListOrCardHide();

		// The selection starts empty, so the count shows 0. The total comes from the list entry,
		// which has as many rows as the card entry.
		setSelectCount(0);
		Label total = (Label) getView().getControl("total");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(INIT_SUB_ITEMS_ENTRY);
		total.setText(String.valueOf(entryEntity.size()));

		getView().setVisible(Boolean.FALSE, UN_SELECT);

		// 是否出现检查结果
		Object initSchemeId = getView().getFormShowParameter().getCustomParam("initSchemeId");
		// The check-result label and columns stay visible only when the scheme has a dispatch
		// record with a charge user, a check user or a dispatch organization.
		QFilter schemeIdF = new QFilter(INITSCHEME, QCP.equals, initSchemeId);
		QFilter otherF = new QFilter(CHARGEUSER,QCP.is_notnull, "")
				.or(new QFilter(CHECKUSER,QCP.is_notnull,""))
				.or(new QFilter("dispatchorg", QCP.is_notnull,""));
		boolean existsDispatchCord = QueryServiceHelper.exists(IMIC_TASKDISPATCHRECORD, new QFilter[]{schemeIdF , otherF });
		if (!existsDispatchCord) {
			getView().setVisible(Boolean.FALSE,LABEL_FILL_CHECK_RESULT);
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(INIT_SUB_ITEMS_ENTRY);
			for (FieldEdit fieldEdit : entryGrid.getFieldEdits()) {
				String fieldKey = fieldEdit.getFieldKey();
				if (CHARGEUSER.equals(fieldKey) || CHECKUSER.equals(fieldKey) || CHECKRESULT.equals(fieldKey)) {
					fieldEdit.setVisible(CHARGEUSER,false);
				}
			}
		}
	}

	/**
	 * Hides the configurl operation on every list row whose actual URL is blank. The index counts
	 * rows in entry order.
	 */
	private void hideConfigUrlAp() {
		// 隐藏配置URL
		EntryGrid importResultGrid = (EntryGrid) this.getControl("inititemsentry");
		List<String> opeIds = new ArrayList<>();
		opeIds.add("configurl");

		DynamicObjectCollection importResultEntry = getModel().getEntryEntity("inititemsentry");
		int index = 0;
		for (DynamicObject result : importResultEntry) {
			String actualUrl = result.getString("actualurl");
			if (StringUtils.isBlank(actualUrl)) {
				importResultGrid.hideOperateItems("operationcolumn", index, opeIds);
			}
			index++;
		}
	}

	private void setSelectCount(int selectCount) {
		Label label = (Label) getView().getControl("select");
		label.setText(String.valueOf(selectCount));
	}

	/**
	 * 复选框
	 * @param evt                    evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();

		// 1 判断选择是多少
		int[] entrySelectRows = getEntrySelectRows();

		// 2 切换全选或者取消全选
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(INITITEMENTRY_CARD);
		// Shows select-all while fewer rows are selected than exist, and cancel-select-all once
		// every row is selected. The size comes from the card entry, which matches the list.
		setSelectLabelVisible(entrySelectRows.length < entryEntity.size() ? Boolean.TRUE : Boolean.FALSE);


		// 3 赋值选择几个
		if(StringUtils.equals(INIT_SUB_ITEMS_ENTRY, entryGrid.getKey())) {
			// In the list grid only the count changes. Card clicks also redraw the card markers,
			// because card selection is shown through child visibility.
			setSelectCount(entrySelectRows.length);
		} else if (StringUtils.equals(INITITEMENTRY_CARD, entryGrid.getKey())) {
			setCardEntrySelectRows(entrySelectRows);
		}
	}

	/**
	 * 设置卡片选择行
	 *
	 * @param entrySelectRows 选择行
	 */
	private void setCardEntrySelectRows(int[] entrySelectRows) {
		setSelectCount(entrySelectRows.length);

		// 卡片选中设置
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(INITITEMENTRY_CARD);
		CardEntry cardEntry = (CardEntry) getView().getControl(INITITEMENTRY_CARD);
		// Selected cards show select_card, and every other row is reset to unselect_card, so the
		// markers always match the given array.
		for (int rowIndex : entrySelectRows) {
			cardEntry.setChildVisible(false, rowIndex, new String[]{"unselect_card"});
			cardEntry.setChildVisible(true, rowIndex, new String[]{"select_card"});
		}

		List<Integer> arrList = Arrays.stream(entrySelectRows).boxed().collect(Collectors.toList());
		List<Integer> unselect = IntStream.range(0, entryEntity.size()).filter(y -> !arrList.contains(y)).boxed().collect(Collectors.toList());
		for (Integer rowIndex : unselect) {
			cardEntry.setChildVisible(true, rowIndex, new String[]{"unselect_card"});
			cardEntry.setChildVisible(false, rowIndex, new String[]{"select_card"});
		}
	}

	private void setListOrCardHide() {
		String defaultStyle = getView().getPageCache().get(VIEW_STYLE);
		// "list" shows the list grid with its active tab. Any other cached style, including null,
		// shows the cards.
		if (StringUtils.equals(defaultStyle, "list")) {
			getView().setVisible(true, "list_blue", "card_white", INIT_SUB_ITEMS_ENTRY);
			getView().setVisible(false, "list_white", "card_blue", INITITEMENTRY_CARD);
		} else {
			getView().setVisible(true, "list_white", "card_blue", INITITEMENTRY_CARD);
			getView().setVisible(false, "list_blue", "card_white", INIT_SUB_ITEMS_ENTRY);
		}
	}

	/**
	 * Reloads the full scheme each time by the id held in the model. Callers that remove steps or
	 * items do so on this freshly loaded object.
	 */
	private DynamicObject getSchemeForForm() {
		DynamicObject value = (DynamicObject) getModel().getValue(INITIAL_SCHEME);
		Object pk = value.getPkValue();
		return BusinessDataServiceHelper.loadSingle(pk, "imic_initialscheme");
	}

	/**
	 * 设置当前步骤进度条
	 * 返回按当前口径计算的进度百分比
	 */
	private int setEntrySchedule() {
		DynamicObjectCollection subEntryData = getModel().getDataEntity(true).getDynamicObjectCollection(INIT_SUB_ITEMS_ENTRY);

		ProgressBar stepProgress = (ProgressBar) getView().getControl(STEP_PROGRESS);
		ProgressBar stepMustProgress = (ProgressBar) getView().getControl(STEP_MUST_PROGRESS);
		Label stepLabel = (Label) this.getControl(STEP_LABEL);
		Label stepMustLabel = (Label) this.getControl(STEP_MUST_LABEL);
		Label schedule = (Label) getView().getControl(SCHEDULE);

		// Counts only the rows in the list entry, so the result reflects the shown step, and this
		// must run after setItemEntryValues. An empty step returns 0 and leaves the bars
		// untouched.
		int allNum = subEntryData.size();
		int allMustNum = 0;
		int fnNum = 0;
		int fnMustNum = 0;

		log.info("当前步骤总条数 {}", allNum);
		if (allNum == 0) {
			return allNum;
		}

		for (DynamicObject subEntryDatum : subEntryData) {
			// 当前步骤计算
			String isComplete = subEntryDatum.getString(COMPLETE_STATUS);
			boolean isMust = subEntryDatum.getBoolean(MUST_SET);
			if (StringUtils.equals(isComplete, COMPLETE)) {
				fnNum++;
			}

			// 必做项计算
			if (isMust) {
				if (StringUtils.equals(isComplete, COMPLETE)) {
					fnMustNum++;
				}
				allMustNum++;
			}
		}

		log.info("当前步骤完成条数 {}", fnNum);
		BigDecimal allNumBig = new BigDecimal(allNum);
		BigDecimal fnNumBig = new BigDecimal(fnNum);
		BigDecimal allMustNumBig = new BigDecimal(allMustNum);
		BigDecimal fnMustNumBig = new BigDecimal(fnMustNum);

		// Example: 2 of 5 rows done gives 0.40, so 40%; 1 of 3 required rows done gives 0.33, so
		// 33%.
		int percent = fnNumBig.divide(allNumBig, 2, RoundingMode.HALF_UP)
				.multiply(BigDecimal.valueOf(100)).intValue();

		// 没有必做项时
		int mustPercent;
		if (!allMustNumBig.equals(BigDecimal.ZERO)) {
			mustPercent = fnMustNumBig.divide(allMustNumBig, 2, RoundingMode.HALF_UP)
					.multiply(BigDecimal.valueOf(100)).intValue();
		} else {
			mustPercent = 100;
		}

		stepProgress.setPercent(percent);
		stepMustProgress.setPercent(mustPercent);
		stepLabel.setText(percent + "%");
		stepMustLabel.setText(mustPercent + "%");

		// 全员口径还是必做口径
		String defaultCaliber = getView().getPageCache().get(DEFAULTCALIBER);
		// The return value follows the caliber. Callers turn it into the wizard status: 0 gives
		// wait, 100 gives finish, anything else gives process.
		if (MUST_TASK.equals(defaultCaliber)) {
			schedule.setText(mustPercent + "%");
			return mustPercent;
		} else {
			schedule.setText(percent + "%");
			return percent;
		}
	}

	/**
	 * 设置组织显示
	 */
	private void setDimensionHide() {
		DynamicObject initialScheme = getSchemeForForm();
		boolean useDimension = initialScheme.getBoolean(USEDIMENSION);
		// A dimension scheme shows the batch mark operations and exactly one of the org and
		// dimension fields, chosen by the dimension type. A scheme without a dimension hides all
		// four.
		if (useDimension) {
			// 设置为显示
			getView().setVisible(Boolean.TRUE, new String[]{DIMENSION, ORG, "batchmarkcomplete", OP_BATCHMARKUNCOMPLETED});
			DynamicObject dimensionType = initialScheme.getDynamicObject("dimensiontype");
			String typeNumber = dimensionType.getString(NUMBER);

			if (StringUtils.equals(typeNumber, BOS_ORG)) {
				getView().setVisible(Boolean.FALSE, new String[]{DIMENSION});
			} else {
				getView().setVisible(Boolean.FALSE, new String[]{ORG});
			}
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{DIMENSION, ORG, "batchmarkcomplete", OP_BATCHMARKUNCOMPLETED});
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		// A newly chosen organization reloads the page for that organization. If no scheme is
		// found for it, the old value is put back.
		if(StringUtils.equals(name, ORG) && newValue instanceof DynamicObject) {
			DynamicObject newOrg = (DynamicObject) newValue;
			boolean success = orgUpdateAction(String.valueOf(newOrg.getPkValue()));
			if (!success) {
				getModel().setValue(ORG, oldValue );
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		// 填写检查结果
		if (LABEL_FILL_CHECK_RESULT.equals(key)) {
			// The checks run in order, and the first failure cancels the click: scheme changed
			// (the confirm closes the page), missing organization, empty selection, then per row a
			// charge user, a completed status, and the current user among the check users.
			int[] entrySelectRows = getEntrySelectRows();

			boolean isModify = schemeWhetherModify();
			if (isModify) {
				getView().showConfirm(
						ResManager.loadKDString("初始化方案或方案分配记录已发生更改，请退出重新加载。", "InitGuideFormPlugin_12", "bos-ext-imsc", new Object[0]),
						MessageBoxOptions.OK,
						new ConfirmCallBackListener("closePage", this));

				evt.setCancel(true);
				return;
			}

			// ①初始化组织是否为空
			Object initOrg = getModel().getValue(ORG);
			String defaultOrgId = getView().getPageCache().get(DEFAULT_ORG_ID);
			String tip = "";
			// An organization is required only while the page works with one, that is, when a
			// default organization is cached.
			if (Objects.isNull(initOrg) && Objects.nonNull(defaultOrgId)) {
				tip = ResManager.loadKDString("初始化组织为空不能填写检查结果，请选择初始化组织。",
						"InitGuideFormPlugin_23", "bos-ext-imsc", new Object[0]);
				getView().showTipNotification(tip);
				evt.setCancel(true);
				return;
			}


			// ②没选数据
			if (entrySelectRows.length == 0) {
				tip = ResManager.loadKDString("请选择初始化任务清单列表数据。",
						"InitGuideFormPlugin_2", "bos-ext-imsc", new Object[0]);
				getView().showTipNotification(tip);
				evt.setCancel(true);
				return;
			}

			// ③逐行校验责任人、完成状态和检查人
			for (int entrySelectRow : entrySelectRows) {
				Object chargeUser = getModel().getValue(CHARGEUSER, entrySelectRow);
				if (chargeUser == null) {
					tip = ResManager.loadKDString("责任人不能为空，请先下达任务。",
							"InitGuideFormPlugin_24", "bos-ext-imsc", new Object[0]);
					getView().showTipNotification(tip);
					evt.setCancel(true);
					return;
				}
				Object completeStatus = getModel().getValue(COMPLETE_STATUS, entrySelectRow);
				if (NOT_COMPLETE.equals(completeStatus)) {
					tip = ResManager.loadKDString("未标记完成的任务不能填写检查结果。",
							"InitGuideFormPlugin_25", "bos-ext-imsc", new Object[0]);
					getView().showTipNotification(tip);
					evt.setCancel(true);
					return;
				}

				// The check users field is multi-valued, and each row holds the user in
				// fbasedataid. Rows with no user are skipped.
				MulBasedataDynamicObjectCollection checkUsers = (MulBasedataDynamicObjectCollection) getModel().getValue(CHECKUSER, entrySelectRow);

				List<Object> userIds = new ArrayList<>(10);
				for (DynamicObject checkUser : checkUsers) {
					DynamicObject user = checkUser.getDynamicObject("fbasedataid");
					if (user != null) {
						userIds.add(user.getPkValue());
					}
				}

				long currUserId = RequestContext.get().getCurrUserId();
				// 当前用户非检查人，不能填检查结果
				if (!userIds.contains(currUserId)) {
					tip = ResManager.loadKDString("当前用户非任务项检查人，无法填写任务项检查结果。",
							"InitGuideFormPlugin_27", "bos-ext-imsc", new Object[0]);
					getView().showTipNotification(tip);
					evt.setCancel(true);
					return;
				}
			}

			// The lock key is the scheme id, followed by the organization id when one is set. It
			// is cached so that closedCallBack releases the same key after the dialog closes.
			String lockId = defaultOrgId == null ? String.valueOf(getSchemeForForm().getPkValue()) : getSchemeForForm().getPkValue() + defaultOrgId;
			getView().getPageCache().put("checkResultLockId", lockId);

			boolean isSuccessLock = LockUtils.requireLock(String.valueOf(lockId), "default_netctrl", "imic_checkresultrecord", "save");
			if (!isSuccessLock) {
				tip = ResManager.loadKDString("%s正在编辑该检查记录，请稍后再试或联系系统管理员。",
						"InitGuideFormPlugin_28", "bos-ext-imsc", new Object[0]);
				// When the lock cannot be taken, checkLock shows the tip and its result decides
				// whether to cancel. If the click is not cancelled, click() opens the dialog.
				boolean checkLock = LockUtils.checkLock(String.valueOf(lockId), "default_netctrl", "imic_checkresultrecord", this.getView(), tip);
				if (checkLock) {
					evt.setCancel(true);
					return;
				}
			}
		}

	}

	/**
	 * 点击卡片
	 * 卡片选择：选择卡片还是复选框，直接选中就行
	 * 列表选择：先选中，然后改变label
	 *
	 * @param evt evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		// Switching to cards caches the style, resets the count and every card marker, and hides
		// the fill-check-result label, which is offered only in the list view.
		if (StringUtils.equals(key, "card_white")) {
			getView().getPageCache().put(VIEW_STYLE, "card");
			setListOrCardHide();

			// 设置个数
			setSelectCount(0);

			// 顺便把勾选的去掉
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(INITITEMENTRY_CARD);
			int[] select = IntStream.range(0, entryEntity.size()).toArray();

			CardEntry cardEntry = (CardEntry) getView().getControl(INITITEMENTRY_CARD);
			//设置实体为灰色表示不选择
			for (int rowIndex : select) {
				cardEntry.setChildVisible(false, rowIndex, new String[]{"select_card"});
				cardEntry.setChildVisible(true, rowIndex, new String[]{"unselect_card"});
			}

			getView().setVisible(Boolean.FALSE,LABEL_FILL_CHECK_RESULT);
		} else if (StringUtils.equals(key, "list_white")) {
			getView().getPageCache().put(VIEW_STYLE, "list");
			setListOrCardHide();

			setSelectCount(0);
			EntryGrid entryGrid = getEntryGrid();
			// Switching to the list clears the grid selection with an empty array and shows the
			// fill-check-result label again.
			entryGrid.selectRows(new int[]{}, 0);
			getView().setVisible(Boolean.TRUE,LABEL_FILL_CHECK_RESULT);
		} else if (StringUtils.equals(key, "url_icon_card")) {
			// The card link icon opens the URL of the focused card row, read from the list field
			// at the same index.
			int cardEntryFocusRow = getCardEntryFocusRow();

			String actualUrl = (String) getModel().getValue("actualurl", cardEntryFocusRow);
			if (StringUtils.isNotBlank(actualUrl)) {
				this.getView().openUrl(actualUrl);
			}
		} else if (StringUtils.equals(key, ALL_SELECT)) {
			// Selects every row of the visible grid, sized from the list entry, and switches to
			// the cancel-select-all label.
			EntryGrid entryGrid = getEntryGrid();
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(INIT_SUB_ITEMS_ENTRY);
			int[] select = IntStream.range(0, entryEntity.size()).toArray();
			entryGrid.selectRows(select, 0);
			setSelectCount(entryEntity.size());
			setSelectLabelVisible(Boolean.FALSE);

		} else if (StringUtils.equals(key, UN_SELECT)) {
			EntryGrid entryGrid = getEntryGrid();
			entryGrid.selectRows(new int[]{}, 0);
			setSelectCount(0);
			// Cards also need their markers reset, because an empty selection alone does not
			// redraw them.
			if (entryGrid instanceof CardEntry) {
				setCardEntrySelectRows(new int[]{});
			}
			setSelectLabelVisible(Boolean.TRUE);
		} else if (StringUtils.equals(key, "select_card")) {
			// The select_card marker is shown on selected cards, so clicking it deselects the
			// focused card. The focus row is dropped from the selection and the remaining rows are
			// applied again.
			int[] entrySelectRows = getEntrySelectRows();
			int focusRow = getEntryGrid().getEntryState().getFocusRow();

			List<Integer> rowList = Arrays.stream(entrySelectRows).boxed().filter(y -> y != focusRow).collect(Collectors.toList());
			int[] newSelectRows = rowList.stream().mapToInt(Integer::intValue).toArray();
			getEntryGrid().selectRows(newSelectRows, 0);

			setSelectLabelVisible(Boolean.TRUE);
			setCardEntrySelectRows(newSelectRows);
		} else if (StringUtils.equals(key, LABEL_FILL_CHECK_RESULT)) {
			// Runs after beforeClick's checks and lock. It passes the selected rows' entry ids,
			// the organization (0 when none) and the scheme id to the modal check-result form. Its
			// close callback id is the label key, fillcheckresult.
			int[] entrySelectRows = getEntrySelectRows();

			Map<String, Object> paramMap = new HashMap<>(2);
			List<Long> taskIds = new ArrayList<>(16);
			for (int entrySelectRow : entrySelectRows) {
				// itementryid
				Long taskId = (Long) getModel().getValue("itementryid", entrySelectRow);
				taskIds.add(taskId);
			}

			paramMap.put("taskids", taskIds);

			DynamicObject org = (DynamicObject) getModel().getValue(ORG);
			long orgId = 0;

			if (org != null) {
				orgId = org.getLong("id");
			}

			paramMap.put("org", orgId);
			paramMap.put("schemeid", getSchemeForForm().getPkValue());

			FormShowParameter showParameter = new FormShowParameter();
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setFormId(IMIC_TASKCHECKRESULT);
			showParameter.setCustomParams(paramMap);
			showParameter.setCaption(ResManager.loadKDString("检查结果", "InitGuideFormPlugin_26", "bos-ext-imsc", new Object[0]));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Shows exactly one of the select-all and cancel-select-all labels.
	 */
	private void setSelectLabelVisible(Boolean isShow) {
		getView().setVisible(isShow, new String[]{ALL_SELECT});
		getView().setVisible(!isShow, new String[]{UN_SELECT});
	}

	/**
	 * 获取当前显示的实体表格
	 *
	 * @return {@link EntryGrid}
	 */
	private EntryGrid getEntryGrid() {
		// The visible grid decides whose selection the mark operations and the check-result dialog
		// use.
		EntryGrid entryGrid;
		String style = getView().getPageCache().get(VIEW_STYLE);
		if (StringUtils.equals(style, "list")) {
			entryGrid = (EntryGrid) getView().getControl(INIT_SUB_ITEMS_ENTRY);
		} else {
			entryGrid = (EntryGrid) getView().getControl(INITITEMENTRY_CARD);
		}
		return entryGrid;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String key = source.getOperateKey();
		int[] entrySelectRows = getEntrySelectRows();

		// Only the four mark operations are validated; other operations pass through.
		switch (key) {
			case MARK_COMPLETE:
			case MARK_UN_COMPLETE:
			case OP_BATCHMARKCOMPLETED:
			case OP_BATCHMARKUNCOMPLETED:
				boolean validate = validate(entrySelectRows);
				if (!validate) {
					args.setCancel(true);
				}
				break;
		}
	}

	/**
	 * 标记完成/标记未完成校验
	 *
	 * @param entrySelectRows 选择行
	 * @return boolean
	 */
	private boolean validate(int[] entrySelectRows) {
		// 方案是否发生改变
		boolean isModify = schemeWhetherModify();
		// The order matches the fill-check-result checks up to the empty selection: scheme change
		// first, then missing organization, then no rows.
		if (isModify) {
			getView().showConfirm(
					ResManager.loadKDString("初始化方案或方案分配记录已发生更改，请退出重新加载。", "InitGuideFormPlugin_12", "bos-ext-imsc", new Object[0]),
					MessageBoxOptions.OK,
					new ConfirmCallBackListener("closePage", this));
			return false;
		}

		// ①初始化组织是否为空
		Object initOrg = getModel().getValue(ORG);
		String defaultOrgId = getView().getPageCache().get(DEFAULT_ORG_ID);
		String tip = "";
		if (Objects.isNull(initOrg) && Objects.nonNull(defaultOrgId)) {
			tip = ResManager.loadKDString("初始化组织为空不允许进行标记，请选择初始化组织。",
					"InitGuideFormPlugin_13", "bos-ext-imsc", new Object[0]);
			getView().showTipNotification(tip);
			return false;
		}

		// ②没选数据
		if (entrySelectRows.length == 0) {
			tip = ResManager.loadKDString("请选择初始化任务清单列表数据。",
					"InitGuideFormPlugin_2", "bos-ext-imsc", new Object[0]);
			getView().showTipNotification(tip);
			return false;
		}
		return true;
	}

	/**
	 * 1  重新刷新
	 * 2  标记完成
	 * 3  取消标记完成
	 *
	 * @param args args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();

		// 当前方案
		DynamicObject scheme = getSchemeForForm();
		// 所选几个
		int[] entrySelectRows = getEntrySelectRows();

		// 是否按维度
		boolean isOrg = scheme.getBoolean("usedimension");
		// dimensionId is the cached organization id for dimension schemes and the business app id
		// otherwise. The mark services receive it as the dimension of the progress units.
		String dimensionId;
		if (isOrg) {
			dimensionId = getView().getPageCache().get(DEFAULT_ORG_ID);
		} else {
			dimensionId = scheme.getDynamicObject("bizapp").getPkValue().toString();
		}

		// Marks only rows that are not already complete. The service receives, in order, the
		// scheme id, the entry ids, the dimension flag, the dimension id, the current user and the
		// current time.
		if (StringUtils.equals(operateKey, MARK_COMPLETE) && args.getOperationResult().isSuccess()) {
			ArrayList<Object> params = new ArrayList<>(10);
			// 事项id
			List<Long> itemEntryIdList = getSelectRowsItemIds(entrySelectRows, COMPLETE);

			params.add(scheme.getPkValue());
			params.add(itemEntryIdList);
			params.add(isOrg);
			params.add(dimensionId);
			// 用户
			params.add(UserServiceHelper.getCurrentUserId());
			params.add(new Date());

			JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService(
					"imsc",
					"imic",
					"markService",
					"markComplete",
					params.toArray());
			afterMark(result, true, isOrg, itemEntryIdList);
		} else if (StringUtils.equals(operateKey, MARK_UN_COMPLETE) && args.getOperationResult().isSuccess()) {
			// Unmarking sends the scheme id, the ids of selected rows not already "B", and the
			// dimension id.
			List<Long> itemEntryIdList = getSelectRowsItemIds(entrySelectRows, NOT_COMPLETE);

			ArrayList<Object> params = new ArrayList<>(10);
			params.add(scheme.getPkValue());
			params.add(itemEntryIdList);
			params.add(dimensionId);
			JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService(
					"imsc",
					"imic",
					"markService",
					"markUnComplete",
					params.toArray());

			afterMark(result, false, isOrg, itemEntryIdList);
		} else if (StringUtils.equals(operateKey, "refresh")) {
			// Refresh is also invoked by afterMark and afterBatchMark, and it stops at a scheme
			// change. Otherwise it rebuilds the steps, reloads the cached step's rows and
			// progress, and resets the selection, URL operations, caliber visibility and dimension
			// controls.
			boolean isModify = schemeWhetherModify();
			if (isModify) {
				getView().showConfirm(
						ResManager.loadKDString("初始化方案或方案分配记录已发生更改，请退出重新加载。", "InitGuideFormPlugin_12", "bos-ext-imsc", new Object[0]),
						MessageBoxOptions.OK,
						new ConfirmCallBackListener("closePage", this));
				return;
			}

			setWizardStepValue();
			// 读缓存中的当前步骤
			String stepCurrentIndex = getView().getPageCache().get("stepCurrentIndex");
			// setWizardStepValue has just cached the step index, so the parse always has a value
			// here.
			setItemEntryValues(Integer.parseInt(stepCurrentIndex));
			setCurrentStepAndProgress();

			setSelectCount(0);
			hideConfigUrlAp();

			this.setProgressCaliber(scheme.getString(DEFAULTCALIBER));
			// 设置组织显示
			setDimensionHide();

			setSelectLabelVisible(Boolean.TRUE);
		} else if (StringUtils.equals(operateKey, "configurl")) {
			// The configurl row operation acts on the focused list row.
			int itemEntryFocusRow = getItemEntryFocusRow();
			String url = (String) getModel().getValue("actualurl", itemEntryFocusRow);

			this.getView().openUrl(url);
		} else if (StringUtils.equals(operateKey, OP_BATCHMARKCOMPLETED) || StringUtils.equals(operateKey, OP_BATCHMARKUNCOMPLETED)) {
			// Each batch operation opens an organization list with its own permission item id. The
			// chosen organizations come back in closedCallBack under the operation key.
			ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("imic_orgscheme", true, 0, true);
			String permItemId = StringUtils.equals(operateKey, OP_BATCHMARKCOMPLETED) ? "3FWRQ6W3J9=V" : "3FWRS3L87R36";
			setOrgFormShowParameter(formShowParameter, permItemId, true);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
			getView().showForm(formShowParameter);
		}
	}

	/**
	 * 获取选择行项目id集合
	 *
	 * @param entrySelectRows 选择行
	 * @param complete        目标完成状态
	 * @return {@link List}<{@link Long}>
	 */
	private List<Long> getSelectRowsItemIds(int[] entrySelectRows, String complete) {
		// 事项id
		List<Long> itemEntryIdList = new ArrayList<>(10);
		DynamicObjectCollection itemEntity = getModel().getEntryEntity(INIT_SUB_ITEMS_ENTRY);

		//标记前置条件过滤出来的索引集
		List<Integer> rowIndexList = new ArrayList<>(10);

		// 跳过已处于目标状态的行
		for (int entrySelectRow : entrySelectRows) {
			// Rows already in the target state are skipped. Example: rows 0, 2 and 3 selected with
			// row 2 already "A"; marking complete sends only the ids of rows 0 and 3.
			DynamicObject entryRow = itemEntity.get(entrySelectRow);
			String isComplete = entryRow.getString(COMPLETE_STATUS);
			if (!StringUtils.equals(isComplete, complete)) {
				rowIndexList.add(entrySelectRow);
			}
		}

		// 得到项目id集合
		for (Integer integer : rowIndexList) {
			int entrySelectRow = integer;
			Object itemEntryId = getModel().getValue("itementryid", entrySelectRow);
			itemEntryIdList.add((Long) itemEntryId);
		}
		return itemEntryIdList;
	}


	/**
	 * 标记后修改视图赋值
	 *
	 * @param result          结果
	 * @param isComplete      是否标记完成
	 * @param isOrg           是否组织
	 * @param itemEntryIdList 事项id列表
	 */
	private void afterMark(JSONObject result, boolean isComplete, boolean isOrg, List<Long> itemEntryIdList) {
		// The service result carries flag and, on failure, errorMsg.
		boolean flag = result.getBoolean("flag");
		if (flag) {
			String tip = isComplete ? ResManager.loadKDString("标记成功。",
					"InitGuideFormPlugin_11", "bos-ext-imsc", new Object[0]) :
					ResManager.loadKDString("取消标记成功。",
							"InitGuideFormPlugin_14", "bos-ext-imsc", new Object[0]);
			getView().showSuccessNotification(tip);

			// After a successful unmark, the check results of those tasks are deleted, limited to
			// the cached organization for dimension schemes, so that no check result remains on an
			// unmarked task. The refresh operation then rebuilds the page.
			if(!isComplete){
				QFilter qFilter = new QFilter(INITTASK, QCP.in, itemEntryIdList);
				if (isOrg) {
					String defaultOrgValue = getView().getPageCache().get(DEFAULT_ORG_ID);
					qFilter.and(new QFilter("dispatchorg", QCP.equals, Long.parseLong(defaultOrgValue)));
				}
				DeleteServiceHelper.delete(IMIC_CHECKRESULTRECORD, qFilter.toArray());
			}
			// 刷新视图
			getView().invokeOperation("refresh");
		} else {
			String tip = String.format(ResManager.loadKDString("%s请刷新界面重试",
					"InitGuideFormPlugin_7", "bos-ext-imsc", new Object[0]), result.getString("errorMsg"));
			getView().showErrorNotification(tip);
		}
	}

	/**
	 * 批量标记后修改视图赋值
	 *
	 * @param resultMap       结果映射
	 * @param isComplete      是否标记完成
	 * @param orgs            组织
	 * @param itemEntryIdList 事项id列表
	 */
	private void afterBatchMark(Map<Long, JSONObject> resultMap, boolean isComplete, List<Object> orgs, List<Long> itemEntryIdList) {
		// Only the result of the first selected organization decides the notification. On unmark,
		// deletions cover every selected organization.
		JSONObject oneResult = resultMap.get(orgs.get(0));

		boolean flag = oneResult.getBoolean("flag");
		if (flag) {
			String tip = isComplete ? ResManager.loadKDString("批量标记成功。",
					"InitGuideFormPlugin_15", "bos-ext-imsc", new Object[0]) :
					ResManager.loadKDString("批量取消成功。",
							"InitGuideFormPlugin_16", "bos-ext-imsc", new Object[0]);
			getView().showSuccessNotification(tip);

			if(!isComplete){
				QFilter qFilter = new QFilter(INITTASK, QCP.in, itemEntryIdList).and(new QFilter("dispatchorg", QCP.in, orgs));
				DeleteServiceHelper.delete(IMIC_CHECKRESULTRECORD, qFilter.toArray());
			}

			// 刷新视图
			getView().invokeOperation("refresh");
		} else {
			String tip = isComplete ? ResManager.loadKDString("批量标记失败",
					"InitGuideFormPlugin_17", "bos-ext-imsc", new Object[0]) :
			ResManager.loadKDString("批量取消失败",
					"InitGuideFormPlugin_18", "bos-ext-imsc", new Object[0]);
			tip = String.format(ResManager.loadKDString("%1$s，%2$s请刷新界面重试",
					"InitGuideFormPlugin_19", "bos-ext-imsc", new Object[0]),tip, oneResult.getString("errorMsg"));
			getView().showErrorNotification(tip);
		}
	}

	/**
	 * 设置当前步骤以及进度条
	 */
	private void setCurrentStepAndProgress() {
		// Recomputes the shown step's percentage and sets the wizard status for the cached index
		// from it (a preview always shows process). The overall bars are updated last.
		int schedule = setEntrySchedule();
		Wizard wizardAp = (Wizard) this.getControl(WIZARDAP);

		Map<String, Object> currentStepMap = new HashMap<>(2);

		String stepCurrentIndex = getPageCache().get("stepCurrentIndex");
		currentStepMap.put("currentStep", Integer.valueOf(stepCurrentIndex));

		// 预览不更新步骤条类型，默认为process
		Object preview = getView().getFormShowParameter().getCustomParam(PREVIEW);
		if(Objects.isNull(preview)) {
			if (schedule == 0) {
				currentStepMap.put(CURRENT_STATUS, "wait");
			} else if (schedule == 100) {
				currentStepMap.put(CURRENT_STATUS, "finish");
			} else {
				currentStepMap.put(CURRENT_STATUS, "process");
			}
		} else {
			currentStepMap.put(CURRENT_STATUS, "process");
		}
		wizardAp.setWizardCurrentStep(currentStepMap);

		// 设置向导进度条
		setGuideProgress();
	}

	/**
	 * 通过超链接点击打开初始化项目
	 *
	 * @param evt evt
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// 列表和卡片ID不一致
		String fieldKey = evt.getFieldName();

		// The list focus row is read up front. A card link uses the card focus row instead.
		int rowIndex = getItemEntryFocusRow();
		if ("inititemname".equals(fieldKey)) {
			openInitItemForm(rowIndex);
		} else if (StringUtils.equals(fieldKey, "inititems_card")) {
			// 卡片超链接获得值
			openInitItemForm(getCardEntryFocusRow());
		}
	}

	private void openInitItemForm(int rowIndex) {
		DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection(INIT_SUB_ITEMS_ENTRY);

		// The item reference is always read from the list entry, even for card clicks, which
		// relies on both entries having the same rows.
		if (CollectionUtils.isNotEmpty(entrys)) {
			DynamicObject entry = entrys.get(rowIndex);
			DynamicObject initItem = entry.getDynamicObject(INIT_ITEMS);
			if (initItem != null) {
				openInitItemForm(rowIndex, initItem);
			} else {
				log.info("InitGuideFormPlugin  第 {} 行的初始化资料为null", rowIndex);
				// Without a reference on the row, the item is taken from the scheme again: the
				// cached step after removing disabled steps, then its enabled items at the same
				// row index.
				DynamicObject schemeForForm = getSchemeForForm();
				if (schemeForForm != null) {
					String stepCurrentIndex = getView().getPageCache().get("stepCurrentIndex");
					DynamicObjectCollection itemGroupList = schemeForForm.getDynamicObjectCollection(ITEM_GROUP);
					removeDisEnableItemGroup(itemGroupList);
					DynamicObject itemGroup = itemGroupList.get(Integer.parseInt(stepCurrentIndex));
					if (itemGroup != null) {
						DynamicObjectCollection initItemsList = itemGroup.getDynamicObjectCollection(INITENTRY_ITEMS);
						List<DynamicObject> enabledItems = initItemsList.stream().filter(l -> l.getBoolean(ITEM_ENABLED)).collect(Collectors.toList());
						DynamicObject initItemRow = enabledItems.get(rowIndex);
						if (initItemRow != null) {
							initItem = (DynamicObject) initItemRow.get(INIT_ITEMS);
							if (initItem != null) {
								openInitItemForm(rowIndex, initItem);
							}
						}
					}
				}
			}
		}
	}

	private void openInitItemForm(int rowIndex, DynamicObject initItems) {
		String formNumber = initItems.getString(NUMBER);
		// 获取当前事项配置参数 string
		String pageParamStr = (String) getModel().getValue("pageparam", rowIndex);

		Map<String, Object> map = new HashMap<>(8);
		Map<String, Object> customParams = new HashMap<>(2);
		String appNumber;
		appNumber = (String) getView().getFormShowParameter().getCustomParam(DEFAULT_APP_NUMBER);
		// pageparam is JSON. paramsentry is itself a JSON string of custom parameters, appnumber
		// overrides the app, and filtercondition, parametertype and opentype are passed along.
		if (!StringUtils.isBlank(pageParamStr)) {
			// 如果参数不为空，封装到map里
			Map<String, Object> pageParam = SerializationUtils.fromJsonString(pageParamStr, Map.class);

			// 获取自定义参数，需要string转map
			String paramsentry = (String) pageParam.get("paramsentry");

			if (!StringUtils.isBlank(paramsentry)) {
				Map<String, Object> formParams =
						SerializationUtils.fromJsonString(paramsentry, Map.class);
				customParams.putAll(formParams);
			}

			String appNumberFromStr = (String) pageParam.get("appnumber");
			if (StringUtils.isNotBlank(appNumberFromStr)) {
				appNumber = appNumberFromStr;
			}

			// 自定义过滤
			customParams.put("filtercondition", pageParam.get("filtercondition"));
			map.put("parametertype", pageParam.get("parametertype"));
			map.put("opentype", pageParam.get("opentype"));
		}

		// The app number defaults to the one stored by preOpenForm when pageparam gives none.
		map.put("appNumber", appNumber);

		// caption
		String initItemCaption = (String) getModel().getValue("inititemname", rowIndex);
		if (StringUtils.isNotBlank(initItemCaption)) {
			customParams.put("caption", initItemCaption);
		}

		// The organization id is passed to the opened page under imicdimension_bos_org.
		String orgId = getView().getPageCache().get(DEFAULT_ORG_ID);
		if (StringUtils.isNotBlank(orgId)) {
			customParams.put("imicdimension_bos_org", orgId);
		}

		map.put("parameter", customParams);
		map.put("view", getView());
		map.put("formnumber", formNumber);

		// 调用OpenPageUtil工具类的方法实现单据的打开
		OpenPageUtil.openConfigPage(getView().getFormShowParameter().getAppId(), map);
	}

	private int getItemEntryFocusRow() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl(INIT_SUB_ITEMS_ENTRY);
		return entryGrid.getEntryState().getFocusRow();
	}

	private int getCardEntryFocusRow() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl(INITITEMENTRY_CARD);
		return entryGrid.getEntryState().getFocusRow();
	}

	/**
	 * Returns the selected rows of whichever grid is visible, so the result depends on the cached
	 * view style.
	 */
	private int[] getEntrySelectRows() {
		EntryGrid entryGrid = getEntryGrid();

		return entryGrid.getSelectRows();
	}

	/**
	 * 设置组织过滤
	 *
	 * @param evt evt
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		if (StringUtils.equals(key, ORG)) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Limits the organization F7 through setOrgFormShowParameter, using the same
			// permission item id as getScheme, in single mode. The pick returns through the
			// orgClose callback.
			setOrgFormShowParameter(formShowParameter, "47150e89000000ac", false);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "orgClose"));
		}
	}

	/**
	 * 获取有权限的组织id
	 *
	 * @param userHasPermOrgs    有权限的组织
	 * @return {@link List}<{@link Long}>
	 */
	private List<Long> getHasOrgPermIds(HasPermOrgResult userHasPermOrgs) {

		List<Long> filterOrgs = new ArrayList<>(10);
		// With all-org permission, every bos_org id is returned, so later filters always work on
		// an explicit id list.
		if(!userHasPermOrgs.hasAllOrgPerm()) {
			filterOrgs.addAll(userHasPermOrgs.getHasPermOrgs());
			return filterOrgs;
		} else {
			// 得到所有组织id
			List<Object> filterOrg = QueryServiceHelper.queryPrimaryKeys(BOS_ORG, null, null, -1);
			return filterOrg.stream().map(y -> Long.parseLong(y.toString())).collect(Collectors.toList());
		}

	}

	private Map<Long, List<String>> getViewTypeNumberList(DynamicObject[] schemes) {
		Map<Long, List<String>> orgViewMap = new HashMap<>(16);
		for (DynamicObject scheme : schemes) {
			List<String> orgViewTypeNumberList = new ArrayList<>(10);

			DynamicObjectCollection mulOrgViewType = scheme.getDynamicObjectCollection("mulorgviewtype");
			// The multi-valued view types take precedence. The single view type is used only when
			// that list is empty, and a scheme with neither maps to an empty list.
			if (mulOrgViewType == null || mulOrgViewType.isEmpty()) {
				DynamicObject orgViewType = scheme.getDynamicObject("orgviewtype");
				if (orgViewType != null) {
					String orgViewTypeNumber = orgViewType.getString("fnumber");
					orgViewTypeNumberList.add(orgViewTypeNumber);
				}
			} else {
				mulOrgViewType.forEach(l -> orgViewTypeNumberList.add(l.getDynamicObject("fbasedataid").getString("fnumber")));
			}

			orgViewMap.put(scheme.getLong("id"), orgViewTypeNumberList);
		}
		return orgViewMap;
	}

	private void setOrgFormShowParameter(ListShowParameter formShowParameter, String permItemId, boolean isBatch) {
		long curUserId = UserServiceHelper.getCurrentUserId();
		// Permitted organizations for the given permission item are narrowed by the scheme's
		// organization views and, for assigned schemes, by the assigned organizations. The list
		// plugin receives the scheme settings as custom parameters.
		String appId = AppMetadataCache.getAppInfoByNumber(this.getPageCache().get(BIZ_APP_NUMBER)).getId();

		String formId = getView().getFormShowParameter().getFormId();
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(curUserId, appId, formId, permItemId);

		DynamicObject initialScheme = getSchemeForForm();

		List<Long> filterOrgs = getHasOrgPermIds(userHasPermOrgs);

		// 是否锁行
		formShowParameter.setCustomParam("islockfunc", true);

		formShowParameter.setCustomParam(DEFAULTCALIBER, DynamicObjectUtils.getString(initialScheme, DEFAULTCALIBER));
		formShowParameter.setCustomParam("initSchemeId", getView().getFormShowParameter().getCustomParam("initSchemeId"));

		formShowParameter.setCustomParam("isBatch", isBatch);

		// 按组织分配（非全员可用）时，只取已分配的组织
		boolean isAssign = DynamicObjectUtils.getBoolean(initialScheme, USEDIMENSION) && !DynamicObjectUtils.getBoolean(initialScheme, "isalluse");
		Map<Long, List<String>> viewTypeNumberMap = getViewTypeNumberList(new DynamicObject[]{initialScheme});

		Set<Long> orgIdSet = getAssignOrgSet();


		List<String> orgViewTypeNumberList = viewTypeNumberMap.get(initialScheme.getLong("id"));
		List<Long> intersection = getOrgIdsByOrgViewNumbers(filterOrgs, viewTypeNumberMap.get(initialScheme.getLong("id")), orgIdSet, isAssign);

		// 设置组织场景
		if (orgViewTypeNumberList.size() == 1) {
			// With exactly one organization view, the number of the matching business function is
			// passed as orgFuncId.
			QFilter filter = new QFilter("fnumber", QCP.equals, orgViewTypeNumberList.get(0));
			DynamicObject bosOrgBiz = BusinessDataServiceHelper.loadSingle("bos_org_biz", "id,fnumber,fname", filter.toArray());
			if (bosOrgBiz != null) {
				formShowParameter.setCustomParam("orgFuncId", bosOrgBiz.getString("fnumber"));
			}
		}

		// 是否按维度分配
		boolean usedimension = DynamicObjectUtils.getBoolean(initialScheme, "usedimension");
		formShowParameter.setCustomParam("usedimension", usedimension);

		// 按维度分配时传入可选组织
		if(usedimension) {
			formShowParameter.setCustomParam(F7_ORGIDS, intersection);
		}


		formShowParameter.setBillFormId("imic_orgscheme");
		formShowParameter.addCustPlugin("kd.bos.ext.imsc.imic.OrgSchemeList");

		// The list shows only organizations whose ids are in the intersection.
		formShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, intersection));
	}

	/**
	 * 根据组织视图编号获取组织id
	 *
	 * @param filterOrgs         过滤组织
	 * @param orgViewTypeNumberList 组织视图类型编号集合
	 * @param orgIdSet           组织id集
	 * @param isAssgin           是否分配
	 * @return {@link List}<{@link Long}>
	 */
	private List<Long> getOrgIdsByOrgViewNumbers(List<Long> filterOrgs, List<String> orgViewTypeNumberList, Set<Long> orgIdSet, boolean isAssgin) {
		// Without view types, the permitted ids come back unchanged, with no assignment narrowing.
		if (orgViewTypeNumberList.isEmpty()) {
			return filterOrgs;
		} else {
			QFilter viewTypeFilter = new QFilter("number", QCP.in, orgViewTypeNumberList);
			Map<Object, DynamicObject> viewsObj = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", "id",
					viewTypeFilter.toArray());

			// Organizations must belong to one of the views and be permitted. Assignment narrowing
			// is added only when asked for and when the set is not empty, so an empty assignment
			// set narrows nothing.
			QFilter viewFilter = new QFilter("structure.view", QCP.in, viewsObj.keySet()).and("id", QCP.in, filterOrgs);
			// 按组织分配时只取已分配的组织
			if(isAssgin && CollectionUtils.isNotEmpty(orgIdSet)) {
				viewFilter.and(new QFilter("id", QCP.in, orgIdSet));
			}
			Map<Object, DynamicObject> idMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
					viewFilter.toArray());

			return idMap.keySet().stream().map(Long.class::cast).collect(Collectors.toList());
		}

	}

	/**
	 * 关闭回调
	 *
	 * @param evt evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();

		// Only the first selected organization is kept. It waits in the page cache until the user
		// confirms the reload.
		if (StringUtils.equals(actionId, "orgClose") && evt.getReturnData() != null) {
			String tip = ResManager.loadKDString("切换组织将重新加载初始化页面，请确认是否操作。",
					"InitGuideFormPlugin_8", "bos-ext-imsc", new Object[0]);
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			getPageCache().put("orgSelect", primaryKeyValue.toString());
			getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgConfirm", this));
		} else if ("batchmarkcomplete".equals(actionId)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			ArrayList<Object> params = new ArrayList<>(10);
			int[] entrySelectRows = getEntrySelectRows();
			DynamicObject scheme = getSchemeForForm();
			// 事项id
			List<Long> itemEntryIdList = new ArrayList<>(10);

			for (int entrySelectRow : entrySelectRows) {
				Object itemEntryId = getModel().getValue("itementryid", entrySelectRow);
				itemEntryIdList.add((Long) itemEntryId);
			}
			params.add(scheme.getPkValue());
			params.add(itemEntryIdList);
			boolean isOrg = scheme.getBoolean("usedimension");
			params.add(isOrg);
			// 选择的组织
			List<Object> orgIdList = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
			params.add(orgIdList);
			// 用户
			params.add(UserServiceHelper.getCurrentUserId());
			params.add(KDDateUtils.now());

			Map<Long, JSONObject> resultMap = (Map<Long, JSONObject>) DispatchServiceHelper.invokeBizService(
					"imsc",
					"imic",
					"markService",
					"batchMarkComplete",
					params.toArray());

			afterBatchMark(resultMap, true, orgIdList, itemEntryIdList);
		} else if("batchmarkuncomplete".equals(actionId)){
			ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			int[] entrySelectRows = getEntrySelectRows();
			List<Long> itemEntryIdList = new ArrayList<>(10);

			for (int entrySelectRow : entrySelectRows) {
				Object itemEntryId = getModel().getValue("itementryid", entrySelectRow);
				itemEntryIdList.add((Long) itemEntryId);
			}
			ArrayList<Object> params = new ArrayList<>(10);
			DynamicObject scheme = getSchemeForForm();
			params.add(scheme.getPkValue());
			params.add(itemEntryIdList);
			List<Object> orgIdList = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
			params.add(orgIdList);

			Map<Long, JSONObject> resultMap = (Map<Long, JSONObject>) DispatchServiceHelper.invokeBizService(
					"imsc",
					"imic",
					"markService",
					"batchMarkUnComplete",
					params.toArray());

			afterBatchMark(resultMap, false, orgIdList, itemEntryIdList);
		} else if ("fillcheckresult".equals(actionId)) {
			// Releases the lock taken in beforeClick with the cached key, whether or not the
			// dialog returned a result.
			String lockId = getView().getPageCache().get("checkResultLockId");
			LockUtils.releaseLock(String.valueOf(lockId), "default_netctrl", "imic_checkresultrecord", "save");

			Object checkResult = evt.getReturnData();
			if (checkResult == null) {
				return;
			}

			// 有多少选择多少
			int[] entrySelectRows = getEntrySelectRows();

			// Writes the returned result into every selected row of the visible grid.
			for (int entrySelectRow : entrySelectRows) {
				getModel().setValue(CHECKRESULT, checkResult, entrySelectRow);
			}

		}
	}

	/**
	 * 弹框关闭回调
	 *
	 * @param e e
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Only Yes on the organization confirm reloads the page. closePage closes the page for any
		// button.
		if (StringUtils.equals(callBackId, "orgConfirm") && e.getResult() == MessageBoxResult.Yes) {
			String orgSelect = getPageCache().get("orgSelect");

			orgUpdateAction(orgSelect);
		} else if(StringUtils.equals(callBackId, "closePage")) {
			getView().close();
		}
	}

	/**
	 * 按组织刷新向导页面
	 *
	 * @param orgSelect 选择组织
	 * @return boolean
	 */
	private boolean orgUpdateAction(String orgSelect) {
		String bizAppNumber = getPageCache().get(BIZ_APP_NUMBER);
		// Looks up the scheme for the new organization, using the business app number cached in
		// afterCreateNewData.
		DynamicObject schemeByOrg = getSchemeByOrg(bizAppNumber, Long.parseLong(orgSelect));

		// 未找到方案 直接报错
		if (schemeByOrg == null) {
			getView().showErrorNotification(
					ResManager.loadKDString("该组织下未找到初始化方案，请联系管理员在实施服务云-初始化管理中心中进行初始化方案设置。",
							"InitGuideFormPlugin_9", "bos-ext-imsc", new Object[0]));
			return false;
		}
		// The model, cache and change snapshot are replaced before the rebuild. Removing
		// stepCurrentIndex lets setWizardStepValue pick the first incomplete step again and cache
		// it, and it is read back just below.
		getModel().setValue(INITIAL_SCHEME, schemeByOrg);

		getModel().setValue(ORG, Long.parseLong(orgSelect));

		getView().getPageCache().put(DEFAULT_ORG_ID, orgSelect);

		getView().getPageCache().put("schemeFirstModifyTime", String.valueOf(schemeByOrg.getDate("modifytime").getTime()));
		getView().getPageCache().put("assignOrgSet", JSON.toJSONString(getAssignOrgSet()));
		getView().getPageCache().remove("stepCurrentIndex");

		// 设置步骤条，同时写入当前步骤索引
		setWizardStepValue();

		// 设置列表/卡片
		setListOrCardHide();

		String stepCurrentIndex = getView().getPageCache().get("stepCurrentIndex");
		setItemEntryValues(Integer.parseInt(stepCurrentIndex));

		setCurrentStepAndProgress();

		// Returns true after a full reload. False means nothing was changed and the caller
		// restores the old organization.
		getView().updateView();
		return true;
	}

	/**
	 * 获取方案
	 *
	 * @param appNumber 应用程序编号
	 * @param orgId     组织id
	 * @return {@link DynamicObject}
	 */
	private DynamicObject getSchemeByOrg(String appNumber, long orgId) {
		DynamicObject currentScheme = getSchemeForForm();
		boolean usedimension = currentScheme.getBoolean(USEDIMENSION);
		boolean isShare =  currentScheme.getBoolean("isalluse");
		// An assigned scheme is looked up through the assignment record of an enabled scheme of
		// this app for the organization. A shared or non-dimension scheme stays the same for every
		// organization.
		if (usedimension && !isShare) {
			// 按组织分配的方案从分配记录中获取
			AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);

			QFilter appFilter = new QFilter("initialscheme.bizapp", QCP.equals, appInfo.getId());
			QFilter enableFilter = new QFilter("initialscheme.enable", QCP.equals, Boolean.TRUE);
			QFilter orgFilter = new QFilter(ORG, QCP.equals, orgId);
			DynamicObject orgAllot = QueryServiceHelper.queryOne(IMIC_ASSIGNRECORD, "initialscheme", new QFilter[]{appFilter, enableFilter, orgFilter});
			if (orgAllot != null) {
				Object schemeId = orgAllot.getLong("initialscheme");
				return BusinessDataServiceHelper.loadSingle(schemeId, "imic_initialscheme");
			}
			return null;
		} else {
			return currentScheme;
		}
	}

	@Override
	public void update(StepEvent e) {
		// Runs when a wizard step title is clicked. The rows are rebuilt first, then the index is
		// cached, and the status comes from that step's percentage.
		int stepIndex = e.getValue();

		boolean isModify = schemeWhetherModify();
		if (isModify) {
			getView().showConfirm(
					ResManager.loadKDString("初始化方案或方案分配记录已发生更改，请退出重新加载。", "InitGuideFormPlugin_12", "bos-ext-imsc", new Object[0]),
					MessageBoxOptions.OK,
					new ConfirmCallBackListener("closePage", this));
			return;
		}

		setItemEntryValues(stepIndex);
		// 设置步骤条为下一个
		Wizard wizardAp = (Wizard) this.getControl(WIZARDAP);

		getView().getPageCache().put("stepCurrentIndex", String.valueOf(stepIndex));

		Map<String, Object> currentStepMap = new HashMap<>(2);
		// 这个是当前步骤的进度
		int schedule = setEntrySchedule();

		currentStepMap.put("currentStep", stepIndex);
		if (schedule == 0) {
			currentStepMap.put(CURRENT_STATUS, "wait");
		} else if (schedule == 100) {
			currentStepMap.put(CURRENT_STATUS, "finish");
		} else {
			currentStepMap.put(CURRENT_STATUS, "process");
		}
		wizardAp.setWizardCurrentStep(currentStepMap);

		// 更新View
		getView().updateView();
	}

	/**
	 * 方案与分配记录是否修改
	 *
	 * @return boolean
	 */
	private boolean schemeWhetherModify() {
		String schemeFirstModifyTime = getView().getPageCache().get("schemeFirstModifyTime");
		long schemeFirstModifyTineLong = Long.parseLong(schemeFirstModifyTime);
		DynamicObject schemeForForm = getSchemeForForm();
		long modifyTime = schemeForForm.getDate("modifytime").getTime();

		// With the same modify time, the cached and current assigned organization sets are
		// compared. Example: cached {1,2} and now {1,3} have equal size but containsAll fails, so
		// the result is true. A different modify time always counts as a change.
		if(schemeFirstModifyTineLong == modifyTime) {
			String assignOrgSetStr = getView().getPageCache().get("assignOrgSet");
			Set<Long> assignOrgSetFromCache = JSON.parseObject(assignOrgSetStr, new TypeReference<Set<Long>>() {}, new Feature[0]);

			Set<Long> assignOrgSetFromScheme = getAssignOrgSet();
			return assignOrgSetFromCache.size() != assignOrgSetFromScheme.size() || !assignOrgSetFromCache.containsAll(assignOrgSetFromScheme);
		}

		return true;
	}


	/**
	 * 获取分配记录里面的组织set
	 *
	 * @return {@link Set}<{@link Long}>
	 */
	private Set<Long> getAssignOrgSet() {
		DynamicObject scheme = getSchemeForForm();
		long schemeId = scheme.getLong("id");

		QFilter allotSchemeFilter = new QFilter(INITIAL_SCHEME, QCP.equals, schemeId);
		// Collects the organization ids from all assignment records of the model's scheme. The set
		// removes duplicates.
		DynamicObjectCollection loginOrgAllotColl = QueryServiceHelper.query(IMIC_ASSIGNRECORD, ORG, allotSchemeFilter.toArray());

		return loginOrgAllotColl.stream().map(o -> o.getLong(ORG)).collect(Collectors.toSet());
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);

		IPageCache pageCache = getView().getPageCache();

		String appNumber = pageCache.get(BIZ_APP_NUMBER);
		long curUserId = UserServiceHelper.getCurrentUserId();
		// Updates the user's record for this app, or creates a new one, with the last view style
		// and organization. A preview never saves it.
		DynamicObject initGuideRecord = getInitGuideRecord(appNumber, curUserId);

		if (initGuideRecord == null) {
			initGuideRecord = BusinessDataServiceHelper.newDynamicObject("imic_initguide_record");
		}
		initGuideRecord.set("user", UserServiceHelper.getCurrentUserId());
		initGuideRecord.set("bizappnumber", appNumber);
		initGuideRecord.set("style", pageCache.get("defaultstyle"));
		if(Objects.nonNull(pageCache.get("defaultOrgId"))){
			initGuideRecord.set(ORG, Long.parseLong(pageCache.get(DEFAULT_ORG_ID)));
		}

		Object isPreView = getView().getFormShowParameter().getCustomParam(PREVIEW);
		if(Objects.isNull(isPreView)) {
			DynamicObjectType type = EntityMetadataCache.getDataEntityType("imic_initguide_record");
			SaveServiceHelper.save(type, new Object[]{initGuideRecord});
		}
	}
}
