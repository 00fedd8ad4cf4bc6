/*
 * The form designer's plugin, which the host loads for an open designer. It keeps the opened
 * form's id in the page cache and hands collaborative development (mode, check-out, check-in, save
 * guard, pull and push) to DCSFormDesignerPluginProxy.
 */
package kd.bos.designer;

import java.util.EventObject;

import kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public class FormDesignerPlugin extends AbstractFormDesignerPlugin {

    /**
     * 绑定数据后，记录打开的表单id，初始化协同开发模式
     */
    @Override
    public void afterBindData(EventObject e) {
        // The id comes from the show parameter's custom param "id" and is cached under the key
        // "id" before dcsModeInit is called, so the cache already holds it when the proxy starts.
        getPageCache().put("id", (String) getView().getFormShowParameter().getCustomParam("id"));
        DCSFormDesignerPluginProxy.proxy(this).dcsModeInit();
    }

    /**
     * 工具栏按钮：签入、签出、保存
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // A proxy is fetched for every event. Item keys other than the three DCS buttons reach the
        // default branch and are left to the host.
        DCSFormDesignerPluginProxy proxy = DCSFormDesignerPluginProxy.proxy(this);
        switch (evt.getItemKey()) {
            case DCSFormDesignerPluginProxy.BTN_CHECK_IN:
                proxy.showCheckIn();
                break;
            case DCSFormDesignerPluginProxy.BTN_CHECK_OUT:
                proxy.checkOut();
                break;
            // In the save guard test, saving without a check-out gives an error notification and
            // leaves the local deploy file unchanged.
            case DCSFormDesignerPluginProxy.BTN_SAVE:
                // Throws KDBizException to stop the host's save.
                proxy.checkBeforeSave();
                break;
            default:
                break;
        }
    }

    /**
     * 协同开发弹窗关闭后的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id of the closed dialog picks the proxy handler. Ids that are not DCS
        // callbacks are ignored.
        DCSFormDesignerPluginProxy proxy = DCSFormDesignerPluginProxy.proxy(this);
        switch (closedCallBackEvent.getActionId()) {
            case DCSFormDesignerPluginProxy.GIT_LOGIN_CALLBACK:
                proxy.handleDcsGitLoginCallback(closedCallBackEvent);
                break;
            case DCSFormDesignerPluginProxy.CHECK_IN_CALLBACK:
                proxy.handleDcsCheckInCallback(closedCallBackEvent);
                break;
            case DCSFormDesignerPluginProxy.PULL_CALLBACK:
                proxy.handlePullCallback(closedCallBackEvent);
                break;
            case DCSFormDesignerPluginProxy.PUSH_CALLBACK:
                proxy.handlePushCallback(closedCallBackEvent);
                break;
            case DCSFormDesignerPluginProxy.PUSH_PULL_SELECT_CALLBACK:
                proxy.handlePullPushSelectCallback(closedCallBackEvent);
                break;
            default:
                break;
        }
    }
}
