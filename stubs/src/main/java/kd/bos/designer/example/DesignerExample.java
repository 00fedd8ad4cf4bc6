/*
 * Stand-in for the host platform: a short example that plays the host's part and no more. It sets
 * up a DCS repository folder with a linked project and two users, loads a sample cloud, app and
 * form into two tenants (two development environments), opens the designer with
 * FormDesignerPlugin, clicks its toolbar, answers each dialog that the view shows the way its form
 * would and closes it with its return data. The view prints what it is told.
 */
package kd.bos.designer.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.FormDesignerPlugin;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.HostView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetadataDao;
import kd.dcs.dcsplat.DcsProjectService;

public class DesignerExample {
    public static final String ISV = "isv1";
    public static final String APP_ID = "a1";
    public static final String FORM_ID = "f1";
    public static final String FORM_NUMBER = "scm_sal_order";
    /** The DCS account of each platform user, typed into the login dialog. */
    private static final Map<String, String> ACCOUNTS = Map.of("1", "alice", "2", "bob");

    public static void main(String[] args) throws Exception {
        Logger.getLogger("").setLevel(Level.WARNING);
        Path repository = Files.createTempDirectory("dcs-repository");
        createRepository(repository);
        enter("dev1", "1");
        loadSample();
        enter("dev2", "2");
        loadSample();

        step("1. Alice opens the sales order in environment dev1 and logs in");
        enter("dev1", "1");
        FormDesignerPlugin alice = open(true);
        answerDialogs(alice);
        step("2. Alice saves, checks out, edits and saves, then checks in");
        click(alice, DCSFormDesignerPluginProxy.BTN_SAVE);
        click(alice, DCSFormDesignerPluginProxy.BTN_CHECK_OUT);
        edit(alice, FORM_NUMBER, "Sales order (Alice)");
        click(alice, DCSFormDesignerPluginProxy.BTN_SAVE);
        click(alice, DCSFormDesignerPluginProxy.BTN_CHECK_IN);
        answerDialogs(alice);

        step("3. Bob opens it in environment dev2, logs in and pulls the newer version");
        enter("dev2", "2");
        FormDesignerPlugin bob = open(true);
        answerDialogs(bob);

        step("4. The repository can't be reached: Alice works locally; when it is back, she pushes");
        enter("dev1", "1");
        System.setProperty(DcsProjectService.REPOSITORY, repository.resolve("offline").toString());
        alice = open(true);
        edit(alice, FORM_NUMBER, "Sales order (Alice, offline)");
        click(alice, DCSFormDesignerPluginProxy.BTN_SAVE);
        System.setProperty(DcsProjectService.REPOSITORY, repository.toString());
        alice = open(true);
        answerDialogs(alice);

        step("5. Bob chooses pull on the metadata management page");
        enter("dev2", "2");
        bob.closedCallBack(new ClosedCallBackEvent(bob.getView(), DCSFormDesignerPluginProxy.PUSH_PULL_SELECT_CALLBACK,
                "{\"actionKey\":\"showPull\"}"));
        answerDialogs(bob);

        step("6. Bob checks out; Alice opens the form and tries to check out");
        click(bob, DCSFormDesignerPluginProxy.BTN_CHECK_OUT);
        enter("dev1", "1");
        alice = open(true);
        click(alice, DCSFormDesignerPluginProxy.BTN_CHECK_OUT);

        step("7. Bob changes the number, saves and checks in");
        enter("dev2", "2");
        edit(bob, FORM_NUMBER + "_b", "Sales order (Bob)");
        click(bob, DCSFormDesignerPluginProxy.BTN_SAVE);
        click(bob, DCSFormDesignerPluginProxy.BTN_CHECK_IN);
        answerDialogs(bob);
        System.out.println("[host] in the repository: " + FORM_NUMBER + "_b "
                + DCSApiHandleUtil.checkMetaExistGit(FORM_NUMBER + "_b", "scm", "scm_sal", "meta").getData()
                + ", " + FORM_NUMBER + " "
                + DCSApiHandleUtil.checkMetaExistGit(FORM_NUMBER, "scm", "scm_sal", "meta").getData());
    }

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /**
     * Writes the repository folder (project scm-dev covering cloud scm; users alice and bob, whose
     * passwords are their account followed by -pw) and points the settings at it.
     */
    public static void createRepository(Path folder) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("project.json"),
                "{\"number\":\"scm-dev\",\"name\":\"SCM development\",\"clouds\":[\"scm\"]}");
        Files.writeString(folder.resolve("users.json"), "["
                + "{\"account\":\"alice\",\"password\":\"alice-pw\",\"dcsName\":\"Alice\",\"gitEmail\":\"alice@example.com\"},"
                + "{\"account\":\"bob\",\"password\":\"bob-pw\",\"dcsName\":\"Bob\",\"gitEmail\":\"bob@example.com\"}]");
        System.setProperty(DcsProjectService.REPOSITORY, folder.toString());
        System.setProperty("bos.dcs.mode.enable", "true");
        System.setProperty("bos.isv.id", ISV);
    }

    /**
     * Makes the tenant and user current, as the host does for a request.
     */
    public static void enter(String tenantId, String userId) {
        RequestContext.get().setTenantId(tenantId);
        RequestContext.get().setUserId(userId);
    }

    /**
     * Loads cloud scm, its app scm_sal and the app's form scm_sal_order into the current tenant.
     */
    public static void loadSample() {
        insert("insert into t_meta_bizcloud (fid, fnumber) values (?, ?)", "c1", "scm");
        insert("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values (?, ?, ?)", APP_ID, "scm_sal", "c1");
        insert("insert into t_meta_formdesign (fid, fnumber, fisv, fbizappid, fdata) values (?, ?, ?, ?, ?)",
                FORM_ID, FORM_NUMBER, ISV, APP_ID, "{\"Key\":\"scm_sal_order\",\"Caption\":\"Sales order\"}");
    }

    /**
     * Opens the sample form in the designer for the current tenant and user, as the host does:
     * the designer shows the form's saved metadata, and data is bound.
     */
    public static FormDesignerPlugin open(boolean customDev) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_formdesigner");
        parameter.setCustomParam("id", FORM_ID);
        parameter.setCustomParam("isCustomDev", customDev);
        HostView view = new HostView(parameter);
        String data = MetadataDao.getFormDeployFile(FORM_ID).get(0).getFileContent();
        view.setControl(DCSFormDesignerPluginProxy.FORM_DESIGNER, new FormDesigner());
        FormDesignerPlugin plugin = new FormDesignerPlugin();
        plugin.setView(view);
        Map<String, Object> meta = SerializationUtils.fromJsonString(data, Map.class);
        edit(plugin, (String) meta.get("Key"), (String) meta.get("Caption"));
        System.out.println("[host] " + RequestContext.get().getTenantId() + ": user "
                + ACCOUNTS.get(RequestContext.get().getUserId()) + " opens form " + meta.get("Key"));
        plugin.afterBindData(new EventObject(view));
        return plugin;
    }

    /**
     * The user edits the form's key and caption in the designer.
     */
    public static void edit(FormDesignerPlugin plugin, String key, String caption) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("Key", key);
        meta.put("Caption", caption);
        Map<String, Object> content = new HashMap<>();
        content.put("formmeta", meta);
        plugin.getView().<FormDesigner>getControl(DCSFormDesignerPluginProxy.FORM_DESIGNER).setContent(content);
    }

    /**
     * Clicks a toolbar item. A business error is shown as the host shows it; a save that the
     * plugin lets through writes the designer's content to the form.
     */
    public static void click(FormDesignerPlugin plugin, String itemKey) {
        System.out.println("[host] click " + itemKey);
        try {
            plugin.itemClick(new ItemClickEvent(plugin, itemKey));
        } catch (KDBizException e) {
            plugin.getView().showErrorNotification(e.getMessage());
            return;
        }
        if (DCSFormDesignerPluginProxy.BTN_SAVE.equals(itemKey)) {
            Map<String, Object> meta = (Map<String, Object>) plugin.getView()
                    .<FormDesigner>getControl(DCSFormDesignerPluginProxy.FORM_DESIGNER).getContent().get("formmeta");
            insert("update t_meta_formdesign set fnumber = ?, fdata = ? where fid = ?", (String) meta.get("Key"),
                    SerializationUtils.toJsonString(meta), FORM_ID);
            System.out.println("[host] saved");
        }
    }

    /**
     * Answers the dialogs that the view shows, latest first, the way their forms would: login
     * logs the user in, check-in checks in, pull pulls and push checks in with force. Each is
     * closed with its return data.
     */
    public static void answerDialogs(FormDesignerPlugin plugin) {
        HostView view = (HostView) plugin.getView();
        String account = ACCOUNTS.get(RequestContext.get().getUserId());
        while (!view.getShownForms().isEmpty()) {
            FormShowParameter dialog = view.getShownForms().get(view.getShownForms().size() - 1);
            Map<String, Object> params = dialog.getCustomParams();
            Object returnData;
            if ("bos_devp_dcsgitlogin".equals(dialog.getFormId())) {
                returnData = Map.of("success", DCSApiHandleUtil.loginDcsByGit(account, account + "-pw", true).isStatus());
            } else if ("bos_devp_dcscheckin".equals(dialog.getFormId())) {
                returnData = SerializationUtils.toJsonString(DCSApiHandleUtil.checkIn((String) params.get("metaXml"),
                        (String) params.get("number"), (String) params.get("metaType"), (String) params.get("cloudNumber"),
                        (String) params.get("appNumber"), "checked in by " + account));
            } else if ("push".equals(params.get("operateBtn"))) {
                returnData = SerializationUtils.toJsonString(DCSApiHandleUtil.checkIn((String) params.get("baseDymTotal"),
                        (String) params.get("formNumber"), "meta", (String) params.get("cloudNumber"),
                        (String) params.get("appNumber"), "pushed by " + account, true));
            } else {
                returnData = SerializationUtils.toJsonString(DCSApiHandleUtil.pullMetaDataFromGit(
                        (String) params.get("formNumber"), "meta", (String) params.get("cloudNumber"),
                        (String) params.get("appNumber")));
            }
            view.close(dialog, returnData);
        }
    }

    /**
     * Runs an insert or update with text parameters on the current tenant's database.
     */
    public static void insert(String sql, String... values) {
        SqlParameter[] params = new SqlParameter[values.length];
        for (int i = 0; i < values.length; i++) {
            params[i] = new SqlParameter("P" + i, Types.VARCHAR, values[i]);
        }
        DB.execute(DBRoute.meta, sql, params);
    }
}
