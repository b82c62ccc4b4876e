// Stand-in for a server's head meta: the owner or the skin profile that gives the head its look.
package stubserver;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * Stores owner and profile apart, so setting one leaves the other unchanged, unlike Bukkit, where
 * both share one profile.
 */
public class StubSkullMeta extends StubItemMeta implements SkullMeta {
    private OfflinePlayer owner;
    private PlayerProfile profile;

    @Override
    public boolean hasOwner() {
        return owner != null || profile != null;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public PlayerProfile getOwnerProfile() {
        return profile;
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    @Override
    public StubSkullMeta clone() {
        return (StubSkullMeta) super.clone();
    }

    @Override
    public String toString() {
        String skin = owner != null ? " owner=" + owner.getName() : "";
        if (profile instanceof StubProfile stubProfile) {
            skin += stubProfile.describe();
        }
        return super.toString() + skin;
    }
}
