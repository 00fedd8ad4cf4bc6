/*
 * The default DCS extension plugin, called when no other plugin is registered: it hands each call
 * to the DCS service through DCSApiHandleUtil.invokeDcsApi, under its own method name.
 */
package kd.bos.designer.dcs;

import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Every override passes a string literal equal to its own method name, followed by its arguments
 * in the declared order. Nothing ties the literal to the method, so renaming a method means
 * changing its literal by hand.
 */
public class DcsServiceExtPluginDefaultImpl implements IDcsServiceExtPlugin {

    @Override
    public CustomApiResult enableDcsMode() {
        // The no-argument calls (enableDcsMode, getDcsUserInfo, getLinkProjectInfo) pass only the
        // name.
        return DCSApiHandleUtil.invokeDcsApi("enableDcsMode");
    }

    @Override
    public CustomApiResult getDcsUserInfo() {
        return DCSApiHandleUtil.invokeDcsApi("getDcsUserInfo");
    }

    @Override
    public CustomApiResult loginDcsByGit(String account, String password, Boolean isSave) {
        // isSave is a boxed Boolean and is forwarded unchanged, so a null reaches invokeDcsApi as
        // null.
        return DCSApiHandleUtil.invokeDcsApi("loginDcsByGit", account, password, isSave);
    }

    @Override
    public CustomApiResult checkOutUserInfo(String number, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkOutUserInfo", number, metaType, cloudNumber, appNumber);
    }

    @Override
    public CustomApiResult checkOutMeta(String number, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkOutMeta", number, metaType, cloudNumber, appNumber);
    }

    @Override
    public CustomApiResult checkInMeta(String metaXml, String number, String metaType, String cloudNumber,
            String appNumber, String description, boolean force) {
        // Argument order follows the interface: metaXml comes first, ahead of the number, and
        // description and force come last.
        return DCSApiHandleUtil.invokeDcsApi("checkInMeta", metaXml, number, metaType, cloudNumber, appNumber,
                description, force);
    }

    @Override
    public CustomApiResult getMetaXml(String number, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("getMetaXml", number, metaType, cloudNumber, appNumber);
    }

    @Override
    public CustomApiResult checkMetaExistGit(String number, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkMetaExistGit", number, metaType, cloudNumber, appNumber);
    }

    @Override
    public CustomApiResult checkMetaVersion(String number, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkMetaVersion", number, metaType, cloudNumber, appNumber);
    }

    @Override
    public CustomApiResult pullMetaDataFromGit(String number, String metaType, String cloudNumber,
            String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("pullMetaDataFromGit", number, metaType, cloudNumber, appNumber);
    }

    @Override
    public CustomApiResult getProjectListByCloudAppNumber(String number, String metaType, String cloudNumber) {
        // Unlike the other metadata calls, this one has no appNumber, so only three values follow
        // the name.
        return DCSApiHandleUtil.invokeDcsApi("getProjectListByCloudAppNumber", number, metaType, cloudNumber);
    }

    @Override
    public CustomApiResult getLinkProjectInfo() {
        return DCSApiHandleUtil.invokeDcsApi("getLinkProjectInfo");
    }

    @Override
    public CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber,
            String appNumber, boolean isNew) {
        // bizId travels second, between number and metaType. The tests pass a null bizId when
        // checking a brand-new number.
        return DCSApiHandleUtil.invokeDcsApi("checkMetaNumber", number, bizId, metaType, cloudNumber, appNumber,
                isNew);
    }

    @Override
    public CustomApiResult checkModifyNumber(String number, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkModifyNumber", number, metaType, cloudNumber, appNumber);
    }

    @Override
    public CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber,
            String appNumber) {
        // The old number precedes the new one. The rename tests show it succeeding once and
        // failing when repeated, because the old number is then gone.
        return DCSApiHandleUtil.invokeDcsApi("modifyNumber", oldNumber, newNumber, metaType, cloudNumber,
                appNumber);
    }
}
