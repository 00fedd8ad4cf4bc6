/*
 * Wraps calls to the DCS collaborative-development service for the designer and turns each answer
 * into something the UI can use. Most methods go through callDcsExtPlugin, which runs the
 * IDcsServiceExtPlugin proxy built around a default implementation and keeps the last non-null
 * CustomApiResult. invokeDcsApi instead dispatches directly to the dcs DcsProjectService. Each
 * public method then turns that result into a boolean, a string code, a map with success/message
 * keys, a set of numbers or a KDBizException. Gating runs through isDcsSupportedForm and
 * checkDcsEnable, while checkCanPullOrPush chains the login lookup with the check-out lookup. Only
 * static constants are held, so calls share no changing state.
 */
package kd.bos.designer.dcs;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.datamodel.ErrorCodeEnum;
import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public class DCSApiHandleUtil {
    private static final Log log = LogFactory.getLog(DCSApiHandleUtil.class);

    /**
     * Action id given to the login form's CloseCallBack, so the calling plugin can recognise that
     * form closing and carry on once the user has logged in.
     */
    public static final String DCS_GIT_LOGIN_CALLBACK = "dcsGitLoginCallback";
    /**
     * Tenant system property that must be true before any DCS-mode check reaches the plugin. It is
     * read with a false default, so an unset property disables DCS mode.
     */
    private static String BOS_DCS_MODE_ENABLE = "bos.dcs.mode.enable";

    /**
     * Error code that marks a network failure reported by the plugin. Callers compare against it
     * to tell an outage apart from a missing login or any other failure.
     */
    public static final String NETWORK_ERROR_CODE = ErrorCodeEnum.CODE_408.getCode();
    /**
     * Shared by every callDcsExtPlugin call, which builds a fresh proxy from this factory and the
     * default plugin below each time.
     */
    private static final IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();
    private static final IDcsServiceExtPlugin defaultDcsPlugin = new DcsServiceExtPluginDefaultImpl();

    /**********************************************************************************
     *                                 APIs                                           *
     **********************************************************************************/

    /**
     * 是否是DCS支持的单据
     * <p>
     * 云层下的元数据肯定支持dcs，bos_devportal下的元数据根据开关判断
     *
     * @param formId 表单标识
     */
    public static boolean isDcsSupportedForm(String formId) {
        // Null ids are never supported, so callers need no separate null check.
        if (formId == null) {
            return false;
        }
        // The bos_cdp_ prefix is always supported, whatever the tenant switches say.
        if (formId.startsWith("bos_cdp_")) {
            return true;
        }

        // Other bos_devportal forms depend on the tenant switch, and any other prefix gives false;
        // for example, bos_devportal_x is supported only when bos.dcs.old.devportal.enable is
        // true.
        return formId.startsWith("bos_devportal") && enableOldDevportalDcs();
    }

    /**
     * 是否支持旧的devportal form查检出
     */
    public static boolean enableOldDevportalDcs() {
        // Needs a current RequestContext for the tenant id; the property defaults to false when
        // unset.
        String tenantId = RequestContext.get().getTenantId();
        return SystemPropertyUtils.getBooleanExt(tenantId, "bos.dcs.old.devportal.enable", Boolean.FALSE);
    }

    /**
     * 调用DCS提供的插件
     *
     * @param call        具体api调用方法
     * @param methodDesc  api功能描述，用于日志
     * @return 调用结果，因为可能有多个，只拿最后一个非空结果返回
     */
    private static CustomApiResult callDcsExtPlugin(Function<IDcsServiceExtPlugin, CustomApiResult> call, String methodDesc) {
        try {
            log.info("call DCS ext plugin [" + methodDesc + "]");

            //调用扩展插件
            PluginProxy<IDcsServiceExtPlugin> proxy = pluginProxyUtil.create(defaultDcsPlugin, IDcsServiceExtPlugin.class);
            // Each entry in the list is the given call applied to one plugin instance, so more
            // than one result can come back.
            List<CustomApiResult> results = proxy.callReplaceIfPresent(call);

            //过滤空结果
            CustomApiResult result = results.stream().filter(Objects::nonNull)
                    .reduce((first, second) -> second).orElse(null); //只取最后的结果

            // Nulls are dropped, and the reduce keeps the later of each pair. For results [A,
            // null, B] the method returns B; an empty or all-null list gives null, which this log
            // line guards field by field.
            log.info("call DCS ext plugin [" + methodDesc + "], result {status=" + (result != null && result.isStatus())
                            + ", errorCode=" + (result != null ? result.getErrorCode() : null)
                            + ", message=" + (result != null ? result.getMessage() : null)
                            + ", data=" + (result != null ? result.getData() : null)
                            + "}");

            return result;
        } catch (Exception e) {
            // Any exception, including one thrown inside the call itself, ends as a null return.
            // The enableDcsMode probe logs only a warning because its failure just means DCS mode
            // is unavailable.
            if ("enableDcsMode".equals(methodDesc)) {
                log.warn("dcs mode cant be used");//预期内的报错，无需打印栈
            } else {
                log.error("call DCS ext plugin [" + methodDesc + "] error", e);//预期外的报错，打印错误栈
            }
            // Callers test with checkResult, so a thrown error and a failed status look the same
            // to them.
            return null;
        }
    }

    /**
     * 调用DCS提供的服务
     *
     * @param methodName 方法名
     * @param params     具体参数
     * @return 结果
     */
    public static CustomApiResult invokeDcsApi(String methodName, Object... params) {
        try {

            log.info(" invoke DCS[" + methodName + "], params " + Arrays.toString(params));
            // The method name picks the remote operation, and the varargs pass through unchanged
            // as its argument list.
            Object result = DispatchServiceHelper.invokeBizService(
                    "dcs",
                    "dcsplat",
                    "DcsProjectService",
                    methodName,
                    params
            );
            log.info(" invoke DCS[" + methodName + "], result " + result);
            // The service may answer with JSON text or with an object. Strings are parsed into
            // CustomApiResult and anything else is cast, so a null answer returns null and an
            // object of another type fails the cast, is caught below and also returns null.
            if (result instanceof String) {
                return SerializationUtils.fromJsonString((String) result, CustomApiResult.class);
            }
            return (CustomApiResult) result;
        } catch (Exception e) {
            // Same logging rule as callDcsExtPlugin: the enableDcsMode name logs only a warning,
            // and every failure returns null.
            if ("enableDcsMode".equals(methodName)) {
                log.warn("dcs mode cant be used");//预期内的报错，无需打印栈
            } else {
                log.error("invoke DCS[" + methodName + "]error", e);//预期外的报错，打印错误栈
            }
            return null;
        }
    }

    /**
     * Single success test used throughout: null counts as failure, otherwise the result's status
     * decides.
     */
    public static boolean checkResult(CustomApiResult result) {
        if (result == null) {
            return false;
        }
        return result.isStatus();
    }

    /**
     * 是否允许切换DCS模式，是否可用
     *
     * @return true 可用，false 不可用
     */
    public static boolean checkDcsEnable() {
        // Checks run cheapest first: the environment type, then the tenant property, and only then
        // the remote plugin call, so production never reaches the plugin.
        if (EnvTypeHelper.isProductEnv()) {
            //生产环境不支持dcs模式
            return false;
        }
        String tenantId = RequestContext.get().getTenantId();
        Boolean mcDcsMode = SystemPropertyUtils.getBooleanExt(tenantId, BOS_DCS_MODE_ENABLE, Boolean.FALSE);
        if (!mcDcsMode) {
            return false;
        }
        CustomApiResult result = callDcsExtPlugin(IDcsServiceExtPlugin::enableDcsMode, "enableDcsMode");
        if (!checkResult(result)) {
            return false;
        }
        // A true status is not enough; data must be a Boolean, so a successful result carrying the
        // text "true" still gives false.
        Object data = result.getData();
        if (!(data instanceof Boolean)) {
            return false;
        }
        return (Boolean) data;
    }

    /**
     * 是否允许切换DCS模式，是否可用
     * 当前网络是否是需要走DCS校验的网络
     * 新的接口校验提供异常情况时的错误码
     *
     * @return 不可用时：错误码||false
     */
    public static String checkDcsEnableOrNetworkError() {
        // Same gate as checkDcsEnable, but the answer is a string so that a network failure can
        // come back as its error code instead of being folded into false.
        if (EnvTypeHelper.isProductEnv()) {
            //生产环境不支持dcs模式
            return "false";
        }
        String tenantId = RequestContext.get().getTenantId();
        Boolean mcDcsMode = SystemPropertyUtils.getBooleanExt(tenantId, BOS_DCS_MODE_ENABLE, Boolean.FALSE);
        if (!mcDcsMode) {
            return "false";
        }
        CustomApiResult result = callDcsExtPlugin(IDcsServiceExtPlugin::enableDcsMode, "enableDcsMode");
        if (!checkResult(result)) {
            // Only the network error code is forwarded; any other failed or null result gives
            // "false". Callers must therefore compare against NETWORK_ERROR_CODE as well as
            // "true".
            if (result != null && NETWORK_ERROR_CODE.equals(result.getErrorCode())) {
                return result.getErrorCode();
            }
            return "false";
        }
        Object data = result.getData();
        // "true" or "false" comes from Boolean data, and any other data type gives "false".
        return data instanceof Boolean ? data.toString() : "false";
    }

    /**
     * 如果未连接，展示DCS登录界面，等待用户登录
     *
     * @return 用户信息
     */
    public static Map<String, Object> getLoginInfoOrShow(AbstractFormPlugin plugin) {

        // Three outcomes: the user-info map on success, a map holding only errorCode on a network
        // failure, or null after the login form has been opened.
        CustomApiResult result = callDcsExtPlugin(IDcsServiceExtPlugin::getDcsUserInfo, "getDcsUserInfo");
        if (!checkResult(result)) {
            // On a network failure the login form stays closed, since logging in could not
            // succeed; the caller gets the one-entry errorCode map instead of user fields.
            if (result != null
                    && NETWORK_ERROR_CODE.equals(result.getErrorCode())) {
                //网络原因导致的错误码，不打开git账号登录框
                Map<String,Object> errorInfo = new HashMap<>();
                errorInfo.put("errorCode", NETWORK_ERROR_CODE);
                return errorInfo;
            }
            //未连接，展示DCS登录界面登录
            FormShowParameter fsp = new FormShowParameter();
            // Opened modally with a close callback to the calling plugin. A null return here means
            // the caller should stop and wait for that callback instead of going on.
            fsp.setFormId("bos_devp_dcsgitlogin");
            fsp.setCaption(ResManager.loadKDString("GitLab账号登录", "DCSApiHandleUtil_0", "bos-designer-plugin"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(plugin, DCS_GIT_LOGIN_CALLBACK));
            plugin.getView().showForm(fsp);
            return null;
        } else {
            // The payload is taken as a map of user fields; checkCanPullOrPush reads its gitEmail.
            return (Map<String, Object>) result.getData();
        }
    }

    /**
     * 获取用户信息，未登录时返回null
     *
     * @return 用户信息
     */
    public static Map<String, Object> getLoginInfo() {
        // Same lookup with no UI, so null stands for no login, a network failure and a plugin
        // error alike.
        CustomApiResult result = callDcsExtPlugin(IDcsServiceExtPlugin::getDcsUserInfo, "getDcsUserInfo");
        if (!checkResult(result)) {
            return null;
        } else {
            return (Map<String, Object>) result.getData();
        }
    }

    /**
     * 获取对象签出记录
     *
     * @param number    对象编码
     * @param appNumber 应用编码
     * @param cloudNumber 云环境编码
     * @return 签出记录
     */
    public static Map<String, Object> getCheckOutUserInfo (String number, String appNumber, String cloudNumber) {

        // A blank number throws KDBizException before any remote call.
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(" number is null ");
        }

        // The type is always passed as "meta", whatever kind of object the number names.
        CustomApiResult result = callDcsExtPlugin(
                ext -> ext.checkOutUserInfo(number, "meta", cloudNumber, appNumber), "checkOutUserInfo");

        // A failed call does not give null. It gives a placeholder record so that callers can tell
        // a failure apart from having no check-out record.
        if (!checkResult(result)) {
            //调用签出接口报错，返回占位的签出记录
            Map<String, Object> fakeInfo = new HashMap<>();
            //签出人未知，dcs用户名和git邮箱用-占位
            fakeInfo.put("gitEmail", "-");
            fakeInfo.put("dcsName", "-");
            //带上dcs返回的错误码和错误信息
            fakeInfo.put("errorCode", result != null ? result.getErrorCode() : null);
            // The service's message is used when it is non-blank, otherwise a localized default.
            // checkCanPullOrPush detects this placeholder by its non-blank dcsErrorMessage.
            String dcsErrorMessage = result != null && StringUtils.isNotBlank(result.getMessage()) ?
                    result.getMessage() :
                    ResManager.loadKDString("获取签出状态失败。", "DCSApiHandleUtil_6", "bos-designer-plugin");
            fakeInfo.put("dcsErrorMessage", dcsErrorMessage);
            return fakeInfo;
        }

        Object data = result.getData();
        // A success whose data is not a map, including null data, gives null, which callers read
        // as no check-out record.
        if (!(data instanceof Map)) {//注意，直接返回null
            return null;
        }

        return (Map<String, Object>) data;
    }

    /**
     * 在GIT上的元数据，是低版本、高版本、相同版本
     *
     * @param number    对象编码
     * @param appNumber 应用编码
     * @param cloudNumber 云环境编码
     * @param metaType  元数据类型
     * @return 比对结果
     */
    public static int compareFormVersion(String number, String appNumber, String cloudNumber, String metaType) {

        // A blank number throws before the plugin is asked.
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(" number is null ");
        }

        CustomApiResult result = callDcsExtPlugin(
                ext -> ext.checkMetaVersion(number, metaType, cloudNumber, appNumber), "checkMetaVersion");

        // Unlike getCheckOutUserInfo, a failed or null result throws here instead of giving a
        // fallback.
        if (!checkResult(result)) {
            throw new KDBizException(" compareVersion error ");
        }

        // Null data or an empty list means there is nothing to compare, and gives 0.
        if (result.getData() == null || (result.getData() instanceof List && ((List<Map<String, Object>>) result.getData()).isEmpty())) {
            //没有比对数据时返回0
            return 0;
        }

        // Only the first entry counts, and its versionResult must be an Integer; data that is
        // neither null nor a List fails the cast.
        Map<String, Object> map = ((List<Map<String, Object>>) result.getData()).get(0);
        return ((Integer) map.get("versionResult")).intValue();
    }

    /**
     * 在GIT上的元数据，是否存在、是否本地比git版本比较高时，是否存在差异
     * @param number    对象编码
     * @param appNumber 应用编码
     * @param cloudNumber 云环境编码
     * @param metaType  元数据类型
     */
    public static CustomApiResult checkMetaVersion(String number, String appNumber, String cloudNumber, String metaType) {
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(" number is null ");
        }

        // The plugin takes metaType second, so the arguments are reordered. The raw result, or
        // null on exception, is returned for the caller to check.
        return callDcsExtPlugin(
                ext -> ext.checkMetaVersion(number, metaType, cloudNumber, appNumber), "checkMetaVersion");
    }

    /**
     * 检查元数据是否在GIT上面
     * @param number    对象编码
     * @param cloudNumber 云环境编码
     * @param appNumber 应用编码
     * @param metaType  元数据类型
     */
    public static CustomApiResult checkMetaExistGit(String number, String cloudNumber, String appNumber, String metaType) {
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(" number is null ");
        }

        // This method takes cloudNumber before appNumber, unlike checkMetaVersion; both are
        // reordered for the plugin, which takes metaType second.
        return callDcsExtPlugin(
                ext -> ext.checkMetaExistGit(number, metaType, cloudNumber, appNumber), "checkMetaExistGit");
    }

    /**
     * 检查可否拉取云形态元数据,或者推送云形态元数据
     * <p>
     * 能否加锁：调用dcs-git接口，根据编码获取签出状态，如果未签出，或者是本人签出，可以拉取。
     * 是否连接git：插件里，查询本人的git邮箱信息，如果没有未连接，不可锁定
     * <p>
     * 类似，能否解锁（判断是否是自己签出），也可以用这个接口
     *
     * @param number    对象编码
     * @param appNumber 应用编码
     * @param cloudNumber 云环境编码
     * @param view      用于提示的视图，可为空
     */
    public static boolean checkCanPullOrPush(String number, String appNumber, String cloudNumber, IFormView view) {

        //是否连接git
        CustomApiResult loginResult = callDcsExtPlugin(IDcsServiceExtPlugin::getDcsUserInfo, "getDcsUserInfo");
        // Login is checked first because the current user's gitEmail is needed to compare with the
        // check-out owner.
        if (!checkResult(loginResult)) {
            // Only a network failure is reported, and only when a view is given; a missing login
            // or any other failure returns false with no message.
            if (loginResult != null
                    && NETWORK_ERROR_CODE.equals(loginResult.getErrorCode())
                    && view != null) {
                //第1种情况：网络原因导致git连接失败  弹个框提示
                view.showErrorNotification(
                        ResManager.loadKDString(
                                "当前网络连接中断，协同开发模式暂时无法使用。",
                                "DCSApiHandleUtil_7",
                                "bos-designer-plugin"));
            }
            return false;
        }
        // Its gitEmail is compared below with the check-out owner's.
        Map<String, Object> loginInfo = (Map<String, Object>) loginResult.getData();

        //是否满足能否加锁
        //1.是否有被他人签出记录
        //2.操作是否人为本人
        Map<String, Object> checkOutUserInfo = getCheckOutUserInfo(number, appNumber, cloudNumber);

        // Null means there is no check-out record or the service sent non-map data; both allow the
        // operation.
        if (checkOutUserInfo == null) {
            //没有签出记录
            return true;
        }

        // A non-blank dcsErrorMessage appears only on the placeholder from a failed lookup, so it
        // blocks the operation.
        String message = (String) checkOutUserInfo.get("dcsErrorMessage");
        if (StringUtils.isNotBlank(message)) {
            //第2种情况： 远程调用遭遇了异常状态  弹个框提示
            if (view != null) {
                view.showErrorNotification(message);
            }
            return false;
        }

        // The owner is matched by gitEmail alone; dcsName is used only in the message.
        if (!StringUtils.equals((String) checkOutUserInfo.get("gitEmail"), (String) loginInfo.get("gitEmail"))) {
            //第3种情况：调用到正常的签出状态，但不是本人签出的  弹个框提示
            if (view != null) {
                // The localized text fills %1$s with the owner's dcsName and %2$s with their
                // gitEmail.
                view.showErrorNotification(
                        String.format(ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出。", "DCSApiHandleUtil_1", "bos-designer-plugin"),
                                checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")), null, null);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取对象的元数据
     *
     * @param number    对象编码
     * @param appNumber 应用编码
     * @param cloudNumber 云环境编码
     * @param metaType  元数据类型
     * @return 在git上对象的元数据字符串
     */
    public static String getMetaXml(String number, String appNumber, String cloudNumber, String metaType) {

        // A blank number gives an empty string with no remote call, unlike the other lookups,
        // which throw.
        if (StringUtils.isBlank(number)) {
            return "";
        }
        CustomApiResult result = callDcsExtPlugin(ext -> ext.getMetaXml(number, metaType, cloudNumber, appNumber), "getMetaXml");
        // A null result throws a generic error, and a failed status throws with the service's own
        // message.
        if (result == null) {
            throw new KDBizException(" getMetaXml error ");
        }
        if (!result.isStatus()) {
            throw new KDBizException(result.getMessage());
        }
        // A success with no data gives the same empty string as a blank number.
        if (result.getData() == null) {
            return "";
        }

        return (String) result.getData();
    }


    /**
     * 元数据签入Git
     * @param metaXml   元数据内容
     * @param number    元数据编码
     * @param metaType  元数据类型 form，entity，schedulejob, plat 等 ，文件，实体，任务，平台元数据等
     * @param cloudNumber 云环境编码
     * @param appNumber 应用编码
     * @param description 签入说明
     */
    public static Map<String, Object> checkIn(String metaXml, String number, String metaType, String cloudNumber, String appNumber, String description) {
        // Delegates with force set to false.
        return checkIn(metaXml, number, metaType, cloudNumber, appNumber, description, false);
    }

    /**
     * Result map: success is always present and message only on failure, so a successful check-in
     * gives just success=true.
     */
    public static Map<String, Object> checkIn(String metaXml, String number, String metaType, String cloudNumber, String appNumber, String description, boolean force) {
        Map<String, Object> resultMessage = new HashMap<>();

        if (StringUtils.isBlank(number)) {
            resultMessage.put("success", false);//异常
            resultMessage.put("message", "number is null");
            return resultMessage;
        }

        // force is passed straight to the plugin's checkInMeta.
        CustomApiResult checkInResult = callDcsExtPlugin(ext -> ext.checkInMeta(metaXml, number, metaType, cloudNumber, appNumber, description, force), "checkInMeta");

        boolean success = true;
        // Default text, used when the call gives null or when a failed code has no text in
        // ErrorCodeEnum.
        String errorMessage = ResManager.loadKDString("签入元数据异常", "DCSApiHandleUtil_2", "bos-designer-plugin");
        if (checkInResult == null) {
            resultMessage.put("success", false);//异常
            resultMessage.put("message", errorMessage);
            return resultMessage;
        }

        if (!checkInResult.isStatus()) {
            //判断code值是否已定义
            success = false;
            // Failure text is looked up by error code, and an empty lookup keeps the default.
            String  messageByCode = ErrorCodeEnum.getMessageByCode(checkInResult.getErrorCode());
            errorMessage = StringUtils.isNotEmpty(messageByCode) ? messageByCode : errorMessage;
        }

        resultMessage.put("success", success);
        if(!success) {
            resultMessage.put("message", errorMessage);
        }
        return resultMessage;
    }

    /**
     * 签出对象
     *
     * @param number    对象编码
     * @param cloudNumber 云环境编码
     * @param appNumber 应用编码
     * @return 是否成功
     */
    public static Map<String, Object> checkOut(String number, String cloudNumber, String appNumber) {
        Map<String, Object> resultMessage = new HashMap<>();

        if (StringUtils.isBlank(number)) {
            resultMessage.put("success", false);//异常
            resultMessage.put("message", "number is null");
            return resultMessage;
        }

        // The type is "meta", as in getCheckOutUserInfo.
        CustomApiResult result = callDcsExtPlugin(ext -> ext.checkOutMeta(number, "meta", cloudNumber, appNumber), "checkOutMeta");
        boolean success = true;
        String errorMessage = null;
        // Here a result with no error code counts as failure even when its status is true, so
        // success needs both a true status and a non-null code.
        if (result == null || result.getErrorCode() == null) {
            errorMessage = ResManager.loadKDString("签出异常", "DCSApiHandleUtil_3", "bos-designer-plugin");
            resultMessage.put("success", false);//异常
            resultMessage.put("message", errorMessage);
            return resultMessage;
        }

        if (!result.isStatus()) {
            //判断code值是否已定义
            success = false;
            String  messageByCode = ErrorCodeEnum.getMessageByCode(result.getErrorCode());
            // Blank text from ErrorCodeEnum falls back to the localized check-out-failed message.
            errorMessage = StringUtils.isBlank(messageByCode) ? ResManager.loadKDString("签出失败", "DCSApiHandleUtil_4", "bos-designer-plugin") : messageByCode;
        }

        resultMessage.put("success", success);
        // errorCode is returned on success as well, unlike in checkIn and pullMetaDataFromGit.
        resultMessage.put("errorCode", result.getErrorCode());
        if(!success) {
            resultMessage.put("message", errorMessage);
        }
        return resultMessage;

    }

    /**
     * 从git拉取元数据
     *
     * @param number      对象编码
     * @param metaType    元数据类型
     * @param cloudNumber 云环境编码
     * @param appNumber   应用编码
     */
    public static Map<String, Object> pullMetaDataFromGit(String number, String metaType, String cloudNumber, String appNumber) {
        Map<String, Object> resultMessage = new HashMap<>();

        if (StringUtils.isBlank(number)) {
            resultMessage.put("success", false);//异常
            resultMessage.put("message", "number is null");
            return resultMessage;
        }

        CustomApiResult result = callDcsExtPlugin(ext -> ext.pullMetaDataFromGit(number, metaType, cloudNumber, appNumber), "pullMetaDataFromGit");
        boolean success = true;
        String errorMessage = ResManager.loadKDString("拉取失败", "DCSApiHandleUtil_5", "bos-designer-plugin");
        // Same rule as checkOut: a null error code means failure, whatever the status.
        if (result == null || result.getErrorCode() == null) {
            resultMessage.put("success", false);//异常
            resultMessage.put("message", errorMessage);
            return resultMessage;
        }

        if (!result.isStatus()) {
            //判断code值是否已定义
            success = false;
            String  messageByCode = ErrorCodeEnum.getMessageByCode(result.getErrorCode());
            // A known code replaces the default failure text; an unknown one keeps it.
            errorMessage = StringUtils.isNotEmpty(messageByCode) ? messageByCode : errorMessage;
        }

        resultMessage.put("success", success);
        if(!success) {
            resultMessage.put("message", errorMessage);
        }
        return resultMessage;

    }

    /**
     * 根据克隆的集成应用 查询可拉取的元数据列表
     */
    public static Set<String> loadDcsDiffFormNumberByBizAppId(String bizAppId) {
        if (StringUtils.isBlank(bizAppId)) {
            return Collections.emptySet();
        }

        // Only number and bizcloud are loaded from cache; the app record and its bizcloud
        // reference must be present, since both are read directly.
        DynamicObject bizAppObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId,
                "bos_devportal_bizapp"
                , "number,bizcloud"
        );
        DynamicObject bizCloud = (DynamicObject) bizAppObject.get("bizcloud");
        String bizAppNumber = (String) bizAppObject.get("number");
        String bizCloudNumber = bizCloud.getString("number");
        // An app-level comparison, with the app number in the number slot and no appNumber.
        CustomApiResult diffResult = DCSApiHandleUtil.checkMetaVersion(bizAppNumber, null, bizCloudNumber, "app");
        if (diffResult == null || diffResult.getData() == null) {
            return Collections.emptySet();
        }

        // Keeps entries whose metaType is meta and whose versionResult equals 1, and collects
        // their number values. For example, {meta, a, 1}, {meta, b, 0} and {app, c, 1} give {a}.
        return (Set) ((List<Map<String, Object>>) diffResult.getData()).stream()
                .filter(m -> "meta".equals(m.get("metaType")))
                .filter(m -> m.get("versionResult") != null && ((Integer) m.get("versionResult")) == 1)
                .map(m -> m.get("number"))
                .collect(Collectors.toSet());
    }

    /**
     * 根据克隆的集成云 查询可拉取的集成应用列表
     */
    public static Set<String> loadDcsDiffAppNumberByBizCloudId(QFilter[] qFilters) {
        if (qFilters == null) {
            return Collections.emptySet();
        }

        // Takes the value of the first bizcloud filter. With none, the id stays empty, the cloud
        // number becomes empty, and checkMetaVersion then throws KDBizException for the blank
        // number.
        String bizCloudId = "";
        for (QFilter qFilter : qFilters) {
            if ("bizcloud".equals(qFilter.getProperty())) {
                bizCloudId = qFilter.getValue().toString();
                break;
            }
        }
        String cloudNumber = getCloudNumberByCloudId(bizCloudId);
        // A cloud-level comparison; entries with metaType app and versionResult 1 give the app
        // numbers.
        CustomApiResult diffResult = DCSApiHandleUtil.checkMetaVersion(cloudNumber, null, null, "cloud");
        if (diffResult == null || diffResult.getData() == null) {
            return Collections.emptySet();
        }

        return (Set) ((List<Map<String, Object>>) diffResult.getData()).stream()
                .filter(m -> "app".equals(m.get("metaType")))
                .filter(m -> m.get("versionResult") != null && ((Integer) m.get("versionResult")) == 1)
                .map(m -> m.get("number"))
                .collect(Collectors.toSet());
    }

    /**
     * 获取开发模式下的项目信息
     */
    public static Map<String, Object> getProjectInfo(String number, String metaType, String cloudNumber) {
        // Always returns a map and never null: the first project entry on success, or an empty map
        // for a blank number, a failed call or an empty list.
        if (StringUtils.isNotBlank(number)) {
            //获取项目编码
            CustomApiResult result = DCSApiHandleUtil.callDcsExtPlugin(
                    ext -> ext.getProjectListByCloudAppNumber(number, metaType, cloudNumber), "getProjectListByCloudAppNumber");
            // Only the first project in the list is used, and any others are ignored.
            if (result != null && result.isStatus()) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.getData();
                if (data != null && data.size() > 0) {
                    return data.get(0);
                } else {
                    log.info(String.format("no projectNumber,result:%s", SerializationUtils.toJsonString(result)));
                }
            } else {
                log.info(String.format("getProjectNumber failed, result:%s", SerializationUtils.toJsonString(result)));
            }
            return new HashMap<>(1);
        } else {
            return new HashMap<>(1);
        }
    }

    /**
     * 校验编号是否合法
     * @param number    元数据编码
     * @param bizId     业务标识
     * @param metaType  元数据类型
     * @param isNew     是否是新建
     */
    public static CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber, String appNumber, boolean isNew) {

        // Straight pass-through; the raw result, or null on exception, is left for the caller to
        // check.
        return callDcsExtPlugin(ext -> ext.checkMetaNumber(number, bizId, metaType, cloudNumber, appNumber, isNew), "checkMetaNumber");
    }

    /**
     * 检查编号是否重复
     * @param number   元数据编码
     * @param metaType 元数据类型
     */
    public static CustomApiResult checkModifyNumber(String number, String metaType, String cloudNumber, String appNumber) {

        // Pass-through to the plugin's duplicate-number check, with the same null-on-exception
        // rule.
        return callDcsExtPlugin(ext -> ext.checkModifyNumber(number, metaType, cloudNumber, appNumber), "checkModifyNumber");
    }

    /**
     * 修改元数据编码-本地
     * @param oldNumber 原编码
     * @param newNumber 新编码
     */
    public static CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber, String appNumber) {

        // Renames only through the plugin and returns its raw result.
        return callDcsExtPlugin(ext -> ext.modifyNumber(oldNumber, newNumber, metaType, cloudNumber, appNumber), "modifyNumber");
    }

    /**
     * gitlab登录
     * @param account  账号
     * @param password 密码
     * @param isSave   是否保存
     */
    public static CustomApiResult loginDcsByGit(String account, String password, Boolean isSave) {

        // Credentials are passed straight to the plugin; the log line written before the call
        // records only the method name, not the arguments.
        return callDcsExtPlugin(ext -> ext.loginDcsByGit(account, password, isSave), "loginDcsByGit");
    }

    /**
     * 获取关联后的项目信息
     */
    public static CustomApiResult getLinkProjectInfo() {

        // Takes no arguments; the plugin decides which project is linked.
        return callDcsExtPlugin(IDcsServiceExtPlugin::getLinkProjectInfo, "getLinkProjectInfo");
    }

    /**
     * 将数据库的云环境id转换为编码
     */
    private static String getCloudNumberByCloudId(String cloudId) {
        // A blank id gives an empty string without a query.
        if (StringUtils.isBlank(cloudId)) {
            return "";
        }
        // A parameterized query on the meta route, with the id bound as VARCHAR.
        String sql = "select fnumber from t_meta_bizcloud where fid = ?";
        SqlParameter[] params = new SqlParameter[1];

        params[0] = new SqlParameter("FID", Types.VARCHAR, cloudId);
        // Only the first row is read; no match gives an empty string, which
        // loadDcsDiffAppNumberByBizCloudId passes on as a blank cloud number.
        return DB.query(DBRoute.meta, sql, params, rs -> {
            String cloudNumber = "";
            if (rs.next()) {
                cloudNumber = rs.getString(1);
            }
            return cloudNumber;
        });

    }
}
