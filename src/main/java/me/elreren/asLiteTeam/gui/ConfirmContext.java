package me.elreren.asLiteTeam.gui;

import java.util.UUID;

/**
 * Bir onay sinyalinin hangi işleme ait olduğunu ve hedefi taşır.
 */
public class ConfirmContext {

    public enum Action {
        LEAVE_TEAM,
        KICK_MEMBER,
        TRANSFER_LEADERSHIP,
        DISBAND_TEAM
    }

    private final Action action;
    /**
     * Only KICK_MEMBER and TRANSFER_LEADERSHIP are expected to carry a target.
     */
    private final UUID   targetUUID; // null ise aksiyon hedef gerektirmez

    public ConfirmContext(Action action, UUID targetUUID) {
        this.action     = action;
        this.targetUUID = targetUUID;
    }

    /**
     * Use this for actions that need no target. The target stays null.
     */
    public ConfirmContext(Action action) {
        this(action, null);
    }

    public Action getAction()     { return action; }
    public UUID   getTargetUUID() { return targetUUID; }
}
