/*
 * Drives FormDesignerPlugin end to end through the DesignerExample helpers. Each test builds a
 * temporary repository, enters a fresh tenant as user "1", loads the sample form, and then opens
 * designers, clicks toolbar buttons and answers dialogs. It checks the HostView notifications,
 * shown dialogs and button visibility that result. Calling enter again with another user id or a
 * "b" tenant plays a second developer or a second environment against the same repository. System
 * properties switch between production, disabled and offline cases.
 */
package kd.bos.designer;

import static kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy.BTN_CHECK_IN;
import static kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy.BTN_CHECK_OUT;
import static kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy.BTN_SAVE;
import static kd.bos.designer.example.DesignerExample.FORM_ID;
import static kd.bos.designer.example.DesignerExample.FORM_NUMBER;
import static kd.bos.designer.example.DesignerExample.answerDialogs;
import static kd.bos.designer.example.DesignerExample.click;
import static kd.bos.designer.example.DesignerExample.edit;
import static kd.bos.designer.example.DesignerExample.enter;
import static kd.bos.designer.example.DesignerExample.insert;
import static kd.bos.designer.example.DesignerExample.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy;
import kd.bos.designer.example.DesignerExample;
import kd.bos.form.FormShowParameter;
import kd.bos.form.HostView;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetadataDao;
import kd.dcs.dcsplat.DcsProjectService;

class FormDesignerPluginTest {
    /**
     * JUnit creates a new directory for each test, so repositories never share state.
     */
    @TempDir
    Path repository;

    private String tenant;

    @BeforeEach
    void setUp() throws Exception {
        DesignerExample.createRepository(repository);
        // A nanoTime suffix gives every test its own tenant, so logins and check-outs made in one
        // test are not seen in another.
        tenant = "t" + System.nanoTime();
        enter(tenant, "1");
        DesignerExample.loadSample();
    }

    @AfterEach
    void tearDown() {
        // bos.env.product is cleared after each test, because several tests turn production mode
        // on part-way.
        System.clearProperty("bos.env.product");
    }

    private static HostView view(FormDesignerPlugin plugin) {
        return (HostView) plugin.getView();
    }

    private static String lastNotification(FormDesignerPlugin plugin) {
        List<String> notifications = view(plugin).getNotifications();
        // Returns null when nothing has been shown yet. Entries look like "kind: text", for
        // example starting with "error: " or "tip: ".
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    private static FormShowParameter onlyDialog(FormDesignerPlugin plugin) {
        // Fails unless exactly one form was shown, which also proves no second dialog popped up.
        assertEquals(1, view(plugin).getShownForms().size());
        return view(plugin).getShownForms().get(0);
    }

    private static String localContent() {
        // Reads the first deploy file of the sample form from local metadata. Tests compare it
        // with what the repository holds.
        return MetadataDao.getFormDeployFile(FORM_ID).get(0).getFileContent();
    }

    private static void login(String account) {
        // The password is always the account plus "-pw", for example "alice-pw". The helper
        // ignores the result.
        DCSApiHandleUtil.loginDcsByGit(account, account + "-pw", true);
    }

    /** Alice checks the form in through the designer, in the current tenant. */
    private static FormDesignerPlugin checkInAsAlice() {
        login("alice");
        FormDesignerPlugin plugin = open(true);
        // Check-out, check-in, then confirming the check-in dialog leaves the form in the
        // repository under Alice's name.
        click(plugin, BTN_CHECK_OUT);
        click(plugin, BTN_CHECK_IN);
        answerDialogs(plugin);
        return plugin;
    }

    @Test
    void openFormAndLogIn() {
        // Opened before any login, the designer shows only the Git login dialog and keeps save and
        // check-out hidden.
        FormDesignerPlugin plugin = open(true);
        assertEquals(FORM_ID, plugin.getPageCache().get("id"));
        assertEquals("bos_devp_dcsgitlogin", onlyDialog(plugin).getFormId());
        assertEquals(false, view(plugin).isVisible(BTN_SAVE));
        assertEquals(false, view(plugin).isVisible(BTN_CHECK_OUT));

        // After the login dialog is answered, check-out appears but check-in stays hidden until
        // the object is checked out.
        answerDialogs(plugin);
        assertEquals(true, view(plugin).isVisible(BTN_CHECK_OUT));
        assertEquals(false, view(plugin).isVisible(BTN_CHECK_IN));
        assertEquals("error: 当前对象未签出，编辑内容将不会生效，请签出后再进行编辑", lastNotification(plugin));
    }

    /** Production, no custom development, DCS off, another ISV's form, the network error. */
    @Test
    void localModeKeepsSaving() {
        // Checks local mode: DCS_MODE is "false", no dialog opens and check-out stays hidden. Save
        // is not hidden, and clicking it yields no notification or only a tip, never an error.
        Runnable assertLocal = () -> {
            FormDesignerPlugin plugin = open(true);
            assertEquals("false", plugin.getPageCache().get(DCSFormDesignerPluginProxy.DCS_MODE));
            assertEquals(false, view(plugin).isVisible(BTN_CHECK_OUT));
            assertNotEquals(false, view(plugin).isVisible(BTN_SAVE));
            assertTrue(view(plugin).getShownForms().isEmpty());
            click(plugin, BTN_SAVE);
            assertTrue(lastNotification(plugin) == null || lastNotification(plugin).startsWith("tip"));
        };
        // The cases run in turn: production, DCS disabled by property, and the form owned by the
        // ISV "other".
        System.setProperty("bos.env.product", "true");
        assertLocal.run();
        System.clearProperty("bos.env.product");
        System.setProperty("bos.dcs.mode.enable", "false");
        assertLocal.run();
        System.setProperty("bos.dcs.mode.enable", "true");
        insert("update t_meta_formdesign set fisv = ? where fid = ?", "other", FORM_ID);
        assertLocal.run();
        insert("update t_meta_formdesign set fisv = ? where fid = ?", DesignerExample.ISV, FORM_ID);
        // With the ISV restored, open(false) still leaves the cached mode "false".
        FormDesignerPlugin plugin = open(false);
        assertEquals("false", plugin.getPageCache().get(DCSFormDesignerPluginProxy.DCS_MODE));

        // Pointing the repository at a missing "offline" directory acts as the network failure:
        // the designer stays local and reports the switch with a tip.
        System.setProperty(DcsProjectService.REPOSITORY, repository.resolve("offline").toString());
        assertLocal.run();
        plugin = open(true);
        assertEquals("tip: 当前网络连接中断，协同开发模式暂时无法使用，已切换至本地开发模式。", lastNotification(plugin));
    }

    @Test
    void checkOut() throws Exception {
        login("alice");
        FormDesignerPlugin plugin = open(true);
        // Production is set after the designer opened, so even in DCS mode the check-out is
        // refused with an error.
        System.setProperty("bos.env.product", "true");
        click(plugin, BTN_CHECK_OUT);
        assertEquals("error: 为保证环境稳定，生产环境暂不允许编辑元数据。", lastNotification(plugin));
        System.clearProperty("bos.env.product");
        click(plugin, BTN_CHECK_OUT);
        assertEquals("success: 签出成功", lastNotification(plugin));
        assertEquals(true, view(plugin).isVisible(BTN_CHECK_IN));
        assertEquals(true, view(plugin).isVisible(BTN_SAVE));

        // Bob, as user "2" of the same tenant, is told Alice holds the object. His check-out click
        // gives only a tip and leaves check-out hidden.
        enter(tenant, "2");
        login("bob");
        FormDesignerPlugin bob = open(true);
        assertEquals("error: 对象已被开发者Alice（alice@example.com）签出，禁止修改", lastNotification(bob));
        click(bob, BTN_CHECK_OUT);
        assertEquals("tip: 对象已被开发者Alice（alice@example.com）签出。", lastNotification(bob));
        assertEquals(false, view(bob).isVisible(BTN_CHECK_OUT));
        // The owner is told apart by e-mail: a developer with the owner's name is refused too.
        Path users = repository.resolve("users.json");
        Files.writeString(users, Files.readString(users).replace("\"Bob\"", "\"Alice\""));
        login("bob");
        click(bob, BTN_CHECK_OUT);
        assertEquals("tip: 对象已被开发者Alice（alice@example.com）签出。", lastNotification(bob));
        // Once another environment has pushed a newer version, check-out asks for a pull.
        enter(tenant, "1");
        click(plugin, BTN_CHECK_IN);
        answerDialogs(plugin);
        // Bob forces a "v2" check-in from a second environment without holding a check-out.
        // Alice's next check-out then offers a single pull dialog.
        enter(tenant + "b", "2");
        login("bob");
        DCSApiHandleUtil.checkIn("[{\"fileName\":\"x.dym\",\"fileContent\":\"{}\"}]", FORM_NUMBER, "meta", "scm", "scm_sal", "v2", true);
        enter(tenant, "1");
        click(plugin, BTN_CHECK_OUT);
        assertEquals("pull", onlyDialog(plugin).getCustomParam("operateBtn"));
    }

    @Test
    void saveGuard() {
        login("alice");
        FormDesignerPlugin plugin = open(true);
        // The edit happens before any check-out, so the save is refused and the local content
        // keeps "Sales order". After checking out, the same save writes "Edited".
        edit(plugin, FORM_NUMBER, "Edited");
        click(plugin, BTN_SAVE);
        assertEquals("error: 对象没有被签出，请刷新页面后重新签出对象", lastNotification(plugin));
        assertTrue(localContent().contains("Sales order"));
        click(plugin, BTN_CHECK_OUT);
        click(plugin, BTN_SAVE);
        assertTrue(localContent().contains("Edited"));

        enter(tenant, "2");
        login("bob");
        FormDesignerPlugin bob = open(true);
        click(bob, BTN_SAVE);
        // Another developer's save is refused with an error naming the owner and the owner's
        // e-mail.
        assertEquals("error: 对象已被开发者Alice（alice@example.com）签出。", lastNotification(bob));
    }

    @Test
    void checkInWithChangedNumber() {
        login("alice");
        FormDesignerPlugin plugin = open(true);
        // Checking in without a check-out is refused with the same message as the unguarded save.
        click(plugin, BTN_CHECK_IN);
        assertEquals("error: 对象没有被签出，请刷新页面后重新签出对象", lastNotification(plugin));
        click(plugin, BTN_CHECK_OUT);
        // A forced check-in registers "scm_taken" in the repository, so that number is already
        // used there.
        DCSApiHandleUtil.checkIn("[]", "scm_taken", "meta", "scm", "scm_sal", "other", true);
        // A custom designer in place of the form designer: its metadata carries the number.
        FormDesigner formDesigner = plugin.getControl(DCSFormDesignerPluginProxy.FORM_DESIGNER);
        // With the form designer control set to null, the check-in reads the number from the
        // customdesigner metadata. Its Key "scm_taken" collides, and the check-in stops with an
        // error.
        view(plugin).setControl(DCSFormDesignerPluginProxy.FORM_DESIGNER, null);
        CustomDesigner customDesigner = new CustomDesigner();
        customDesigner.setMetaContent(Map.of("formmeta", Map.of("ModelType", "BillFormModel", "Key", "scm_taken")));
        view(plugin).setControl("customdesigner", customDesigner);
        click(plugin, BTN_CHECK_IN);
        assertEquals("error: GIT仓库已存在相同编码，请重新修改编码。", lastNotification(plugin));
        view(plugin).setControl(DCSFormDesignerPluginProxy.FORM_DESIGNER, formDesigner);

        // After a rename and save, the check-in dialog carries the new number and the serialized
        // local deploy files. Confirming it moves the repository entry to the new number and shows
        // check-out again.
        edit(plugin, "scm_renamed", "Renamed");
        click(plugin, BTN_SAVE);
        click(plugin, BTN_CHECK_IN);
        FormShowParameter dialog = onlyDialog(plugin);
        assertEquals("scm_renamed", dialog.getCustomParam("number"));
        assertEquals(SerializationUtils.toJsonString(MetadataDao.getFormDeployFile(FORM_ID)), dialog.getCustomParam("metaXml"));
        answerDialogs(plugin);
        assertTrue(view(plugin).getNotifications().contains("success: 签入成功"));
        assertEquals(true, view(plugin).isVisible(BTN_CHECK_OUT));
        assertEquals(true, DCSApiHandleUtil.checkMetaExistGit("scm_renamed", "scm", "scm_sal", "meta").getData());
        assertEquals(false, DCSApiHandleUtil.checkMetaExistGit(FORM_NUMBER, "scm", "scm_sal", "meta").getData());
    }

    @Test
    void pullAndPush() {
        checkInAsAlice();
        String repositoryContent = localContent();
        enter(tenant + "b", "1");
        DesignerExample.loadSample();
        // The second environment's form is reduced to a bare Key. Opening it therefore offers a
        // pull without cancel, whose baseDym is the repository content, and pulling restores that
        // content locally.
        insert("update t_meta_formdesign set fdata = ? where fid = ?", "{\"Key\":\"scm_sal_order\"}", FORM_ID);
        login("alice");
        FormDesignerPlugin plugin = open(true);
        FormShowParameter pull = onlyDialog(plugin);
        assertEquals("true", pull.getCustomParam("hideCancel"));
        assertEquals(repositoryContent, pull.getCustomParam("baseDym"));
        answerDialogs(plugin);
        assertTrue(view(plugin).getNotifications().contains("success: 拉取成功"));
        assertEquals(repositoryContent, localContent());

        // A local edit that the repository lacks makes opening offer a push. Afterwards the
        // repository's XML equals the local deploy files.
        insert("update t_meta_formdesign set fdata = ? where fid = ?", "{\"Key\":\"scm_sal_order\",\"Caption\":\"B\"}", FORM_ID);
        plugin = open(true);
        assertEquals("push", onlyDialog(plugin).getCustomParam("operateBtn"));
        answerDialogs(plugin);
        assertTrue(view(plugin).getNotifications().contains("success: 推送成功"));
        assertEquals(SerializationUtils.toJsonString(MetadataDao.getFormDeployFile(FORM_ID)),
                DCSApiHandleUtil.getMetaXml(FORM_NUMBER, "scm_sal", "scm", "meta"));

        // A push fails while someone else holds the check-out.
        insert("update t_meta_formdesign set fdata = ? where fid = ?", "{}", FORM_ID);
        // The push dialog is opened first, and Bob checks the form out before it is answered, so
        // the push fails with the CODE_409 text.
        plugin = open(true);
        enter(tenant, "2");
        login("bob");
        DCSApiHandleUtil.checkOut(FORM_NUMBER, "scm", "scm_sal");
        enter(tenant + "b", "1");
        answerDialogs(plugin);
        assertEquals("error: 对象已被其他开发者签出，或编码已被占用。", lastNotification(plugin));
    }

    @Test
    void pullPushSelect() {
        FormDesignerPlugin alice = checkInAsAlice();
        // The select callback is fed directly. "showPull" opens a pull dialog that needs a second
        // confirmation and can be closed.
        alice.closedCallBack(new ClosedCallBackEvent(view(alice), DCSFormDesignerPluginProxy.PUSH_PULL_SELECT_CALLBACK,
                "{\"actionKey\":\"showPull\"}"));
        FormShowParameter pull = onlyDialog(alice);
        assertEquals("true", pull.getCustomParam("secondConfirm"));
        assertTrue(pull.isShowClose());
        // Closing removes the pull dialog from the shown forms, so the next onlyDialog sees only
        // the push dialog opened by "showPush".
        view(alice).close(pull, null);
        alice.closedCallBack(new ClosedCallBackEvent(view(alice), DCSFormDesignerPluginProxy.PUSH_PULL_SELECT_CALLBACK,
                "{\"actionKey\":\"showPush\"}"));
        assertEquals("push", onlyDialog(alice).getCustomParam("operateBtn"));
    }
}
