/*
 * Stores teams and their shared vaults in a MySQL-compatible database through a Hikari pool.
 * initialize builds the pool from the database.mysql settings and creates both tables, so it must
 * run before any other method; close shuts the pool. Each read or write borrows a pooled
 * connection inside a CompletableFuture on the default async executor, binds the lower-cased team
 * name as the key and returns the future. SQL failures are logged and the future still completes
 * normally, except in loadAllTeams, which fails its future. Member and vault encoding is delegated
 * to SqliteProvider's static helpers, so both backends share one row format.
 */
package me.elreren.asLiteTeam.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import me.elreren.asLiteTeam.model.Team;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MySQL / MariaDB için {@link DatabaseProvider} uygulaması.
 * Tablolar ve satır biçimi {@link SqliteProvider} ile aynıdır; bağlantı ayarları
 * config.yml içindeki {@code database.mysql} altından okunur.
 */
public class MysqlProvider implements DatabaseProvider {

    /**
     * At most five connections are open at once. Extra async jobs wait up to CONN_TIMEOUT_MS (10
     * seconds) for a free one, after which getConnection throws an SQLException that the calling
     * method logs.
     */
    private static final int POOL_SIZE = 5;
    private static final int CONN_TIMEOUT_MS = 10_000;

    /**
     * team_name holds the lower-cased name. Booleans are stored as INT 0 or 1, and both timestamps
     * are epoch milliseconds.
     */
    private static final String CREATE_TEAMS =
            "CREATE TABLE IF NOT EXISTS as_teams (" +
                    "  team_name      VARCHAR(64) PRIMARY KEY," +
                    "  tag            VARCHAR(16) NOT NULL," +
                    "  leader_uuid    VARCHAR(36) NOT NULL," +
                    "  kills          INT NOT NULL DEFAULT 0," +
                    "  deaths         INT NOT NULL DEFAULT 0," +
                    "  founding_date  VARCHAR(16)," +
                    "  members_json   TEXT NOT NULL," +
                    "  friendly_fire  INT NOT NULL DEFAULT 0," +
                    "  home_location  VARCHAR(255) DEFAULT NULL," +
                    "  bank_balance   DOUBLE NOT NULL DEFAULT 0," +
                    "  bank_status    INT NOT NULL DEFAULT 1," +
                    "  created_at     BIGINT NOT NULL DEFAULT 0," +
                    "  updated_at     BIGINT NOT NULL DEFAULT 0" +
                    ")";

    /**
     * slot_count records the length of the saved array, and contents_b64 holds the encoded items
     * for all those slots.
     */
    private static final String CREATE_VAULTS =
            "CREATE TABLE IF NOT EXISTS as_vaults (" +
                    "  team_name    VARCHAR(64) PRIMARY KEY," +
                    "  slot_count   INT NOT NULL DEFAULT 27," +
                    "  contents_b64 MEDIUMTEXT," +
                    "  updated_at   BIGINT NOT NULL DEFAULT 0," +
                    "  FOREIGN KEY (team_name) REFERENCES as_teams(team_name) ON DELETE CASCADE" +
                    ")";

    /**
     * The upsert is keyed on team_name. On a duplicate it overwrites every column except
     * created_at, so created_at keeps the first save's time even though saveTeam sends the current
     * time for it on every call.
     */
    private static final String UPSERT_TEAM =
            "INSERT INTO as_teams (team_name, tag, leader_uuid, kills, deaths, founding_date, members_json, " +
                    " friendly_fire, home_location, bank_balance, bank_status, created_at, updated_at) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                    "ON DUPLICATE KEY UPDATE " +
                    " tag=VALUES(tag), leader_uuid=VALUES(leader_uuid), kills=VALUES(kills), " +
                    " deaths=VALUES(deaths), founding_date=VALUES(founding_date), " +
                    " members_json=VALUES(members_json), friendly_fire=VALUES(friendly_fire), " +
                    " home_location=VALUES(home_location), bank_balance=VALUES(bank_balance), " +
                    " bank_status=VALUES(bank_status), updated_at=VALUES(updated_at)";

    private static final String SELECT_TEAM = "SELECT * FROM as_teams WHERE team_name=?";
    private static final String SELECT_ALL = "SELECT * FROM as_teams";
    private static final String DELETE_TEAM = "DELETE FROM as_teams WHERE team_name=?";

    /**
     * Vault upsert, keyed on team_name; on a duplicate, slot count, contents and timestamp are all
     * replaced.
     */
    private static final String UPSERT_VAULT =
            "INSERT INTO as_vaults (team_name, slot_count, contents_b64, updated_at) VALUES (?,?,?,?) " +
                    "ON DUPLICATE KEY UPDATE slot_count=VALUES(slot_count), " +
                    " contents_b64=VALUES(contents_b64), updated_at=VALUES(updated_at)";

    private static final String SELECT_VAULT = "SELECT * FROM as_vaults WHERE team_name=?";
    private static final String DELETE_VAULT = "DELETE FROM as_vaults WHERE team_name=?";

    private final JavaPlugin plugin;
    private final FileConfiguration config;
    /**
     * Null until initialize runs; close checks for this.
     */
    private HikariDataSource dataSource;

    public MysqlProvider(JavaPlugin plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public void initialize() throws Exception {
        String host = config.getString("database.mysql.host", "localhost");
        int port = config.getInt("database.mysql.port", 3306);
        String database = config.getString("database.mysql.database", "asliteteam");

        HikariConfig hc = new HikariConfig();
        hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hc.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + "?useUnicode=true&characterEncoding=utf8");
        hc.setUsername(config.getString("database.mysql.username", "root"));
        hc.setPassword(config.getString("database.mysql.password", ""));
        hc.setMaximumPoolSize(POOL_SIZE);
        hc.setConnectionTimeout(CONN_TIMEOUT_MS);
        hc.setPoolName("asLiteTeam-MySQL");

        // Creating the data source and the tables below can throw; that exception propagates out
        // of initialize.
        dataSource = new HikariDataSource(hc);

        // as_teams is created before as_vaults because the vault table's foreign key references
        // it.
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            st.execute(CREATE_TEAMS);
            st.execute(CREATE_VAULTS);
        }

        plugin.getLogger().info("[MySQL] Veritabanı başlatıldı: " + host + ":" + port + "/" + database);
    }

    @Override
    public CompletableFuture<Void> saveTeam(Team team) {
        // A failed save is only logged, and the returned future still completes normally, so
        // callers cannot detect the failure from the future.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(UPSERT_TEAM)) {
                long now = System.currentTimeMillis();
                // The key is lower-cased here as in every other method, so "Kartal" and "kartal"
                // address the same row.
                ps.setString(1, team.getName().toLowerCase());
                ps.setString(2, team.getTag());
                ps.setString(3, team.getLeaderUUID().toString());
                ps.setInt(4, team.getKills());
                ps.setInt(5, team.getDeaths());
                ps.setString(6, team.getFoundingDate());
                ps.setString(7, SqliteProvider.serializeMembers(team.getMembers()));
                ps.setInt(8, team.isFriendlyFireEnabled() ? 1 : 0);
                ps.setString(9, team.getHomeLocation());
                ps.setDouble(10, team.getBankBalance());
                ps.setInt(11, team.isBankStatus() ? 1 : 0);
                // Both timestamps get the same instant, but on an existing row the upsert applies
                // only updated_at.
                ps.setLong(12, now);
                ps.setLong(13, now);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[MySQL] Takım kaydedilemedi: " + team.getName(), e);
            }
        });
    }

    @Override
    public CompletableFuture<Team> loadTeam(String teamName) {
        return CompletableFuture.supplyAsync(() -> {
            // Returns null both when no row matches and when the query fails, so callers cannot
            // tell the two cases apart.
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_TEAM)) {
                ps.setString(1, teamName.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    // team_name is the primary key, so at most one row can match.
                    if (rs.next()) return SqliteProvider.rowToTeam(rs);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[MySQL] Takım yüklenemedi: " + teamName, e);
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<List<Team>> loadAllTeams() {
        return CompletableFuture.supplyAsync(() -> {
            List<Team> list = new ArrayList<>();
            // A row that fails to parse is logged and skipped, and the remaining rows still load.
            // A failure to connect, query or advance the cursor instead falls to the outer catch.
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_ALL);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        list.add(SqliteProvider.rowToTeam(rs));
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "[MySQL] Satır ayrıştırılamadı", e);
                    }
                }
            } catch (SQLException e) {
                // Throwing inside supplyAsync completes the future exceptionally, wrapped in a
                // CompletionException, rather than returning a partial list.
                throw new IllegalStateException("[MySQL] Tüm takımlar yüklenemedi", e);
            }
            return list;
        });
    }

    @Override
    public CompletableFuture<Void> deleteTeam(String teamName) {
        // Kasa satırı ON DELETE CASCADE ile takımla birlikte silinir
        return update(DELETE_TEAM, teamName, "Takım silinemedi");
    }

    /**
     * contents may include null slots; its length is stored as slot_count so the array can be
     * rebuilt at that size.
     */
    @Override
    public CompletableFuture<Void> saveVault(String teamName, ItemStack[] contents) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(UPSERT_VAULT)) {
                ps.setString(1, teamName.toLowerCase());
                ps.setInt(2, contents.length);
                ps.setString(3, SqliteProvider.serializeVault(contents));
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[MySQL] Kasa kaydedilemedi: " + teamName, e);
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
                        // Decodes with the stored slot count, then copies into an array of the
                        // requested size. A decoded array of 54 loaded at size 27 keeps slots 0 to
                        // 26; one of 27 loaded at size 54 leaves slots 27 to 53 null.
                        ItemStack[] loaded = SqliteProvider.deserializeVault(rs.getString("contents_b64"), rs.getInt("slot_count"));
                        ItemStack[] resized = new ItemStack[size];
                        System.arraycopy(loaded, 0, resized, 0, Math.min(loaded.length, size));
                        return resized;
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[MySQL] Kasa yüklenemedi: " + teamName, e);
            }
            // A missing row and a failed query both yield an all-null array of the requested size,
            // which reads as an empty vault.
            return new ItemStack[size];
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(String teamName) {
        // Deletes only the vault row and leaves the team row in place.
        return update(DELETE_VAULT, teamName, "Kasa silinemedi");
    }

    @Override
    public void close() {
        // Skips the close when initialize never built the pool or the pool is already closed, so a
        // second call does nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("[MySQL] Bağlantı havuzu kapatıldı.");
        }
    }

    /**
     * Shared by both deletes: binds the lower-cased name as the only parameter and logs failures
     * with the given text. Zero affected rows is not treated as an error, so deleting an unknown
     * name completes normally.
     */
    private CompletableFuture<Void> update(String sql, String teamName, String error) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, teamName.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[MySQL] " + error + ": " + teamName, e);
            }
        });
    }
}
