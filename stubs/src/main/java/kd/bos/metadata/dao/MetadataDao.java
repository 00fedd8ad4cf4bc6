/*
 * Stand-in for the host platform: reads a form's metadata from t_meta_formdesign. Its deploy files
 * are one <number>.dym holding fdata.
 */
package kd.bos.metadata.dao;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.deploy.DeployFile;

public class MetadataDao {

    public static String getNumberById(String id) {
        SqlParameter[] params = {new SqlParameter("FID", Types.VARCHAR, id)};
        return DB.query(DBRoute.meta, "select fnumber from t_meta_formdesign where fid = ?", params,
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static List<DeployFile> getFormDeployFile(String id) {
        SqlParameter[] params = {new SqlParameter("FID", Types.VARCHAR, id)};
        return DB.query(DBRoute.meta, "select fnumber, fdata from t_meta_formdesign where fid = ?", params, rs -> {
            List<DeployFile> files = new ArrayList<>();
            if (rs.next()) {
                files.add(new DeployFile(rs.getString(1) + ".dym", rs.getString(2)));
            }
            return files;
        });
    }
}
