/*
 * Stand-in for the DCS collaborative-development server, an outside service that the platform's
 * dispatch reaches as kd.dcs.dcsplat.DcsProjectService. Its repository is the folder that the
 * system property dcs.repository names: project.json (the linked project: number, name, clouds),
 * users.json (account, password, dcsName, gitEmail) and state.json, which it writes (logins per
 * platform user, check-out locks, metadata versions, and per environment, that is per tenant, the
 * version last synced). When that folder can't be reached, every call answers status false with
 * error code 408. Answers that change something carry code 200; failures carry 401, 404 or 409.
 */
package kd.dcs.dcsplat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isv.ISVService;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.common.result.CustomApiResult;

public class DcsProjectService {
    public static final String REPOSITORY = "dcs.repository";

    /** What the server keeps, written to state.json. */
    public static class State {
        public Map<String, Map<String, String>> logins = new HashMap<>();
        public Map<String, Map<String, String>> locks = new HashMap<>();
        public Map<String, Meta> metas = new TreeMap<>();
        public Map<String, Map<String, Integer>> synced = new HashMap<>();
    }

    /** One metadata object in the repository, its versions (content, description, author) oldest first. */
    public static class Meta {
        public String cloud;
        public String app;
        public List<Map<String, String>> versions = new ArrayList<>();
    }

    private Map<String, Object> project;
    private List<Map<String, String>> users;
    private State state;

    public CustomApiResult enableDcsMode() {
        return run(() -> ok(null, project != null));
    }

    public CustomApiResult getLinkProjectInfo() {
        return run(() -> project == null ? fail("404", "no project is linked") : ok(null, project));
    }

    public CustomApiResult getProjectListByCloudAppNumber(String number, String metaType, String cloudNumber) {
        String cloud = "cloud".equals(metaType) ? number : cloudNumber;
        return run(() -> ok(null, project != null && ((List<?>) project.get("clouds")).contains(cloud)
                ? List.of(project) : List.of()));
    }

    public CustomApiResult loginDcsByGit(String account, String password, Boolean isSave) {
        return run(() -> {
            for (Map<String, String> user : users) {
                if (user.get("account").equals(account) && user.get("password").equals(password)) {
                    Map<String, String> login = new HashMap<>();
                    login.put("dcsName", user.get("dcsName"));
                    login.put("gitEmail", user.get("gitEmail"));
                    state.logins.put(userKey(), login);
                    return ok("200", login);
                }
            }
            return fail("401", "wrong account or password");
        });
    }

    public CustomApiResult getDcsUserInfo() {
        return run(() -> login() == null ? notLoggedIn() : ok(null, login()));
    }

    public CustomApiResult checkOutUserInfo(String number, String metaType, String cloudNumber, String appNumber) {
        return run(() -> ok(null, state.locks.get(number)));
    }

    public CustomApiResult checkOutMeta(String number, String metaType, String cloudNumber, String appNumber) {
        return run(() -> {
            if (login() == null) {
                return notLoggedIn();
            }
            if (heldByOther(number)) {
                return fail("409", "checked out by someone else");
            }
            state.locks.put(number, login());
            return ok("200", true);
        });
    }

    /**
     * Without force the caller must hold the check-out, which is then released; with force (a
     * push) it fails only when someone else holds it.
     */
    public CustomApiResult checkInMeta(String metaXml, String number, String metaType, String cloudNumber,
            String appNumber, String description, Boolean force) {
        return run(() -> {
            if (login() == null) {
                return notLoggedIn();
            }
            if (heldByOther(number) || !force && !state.locks.containsKey(number)) {
                return fail("409", "not checked out by you");
            }
            if (!force) {
                state.locks.remove(number);
            }
            Meta meta = state.metas.computeIfAbsent(number, k -> new Meta());
            meta.cloud = cloudNumber;
            meta.app = appNumber;
            Map<String, String> version = new HashMap<>();
            version.put("content", metaXml);
            version.put("description", description);
            version.put("author", login().get("dcsName"));
            meta.versions.add(version);
            synced().put(number, meta.versions.size());
            return ok("200", true);
        });
    }

    public CustomApiResult getMetaXml(String number, String metaType, String cloudNumber, String appNumber) {
        return run(() -> {
            Meta meta = state.metas.get(number);
            return ok(null, meta == null ? null : latest(meta));
        });
    }

    public CustomApiResult checkMetaExistGit(String number, String metaType, String cloudNumber, String appNumber) {
        return run(() -> ok(null, state.metas.containsKey(number)));
    }

    /**
     * Writes the latest .dym content into this environment's form of that number, adding the form
     * to its app when missing.
     */
    public CustomApiResult pullMetaDataFromGit(String number, String metaType, String cloudNumber,
            String appNumber) {
        return run(() -> {
            Meta meta = state.metas.get(number);
            if (meta == null) {
                return fail("404", "not in the repository");
            }
            String dym = dym(meta);
            if (DB.execute(DBRoute.meta, "update t_meta_formdesign set fdata = ? where fnumber = ?",
                    params(dym, number)) == 0) {
                String appId = DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fnumber = ?",
                        params(meta.app), rs -> rs.next() ? rs.getString(1) : null);
                DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber, fisv, fbizappid, fdata) "
                        + "values (?, ?, ?, ?, ?)", params(UUID.randomUUID().toString(), number,
                        ISVService.getISVInfo().getId(), appId, dym));
            }
            synced().put(number, meta.versions.size());
            return ok("200", true);
        });
    }

    /**
     * Entries {metaType, number, versionResult}: for "meta" the object itself, for "app" each
     * object of that app, for "cloud" each app of that cloud (1 when any of its objects gives 1).
     */
    public CustomApiResult checkMetaVersion(String number, String metaType, String cloudNumber, String appNumber) {
        return run(() -> {
            List<Map<String, Object>> entries = new ArrayList<>();
            if ("cloud".equals(metaType)) {
                Map<String, Integer> apps = new TreeMap<>();
                state.metas.forEach((n, meta) -> {
                    if (number.equals(meta.cloud)) {
                        apps.merge(meta.app, versionResult(n, meta) == 1 ? 1 : 0, Math::max);
                    }
                });
                apps.forEach((app, result) -> entries.add(entry("app", app, result)));
            } else {
                state.metas.forEach((n, meta) -> {
                    if ("app".equals(metaType) ? number.equals(meta.app) : number.equals(n)) {
                        entries.add(entry("meta", n, versionResult(n, meta)));
                    }
                });
            }
            return ok(null, entries);
        });
    }

    /**
     * Fails when a new object's number is in the repository, or another local form has it.
     */
    public CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber,
            String appNumber, Boolean isNew) {
        return run(() -> {
            if (isNew && state.metas.containsKey(number)) {
                return fail("409", "the number is in the repository");
            }
            List<String> ids = DB.query(DBRoute.meta, "select fid from t_meta_formdesign where fnumber = ?",
                    params(number), rs -> {
                        List<String> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1));
                        }
                        return list;
                    });
            if (ids.stream().anyMatch(id -> !id.equals(bizId))) {
                return fail("409", "another form has the number");
            }
            return ok(null, true);
        });
    }

    public CustomApiResult checkModifyNumber(String number, String metaType, String cloudNumber, String appNumber) {
        return run(() -> taken(number) ? fail("409", "the number is taken") : ok(null, true));
    }

    /**
     * Moves the versions, the check-out and the synced marks of every environment to the new number.
     */
    public CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber,
            String appNumber) {
        return run(() -> {
            if (taken(newNumber)) {
                return fail("409", "the number is taken");
            }
            move(state.metas, oldNumber, newNumber);
            move(state.locks, oldNumber, newNumber);
            state.synced.values().forEach(marks -> move(marks, oldNumber, newNumber));
            return ok("200", true);
        });
    }

    private synchronized CustomApiResult run(Supplier<CustomApiResult> operation) {
        String dir = System.getProperty(REPOSITORY);
        try {
            if (dir == null || !Files.isDirectory(Paths.get(dir))) {
                throw new IOException("no repository folder " + dir);
            }
            Path folder = Paths.get(dir);
            project = read(folder.resolve("project.json"), Map.class);
            List<Map<String, String>> userList = read(folder.resolve("users.json"), List.class);
            users = userList == null ? List.of() : userList;
            state = read(folder.resolve("state.json"), State.class);
            state = state == null ? new State() : state;
            CustomApiResult result = operation.get();
            Files.writeString(folder.resolve("state.json"), SerializationUtils.toJsonString(state));
            return result;
        } catch (IOException e) {
            return fail("408", "the repository can't be reached: " + e.getMessage());
        }
    }

    private static <T> T read(Path file, Class<T> type) throws IOException {
        return Files.exists(file) ? SerializationUtils.fromJsonString(Files.readString(file), type) : null;
    }

    private Map<String, String> login() {
        return state.logins.get(userKey());
    }

    private static String userKey() {
        return RequestContext.get().getTenantId() + "/" + RequestContext.get().getUserId();
    }

    private Map<String, Integer> synced() {
        return state.synced.computeIfAbsent(RequestContext.get().getTenantId(), k -> new HashMap<>());
    }

    private boolean heldByOther(String number) {
        Map<String, String> lock = state.locks.get(number);
        return lock != null && !lock.get("gitEmail").equals(login().get("gitEmail"));
    }

    private boolean taken(String number) {
        return state.metas.containsKey(number) || state.locks.containsKey(number);
    }

    /**
     * 1 when the latest version is newer than the one this environment last synced, else -1 when
     * the local form differs from it, else 0.
     */
    private int versionResult(String number, Meta meta) {
        if (meta.versions.size() > synced().getOrDefault(number, 0)) {
            return 1;
        }
        String local = DB.query(DBRoute.meta, "select fdata from t_meta_formdesign where fnumber = ?",
                params(number), rs -> rs.next() ? rs.getString(1) : null);
        return Objects.equals(local, dym(meta)) ? 0 : -1;
    }

    private static String latest(Meta meta) {
        return meta.versions.get(meta.versions.size() - 1).get("content");
    }

    private static String dym(Meta meta) {
        return SerializationUtils.fromJsonStringToList(latest(meta), DeployFile.class).stream()
                .filter(f -> f.getFileName().endsWith(".dym")).map(DeployFile::getFileContent)
                .findFirst().orElse(null);
    }

    private static <T> void move(Map<String, T> map, String from, String to) {
        T value = map.remove(from);
        if (value != null) {
            map.put(to, value);
        }
    }

    private static SqlParameter[] params(Object... values) {
        SqlParameter[] params = new SqlParameter[values.length];
        for (int i = 0; i < values.length; i++) {
            params[i] = new SqlParameter("P" + i, Types.VARCHAR, values[i]);
        }
        return params;
    }

    private static Map<String, Object> entry(String metaType, String number, int versionResult) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("metaType", metaType);
        entry.put("number", number);
        entry.put("versionResult", versionResult);
        return entry;
    }

    private static CustomApiResult ok(String code, Object data) {
        return CustomApiResult.of(true, code, null, data);
    }

    private static CustomApiResult notLoggedIn() {
        return fail("401", "not logged in");
    }

    private static CustomApiResult fail(String code, String message) {
        return CustomApiResult.of(false, code, message, null);
    }
}
