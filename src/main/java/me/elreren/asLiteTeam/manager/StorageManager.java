/*
 * Accepts vault saves from callers and skips a save when the vault's encoded contents match a hash
 * recorded when the same player opened it. Otherwise it queues the save for one daemon thread,
 * which writes it through the database provider. The queue keeps at most one pending task per
 * lowercased team name. A full queue, or a manager that has begun shutting down, falls back to a
 * blocking save on the caller's thread. The unchanged check only applies when recordOpenHash ran
 * for the same UUID before queueVaultSave, because queueVaultSave removes and compares that stored
 * hash.
 */
package me.elreren.asLiteTeam.manager;

import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import me.elreren.asLiteTeam.database.DatabaseManager;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Team vault storage with a queued write-behind worker.
 *
 * Core principles:
 *  - Vault saves are queued and written by a single background WriteWorker
 *  - Only the latest pending save per team is kept in the queue
 *  - Saves are skipped when the vault contents did not change since opening
 *  - Shutdown drains the queue, with a timeout and synchronous fallback
 */
public class StorageManager {

  // -------------------------------------------------------------------------
  // Constants
  // -------------------------------------------------------------------------

  private static final long SHUTDOWN_DRAIN_TIMEOUT_MS = 10_000L;
  /**
   * Bound on queued tasks; once 1024 tasks are pending, offer fails and the caller is sent down
   * the synchronous path.
   */
  private static final int QUEUE_CAPACITY = 1024;
  /**
   * How long the worker blocks waiting for a task, which is also the longest delay before it
   * notices that running became false.
   */
  private static final long POLL_TIMEOUT_MS = 500L;

  private final JavaPlugin plugin;
  private final DatabaseManager databaseManager;

  private final LinkedBlockingQueue<WriteTask> writeQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
  private final ExecutorService writeWorker;

  /**
   * Checked by queueVaultSave; shutdown clears it before clearing running, so callers switch to
   * synchronous saves before the worker is told to stop.
   */
  private final AtomicBoolean accepting = new AtomicBoolean(true);
  /**
   * Loop flag of the worker; volatile so the write in shutdown is seen by the worker thread.
   */
  private volatile boolean running = true;

  /**
   * Maps the opener UUID to the hash of the vault contents at open time; queueVaultSave removes
   * the entry for that UUID.
   */
  private final ConcurrentHashMap<UUID, String> openedHashMap = new ConcurrentHashMap<>();

  /**
   * Constructs the storage service and starts the write worker loop.
   *
   * @param plugin the owning plugin, used for logging
   * @param databaseManager the database manager providing the storage provider
   */
  public StorageManager(JavaPlugin plugin, DatabaseManager databaseManager) {
    this.plugin = plugin;
    this.databaseManager = databaseManager;

    // A single thread runs queued saves one at a time in queue order; it is a daemon so it does
    // not keep the JVM alive, and it runs at minimum priority to yield to other threads.
    this.writeWorker = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "asLiteTeam-WriteWorker");
      t.setDaemon(true);
      t.setPriority(Thread.MIN_PRIORITY);
      return t;
    });
    // The loop occupies the executor's only thread until running goes false, so nothing else
    // submitted to writeWorker would run before then.
    this.writeWorker.submit(this::consumerLoop);
  }

  // -------------------------------------------------------------------------
  // WriteWorker
  // -------------------------------------------------------------------------

  private void consumerLoop() {
    plugin.getLogger().info("[StorageManager] WriteWorker başlatıldı.");

    while (running) {
      try {
        // A timed poll rather than take, so the loop re-checks running at least every 500 ms.
        WriteTask task = writeQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (task == null) {
          continue;
        }
        processTask(task);
      } catch (InterruptedException e) {
        // Restores the interrupt flag; the loop ends, but the drain below still runs.
        Thread.currentThread().interrupt();
        break;
      } catch (Exception e) {
        // Any other failure is logged and the loop keeps going, so one bad task cannot stop the
        // worker.
        plugin.getLogger().log(Level.SEVERE, "[StorageManager] WriteWorker beklenmedik hata", e);
      }
    }

    // Final drain once the loop has exited: a non-blocking poll until the queue is empty, so tasks
    // queued before shutdown are still written.
    WriteTask remaining;
    while ((remaining = writeQueue.poll()) != null) {
      try {
        processTask(remaining);
      } catch (Exception e) {
        plugin.getLogger().log(Level.WARNING, "[StorageManager] Shutdown flush hatası: " + remaining.teamName(), e);
      }
    }

    plugin.getLogger().info("[StorageManager] WriteWorker durduruldu, kuyruk temizlendi.");
  }

  private void processTask(WriteTask task) {
    try {
      // Round-trips the contents through the Base64 byte encoding, so the provider receives
      // freshly decoded items, and any slot that fails to encode or decode is written as empty.
      String[] serialized = serializeContents(task.contents());
      ItemStack[] contents = deserializeContents(serialized);
      
      // join blocks the worker until the provider finishes, keeping writes strictly one at a time.
      databaseManager.getProvider().saveVault(task.teamName(), contents).join();
    } catch (Exception e) {
      plugin.getLogger().log(Level.SEVERE, "[StorageManager] Kasa yazılamadı: " + task.teamName(), e);
    }
  }

  // -------------------------------------------------------------------------
  // Public Interfaces
  // -------------------------------------------------------------------------

  public void queueVaultSave(String teamName, ItemStack[] contents, UUID openerUUID) {
    // Once shutdown has begun, nothing is queued; the save happens on the calling thread instead.
    if (!accepting.get()) {
      plugin.getLogger().warning("[StorageManager] Shutdown modunda, senkron kayıt: " + teamName);
      saveVaultSync(teamName, contents);
      return;
    }

    // With an opener, the stored open hash is removed in every case; if it equals the hash of the
    // current contents, nothing changed and no save is queued. A missing stored hash never
    // matches, so the save goes ahead.
    if (openerUUID != null) {
      String[] serialized = serializeContents(contents);
      String currentHash = computeHash(serialized);
      String openedHash = openedHashMap.remove(openerUUID);

      if (currentHash.equals(openedHash)) {
        return;
      }
    }

    // Keys are lowercased so "Red" and "red" collapse into one pending task, and removeIf drops an
    // older pending save for the team so only the newest contents remain.
    String lowerName = teamName.toLowerCase();
    writeQueue.removeIf(t -> t.teamName().equals(lowerName));

    WriteTask task = new WriteTask(lowerName, contents);
    boolean offered = writeQueue.offer(task);

    // offer returns false only when the queue is at capacity.
    if (!offered) {
      plugin.getLogger().warning("[StorageManager] Yazma kuyruğu dolu! Senkron kayıt: " + teamName);
      saveVaultSync(teamName, contents);
    }
  }

  /**
   * Call when a player opens the vault; it overwrites any earlier hash for the same UUID.
   */
  public void recordOpenHash(UUID openerUUID, ItemStack[] contents) {
    String[] serialized = serializeContents(contents);
    openedHashMap.put(openerUUID, computeHash(serialized));
  }

  /**
   * Drops a recorded open hash, so a later queueVaultSave for that UUID is not compared against
   * it.
   */
  public void clearOpenHash(UUID uuid) {
    openedHashMap.remove(uuid);
  }

  public void shutdown() {
    plugin.getLogger().info("[StorageManager] Kapatılıyor...");
    // The order matters: intake stops before the worker loop is told to end, and shutdown() then
    // lets the running loop finish without accepting new executor tasks.
    accepting.set(false);
    running = false;
    writeWorker.shutdown();

    try {
      // Waits up to 10 seconds for the worker to finish its loop and final drain.
      boolean finished = writeWorker.awaitTermination(SHUTDOWN_DRAIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      if (!finished) {
        plugin.getLogger().warning("[StorageManager] 10 saniyelik timeout aşıldı! Kalan " + writeQueue.size() + " task senkron işleniyor...");
        
        // On timeout, the leftover tasks are written here on the calling thread with the same
        // round-trip as processTask, and each failure is logged separately.
        WriteTask task;
        while ((task = writeQueue.poll()) != null) {
          try {
            ItemStack[] contents = deserializeContents(serializeContents(task.contents()));
            databaseManager.getProvider().saveVault(task.teamName(), contents).join();
          } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[StorageManager] Senkron fallback kaydı başarısız: " + task.teamName(), e);
          }
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; no synchronous drain runs on this thread in that case.
      Thread.currentThread().interrupt();
      plugin.getLogger().warning("[StorageManager] Shutdown kesildi!");
    }

    plugin.getLogger().info("[StorageManager] Kapatma tamamlandı.");
  }

  /**
   * Blocks until the provider returns; on any failure it returns an all-empty array of the
   * requested size, so size 27 gives 27 null slots.
   */
  public ItemStack[] loadVault(String teamName, int size) {
    try {
      return databaseManager.getProvider().loadVault(teamName, size).join();
    } catch (Exception e) {
      plugin.getLogger().log(Level.SEVERE, "Kasa yüklenemedi: " + teamName, e);
      return new ItemStack[size];
    }
  }

  /**
   * Blocking save on the caller's thread; failures are logged, not thrown.
   */
  public void saveVaultSync(String teamName, ItemStack[] contents) {
    try {
      databaseManager.getProvider().saveVault(teamName, contents).join();
    } catch (Exception e) {
      plugin.getLogger().log(Level.SEVERE, "Sync kasa kaydı başarısız: " + teamName, e);
    }
  }

  // -------------------------------------------------------------------------
  // Serialization Utils
  // -------------------------------------------------------------------------

  public String[] serializeContents(ItemStack[] contents) {
    // The result has the same length as the input: null and air slots become null, and every other
    // slot becomes Base64 of the item's bytes. For example, [stone, null, air] gives [encoded,
    // null, null].
    String[] result = new String[contents.length];
    for (int i = 0; i < contents.length; i++) {
      ItemStack item = contents[i];
      if (item == null || item.getType().isAir()) {
        result[i] = null;
      } else {
        try {
          result[i] = Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (Exception e) {
          // A slot that fails to encode is treated as empty instead of failing the whole vault.
          plugin.getLogger().log(Level.WARNING, "Slot " + i + " serialize edilemedi", e);
          result[i] = null;
        }
      }
    }
    return result;
  }

  /**
   * Inverse of serializeContents: the result has the same length, and null entries and entries
   * that fail to decode stay null.
   */
  public ItemStack[] deserializeContents(String[] encoded) {
    ItemStack[] result = new ItemStack[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      if (encoded[i] != null) {
        try {
          result[i] = ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded[i]));
        } catch (Exception e) {
          plugin.getLogger().log(Level.WARNING, "Slot " + i + " deserialize edilemedi", e);
        }
      }
    }
    return result;
  }

  /**
   * Arrays.hashCode over the encoded slots (a null slot counts as 0), turned into a string; equal
   * contents give equal strings, and matching strings are read as unchanged.
   */
  private static String computeHash(String[] serialized) {
    return String.valueOf(Arrays.hashCode(serialized));
  }

  // -------------------------------------------------------------------------
  // Deprecation Endpoints
  // -------------------------------------------------------------------------

  @Deprecated
  public void saveVaultAsync(String teamName, ItemStack[] contents) {
    // Passes no opener, so the unchanged-contents check is skipped and the save is queued, or done
    // synchronously if it cannot be queued.
    queueVaultSave(teamName, contents, null);
  }

  @Deprecated
  public void saveVaultSerializedAsync(String teamName, String[] serialized) {
    // Decodes first, so undecodable slots are saved as empty.
    queueVaultSave(teamName, deserializeContents(serialized), null);
  }

  @Deprecated
  public void saveVaultSerializedSync(String teamName, String[] serialized) {
    saveVaultSync(teamName, deserializeContents(serialized));
  }

  // -------------------------------------------------------------------------
  // Internal Data Models
  // -------------------------------------------------------------------------

  /**
   * Queued vault save: team name and vault contents.
   */
  public record WriteTask(String teamName, ItemStack[] contents) {}
}
