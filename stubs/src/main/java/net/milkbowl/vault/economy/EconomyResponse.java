// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse (stubs/: only the members asLiteTeam and the host call).
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    /** The balance after the transaction. */
    public final double balance;
    public final ResponseType type;

    public EconomyResponse(double balance, ResponseType type) {
        this.balance = balance;
        this.type = type;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
