// Stand-in for a server's player profile: a skin URL, or a base64 "textures" property as Paper sets it.
package stubserver;

import java.net.URL;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

import com.destroystokyo.paper.profile.ProfileProperty;

/**
 * Keeps only the skin URL and a textures property value; setProperty drops every other property
 * name, which Paper's profile would keep.
 */
public class StubProfile implements PlayerProfile, PlayerTextures {
    private final UUID uniqueId;
    private final String name;
    private URL skin;
    private String texturesProperty;

    public StubProfile(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return this;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.skin = textures == null ? null : textures.getSkin();
    }

    @Override
    public URL getSkin() {
        return skin;
    }

    @Override
    public void setSkin(URL skinUrl) {
        this.skin = skinUrl;
    }

    public void setProperty(ProfileProperty property) {
        if ("textures".equals(property.getName())) {
            texturesProperty = property.getValue();
        }
    }

    String describe() {
        return (skin == null && texturesProperty == null && name != null ? " profile=" + name : "")
                + (skin == null ? "" : " texture=" + skin) + (texturesProperty == null ? "" : " texture-base64=" + texturesProperty);
    }
}
