/*
 * Stores teams and their vaults in a local SQLite file through a small HikariCP pool, with one row
 * per team in as_teams and one row per vault in as_vaults. initialize must run first: it creates
 * the folder, the pool and the tables, then tries each column migration, and every other method
 * uses the pool it builds. Each read and write borrows a connection inside a CompletableFuture on
 * the common pool, and team names are lowercased on the way in. Members and vault items are packed
 * into delimited text by the static helpers at the end, and rowToTeam rebuilds a Team from a row.
 */
package me.elreren.asLiteTeam.database;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import me.elreren.asLiteTeam.model.Team;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * SQLite veritabanı için {@link DatabaseProvider} uygulaması.
 *
 * <h3>Şema — as_teams</h3>
 * <pre>
 * team_name      TEXT PRIMARY KEY
 * tag            TEXT
 * leader_uuid    TEXT
 * kills          INTEGER
 * deaths         INTEGER
 * founding_date  TEXT
 * members_json   TEXT   -- "uuid1:role1,uuid2:role2"
 * friendly_fire  INTEGER
 * home_location  TEXT
 * bank_balance   REAL
 * bank_status    INTEGER
 * created_at     INTEGER  -- epoch ms
 * updated_at     INTEGER  -- epoch ms
 * </pre>
 *
 * <h3>Şema — as_vaults</h3>
 * <pre>
 * team_name      TEXT PRIMARY KEY
 * slot_count     INTEGER
 * contents_b64   TEXT     -- Base64 "slot:b64item;..." formatı
 * updated_at     INTEGER
 * </pre>
 *
 * <h3>Connection Pool</h3>
 * HikariCP ile SQLite için {@code maximumPoolSize=3} ayarlandı.
 */
public class SqliteProvider implements DatabaseProvider {

    // ---------------------------------------------------------------------------
    // Sabitler
    // ---------------------------------------------------------------------------

    private static final String DB_PATH = "Database/sqlite";
    /**
     * Joined under DB_PATH inside the plugin data folder, giving Database/sqlite/asliteteam.db
     * there.
     */
    private static final String DB_FILE = "asliteteam.db";

    /**
     * Each async call holds one connection while its statements run, so a fourth concurrent call
     * waits for a free connection.
     */
    private static final int POOL_SIZE = 3;
    /**
     * Milliseconds HikariCP waits for a free connection before getConnection throws a
     * SQLException, which each method's handler then catches.
     */
    private static final int CONN_TIMEOUT_MS = 10_000;

    // ---------------------------------------------------------------------------
    // SQL Şemaları
    // ---------------------------------------------------------------------------

    private static final String CREATE_TEAMS =
            "CREATE TABLE IF NOT EXISTS as_teams (" +
                    "  team_name      TEXT PRIMARY KEY," +
                    "  tag            TEXT NOT NULL," +
                    "  leader_uuid    TEXT NOT NULL," +
                    "  kills          INTEGER NOT NULL DEFAULT 0," +
                    "  deaths         INTEGER NOT NULL DEFAULT 0," +
                    "  founding_date  TEXT," +
                    "  members_json   TEXT NOT NULL," +
                    "  friendly_fire  INTEGER NOT NULL DEFAULT 0," +
                    "  home_location  TEXT DEFAULT NULL," +
                    "  bank_balance   REAL NOT NULL DEFAULT 0.0," +
                    "  bank_status    INTEGER NOT NULL DEFAULT 1," +
                    "  created_at     INTEGER NOT NULL DEFAULT 0," +
                    "  updated_at     INTEGER NOT NULL DEFAULT 0" +
                    ");";

    // -- Mevcut tablolara sütun ekleme (migration-safe: hata yakalanır) --------
    private static final String MIGRATE_FRIENDLY_FIRE =
            "ALTER TABLE as_teams ADD COLUMN friendly_fire INTEGER NOT NULL DEFAULT 0;";
    /**
     * Each migration adds a column that CREATE_TEAMS already declares, so on a freshly created
     * table all four fail as duplicates and runMigration swallows them; they only change a table
     * that lacks the column.
     */
    private static final String MIGRATE_HOME_LOCATION =
            "ALTER TABLE as_teams ADD COLUMN home_location TEXT DEFAULT NULL;";
    private static final String MIGRATE_BANK_BALANCE =
            "ALTER TABLE as_teams ADD COLUMN bank_balance REAL NOT NULL DEFAULT 0.0;";
    private static final String MIGRATE_BANK_STATUS =
            "ALTER TABLE as_teams ADD COLUMN bank_status INTEGER NOT NULL DEFAULT 1;";

    /**
     * With foreign-key enforcement on, deleting a team row also removes its vault row, and a vault
     * row can only be inserted for a team_name already present in as_teams.
     */
    private static final String CREATE_VAULTS =
            "CREATE TABLE IF NOT EXISTS as_vaults (" +
                    "  team_name    TEXT PRIMARY KEY," +
                    "  slot_count   INTEGER NOT NULL DEFAULT 27," +
                    "  contents_b64 TEXT," +
                    "  updated_at   INTEGER NOT NULL DEFAULT 0," +
                    "  FOREIGN KEY (team_name) REFERENCES as_teams(team_name) ON DELETE CASCADE" +
                    ");";

    // ---------------------------------------------------------------------------
    // DML
    // ---------------------------------------------------------------------------

    private static final String UPSERT_TEAM =
            "INSERT INTO as_teams (team_name, tag, leader_uuid, kills, deaths, founding_date, members_json, " +
                    " friendly_fire, home_location, bank_balance, bank_status, created_at, updated_at) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                    "ON CONFLICT(team_name) DO UPDATE SET " +
                    " tag=excluded.tag, leader_uuid=excluded.leader_uuid, kills=excluded.kills, " +
                    " deaths=excluded.deaths, founding_date=excluded.founding_date, " +
                    " members_json=excluded.members_json, friendly_fire=excluded.friendly_fire, " +
                    " home_location=excluded.home_location, bank_balance=excluded.bank_balance, " +
                    " bank_status=excluded.bank_status, updated_at=excluded.updated_at;";

    /**
     * COLLATE NOCASE makes the comparison ignore ASCII case; saveTeam stores names lowercased and
     * the callers lowercase the parameter too.
     */
    private static final String SELECT_TEAM =
            "SELECT * FROM as_teams WHERE team_name=? COLLATE NOCASE;";

    private static final String SELECT_ALL =
            "SELECT * FROM as_teams;";

    /**
     * Deleting the team row removes the vault only through the cascade, so deleteTeam runs
     * DELETE_VAULT first in the same transaction.
     */
    private static final String DELETE_TEAM =
            "DELETE FROM as_teams WHERE team_name=? COLLATE NOCASE;";

    /**
     * Keyed on team_name, so a second save for the same team replaces slot_count and contents
     * instead of failing on the primary key.
     */
    private static final String UPSERT_VAULT =
            "INSERT INTO as_vaults (team_name, slot_count, contents_b64, updated_at) " +
                    "VALUES (?,?,?,?) " +
                    "ON CONFLICT(team_name) DO UPDATE SET " +
                    " slot_count=excluded.slot_count, contents_b64=excluded.contents_b64, " +
                    " updated_at=excluded.updated_at;";

    private static final String SELECT_VAULT =
            "SELECT * FROM as_vaults WHERE team_name=? COLLATE NOCASE;";

    private static final String DELETE_VAULT =
            "DELETE FROM as_vaults WHERE team_name=? COLLATE NOCASE;";

    // ---------------------------------------------------------------------------
    // Alanlar
    // ---------------------------------------------------------------------------

    private final JavaPlugin plugin;
    /**
     * Null until initialize builds the pool; every data method dereferences it, so they depend on
     * a successful initialize.
     */
    private HikariDataSource dataSource;

    // ---------------------------------------------------------------------------
    // Başlatma
    // ---------------------------------------------------------------------------

    public SqliteProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() throws Exception {
        // mkdirs creates any missing parents; if it fails, initialize throws, so DatabaseManager
        // can fall back.
        File dir = new File(plugin.getDataFolder(), DB_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("SQLite dizini oluşturulamadı: " + dir);
        }

        File dbFile = new File(dir, DB_FILE);

        HikariConfig config = new HikariConfig();
        config.setDriverClassName("org.sqlite.JDBC");
        // The absolute path keeps the URL independent of the server's working directory.
        config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
        config.setMaximumPoolSize(POOL_SIZE);
        config.setConnectionTimeout(CONN_TIMEOUT_MS);
        config.setPoolName("asLiteTeam-SQLite");
        // These properties go to the SQLite driver for pooled connections; foreign_keys matters
        // because SQLite enables enforcement per connection, and WAL lets reads proceed during a
        // write.
        config.addDataSourceProperty("foreign_keys", "true");
        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("synchronous", "NORMAL");

        dataSource = new HikariDataSource(config);

        // Tabloları oluştur
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            // Applies to this setup connection, before the tables carrying the foreign key are
            // created.
            st.execute("PRAGMA foreign_keys = ON;");
            st.execute(CREATE_TEAMS);
            st.execute(CREATE_VAULTS);

            // Yeni sütunları güvenli şekilde ekle (zaten varsa SQLException yakalanıp geçilir)
            runMigration(st, MIGRATE_FRIENDLY_FIRE, "friendly_fire");
            runMigration(st, MIGRATE_HOME_LOCATION, "home_location");
            runMigration(st, MIGRATE_BANK_BALANCE, "bank_balance");
            runMigration(st, MIGRATE_BANK_STATUS, "bank_status");
        }

        plugin.getLogger().info("[SQLite] Veritabanı başlatıldı: " + dbFile.getAbsolutePath());
    }

    /**
     * Migration ALTER TABLE deyimini güvenli şekilde çalıştırır.
     * Sütun zaten varsa SQLException fırlatılır; bu durumda yalnızca fine seviyesinde loglanır.
     */
    private void runMigration(Statement st, String sql, String columnHint) {
        try {
            st.execute(sql);
        } catch (SQLException ignored) {
            plugin.getLogger().fine("[SQLite] Migration atlandı (sütun zaten var?): " + columnHint);
        }
    }

    // ---------------------------------------------------------------------------
    // TEAM CRUD
    // ---------------------------------------------------------------------------

    @Override
    public CompletableFuture<Void> saveTeam(Team team) {
        // runAsync without an executor runs on the common ForkJoinPool; the SQLException is logged
        // inside the task, so the returned future completes normally even when the write fails.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(UPSERT_TEAM)) {

                long now = System.currentTimeMillis();
                // Names are stored lowercased, so saving 'Red' and then 'red' hits the same
                // primary key and the second save overwrites the first.
                ps.setString(1, team.getName().toLowerCase());
                ps.setString(2, team.getTag());
                ps.setString(3, team.getLeaderUUID().toString());
                ps.setInt(4, team.getKills());
                ps.setInt(5, team.getDeaths());
                ps.setString(6, team.getFoundingDate());
                ps.setString(7, serializeMembers(team.getMembers()));
                ps.setInt(8, team.isFriendlyFireEnabled() ? 1 : 0);
                ps.setString(9, team.getHomeLocation());
                ps.setDouble(10, team.getBankBalance());
                ps.setInt(11, team.isBankStatus() ? 1 : 0);
                // created_at is written on insert only, because the ON CONFLICT clause leaves it
                // out; a resave keeps the first timestamp and only updated_at moves to now.
                ps.setLong(12, now);
                ps.setLong(13, now);
                ps.executeUpdate();

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[SQLite] Takım kaydedilemedi: " + team.getName(), e);
            }
        });
    }

    @Override
    public CompletableFuture<Team> loadTeam(String teamName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_TEAM)) {

                ps.setString(1, teamName.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    // rowToTeam can throw IllegalArgumentException for a malformed leader_uuid;
                    // that is not a SQLException, so it escapes the handler and the future
                    // completes exceptionally.
                    if (rs.next()) return rowToTeam(rs);
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[SQLite] Takım yüklenemedi: " + teamName, e);
            }
            // Reached both when no row matches and after a logged SQLException, so a null result
            // does not tell the caller which one happened.
            return null;
        });
    }

    @Override
    public CompletableFuture<List<Team>> loadAllTeams() {
        return CompletableFuture.supplyAsync(() -> {
            List<Team> list = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_ALL);
                 ResultSet rs = ps.executeQuery()) {

                // Each row is parsed in its own try, so one bad row, for example one with an
                // unparsable leader UUID, is logged and skipped while the rest still load.
                while (rs.next()) {
                    try {
                        list.add(rowToTeam(rs));
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "[SQLite] Satır ayrıştırılamadı", e);
                    }
                }

            } catch (SQLException e) {
                // Unlike the other methods this one rethrows, so a failed connection or query
                // completes the future exceptionally instead of yielding an empty list.
                throw new IllegalStateException("[SQLite] Tüm takımlar yüklenemedi", e);
            }
            return list;
        });
    }

    @Override
    public CompletableFuture<Void> deleteTeam(String teamName) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection()) {
                // Auto-commit is turned off so that both deletes commit or roll back together.
                conn.setAutoCommit(false);
                try {
                    // Önce kasayı, sonra takımı tek işlem içinde sil
                    try (PreparedStatement ps = conn.prepareStatement(DELETE_VAULT)) {
                        ps.setString(1, teamName.toLowerCase());
                        ps.executeUpdate();
                    }
                    try (PreparedStatement ps = conn.prepareStatement(DELETE_TEAM)) {
                        ps.setString(1, teamName.toLowerCase());
                        ps.executeUpdate();
                    }
                    conn.commit();
                } catch (SQLException e) {
                    // Undoes the vault delete if the team delete fails, then rethrows so the outer
                    // handler logs the failure.
                    conn.rollback();
                    throw e;
                } finally {
                    // Restores auto-commit before try-with-resources hands the connection back to
                    // the pool, so the next borrower gets the default mode.
                    conn.setAutoCommit(true);
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[SQLite] Takım silinemedi: " + teamName, e);
            }
        });
    }

    // ---------------------------------------------------------------------------
    // VAULT (KASA) OPERATION
    // ---------------------------------------------------------------------------

    @Override
    public CompletableFuture<Void> saveVault(String teamName, ItemStack[] contents) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(UPSERT_VAULT)) {

                ps.setString(1, teamName.toLowerCase());
                // The array length is stored as slot_count, and loadVault decodes at that size
                // before resizing to the size the caller asks for.
                ps.setInt(2, contents.length);
                ps.setString(3, serializeVault(contents));
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[SQLite] Kasa kaydedilemedi: " + teamName, e);
            }
        });
    }

    @Override
    public CompletableFuture<ItemStack[]> loadVault(String teamName, int size) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_VAULT)) {

                ps.setString(1, teamName.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        int storedSize = rs.getInt("slot_count");
                        String b64 = rs.getString("contents_b64");
                        // Decoded at the stored size first, so slots beyond the requested size
                        // survive decoding and are only dropped by the resize below.
                        ItemStack[] loaded = deserializeVault(b64, storedSize);
                        // Slot sayısı uyuşmuyorsa istenen boyuta kırp/doldur
                        if (loaded.length != size) {
                            ItemStack[] resized = new ItemStack[size];
                            // Copies the common prefix: a stored 54-slot vault loaded at size 27
                            // keeps slots 0–26, and a 27-slot vault loaded at 54 fills slots 0–26
                            // and leaves 27–53 null.
                            System.arraycopy(loaded, 0, resized, 0, Math.min(loaded.length, size));
                            return resized;
                        }
                        return loaded;
                    }
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[SQLite] Kasa yüklenemedi: " + teamName, e);
            }
            // Kayıt yoksa veya hata olursa boş dizi döner
            return new ItemStack[size];
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(String teamName) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(DELETE_VAULT)) {

                ps.setString(1, teamName.toLowerCase());
                ps.executeUpdate();

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[SQLite] Kasa silinemedi: " + teamName, e);
            }
        });
    }

    // ---------------------------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------------------------

    @Override
    public void close() {
        // dataSource stays null if initialize failed before creating the pool, and once the pool
        // reports closed a second call does nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("[SQLite] Bağlantı havuzu kapatıldı.");
        }
    }

    // ---------------------------------------------------------------------------
    // YARDIMCI DESERİALİZASYON
    // ---------------------------------------------------------------------------

    /**
     * Üyeleri {@code "uuid:role,uuid:role,…"} formatına serileştirir.
     * Boş liste → boş string.
     */
    static String serializeMembers(Map<UUID, String> members) {
        // Example: one member mapping a UUID to 'LEADER' gives '<uuid>:LEADER'; entries follow the
        // map's iteration order.
        if (members.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<UUID, String> e : members.entrySet()) {
            // The comma goes before every entry except the first, so the output has no trailing
            // separator.
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * {@link #serializeMembers} ile serileştirilen üye dizgisini geri ayrıştırır.
     */
    static Map<UUID, String> deserializeMembers(String raw) {
        Map<UUID, String> map = new HashMap<>();
        // Null, empty or whitespace-only text gives an empty mutable map rather than null.
        if (raw == null || raw.isBlank()) return map;

        for (String entry : raw.split(",")) {
            // Limit 2 splits only at the first colon, so a role containing ':' stays whole; an
            // entry with no colon, or with a UUID that fails to parse, is dropped.
            String[] parts = entry.split(":", 2);
            if (parts.length == 2) {
                try {
                    map.put(UUID.fromString(parts[0].trim()), parts[1].trim());
                } catch (IllegalArgumentException ignored) { /* bozuk veri → atla */ }
            }
        }
        return map;
    }

    /**
     * ItemStack dizisini {@code "slotIndex:base64item;…"} formatına serileştirir.
     * Boş ve null slot'lar atlanır.
     */
    static String serializeVault(ItemStack[] contents) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Null and air slots write nothing, so an all-empty vault serializes to an empty
            // string and decodes back to all nulls.
            if (item == null || item.getType().isAir()) continue;
            try {
                if (sb.length() > 0) sb.append(';');
                // Writing the slot index before the item keeps the gaps: contents [null, X, null,
                // Y] become '1:<X>;3:<Y>', each item Base64-encoded.
                sb.append(i).append(':')
                        .append(Base64.getEncoder().encodeToString(item.serializeAsBytes()));
            } catch (Exception ignored) { /* serileştirme hatası → atla */ }
        }
        return sb.toString();
    }

    /**
     * {@link #serializeVault} ile serileştirilen kasa dizgisini geri ayrıştırır.
     */
    static ItemStack[] deserializeVault(String raw, int size) {
        ItemStack[] items = new ItemStack[size];
        // Returns an all-null array of the requested size when nothing is stored.
        if (raw == null || raw.isBlank()) return items;

        for (String entry : raw.split(";")) {
            String[] parts = entry.split(":", 2);
            // Entries without a colon, including empty ones between adjacent separators, are
            // skipped.
            if (parts.length == 2) {
                try {
                    int idx = Integer.parseInt(parts[0].trim());
                    // Indexes outside 0..size-1 are ignored, so a stored slot number past the end
                    // of the array is discarded instead of throwing.
                    if (idx >= 0 && idx < size) {
                        items[idx] = ItemStack.deserializeBytes(
                                Base64.getDecoder().decode(parts[1].trim()));
                    }
                } catch (Exception ignored) { /* bozuk slot → atla */ }
            }
        }
        return items;
    }

    /**
     * ResultSet'ten bir {@link Team} nesnesi oluşturur.
     */
    static Team rowToTeam(ResultSet rs) throws SQLException {
        String name = rs.getString("team_name");
        String tag = rs.getString("tag");
        // UUID.fromString throws the unchecked IllegalArgumentException on malformed text, and it
        // propagates out of this method.
        UUID leaderUUID = UUID.fromString(rs.getString("leader_uuid"));
        int kills = rs.getInt("kills");
        int deaths = rs.getInt("deaths");
        String date = rs.getString("founding_date");
        // Stored as a 0/1 integer; any value other than 1 reads as false.
        boolean ff = rs.getInt("friendly_fire") == 1;
        // The safe getters return a default when reading the column throws a SQLException, or, for
        // numbers, when the value is SQL NULL.
        String home = safeGetString(rs, "home_location");
        double balance = safeGetDouble(rs, "bank_balance", 0.0);
        // A NULL bank_status falls back to 1, so it reads as true.
        boolean bankSt = safeGetInt(rs, "bank_status", 1) == 1;
        // A NULL or blank members_json becomes an empty member map.
        Map<UUID, String> members = deserializeMembers(rs.getString("members_json"));

        return new Team(name, tag, leaderUUID, members, kills, deaths, date, ff, home, balance, bankSt);
    }

    /**
     * Returns null when the column cannot be read, instead of propagating the SQLException.
     */
    private static String safeGetString(ResultSet rs, String col) {
        try { return rs.getString(col); } catch (SQLException e) { return null; }
    }

    private static double safeGetDouble(ResultSet rs, String col, double defaultVal) {
        try {
            double v = rs.getDouble(col);
            // getDouble reports NULL as 0.0, so wasNull is what separates a stored NULL, which
            // gets the default, from a real zero.
            return rs.wasNull() ? defaultVal : v;
        } catch (SQLException e) {
            return defaultVal;
        }
    }

    private static int safeGetInt(ResultSet rs, String col, int defaultVal) {
        try {
            int v = rs.getInt(col);
            // getInt reports NULL as 0, so only a real NULL gets defaultVal, for example 1 for
            // bank_status.
            return rs.wasNull() ? defaultVal : v;
        } catch (SQLException e) {
            return defaultVal;
        }
    }
}
