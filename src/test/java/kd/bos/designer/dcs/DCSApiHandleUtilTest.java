/*
 * Exercises DCSApiHandleUtil directly against a per-test repository and a fresh tenant. It covers
 * the environment gates, Git logins per platform user, check-out ownership, forced and unforced
 * check-in, and pulls into a second environment. It also covers version comparison, the sets of
 * forms and apps that differ from the repository, project lookup, and number checks and renames.
 * Results arrive either as maps with "success", "errorCode" and "message" or as CustomApiResult.
 * Tenants "t…" and "t…b" play two environments on one repository, and user ids "1" and "2" play
 * two developers.
 */
package kd.bos.designer.dcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.example.DesignerExample;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.HostView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.dcs.dcsplat.DcsProjectService;

class DCSApiHandleUtilTest {
    private static final String FORM = DesignerExample.FORM_NUMBER;

    @TempDir
    Path repository;

    private String tenant;

    @BeforeEach
    void setUp() throws Exception {
        DesignerExample.createRepository(repository);
        // A nanoTime suffix keeps each test's logins and check-outs in a tenant of its own.
        tenant = "t" + System.nanoTime();
        DesignerExample.enter(tenant, "1");
        DesignerExample.loadSample();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("bos.env.product");
        // Both properties that a test may set are cleared, so gates start from their defaults.
        System.clearProperty("bos.dcs.old.devportal.enable");
    }

    private static void login(String account) {
        // Asserts isStatus, so a failed login stops the test at once instead of surfacing later as
        // a 401.
        assertTrue(DCSApiHandleUtil.loginDcsByGit(account, account + "-pw", true).isStatus());
    }

    private static String deployFiles() {
        // Local deploy files as JSON. This is the metaXml that check-in uploads and that
        // getMetaXml returns afterwards.
        return SerializationUtils.toJsonString(MetadataDao.getFormDeployFile(DesignerExample.FORM_ID));
    }

    /** Alice checks the sample form out and in, in the current tenant. */
    private static void checkInAsAlice() {
        login("alice");
        // The unforced "v1" check-in succeeds only because Alice holds the check-out. Afterwards
        // no check-out remains.
        assertEquals(true, DCSApiHandleUtil.checkOut(FORM, "scm", "scm_sal").get("success"));
        assertEquals(true, DCSApiHandleUtil.checkIn(deployFiles(), FORM, "meta", "scm", "scm_sal", "v1").get("success"));
    }

    @Test
    void gates() {
        // By default only bos_cdp_form is supported. bos_devportal_form is supported only once
        // bos.dcs.old.devportal.enable is "true", and null never is.
        assertTrue(DCSApiHandleUtil.isDcsSupportedForm("bos_cdp_form"));
        assertFalse(DCSApiHandleUtil.isDcsSupportedForm("bos_devportal_form"));
        assertFalse(DCSApiHandleUtil.isDcsSupportedForm(null));
        System.setProperty("bos.dcs.old.devportal.enable", "true");
        assertTrue(DCSApiHandleUtil.enableOldDevportalDcs());
        assertTrue(DCSApiHandleUtil.isDcsSupportedForm("bos_devportal_form"));
        // checkDcsEnableOrNetworkError answers with a string: "true", "false" or
        // NETWORK_ERROR_CODE.
        assertTrue(DCSApiHandleUtil.checkDcsEnable());
        assertEquals("true", DCSApiHandleUtil.checkDcsEnableOrNetworkError());

        // Production mode turns both gates off even with the old devportal enabled.
        System.setProperty("bos.env.product", "true");
        assertFalse(DCSApiHandleUtil.checkDcsEnable());
        assertEquals("false", DCSApiHandleUtil.checkDcsEnableOrNetworkError());
    }

    @Test
    void gatesWithoutProjectOrRepository() throws Exception {
        // Without project.json, DCS counts as off ("false", not a network error), and the linked
        // project lookup fails.
        Files.delete(repository.resolve("project.json"));
        assertEquals("false", DCSApiHandleUtil.checkDcsEnableOrNetworkError());
        assertFalse(DCSApiHandleUtil.getLinkProjectInfo().isStatus());

        // A missing repository path reads as a network error for the gate, the login lookup and
        // the check-out lookup. checkCanPullOrPush returns false even with a null view.
        System.setProperty(DcsProjectService.REPOSITORY, repository.resolve("gone").toString());
        assertFalse(DCSApiHandleUtil.checkDcsEnable());
        assertEquals(DCSApiHandleUtil.NETWORK_ERROR_CODE, DCSApiHandleUtil.checkDcsEnableOrNetworkError());
        assertEquals(DCSApiHandleUtil.NETWORK_ERROR_CODE, DCSApiHandleUtil.getLoginInfoOrShow(null).get("errorCode"));
        assertEquals(DCSApiHandleUtil.NETWORK_ERROR_CODE, DCSApiHandleUtil.getCheckOutUserInfo(FORM, "scm_sal", "scm").get("errorCode"));
        assertFalse(DCSApiHandleUtil.checkCanPullOrPush(FORM, "scm_sal", "scm", null));
    }

    @Test
    void logins() {
        // A bare plugin on a HostView lets getLoginInfoOrShow open the login dialog when no login
        // exists.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        HostView view = new HostView(new FormShowParameter());
        plugin.setView(view);
        assertNull(DCSApiHandleUtil.getLoginInfo());
        assertNull(DCSApiHandleUtil.getLoginInfoOrShow(plugin));
        assertEquals("bos_devp_dcsgitlogin", view.getShownForms().get(0).getFormId());

        // A wrong password answers "401" and stores no login.
        assertEquals("401", DCSApiHandleUtil.loginDcsByGit("alice", "wrong", true).getErrorCode());
        assertNull(DCSApiHandleUtil.getLoginInfo());
        login("alice");
        assertEquals("alice@example.com", DCSApiHandleUtil.getLoginInfoOrShow(plugin).get("gitEmail"));
        // A login belongs to the platform user that made it.
        DesignerExample.enter(tenant, "2");
        // User "2" in the same tenant sees no login.
        assertNull(DCSApiHandleUtil.getLoginInfo());
    }

    @Test
    void checkOutStateAndPermission() {
        HostView view = new HostView(new FormShowParameter());
        // With nothing checked out the lookup is null. A blank number " " throws KDBizException
        // instead.
        assertNull(DCSApiHandleUtil.getCheckOutUserInfo(FORM, "scm_sal", "scm"));
        assertThrows(KDBizException.class, () -> DCSApiHandleUtil.getCheckOutUserInfo(" ", "scm_sal", "scm"));
        // Without a login, pull or push is refused. Alice may pull or push whether or not she
        // holds the check-out. Bob is refused while she holds it, with one error written to the
        // given view.
        assertFalse(DCSApiHandleUtil.checkCanPullOrPush(FORM, "scm_sal", "scm", view));
        login("alice");
        assertTrue(DCSApiHandleUtil.checkCanPullOrPush(FORM, "scm_sal", "scm", view));
        DCSApiHandleUtil.checkOut(FORM, "scm", "scm_sal");
        assertEquals("Alice", DCSApiHandleUtil.getCheckOutUserInfo(FORM, "scm_sal", "scm").get("dcsName"));
        assertTrue(DCSApiHandleUtil.checkCanPullOrPush(FORM, "scm_sal", "scm", view));

        DesignerExample.enter(tenant, "2");
        login("bob");
        assertFalse(DCSApiHandleUtil.checkCanPullOrPush(FORM, "scm_sal", "scm", view));
        assertEquals(List.of("error: 对象已被开发者Alice（alice@example.com）签出。"), view.getNotifications());
    }

    @Test
    void checkOutCheckInAndPull() {
        // Checking out before any login fails through the result map with "401" rather than
        // throwing.
        Map<String, Object> out = DCSApiHandleUtil.checkOut(FORM, "scm", "scm_sal");
        assertEquals(false, out.get("success"));
        assertEquals("401", out.get("errorCode"));
        checkInAsAlice();
        assertNull(DCSApiHandleUtil.getCheckOutUserInfo(FORM, "scm_sal", "scm"));
        String content = MetadataDao.getFormDeployFile(DesignerExample.FORM_ID).get(0).getFileContent();

        // A second environment has the cloud and app but not the form: the pull adds it.
        DesignerExample.enter(tenant + "b", "1");
        // The second environment has app "a9" numbered scm_sal but no form. The pull inserts the
        // form under that app with the first environment's content.
        DesignerExample.insert("insert into t_meta_bizapp (fid, fnumber) values (?, ?)", "a9", "scm_sal");
        assertEquals(true, DCSApiHandleUtil.pullMetaDataFromGit(FORM, "meta", "scm", "scm_sal").get("success"));
        SqlParameter[] params = {new SqlParameter("FNUMBER", Types.VARCHAR, FORM)};
        assertEquals(content, DB.query(DBRoute.meta, "select fdata from t_meta_formdesign where fnumber = ? and fbizappid = 'a9'",
                params, rs -> rs.next() ? rs.getString(1) : null));
        // A number missing from the repository gives the CODE_404 text. An empty number on
        // check-in gives "number is null".
        Map<String, Object> missing = DCSApiHandleUtil.pullMetaDataFromGit("nothing", "meta", "scm", "scm_sal");
        assertEquals("仓库中不存在该元数据。", missing.get("message"));
        assertEquals("number is null", DCSApiHandleUtil.checkIn("x", "", "meta", "scm", "scm_sal", "d").get("message"));
    }

    @Test
    void someoneElsesCheckOut() {
        checkInAsAlice();
        // Alice can check out again after her check-in. Bob then gets "409", and neither his
        // unforced nor his forced check-in goes through.
        assertEquals(true, DCSApiHandleUtil.checkOut(FORM, "scm", "scm_sal").get("success"));
        DesignerExample.enter(tenant, "2");
        login("bob");
        Map<String, Object> out = DCSApiHandleUtil.checkOut(FORM, "scm", "scm_sal");
        assertEquals("409", out.get("errorCode"));
        assertEquals("对象已被其他开发者签出，或编码已被占用。", out.get("message"));
        assertEquals(false, DCSApiHandleUtil.checkIn(deployFiles(), FORM, "meta", "scm", "scm_sal", "d").get("success"));
        assertEquals(false, DCSApiHandleUtil.checkIn(deployFiles(), FORM, "meta", "scm", "scm_sal", "d", true).get("success"));
        // Without a check-out only a forced check-in (a push) goes through.
        DesignerExample.enter(tenant, "1");
        // Alice's unforced "v2" check-in releases her check-out. From then on only Bob's forced
        // check-in succeeds.
        DCSApiHandleUtil.checkIn(deployFiles(), FORM, "meta", "scm", "scm_sal", "v2");
        DesignerExample.enter(tenant, "2");
        assertEquals(false, DCSApiHandleUtil.checkIn(deployFiles(), FORM, "meta", "scm", "scm_sal", "d").get("success"));
        assertEquals(true, DCSApiHandleUtil.checkIn(deployFiles(), FORM, "meta", "scm", "scm_sal", "d", true).get("success"));
    }

    @Test
    void versions() {
        // Before any check-in, the comparison is 0, the repository lacks the form and its XML is
        // "".
        assertEquals(0, DCSApiHandleUtil.compareFormVersion(FORM, "scm_sal", "scm", "meta"));
        assertEquals(false, DCSApiHandleUtil.checkMetaExistGit(FORM, "scm", "scm_sal", "meta").getData());
        assertEquals("", DCSApiHandleUtil.getMetaXml(FORM, "scm_sal", "scm", "meta"));
        checkInAsAlice();
        assertEquals(true, DCSApiHandleUtil.checkMetaExistGit(FORM, "scm", "scm_sal", "meta").getData());
        assertEquals(deployFiles(), DCSApiHandleUtil.getMetaXml(FORM, "scm_sal", "scm", "meta"));
        assertEquals(0, DCSApiHandleUtil.compareFormVersion(FORM, "scm_sal", "scm", "meta"));

        // Edited locally since the check-in: -1. Never synced in the other environment: 1.
        DesignerExample.insert("update t_meta_formdesign set fdata = ? where fid = ?", "{\"Key\":\"edited\"}", "f1");
        // Local edits after a check-in give -1. A fresh environment reports versionResult 1 until
        // it pulls, then 0. An empty number throws.
        assertEquals(-1, DCSApiHandleUtil.compareFormVersion(FORM, "scm_sal", "scm", "meta"));
        DesignerExample.enter(tenant + "b", "1");
        DesignerExample.loadSample();
        List<?> entries = (List<?>) DCSApiHandleUtil.checkMetaVersion(FORM, "scm_sal", "scm", "meta").getData();
        assertEquals(Map.of("metaType", "meta", "number", FORM, "versionResult", 1), entries.get(0));
        DCSApiHandleUtil.pullMetaDataFromGit(FORM, "meta", "scm", "scm_sal");
        assertEquals(0, DCSApiHandleUtil.compareFormVersion(FORM, "scm_sal", "scm", "meta"));
        assertThrows(KDBizException.class, () -> DCSApiHandleUtil.compareFormVersion("", "scm_sal", "scm", "meta"));
    }

    @Test
    void cloneLists() {
        checkInAsAlice();
        DesignerExample.enter(tenant + "b", "1");
        DesignerExample.loadSample();
        // The second environment reports the form and its app as differing from the repository
        // until the pull, and both sets are empty after it.
        assertEquals(Set.of(FORM), DCSApiHandleUtil.loadDcsDiffFormNumberByBizAppId(DesignerExample.APP_ID));
        QFilter[] filters = {new QFilter("number", "=", "x"), new QFilter("bizcloud", "=", "c1")};
        assertEquals(Set.of("scm_sal"), DCSApiHandleUtil.loadDcsDiffAppNumberByBizCloudId(filters));
        DCSApiHandleUtil.pullMetaDataFromGit(FORM, "meta", "scm", "scm_sal");
        assertEquals(Set.of(), DCSApiHandleUtil.loadDcsDiffFormNumberByBizAppId(DesignerExample.APP_ID));
        assertEquals(Set.of(), DCSApiHandleUtil.loadDcsDiffAppNumberByBizCloudId(filters));
    }

    @Test
    void projects() {
        // Cloud "scm" maps to project "scm-dev". Cloud "fi" or an empty number gives an empty map.
        assertEquals("scm-dev", DCSApiHandleUtil.getProjectInfo(FORM, "meta", "scm").get("number"));
        assertEquals(Map.of(), DCSApiHandleUtil.getProjectInfo(FORM, "meta", "fi"));
        assertEquals(Map.of(), DCSApiHandleUtil.getProjectInfo("", "meta", "scm"));
        assertEquals("SCM development", ((Map<?, ?>) DCSApiHandleUtil.getLinkProjectInfo().getData()).get("name"));
    }

    @Test
    void numbers() {
        checkInAsAlice();
        // A number already in the repository is accepted only with bizId "f1", whether new or not.
        // An unused number with a null bizId passes.
        assertFalse(DCSApiHandleUtil.checkMetaNumber(FORM, "f2", "meta", "scm", "scm_sal", true).isStatus());
        assertFalse(DCSApiHandleUtil.checkMetaNumber(FORM, "f2", "meta", "scm", "scm_sal", false).isStatus());
        assertTrue(DCSApiHandleUtil.checkMetaNumber(FORM, "f1", "meta", "scm", "scm_sal", false).isStatus());
        assertTrue(DCSApiHandleUtil.checkMetaNumber("scm_new", null, "meta", "scm", "scm_sal", true).isStatus());

        // A number already in the repository cannot be taken by a rename. After a check-out,
        // modifyNumber moves the entry and Alice's check-out to scm_new, so repeating the rename
        // fails.
        assertFalse(DCSApiHandleUtil.checkModifyNumber(FORM, "meta", "scm", "scm_sal").isStatus());
        assertTrue(DCSApiHandleUtil.checkModifyNumber("scm_new", "meta", "scm", "scm_sal").isStatus());
        DCSApiHandleUtil.checkOut(FORM, "scm", "scm_sal");
        assertTrue(DCSApiHandleUtil.modifyNumber(FORM, "scm_new", "meta", "scm", "scm_sal").isStatus());
        assertEquals(true, DCSApiHandleUtil.checkMetaExistGit("scm_new", "scm", "scm_sal", "meta").getData());
        assertEquals(false, DCSApiHandleUtil.checkMetaExistGit(FORM, "scm", "scm_sal", "meta").getData());
        assertEquals("Alice", DCSApiHandleUtil.getCheckOutUserInfo("scm_new", "scm_sal", "scm").get("dcsName"));
        assertFalse(DCSApiHandleUtil.modifyNumber(FORM, "scm_new", "meta", "scm", "scm_sal").isStatus());
    }
}
