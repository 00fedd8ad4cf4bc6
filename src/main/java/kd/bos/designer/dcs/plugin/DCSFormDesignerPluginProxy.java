/*
 * Runs a collaborative check-in/check-out workflow for a form designer plugin against a shared
 * repository service. Whether the page is in collaborative (DCS) mode is decided once and kept in
 * the plugin's page cache, together with a JSON MetaInfoDTO naming the form, app, cloud and any
 * pending number change. dcsModeInit sets which of save, check-in and check-out are visible from
 * the login and checkout state, and opens pull or push diff dialogs when versions differ. The
 * dialogs report back through close callbacks whose handlers rerun initialization or refresh the
 * view. A network error in login info switches the page to local mode instead of blocking editing.
 */
package kd.bos.designer.dcs.plugin;

import java.sql.Types;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.datamodel.MetaInfoDTO;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds only the wrapped plugin; all state lives in the plugin's page cache, so any proxy built
 * for the same plugin sees the same mode and metadata info.
 */
public class DCSFormDesignerPluginProxy {

    /* 以下为 界面上的元素 */
    public static final String BTN_CHECK_IN = "dcscheckin";

    public static final String BTN_CHECK_OUT = "dcscheckout";

    /* 以下为 回调函数 */
    public static final String GIT_LOGIN_CALLBACK = "dcsGitLoginCallback";

    public static final String CHECK_IN_CALLBACK = "dcsCheckInCallback";

    public static final String PULL_CALLBACK = "dcsPullCallback";

    public static final String PUSH_CALLBACK = "dcsPushCallback";

    public static final String PUSH_PULL_SELECT_CALLBACK = "pushPullSelectCallback";

    /* 以下为 页面缓存序列 */
    public static final String DCS_MODE = "dcsMode";

    /** 缓存中原始元数据的key */
    private static final String OLD_METADATA = "oldmetadata";

    /** 表单控件id */
    public static final String FORM_DESIGNER = "formdesigner";

    /** 表单控件中缓存表单key */
    private static final String FORM_META = "formmeta";

    /** 打开表单id的key */
    private static final String OPEN_FORM_ID = "openformid";

    /* 以下为 控件id */
    private static final String CTRLKEY_DESIGNER = "customdesigner";

    public static final String BTN_SAVE = "save";

    public static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Page-cache key for the JSON MetaInfoDTO built by getMetaInfoDTOFromCache; checkModifyNumber
     * and modifyNumber rewrite it when the form number changes.
     */
    public static final String CACHE_KEY_META_INFO = "metaInfoDTO";

    private final AbstractFormDesignerPlugin plugin;

    private DCSFormDesignerPluginProxy(AbstractFormDesignerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rejects null up front so every later call can use plugin without checks; building a proxy is
     * cheap because it carries no state of its own.
     */
    public static DCSFormDesignerPluginProxy proxy(AbstractFormDesignerPlugin plugin) {
        if (plugin == null) {
            throw new KDBizException("plugin cant be null");
        }
        return new DCSFormDesignerPluginProxy(plugin);
    }

    /**
     * Login info doubles as an error carrier: a map whose errorCode equals NETWORK_ERROR_CODE
     * means the service could not be reached. A null map yields false, so callers test for null
     * first.
     */
    private boolean isNetworkError(Map<String, Object> result) {
        return result != null && DCSApiHandleUtil.NETWORK_ERROR_CODE.equals(result.get("errorCode"));
    }

    /**
     * Caching false here makes later getDcsModeCache calls return false without asking the service
     * again for this page; hiding check-in/out and showing save lets the user keep editing
     * locally.
     */
    private void degradeToLocalMode() {
        plugin.getPageCache().put(DCS_MODE, String.valueOf(false));
        plugin.getView().setVisible(Boolean.FALSE, BTN_CHECK_IN, BTN_CHECK_OUT);
        plugin.getView().setVisible(Boolean.TRUE, BTN_SAVE);
        plugin.getView().showTipNotification(ResManager.loadKDString(
                "当前网络连接中断，协同开发模式暂时无法使用，已切换至本地开发模式。", "DCSFormDesignerPluginProxy_20",
                BOS_DESIGNER_PLUGIN));
    }

    /**
     * Keeps any mode already decided for this page rather than re-evaluating it.
     */
    public void dcsModeInit() {
        dcsModeInit(false);
    }

    /**
     * Outcomes: not DCS mode leaves only check-in/out hidden; no login keeps save hidden as well;
     * nobody holding the checkout hands over to checkVersionForCheckOut; a checkout held by
     * someone else shows an error with save still hidden; a checkout held by this user shows
     * check-in and save.
     */
    public void dcsModeInit(boolean resetDcsModeCache) {
        // 关闭所有 签入签出按钮
        plugin.getView().setVisible(Boolean.FALSE, BTN_CHECK_IN, BTN_CHECK_OUT);
        // Passing true clears the cached decision, forcing environment, custom-dev flag, service
        // availability and ISV to be checked again on this call.
        if (resetDcsModeCache) {
            plugin.getPageCache().remove(DCS_MODE);
        }
        boolean dcsModeCache = getDcsModeCache();
        if (!dcsModeCache) {
            return;
        }
        // 协同开发模式， 隐藏保存按钮
        plugin.getView().setVisible(Boolean.FALSE, BTN_SAVE);

        // Null means no usable login, so initialization stops with save, check-in and check-out
        // all hidden.
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(plugin);
        if (loginInfo == null) {
            return;
        }
        // Degrading caches false, so the save button shown by degradeToLocalMode stays and later
        // checks treat the page as local.
        if (isNetworkError(loginInfo)) {
            degradeToLocalMode();
            return;
        }
        MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
        Map<String, Object> checkOutUserInfo = DCSApiHandleUtil.getCheckOutUserInfo(metaInfoDTO.getNumber(),
                metaInfoDTO.getAppNumber(), metaInfoDTO.getCloudNumber());
        // A null checkout map means nobody holds the object; otherwise a non-blank dcsErrorMessage
        // reports a service failure and takes precedence over the ownership check.
        String message = checkOutUserInfo == null ? "" : (String)checkOutUserInfo.get("dcsErrorMessage");
        if (StringUtils.isNotBlank(message)) {
            plugin.getView().showErrorNotification(message);
            return;
        }
        // Not checked out: whether check-out is offered depends on how the local version compares
        // with the repository's.
        if (checkOutUserInfo == null) {
            checkVersionForCheckOut(metaInfoDTO);
            return;
        }

        // 确认是当前用户的签出,看当前用户签出是否可修改
        if (!StringUtils.equals((String)checkOutUserInfo.get("gitEmail"), (String)loginInfo.get("gitEmail"))) {
            plugin.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出，禁止修改",
                            "DCSFormDesignerPluginProxy_7", BOS_DESIGNER_PLUGIN),
                            checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")),
                    null, null);
            return;
        }

        // 控制签入 按钮显示
        plugin.getView().setVisible(Boolean.TRUE, BTN_CHECK_IN, BTN_SAVE);
    }

    /**
     * Returns the cached decision when present; otherwise decides it and caches it, so the service
     * is asked at most once per page until dcsModeInit(true) clears it. On a network error the
     * false is cached by degradeToLocalMode.
     */
    private boolean getDcsModeCache() {
        // 是否协同模式缓存
        String dcsModeCache = plugin.getPageCache().get(DCS_MODE);
        boolean dcsMode;
        // Any non-empty value other than "true" (case-insensitive) parses to false.
        if (StringUtils.isNotEmpty(dcsModeCache)) {
            dcsMode = Boolean.parseBoolean(dcsModeCache);
        }
        else {
            // 非定制模式暂时不考虑协同 需要区分是否是定制模式,只有定制模式打开才需要判断接口是否可用
            if (EnvTypeHelper.isProductEnv()) {
                plugin.getPageCache().put(DCS_MODE, String.valueOf(false));
                return false;
            }
            Object isCustomDevParam = plugin.getView().getFormShowParameter().getCustomParam("isCustomDev");
            // The custom parameter must be an actual Boolean true; a String "true" or an absent
            // parameter counts as not custom development.
            boolean isCustomDev = isCustomDevParam instanceof Boolean && (Boolean)isCustomDevParam;
            if (!isCustomDev) {
                plugin.getPageCache().put(DCS_MODE, String.valueOf(false));
                return false;
            }
            // The service answer is a string: NETWORK_ERROR_CODE, "true", or any other value
            // meaning disabled.
            String enableResult = DCSApiHandleUtil.checkDcsEnableOrNetworkError();
            if (DCSApiHandleUtil.NETWORK_ERROR_CODE.equals(enableResult)) {
                degradeToLocalMode();
                return false;
            }
            // 非true就是false
            dcsMode = Boolean.TRUE.toString().equals(enableResult);
            // The form's owner ISV (column fisv) must equal the current ISV id; for example, a
            // form owned by another ISV opens with DCS off even when the environment enables it.
            String formId = plugin.getPageCache().get("id");
            String metaIsv = getInfoByFormId(formId, "fisv");
            String currentIsv = ISVService.getISVInfo().getId();
            // 只有当前服务商的表单才能转为协同开发模式 意思是 环境开启协同 同时 isv一致
            if (!currentIsv.equals(metaIsv)) {
                dcsMode = false;
            }

            // Caching the result, true or false, is what keeps later calls from repeating the
            // service and database lookups.
            plugin.getPageCache().put(DCS_MODE, String.valueOf(dcsMode));
        }
        return dcsMode;
    }

    /**
     * Maps compareFormVersion: 0 shows check-out with a warning that edits will not take effect; 1
     * means the repository differs and needs a pull, so the pull diff opens without cancel; -1
     * opens the push diff. Any other value shows nothing and leaves all buttons hidden.
     */
    private void checkVersionForCheckOut(MetaInfoDTO metaInfoDTO) {
        int compareResult = DCSApiHandleUtil.compareFormVersion(metaInfoDTO.getNumber(), metaInfoDTO.getAppNumber(),
                metaInfoDTO.getCloudNumber(), metaInfoDTO.getMetaType());
        // 「0」 表示元数据版本一致，可签出
        if (compareResult == 0) {
            plugin.getView().setVisible(Boolean.TRUE, BTN_CHECK_OUT);
            plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("当前对象未签出，编辑内容将不会生效，请签出后再进行编辑",
                            "DCSFormDesignerPluginProxy_23", BOS_DESIGNER_PLUGIN));
        }
        // 「1」 表示元数据版本不一致，需要先拉取，后签出
        else if (compareResult == 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前元数据版本和仓库不一致，请先确定拉取最新元数据，再进行签出编辑",
                    "DCSFormDesignerPluginProxy_8", BOS_DESIGNER_PLUGIN));
            showPullForm(metaInfoDTO, false, false);
        }
        // 「-1」 表示元数据版本不一致，需要先推送，后签出
        else if (compareResult == -1) {
            // 弹出 推送元数据
            showPushForm(metaInfoDTO);
        }
    }

    /**
     * 打开签入页面
     */
    public void showCheckIn() {

        // 判断是否是生产环境
        if (EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",
                "FormDesignerPlugin_28", BOS_DESIGNER_PLUGIN);
            plugin.getView().showErrorNotification(errorMsg);
            return;
        }

        // From here the order is: require login, refuse on network error, settle any number
        // change, confirm the object is checked out by this user, validate the metadata with the
        // service, then open the check-in dialog.
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(plugin);
        if (loginInfo == null) {
            return;
        }

        // Unlike dcsModeInit this does not cache local mode; it only reports and stops.
        if (isNetworkError(loginInfo)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString(
                    "网络连接失败，签入操作无法完成。内容已本地保存，当前已回退至本地开发模式，请检查网络恢复后重试签入。",
                    "DCSFormDesignerPluginProxy_22", BOS_DESIGNER_PLUGIN));
            return;
        }

        // 再次判断下，当前编码是否修改了编码，是否已被占用
        checkModifyNumber();

        // 再次判断下 是否修改了编码 没有修改 则不执行
        modifyNumber();

        // Read after the two number steps so the cached DTO carries the number now shown in the
        // designer; either step throws KDBizException to abort check-in when the repository
        // rejects the number.
        MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
        if (metaInfoDTO == null) {
            return;
        }

        // Unlike dcsModeInit, null here is an error, because only an object that is checked out
        // can be checked in.
        Map<String, Object> checkOutUserInfo = DCSApiHandleUtil.getCheckOutUserInfo(metaInfoDTO.getNumber(),
            metaInfoDTO.getAppNumber(), metaInfoDTO.getCloudNumber());

        if (checkOutUserInfo == null) {
            plugin.getView().showErrorNotification(
                ResManager.loadKDString("对象没有被签出，请刷新页面后重新签出对象", "DCSFormDesignerPluginProxy_9", BOS_DESIGNER_PLUGIN));
            return;
        }
        String message = (String)checkOutUserInfo.get("dcsErrorMessage");
        if (StringUtils.isNotBlank(message)) {
            plugin.getView().showErrorNotification(message);
            return;
        }

        // 确认是当前用户的签出,签入操作
        if (!StringUtils.equals((String)checkOutUserInfo.get("gitEmail"), (String)loginInfo.get("gitEmail"))) {
            plugin.getView().showTipNotification(
                    String.format(ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出。",
                            "DCSFormDesignerPluginProxy_10", BOS_DESIGNER_PLUGIN),
                            checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")),
                    null, null);
            return;
        }

        // 先校验元数据是否有异常
        CustomApiResult result = DCSApiHandleUtil.checkMetaNumber(metaInfoDTO.getNumber(), metaInfoDTO.getId(),
            metaInfoDTO.getMetaType(), metaInfoDTO.getCloudNumber(), metaInfoDTO.getAppNumber(), false);
        // A null result and a false status are reported separately; a null message is shown as an
        // empty string.
        if (result == null) {
            plugin.getView().showErrorNotification(
                ResManager.loadKDString("校验元数据是否可以签入异常", "DCSFormDesignerPluginProxy_11", BOS_DESIGNER_PLUGIN));
            return;
        }
        if (!result.isStatus()) {
            plugin.getView().showErrorNotification(
                String.format(ResManager.loadKDString("校验元数据是否可签入失败：%s", "DCSFormDesignerPluginProxy_12", BOS_DESIGNER_PLUGIN),
                    result.getMessage() == null ? "" : result.getMessage()));
            return;
        }

        // 打开签入页面
        List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(metaInfoDTO.getId());

        List<DeployFile> deployFiles =
            formDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());

        String metaXml = SerializationUtils.toJsonString(deployFiles);

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_devp_dcscheckin");
        fsp.setCaption(ResManager.loadKDString("签入元数据", "DCSFormDesignerPluginProxy_13", BOS_DESIGNER_PLUGIN));

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("metaXml", metaXml);
        customParams.put("number", metaInfoDTO.getNumber());
        customParams.put("id", metaInfoDTO.getId());
        // 表单这里直接写死了的类型。不用判断
        customParams.put("metaType", "meta");
        customParams.put("appNumber", metaInfoDTO.getAppNumber());
        customParams.put("cloudNumber", metaInfoDTO.getCloudNumber());
        fsp.setCustomParams(customParams);
        // The dialog's close result comes back under CHECK_IN_CALLBACK, and
        // handleDcsCheckInCallback reads it as a JSON string.
        fsp.setCloseCallBack(new CloseCallBack(plugin, CHECK_IN_CALLBACK));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(fsp);
    }

    /**
     * 获取表单信息
     * 
     * @param id 表单id
     * @param field 要获取的字段
     */
    private String getInfoByFormId(String id, String field) {
        // Reads one column of t_meta_formdesign for the given form id; blank arguments or no
        // matching row return an empty string, and only the first row is read.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(field)) {
            return "";
        }
        String sql = String.format("select %s from t_meta_formdesign where fid = ?", field);
        SqlParameter[] params = new SqlParameter[1];
        // Only the id is bound as a VARCHAR parameter; the callers in this class pass the column
        // names fisv and fbizappid.
        params[0] = new SqlParameter(":FID", Types.VARCHAR, id);
        return DB.query(DBRoute.meta, sql, params, rs -> {
            String value = "";
            if (rs.next()) {
                value = rs.getString(1);
            }
            return value;
        });
    }

    /**
     * git 登录回调接口
     */
    public void handleDcsGitLoginCallback(ClosedCallBackEvent e) {
        // The login dialog returns a map, not JSON; only success equal to Boolean.TRUE reruns
        // initialization, keeping the cached mode.
        Object returnData = e.getReturnData();
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
        if (!Boolean.TRUE.equals(returnDataMap.get("success"))) {
            return;
        }
        dcsModeInit();
    }

    /**
     * 签入回调接口
     */
    public void handleDcsCheckInCallback(ClosedCallBackEvent e) {
        // Check-in returns a JSON string; failure shows its message or a generic one and leaves
        // the buttons as they are, while success reruns dcsModeInit so they follow the new
        // checkout state.
        String returnDataStr = (String)e.getReturnData();
        if (StringUtils.isBlank(returnDataStr)) {
            return;
        }
        String commonErrorMsg =
            ResManager.loadKDString("签入元数据异常", "DCSFormDesignerPluginProxy_14", BOS_DESIGNER_PLUGIN);
        Map<String, Object> returnDataMap = SerializationUtils.fromJsonString(returnDataStr, Map.class);
        if (!Boolean.TRUE.equals(returnDataMap.get("success"))) {
            String message = (String)returnDataMap.get("message");
            plugin.getView().showErrorNotification(StringUtils.isBlank(message) ? commonErrorMsg : message);
            return;
        }
        plugin.getView()
                .showSuccessNotification(
                        ResManager.loadKDString("签入成功", "DCSFormDesignerPluginProxy_15", BOS_DESIGNER_PLUGIN));
        dcsModeInit();
    }

    // 签出
    public void checkOut() {
        // 判断是否是生产环境，如果是，不允许进入
        if (EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",
                "FormDesignerPlugin_28", BOS_DESIGNER_PLUGIN);
            plugin.getView().showErrorNotification(errorMsg);
            return;
        }
        // Same guards as check-in, but a network error only reports and never caches local mode.
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(plugin);
        if (loginInfo == null) {
            return;
        }

        if (isNetworkError(loginInfo)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString(
                    "网络连接失败，签出操作无法完成。请关闭当前页面后重新进入，可在本地开发模式下继续工作。",
                    "DCSFormDesignerPluginProxy_21", BOS_DESIGNER_PLUGIN));
            return;
        }

        MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
        Map<String, Object> checkOutUserInfo = DCSApiHandleUtil.getCheckOutUserInfo(metaInfoDTO.getNumber(),
                metaInfoDTO.getAppNumber(), metaInfoDTO.getCloudNumber());
        // A blank message with a null map means nobody holds the object, so flow continues to the
        // version check.
        String message = checkOutUserInfo == null ? "" : (String)checkOutUserInfo.get("dcsErrorMessage");
        if (StringUtils.isNotBlank(message)) {
            plugin.getView().showErrorNotification(message);
            return;
        }
        // 确认是当前用户的签出
        if (checkOutUserInfo != null
            && !StringUtils.equals((String)checkOutUserInfo.get("gitEmail"), (String)loginInfo.get("gitEmail"))) {
            plugin.getView()
                .showTipNotification(String.format(
                    ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出。", "DCSFormDesignerPluginProxy_10", BOS_DESIGNER_PLUGIN),
                    checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")), null, null);
            // 隐藏签出按钮
            plugin.getView().setVisible(Boolean.FALSE, BTN_CHECK_OUT);
            return;
        }

        // Only 0 checks out; 1, -1 and any other value all open the pull form here, whereas
        // checkVersionForCheckOut sends -1 to push.
        int compareResult = DCSApiHandleUtil.compareFormVersion(metaInfoDTO.getNumber(), metaInfoDTO.getAppNumber(),
            metaInfoDTO.getCloudNumber(), metaInfoDTO.getMetaType());
        // 「0」 表示元数据版本一致，可签出
        if (compareResult == 0) {
            Map<String, Object> result = DCSApiHandleUtil.checkOut(metaInfoDTO.getNumber(),
                metaInfoDTO.getCloudNumber(), metaInfoDTO.getAppNumber());
            // The service map must carry a Boolean success; on false its message is shown and
            // buttons are left unchanged.
            if (!(Boolean)result.get("success")) {
                plugin.getView().showErrorNotification((String)result.get("message"));
                return;
            }
            plugin.getView()
                .showSuccessNotification(ResManager.loadKDString("签出成功", "DCSFormDesignerPluginProxy_16", BOS_DESIGNER_PLUGIN));
            // 控制签入 按钮显示
            plugin.getView().setVisible(Boolean.FALSE, BTN_CHECK_OUT);
            plugin.getView().setVisible(Boolean.TRUE, BTN_SAVE, BTN_CHECK_IN);
        }
        // 表示元数据版本不一致，需要先拉取，后签出
        else {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前元数据版本和仓库不一致，请先确定拉取最新元数据，再进行签出编辑",
                "DCSFormDesignerPluginProxy_8", BOS_DESIGNER_PLUGIN));
            showPullForm(metaInfoDTO, false, false);
        }
    }

    /**
     * Opens a diff dialog where the local side (lastDym) is this environment's dym content and the
     * base side is the repository's; the Total parameters carry the full file lists as JSON.
     * Throws KDBizException when either side has no file ending in dym.
     */
    private void showPullForm(MetaInfoDTO metaInfoDTO, Boolean showCancel, Boolean secondConfirm) {
        if (metaInfoDTO == null) {
            return;
        }

        List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(metaInfoDTO.getId());
        Optional<DeployFile> file =
            formDeployFile.stream().filter(f -> f.getFileName().endsWith("dym")).findFirst();
        if (!file.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSFormDesignerPluginProxy_3", BOS_DESIGNER_PLUGIN));
        }

        // The local list drops ignored files, while the repository JSON is passed on unchanged as
        // baseDymTotal.
        String dataCenterXmlTotal = SerializationUtils.toJsonString(formDeployFile.stream()
            .filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList()));
        String dataCenterXml = file.get().getFileContent();

        String resultDcsJson = DCSApiHandleUtil.getMetaXml(metaInfoDTO.getNumber(),
            metaInfoDTO.getAppNumber(), metaInfoDTO.getCloudNumber(), metaInfoDTO.getMetaType());
        List<DeployFile> dcsDeployFile = SerializationUtils.fromJsonStringToList(resultDcsJson, DeployFile.class);
        Optional<DeployFile> dcsFile =
                dcsDeployFile.stream().filter(f -> f.getFileName().endsWith("dym")).findFirst();
        if (!dcsFile.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSFormDesignerPluginProxy_3", BOS_DESIGNER_PLUGIN));
        }
        String dcsGitXml = dcsFile.get().getFileContent();

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_devp_metadatadiff");
        fsp.setCaption(ResManager.loadKDString("拉取仓库元数据", "DCSFormDesignerPluginProxy_6", BOS_DESIGNER_PLUGIN));
        fsp.setCustomParam("lastDym", dataCenterXml);
        fsp.setCustomParam("lastDymTotal", dataCenterXmlTotal);
        fsp.setCustomParam("baseDym", dcsGitXml);
        fsp.setCustomParam("baseDymTotal", resultDcsJson);
        fsp.setCustomParam("mode", "dcs");
        fsp.setCustomParam("operateBtn", "pull");
        fsp.setCustomParam("formNumber", metaInfoDTO.getNumber());
        fsp.setCustomParam("appNumber", metaInfoDTO.getAppNumber());
        fsp.setCustomParam("cloudNumber", metaInfoDTO.getCloudNumber());
        // With showCancel false both the cancel button and the close control are hidden, so the
        // dialog must be finished; initialization and checkOut pass false, the pull/push select
        // callback passes true.
        if (!showCancel) {
            fsp.setCustomParam("hideCancel", "true");
        }
        fsp.setCustomParam("itemId", metaInfoDTO.getId());
        // secondConfirm is set only when true; null and false leave the parameter absent.
        if (secondConfirm != null && secondConfirm) {
            fsp.setCustomParam("secondConfirm", secondConfirm.toString());
        }
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowClose(showCancel);
        fsp.setCloseCallBack(new CloseCallBack(plugin, PULL_CALLBACK));
        plugin.getView().showForm(fsp);
    }

    /**
     * Returns the cached DTO when present; otherwise builds it from the form id in the page cache
     * and caches it. Throws KDBizException when the id or its form number is missing.
     */
    private MetaInfoDTO getMetaInfoDTOFromCache() {
        String metaInfoStr = plugin.getPageCache().get(CACHE_KEY_META_INFO);
        if (StringUtils.isNotBlank(metaInfoStr)) {
            return SerializationUtils.fromJsonString(metaInfoStr, MetaInfoDTO.class);
        }
        // 如果没得话 重新查询获取
        String formId = this.plugin.getPageCache().get("id");
        if (StringUtils.isEmpty(formId)) {
            throw new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSFormDesignerPluginProxy_3", BOS_DESIGNER_PLUGIN));
        }
        String formNumber = MetadataDao.getNumberById(formId);
        if (StringUtils.isEmpty(formNumber)) {
            throw new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSFormDesignerPluginProxy_3", BOS_DESIGNER_PLUGIN));
        }
        // The app is looked up through the form's fbizappid column, and its number and bizcloud
        // are loaded from cache.
        String bizAppId = getInfoByFormId(formId, "fbizappid");

        DynamicObject bizAppObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp",
            "number,bizcloud");
        // A missing app or cloud gives empty app and cloud numbers rather than an exception; for
        // example, an app without bizcloud yields its own number and an empty cloud number.
        DynamicObject bizCloud = bizAppObject == null ? null : (DynamicObject)bizAppObject.get("bizcloud");
        String bizAppNumber = bizAppObject == null ? "" : (String)bizAppObject.get("number");
        String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");

        MetaInfoDTO metaInfoDTO = new MetaInfoDTO();
        metaInfoDTO.setId(formId);
        metaInfoDTO.setAppNumber(bizAppNumber);
        metaInfoDTO.setCloudNumber(bizCloudNumber);
        metaInfoDTO.setNumber(formNumber);
        // 表单这里直接写死了的类型。不用判断
        metaInfoDTO.setMetaType("meta");

        // Cached so later calls, and checkModifyNumber's rename tracking, work on the same DTO.
        this.plugin.getPageCache().put(CACHE_KEY_META_INFO, SerializationUtils.toJsonString(metaInfoDTO));
        return metaInfoDTO;
    }

    /**
     * A blank return reruns dcsModeInit to rebuild the toolbar. Failure shows a message without
     * reinitializing. Success reruns afterBindData and updateView to rebind and refresh the
     * designer, but does not call dcsModeInit, so button visibility stays as it was.
     */
    public void handlePullCallback(ClosedCallBackEvent e) {
        String returnDataStr = (String)e.getReturnData();
        if (StringUtils.isBlank(returnDataStr)) {
            dcsModeInit();
            return;
        }
        String commonErrorMsg = ResManager.loadKDString("拉取异常", "DCSFormDesignerPluginProxy_5", BOS_DESIGNER_PLUGIN);
        Map<String, Object> returnDataMap = SerializationUtils.fromJsonString(returnDataStr, Map.class);
        if (!Boolean.TRUE.equals(returnDataMap.get("success"))) {
            String message = (String)returnDataMap.get("message");
            plugin.getView().showErrorNotification(StringUtils.isBlank(message) ? commonErrorMsg : message);
            return;
        }
        plugin.getView()
            .showSuccessNotification(ResManager.loadKDString("拉取成功", "DCSFormDesignerPluginProxy_4", BOS_DESIGNER_PLUGIN));
        plugin.afterBindData(new EventObject(new Object()));
        plugin.getView().updateView();
    }

    /**
     * 元数据管理页面点击拉取推送后的回调
     */
    public void handlePullPushSelectCallback(ClosedCallBackEvent e) {
        // The metadata management page returns a JSON actionKey; showPush opens the push diff,
        // showPull opens the pull diff with cancel and second confirmation, and any other key is
        // ignored.
        String returnDataStr = (String)e.getReturnData();
        if (StringUtils.isBlank(returnDataStr)) {
            return;
        }
        Map<String, Object> returnDataMap = SerializationUtils.fromJsonString(returnDataStr, Map.class);
        String actionKey = (String)returnDataMap.get("actionKey");
        if ("showPush".equals(actionKey)) {
            // 存在：推送按钮
            MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
            showPushForm(metaInfoDTO);
        }
        else if ("showPull".equals(actionKey)) {
            // 存在：拉取按钮
            MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
            showPullForm(metaInfoDTO, true, true);
        }
    }

    /**
     * Same inputs as showPullForm with the sides swapped, so the diff reads as local changes
     * applied to the repository; cancel and close are always hidden here.
     */
    private void showPushForm(MetaInfoDTO metaInfoDTO) {
        if (metaInfoDTO == null) {
            return;
        }

        List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(metaInfoDTO.getId());
        Optional<DeployFile> file =
            formDeployFile.stream().filter(f -> f.getFileName().endsWith("dym")).findFirst();
        if (!file.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSFormDesignerPluginProxy_3", BOS_DESIGNER_PLUGIN));
        }
        String dataCenterXmlTotal = SerializationUtils.toJsonString(formDeployFile.stream()
            .filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList()));
        String dataCenterXml = file.get().getFileContent();

        String resultDcsJson = DCSApiHandleUtil.getMetaXml(metaInfoDTO.getNumber(),
            metaInfoDTO.getAppNumber(), metaInfoDTO.getCloudNumber(), metaInfoDTO.getMetaType());
        List<DeployFile> dcsDeployFile = SerializationUtils.fromJsonStringToList(resultDcsJson, DeployFile.class);
        Optional<DeployFile> dcsFile =
            dcsDeployFile.stream().filter(f -> f.getFileName().endsWith("dym")).findFirst();
        if (!dcsFile.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSFormDesignerPluginProxy_3", BOS_DESIGNER_PLUGIN));
        }
        String dcsGitXml = dcsFile.get().getFileContent();

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_devp_metadatadiff");
        fsp.setCaption(ResManager.loadKDString("推送仓库元数据", "DCSFormDesignerPluginProxy_17", BOS_DESIGNER_PLUGIN));

        // 这里lastDym设置成 git仓库中的数据，baseDym设置成 数据中心的数据，和拉取反过来了。
        fsp.setCustomParam("lastDymTotal", resultDcsJson);
        fsp.setCustomParam("lastDym", dcsGitXml);
        fsp.setCustomParam("baseDym", dataCenterXml);
        fsp.setCustomParam("baseDymTotal", dataCenterXmlTotal);
        // 打开来源标识
        fsp.setCustomParam("mode", "dcs");
        fsp.setCustomParam("operateBtn", "push");

        fsp.setCustomParam("itemId", metaInfoDTO.getId());
        fsp.setCustomParam("formNumber", metaInfoDTO.getNumber());
        fsp.setCustomParam("appNumber", metaInfoDTO.getAppNumber());
        fsp.setCustomParam("cloudNumber", metaInfoDTO.getCloudNumber());
        fsp.setCustomParam("hideCancel", "true");
        fsp.setShowClose(false);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, PUSH_CALLBACK));

        plugin.getView().showForm(fsp);
    }

    /**
     * 推送回调
     */
    public void handlePushCallback(ClosedCallBackEvent e) {
        // Both a blank return and success rerun dcsModeInit, so the version check runs again after
        // a push; failure only shows the message.
        String returnDataStr = (String)e.getReturnData();
        if (StringUtils.isBlank(returnDataStr)) {
            dcsModeInit();
            return;
        }
        String commonErrorMsg = ResManager.loadKDString("推送异常", "DCSFormDesignerPluginProxy_2", BOS_DESIGNER_PLUGIN);
        Map<String, Object> returnDataMap = SerializationUtils.fromJsonString(returnDataStr, Map.class);
        if (!Boolean.TRUE.equals(returnDataMap.get("success"))) {
            String message = (String)returnDataMap.get("message");
            plugin.getView().showErrorNotification(StringUtils.isBlank(message) ? commonErrorMsg : message);
            return;
        }
        plugin.getView()
            .showSuccessNotification(ResManager.loadKDString("推送成功", "DCSFormDesignerPluginProxy_1", BOS_DESIGNER_PLUGIN));
        dcsModeInit();
    }

    /**
     * 保存校验
     */
    public void checkBeforeSave() {
        // Called before saving: in DCS mode checkOutState throws KDBizException to stop the save
        // unless the current user holds the checkout. Local mode returns at once.
        boolean dcsModeCache = getDcsModeCache();
        if (!dcsModeCache) {
            return;
        }
        checkOutState();
    }

    /**
     * No login or a network error returns quietly, so the save goes ahead; only a definite
     * checkout problem blocks it.
     */
    private void checkOutState() {
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(plugin);
        if (loginInfo == null) {
            return;
        }
        if (isNetworkError(loginInfo)) {
            return;
        }
        MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
        if (metaInfoDTO == null) {
            return;
        }
        Map<String, Object> checkOutUserInfo = DCSApiHandleUtil.getCheckOutUserInfo(metaInfoDTO.getNumber(),
                metaInfoDTO.getAppNumber(), metaInfoDTO.getCloudNumber());
        if (checkOutUserInfo == null) {
            // Throwing rather than notifying is what aborts the caller's save.
            throw new KDBizException(
                    ResManager.loadKDString("对象没有被签出，请刷新页面后重新签出对象", "DCSFormDesignerPluginProxy_9", BOS_DESIGNER_PLUGIN));
        }
        String message = (String)checkOutUserInfo.get("dcsErrorMessage");
        if (StringUtils.isNotBlank(message)) {
            throw new KDBizException(message);
        }

        // 确认是当前用户的签出
        if (!StringUtils.equals((String)checkOutUserInfo.get("gitEmail"), (String)loginInfo.get("gitEmail"))) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出。",
                            "DCSFormDesignerPluginProxy_10", BOS_DESIGNER_PLUGIN),
                            checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")));
        }
    }

    /**
     * 签入前，校验编码是否被修改
     */
    private void checkModifyNumber() {
        // Compares the key now in the designer with the number the repository knows: oldNumber
        // when a rename is pending, otherwise number. Example: cached number A with no oldNumber
        // and designer key B asks the service whether B is free; on success it stores number B and
        // oldNumber A. A later rename to C keeps oldNumber A and sets number C.
        String openFormNumber = getOpenFormNumber();
        // Neither designer control being found, or a blank key, stops check-in here.
        if (StringUtils.isEmpty(openFormNumber)) {
            throw new KDBizException(
                    ResManager.loadKDString("获取表单编码异常", "DCSFormDesignerPluginProxy_0", BOS_DESIGNER_PLUGIN));
        }
        MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
        if (metaInfoDTO == null) {
            return;
        }
        String number;
        // 已修改过编码，取原编码
        if (StringUtils.isNotEmpty(metaInfoDTO.getOldNumber())) {
            number = metaInfoDTO.getOldNumber();
        }
        else {
            // 上次的编码
            number = metaInfoDTO.getNumber();
        }
        // An unchanged key skips the service call and leaves the cache as it is.
        if (!number.equals(openFormNumber)) {
            CustomApiResult customApiResult = DCSApiHandleUtil.checkModifyNumber(openFormNumber, "meta",
                metaInfoDTO.getCloudNumber(), metaInfoDTO.getAppNumber());
            // A null result and a false status both mean the new number cannot be used.
            if (customApiResult == null || !customApiResult.isStatus()) {
                throw new KDBizException(
                    ResManager.loadKDString("GIT仓库已存在相同编码，请重新修改编码。", "DCSFormDesignerPluginProxy_18", BOS_DESIGNER_PLUGIN));
            }
            metaInfoDTO.setNumber(openFormNumber);
            // oldNumber keeps the first original number so several renames before check-in still
            // rename the repository entry from A.
            if (metaInfoDTO.getOldNumber() == null) {
                metaInfoDTO.setOldNumber(number);
            }
            plugin.getPageCache().put(CACHE_KEY_META_INFO, SerializationUtils.toJsonString(metaInfoDTO));
        }
    }

    /**
     * 获取打开表单Code
     */
    private String getOpenFormNumber() {
        // 表单设计器
        FormDesigner designer = plugin.getView().getControl(FORM_DESIGNER);
        if (designer != null) {
            Map<String, Object> content = designer.getContent();
            return (String)((Map<String, Object>)content.get(FORM_META)).get("Key");
        }

        // 自定义设计器
        CustomDesigner customDesigner = plugin.getControl(CTRLKEY_DESIGNER);
        if (customDesigner != null) {
            Map<String, Object> content = customDesigner.getMetaContent();
            Map<String, Object> formMeta = (Map<String, Object>)content.get(FORM_META);
            String modelType = (String)formMeta.get("ModelType");
            FormMetadata metadata =
                (FormMetadata)new MetadataSerializer(modelType).deserializeFromMap(formMeta, null);
            return metadata.getKey();
        }
        return "";
    }

    /**
     * 修改编码
     */
    public void modifyNumber() {

        // When a rename is pending (oldNumber set), asks the repository to rename oldNumber to
        // number, then clears oldNumber and re-caches so the rename is sent once. Failure throws
        // and keeps the pending rename for the next attempt.
        boolean dcsModeCache = getDcsModeCache();
        if (!dcsModeCache) {
            return;
        }
        MetaInfoDTO metaInfoDTO = getMetaInfoDTOFromCache();
        if (metaInfoDTO != null && StringUtils.isNotEmpty(metaInfoDTO.getOldNumber())) {
            CustomApiResult customApiResult = DCSApiHandleUtil.modifyNumber(metaInfoDTO.getOldNumber(),
                metaInfoDTO.getNumber(), "meta", metaInfoDTO.getCloudNumber(),
                metaInfoDTO.getAppNumber());
            if (customApiResult == null || !customApiResult.isStatus()) {
                throw new KDBizException(
                    ResManager.loadKDString("修改仓库编码失败", "DCSFormDesignerPluginProxy_19", BOS_DESIGNER_PLUGIN));
            }
            metaInfoDTO.setOldNumber(null);
            plugin.getPageCache().put(CACHE_KEY_META_INFO, SerializationUtils.toJsonString(metaInfoDTO));
        }
    }
}
