/*
 * The failure codes that the DCS service answers with, and the text that the designer shows for
 * each.
 */
package kd.bos.designer.dcs.datamodel;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant pairs the code string that the service returns with the resource id passed to
 * ResManager for the message.
 */
public enum ErrorCodeEnum {
    CODE_401("401", "ErrorCodeEnum_0"),
    CODE_404("404", "ErrorCodeEnum_1"),
    CODE_408("408", "ErrorCodeEnum_2"),
    CODE_409("409", "ErrorCodeEnum_3");

    private final String code;

    private final String resourceId;

    ErrorCodeEnum(String code, String resourceId) {
        this.code = code;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据错误码获取提示信息
     *
     * @param code 错误码
     * @return 提示信息，未知错误码返回空字符串
     */
    public static String getMessageByCode(String code) {
        // The lookup is a linear scan using value.code.equals(code). A null or unknown code
        // matches no constant and yields "".
        for (ErrorCodeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getMessage();
            }
        }
        return "";
    }

    private String getMessage() {
        // CODE_409 has no case of its own and takes the default branch. A constant added without a
        // case would also show the 409 text.
        switch (this) {
            case CODE_401:
                return ResManager.loadKDString("未登录GitLab账号，或账号密码错误。", resourceId, "bos-designer-plugin");
            case CODE_404:
                return ResManager.loadKDString("仓库中不存在该元数据。", resourceId, "bos-designer-plugin");
            case CODE_408:
                return ResManager.loadKDString("当前网络连接中断，协同开发模式暂时无法使用。", resourceId, "bos-designer-plugin");
            default:
                return ResManager.loadKDString("对象已被其他开发者签出，或编码已被占用。", resourceId, "bos-designer-plugin");
        }
    }
}
