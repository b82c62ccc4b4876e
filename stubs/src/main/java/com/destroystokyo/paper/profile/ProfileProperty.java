// Stand-in for the Paper API's com.destroystokyo.paper.profile.ProfileProperty: a named profile value
// such as the base64 "textures" property.
package com.destroystokyo.paper.profile;

public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
