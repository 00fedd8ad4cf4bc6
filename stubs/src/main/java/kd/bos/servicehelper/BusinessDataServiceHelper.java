/*
 * Stand-in for the host platform: loads business data. Only bos_devportal_bizapp is served, read
 * from t_meta_bizapp with its bizcloud as a nested object.
 */
package kd.bos.servicehelper;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BusinessDataServiceHelper {

    /**
     * The app with the given id, or null when there is none.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        String sql = "select a.fnumber, c.fid, c.fnumber from t_meta_bizapp a "
                + "left join t_meta_bizcloud c on c.fid = a.fbizcloudid where a.fid = ?";
        SqlParameter[] params = {new SqlParameter("FID", Types.VARCHAR, pk)};
        return DB.query(DBRoute.meta, sql, params, rs -> {
            if (!rs.next()) {
                return null;
            }
            DynamicObject app = new DynamicObject();
            app.set("id", pk);
            app.set("number", rs.getString(1));
            if (rs.getString(2) != null) {
                DynamicObject cloud = new DynamicObject();
                cloud.set("id", rs.getString(2));
                cloud.set("number", rs.getString(3));
                app.set("bizcloud", cloud);
            }
            return app;
        });
    }
}
