/*
 * Stand-in for the host platform: the extension point through which the designer reaches the DCS
 * collaborative-development service. Its signatures are those that its callers use.
 */
package kd.bos.devportal.common.extplugin;

import kd.bos.openapi.common.result.CustomApiResult;

public interface IDcsServiceExtPlugin {

    CustomApiResult enableDcsMode();

    CustomApiResult getDcsUserInfo();

    CustomApiResult loginDcsByGit(String account, String password, Boolean isSave);

    CustomApiResult checkOutUserInfo(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkOutMeta(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkInMeta(String metaXml, String number, String metaType, String cloudNumber, String appNumber,
            String description, boolean force);

    CustomApiResult getMetaXml(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkMetaExistGit(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkMetaVersion(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult pullMetaDataFromGit(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult getProjectListByCloudAppNumber(String number, String metaType, String cloudNumber);

    CustomApiResult getLinkProjectInfo();

    CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber, String appNumber,
            boolean isNew);

    CustomApiResult checkModifyNumber(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber,
            String appNumber);
}
