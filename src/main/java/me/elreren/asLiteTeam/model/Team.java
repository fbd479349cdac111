/*
 * Holds one team's state: name, tag, leader, a map of member UUID to role string, kill and death
 * counters, founding date, friendly-fire flag, a home location string, and a bank balance with a
 * status flag. The leader is kept both in leaderUUID and as the LEADER entry in members. isLeader
 * reads the field while isOfficer and getRole read the map, so transferLeadership updates both
 * together. The first constructor founds a new team with only its leader; the others rebuild a
 * team from stored values, copying the given members map. Team-chat toggles are never passed in
 * and always start empty.
 */
package me.elreren.asLiteTeam.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Team {

    public static final String ROLE_LEADER  = "LEADER";
    public static final String ROLE_OFFICER = "OFFICER";
    public static final String ROLE_MEMBER  = "MEMBER";

    /**
     * Day and month are written as two digits and the year as four, separated by dots.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private String name;
    private String tag;
    private UUID leaderUUID;
    /**
     * Role strings are the ROLE_ constants. The map is mutable and getMembers returns it directly,
     * so edits made through it change the team.
     */
    private final Map<UUID, String> members;

    private int kills;
    private int deaths;
    /**
     * UUIDs of members who have team chat switched on; removeMember also clears their entry.
     */
    private final Set<UUID> teamChatEnabled;

    /** Takımın kuruluş tarihi, "dd.MM.yyyy" biçiminde */
    private String foundingDate;

    private boolean friendlyFireEnabled;

    /**
     * Stored as a string; hasHome treats null or blank as no home.
     */
    private String homeLocation;

    private double bankBalance;

    /**
     * Starts as true in every constructor that does not receive it.
     */
    private boolean bankStatus;

    public Team(String name, String tag, UUID leaderUUID) {
        this.name = name;
        this.tag  = tag;
        this.leaderUUID = leaderUUID;
        this.members = new HashMap<>();
        this.kills   = 0;
        this.deaths  = 0;
        this.teamChatEnabled = new HashSet<>();
        // The founder enters the role map as LEADER, matching leaderUUID.
        this.members.put(leaderUUID, ROLE_LEADER);
        this.foundingDate = LocalDate.now().format(DATE_FORMAT);
        this.friendlyFireEnabled = false;
        this.homeLocation  = null;
        this.bankBalance   = 0.0;
        this.bankStatus    = true;
    }

    /** foundingDate null olabilir -> bugünün tarihiyle doldurulur. */
    public Team(String name, String tag, UUID leaderUUID,
                Map<UUID, String> members, int kills, int deaths,
                String foundingDate) {
        // Copies members into a new HashMap so later changes to the caller's map do not reach this
        // team; friendly fire, home and bank take their defaults.
        this.name = name;
        this.tag  = tag;
        this.leaderUUID = leaderUUID;
        this.members    = new HashMap<>(members);
        this.kills      = kills;
        this.deaths     = deaths;
        this.teamChatEnabled = new HashSet<>();
        this.foundingDate = (foundingDate != null) ? foundingDate
                : LocalDate.now().format(DATE_FORMAT);
        this.friendlyFireEnabled = false;
        this.homeLocation  = null;
        this.bankBalance   = 0.0;
        this.bankStatus    = true;

    }

    /**
     * Same as the previous constructor, but it also restores the friendly-fire flag.
     */
    public Team(String name, String tag, UUID leaderUUID,
                Map<UUID, String> members, int kills, int deaths,
                String foundingDate, boolean friendlyFireEnabled) {

        this.name = name;
        this.tag  = tag;
        this.leaderUUID = leaderUUID;
        this.members    = new HashMap<>(members);
        this.kills      = kills;
        this.deaths     = deaths;
        this.teamChatEnabled = new HashSet<>();
        this.foundingDate = (foundingDate != null) ? foundingDate : LocalDate.now().format(DATE_FORMAT);
        this.friendlyFireEnabled = friendlyFireEnabled;
        this.homeLocation = null;
        this.bankBalance  = 0.0;
        this.bankStatus   = true;

    }

    /**
     * Full restore constructor; only the team-chat state is not taken from the arguments.
     */
    public Team(String name, String tag, UUID leaderUUID,
                Map<UUID, String> members, int kills, int deaths,
                String foundingDate, boolean friendlyFireEnabled,
                String homeLocation, double bankBalance, boolean bankStatus) {

        this.name = name;
        this.tag  = tag;
        this.leaderUUID   = leaderUUID;
        this.members      = new HashMap<>(members);
        this.kills        = kills;
        this.deaths       = deaths;
        this.teamChatEnabled = new HashSet<>();
        this.foundingDate = (foundingDate != null) ? foundingDate : LocalDate.now().format(DATE_FORMAT);
        this.friendlyFireEnabled = friendlyFireEnabled;
        this.homeLocation = homeLocation;
        this.bankBalance  = bankBalance;
        this.bankStatus   = bankStatus;

    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    public UUID getLeaderUUID() { return leaderUUID; }
    public void setLeaderUUID(UUID uuid) { this.leaderUUID = uuid; }

    public Map<UUID, String> getMembers() { return members; }

    public String getFoundingDate() { return foundingDate; }
    public void setFoundingDate(String date) { this.foundingDate = date; }

    public int getKills() { return kills; }
    public void setKills(int kills) { this.kills = kills; }
    public void addKill() { this.kills++; }

    public int getDeaths() { return deaths; }
    public void setDeaths(int deaths) { this.deaths = deaths; }
    public void addDeath() { this.deaths++; }

    public Set<UUID> getTeamChatEnabled() { return teamChatEnabled; }

    public boolean isMember(UUID uuid) { return members.containsKey(uuid); }
    /**
     * Compares against the leaderUUID field, not the role map.
     */
    public boolean isLeader(UUID uuid) { return leaderUUID.equals(uuid); }
    public boolean isOfficer(UUID uuid) { return ROLE_OFFICER.equals(members.get(uuid)); }

    /** Lider ya da yetkili. */
    public boolean canManage(UUID uuid) { return isLeader(uuid) || isOfficer(uuid); }

    /**
     * Non-members also get MEMBER, so the result alone does not tell members from outsiders.
     */
    public String getRole(UUID uuid) { return members.getOrDefault(uuid, ROLE_MEMBER); }

    /**
     * Overwrites any existing role, so re-adding an officer makes them MEMBER.
     */
    public void addMember(UUID uuid) { members.put(uuid, ROLE_MEMBER); }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
        teamChatEnabled.remove(uuid);
    }

    public void setRole(UUID uuid, String role) {
        // Unknown UUIDs are ignored rather than added.
        if (members.containsKey(uuid)) members.put(uuid, role);
    }

    /** Liderliği devreder: mevcut lider OFFICER, newLeader LEADER olur. */
    public void transferLeadership(UUID newLeader) {
        // Order matters here. Demoting first and then promoting means that passing the current
        // leader leaves them LEADER, and a UUID not yet in members is added as LEADER.
        members.put(leaderUUID, ROLE_OFFICER);
        members.put(newLeader,  ROLE_LEADER);
        this.leaderUUID = newLeader;
    }

    public boolean isFriendlyFireEnabled() { return friendlyFireEnabled; }
    public void setFriendlyFireEnabled(boolean enabled) { this.friendlyFireEnabled = enabled; }

    public boolean isTeamChatEnabled(UUID uuid) { return teamChatEnabled.contains(uuid); }
    public void toggleTeamChat(UUID uuid) {
        // remove returns true when the UUID was present, so one call switches team chat either on
        // or off.
        if (!teamChatEnabled.remove(uuid)) teamChatEnabled.add(uuid);
    }

    public String getHomeLocation() { return homeLocation; }
    public void setHomeLocation(String homeLocation) { this.homeLocation = homeLocation; }
    public boolean hasHome() { return homeLocation != null && !homeLocation.isBlank(); }

    public double getBankBalance() { return bankBalance; }
    public void setBankBalance(double bankBalance) { this.bankBalance = bankBalance; }
    /**
     * Adds without bounds; subtractBankBalance is the path that clamps.
     */
    public void addBankBalance(double amount) { this.bankBalance += amount; }
    /**
     * Clamps at zero: a balance of 50 minus 80 becomes 0.0, not -30.
     */
    public void subtractBankBalance(double amount) { this.bankBalance = Math.max(0.0, this.bankBalance - amount); }

    public boolean isBankStatus() { return bankStatus; }
    public void setBankStatus(boolean bankStatus) { this.bankStatus = bankStatus; }
}
