package me.elreren.asLiteTeam.database;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.elreren.asLiteTeam.model.Team;

import org.bukkit.inventory.ItemStack;

/**
 * Tüm depolama backend'lerinin (YAML, SQLite, MySQL) uyması gereken sözleşme.
 *
 * <p>Tüm metotlar <b>CompletableFuture</b> döndürür:
 * <ul>
 *   <li>Çağıran thread (main) bloke edilmez.</li>
 * </ul>
 */
public interface DatabaseProvider {

    /**
     * Sağlayıcıyı başlatır (tablo/dosya oluşturma vb.).
     *
     * @throws Exception bağlantı veya kurulum hatası
     */
    void initialize() throws Exception;

    // ===========================================================================
    // TEAM CRUD
    // ===========================================================================

    /** Takımı kaydeder veya günceller. */
    CompletableFuture<Void> saveTeam(Team team);

    /** Takım adına göre yükler. */
    CompletableFuture<Team> loadTeam(String teamName);

    /** Tüm takımları yükler. */
    CompletableFuture<List<Team>> loadAllTeams();

    /** Takımı ve kasasını siler. */
    CompletableFuture<Void> deleteTeam(String teamName);

    // ===========================================================================
    // VAULT (KASA) OPERATION
    // ===========================================================================

    /** Takım kasasını kaydeder (ItemStack dizisini serileştirir). */
    CompletableFuture<Void> saveVault(String teamName, ItemStack[] contents);

    /** Takım kasasını yükler. Slot sayısıyla eşleşmeyen boyutu doldurur/kırpır. */
    CompletableFuture<ItemStack[]> loadVault(String teamName, int size);

    /** Takım kasasını siler. */
    CompletableFuture<Void> deleteVault(String teamName);

    // ===========================================================================
    // LIFECYCLE
    // ===========================================================================

    /** Kaynakları temizler (bağlantı havuzu kapatma vb.). */
    void close();
}
