/*
 * Stand-in for the host platform: a short example that plays the host's part. It sets up a DCS
 * repository folder with a linked project and two users, and loads a sample cloud, app and form
 * into a tenant's database.
 */
package kd.bos.designer.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.dcs.dcsplat.DcsProjectService;

public class DesignerExample {
    public static final String ISV = "isv1";
    public static final String APP_ID = "a1";
    public static final String FORM_ID = "f1";
    public static final String FORM_NUMBER = "scm_sal_order";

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
