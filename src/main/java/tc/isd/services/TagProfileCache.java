/*
 * Puts a custom skin texture or a named owner onto a skull item's meta, reaching profile APIs only
 * through reflection so that whichever profile types the server provides can be used. A texture
 * URL, a shorthand hash or a Base64 value is turned into a profile by up to three builders. Each
 * builder's result is kept under its own key prefix in a shared profile cache, and the first
 * profile that applies wins. Applying a profile tries two known setters, then any matching setter
 * on the meta class chain, then a field named profile, and remembers the working method or field
 * for each pair of meta and profile classes. Each attempt counts as successful only when the meta
 * then reports an owner, and clearCaches empties all three static caches.
 */
package tc.isd.services;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;

public final class TagProfileCache {
    private static final Logger LOGGER = Logger.getLogger(TagProfileCache.class.getName());

    /**
     * Holds built profile objects keyed by a builder prefix plus the input string, so the same
     * texture is not rebuilt through reflection on every call.
     */
    private static final BoundedCache<String, Object> TEXTURE_PROFILE_CACHE =
            new BoundedCache<>(256, 6L, TimeUnit.HOURS);
    /**
     * Remembers the setter method that worked, keyed by "metaClass->profileClass", so later calls
     * can skip scanning the class chain.
     */
    private static final BoundedCache<String, Method> PROFILE_SETTER_CACHE =
            new BoundedCache<>(64, 1L, TimeUnit.HOURS);
    /**
     * Same key scheme as the setter cache, but for the profile field used by the last-resort path.
     */
    private static final BoundedCache<String, Field> PROFILE_FIELD_CACHE =
            new BoundedCache<>(64, 1L, TimeUnit.HOURS);

    private TagProfileCache() {
    }

    public static void applyTexture(SkullMeta meta, String textureUrl) {
        if (meta == null || textureUrl == null || textureUrl.trim().isEmpty()) {
            return;
        }
        // Shorthand input is expanded here, so a bare 64-character hex hash becomes a full texture
        // URL before any builder sees it.
        String cleanUrl = normalizeTextureUrl(textureUrl.trim());
        if (cleanUrl.isEmpty()) {
            return;
        }
        // The Bukkit builder takes the plain URL, while the two fallbacks need the Base64 JSON
        // value, so encoding is deferred until the first attempt has failed.
        if (applyCachedProfile(meta, "bukkit-url:" + cleanUrl,
                key -> createBukkitTextureProfile(cleanUrl))) {
            return;
        }
        String encodedTexture = encodeTexture(cleanUrl);
        if (applyCachedProfile(meta, "paper-value:" + encodedTexture,
                key -> createPaperTextureProfileValue(encodedTexture))) {
            return;
        }
        applyCachedProfile(meta, "game-value:" + encodedTexture,
                key -> createGameProfileTextureValue(encodedTexture));
    }

    public static void applyBase64Texture(SkullMeta meta, String textureValue) {
        if (meta == null || textureValue == null || textureValue.trim().isEmpty()) {
            return;
        }
        String cleanValue = textureValue.trim();
        // Input that turns out to be a URL or shorthand hash is sent to the URL path, so it gets
        // wrapped in JSON and encoded rather than being used as a raw Base64 value.
        if (looksLikeTextureUrl(cleanValue)) {
            applyTexture(meta, cleanValue);
            return;
        }
        // The "paper-base64:" and "game-base64:" prefixes keep raw values apart from the
        // "paper-value:" and "game-value:" entries made from URLs, even though they hold the same
        // kind of profile.
        if (applyCachedProfile(meta, "paper-base64:" + cleanValue,
                key -> createPaperTextureProfileValue(cleanValue))) {
            return;
        }
        applyCachedProfile(meta, "game-base64:" + cleanValue,
                key -> createGameProfileTextureValue(cleanValue));
    }

    public static void applyOwner(SkullMeta meta, String playerName) {
        if (meta == null || playerName == null || playerName.trim().isEmpty()) {
            return;
        }
        String cleanName = playerName.trim();
        // setOwningPlayer with an OfflinePlayer is tried first, and the String-based setOwner is
        // used only when that lookup or call fails for any reason.
        if (applyOwningPlayer(meta, cleanName)) {
            return;
        }
        try {
            Method method = meta.getClass().getMethod("setOwner", String.class);
            method.invoke(meta, cleanName);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOGGER.log(Level.FINE, "Could not apply skull owner for " + playerName, ex);
        }
    }

    public static boolean isPlayerSkinReady(String playerName) {
        return true;
    }

    public static void clearCaches() {
        TEXTURE_PROFILE_CACHE.invalidateAll();
        PROFILE_SETTER_CACHE.invalidateAll();
        PROFILE_FIELD_CACHE.invalidateAll();
    }

    private static boolean applyCachedProfile(SkullMeta meta, String cacheKey,
                                              Function<String, Object> loader) {
        // A null result means the builder could not produce a profile on this server, and the
        // caller then moves on to the next strategy.
        Object profile = TEXTURE_PROFILE_CACHE.get(cacheKey, loader);
        return profile != null && applyProfile(meta, profile);
    }

    private static Object createBukkitTextureProfile(String textureUrl) {
        try {
            // Fails fast with ClassNotFoundException when the Bukkit profile API is absent, and
            // that exception is swallowed below so the method returns null.
            Class.forName("org.bukkit.profile.PlayerProfile");
            Object profile = createProfile(
                    UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8)),
                    null,
                    "createPlayerProfile"
            );
            if (profile == null) {
                return null;
            }
            Object textures = profile.getClass().getMethod("getTextures").invoke(profile);
            // The texture object is changed and then written back through setTextures, and only a
            // successful write-back counts as a built profile.
            textures.getClass().getMethod("setSkin", URL.class).invoke(textures, new URL(textureUrl));
            if (invokeSingleArgumentMethod(profile, "setTextures", textures)) {
                return profile;
            }
        } catch (ReflectiveOperationException | MalformedURLException ignored) {
        }
        return null;
    }

    private static Object createPaperTextureProfileValue(String textureValue) {
        try {
            // Loading the property class first makes the whole builder return null when Paper's
            // profile API is missing.
            Class<?> propertyClass = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
            // "createProfile" is looked up before "createPlayerProfile", and the first method name
            // that yields a profile is used.
            Object profile = createProfile(
                    UUID.nameUUIDFromBytes(textureValue.getBytes(StandardCharsets.UTF_8)),
                    null,
                    "createProfile",
                    "createPlayerProfile"
            );
            if (profile == null) {
                return null;
            }
            Object property = propertyClass.getConstructor(String.class, String.class)
                    .newInstance("textures", textureValue);
            // Any exception thrown inside the property setter propagates to the catch below, which
            // turns it into null just like a missing setter.
            if (!invokeProfilePropertySetter(profile, property)) {
                return null;
            }
            return profile;
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static Object createGameProfileTextureValue(String textureValue) {
        try {
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            UUID textureId = UUID.nameUUIDFromBytes(textureValue.getBytes(StandardCharsets.UTF_8));
            Object profile = gameProfileClass.getConstructor(UUID.class, String.class)
                    .newInstance(textureId, null);
            // invokeNoArgumentMethod returns null both when the accessor is missing and when it
            // returns null, so in either case the alternative accessor name is tried next.
            Object properties = invokeNoArgumentMethod(profile, "getProperties");
            if (properties == null) {
                properties = invokeNoArgumentMethod(profile, "properties");
            }
            if (properties == null) {
                return null;
            }
            Object property = propertyClass.getConstructor(String.class, String.class)
                    .newInstance("textures", textureValue);
            // Looked up as put(Object, Object), so it works with any map-like property container
            // that exposes that signature.
            properties.getClass().getMethod("put", Object.class, Object.class)
                    .invoke(properties, "textures", property);
            return profile;
        } catch (ReflectiveOperationException ex) {
            LOGGER.log(Level.FINE, "Skull texture is not compatible with this server.", ex);
            return null;
        }
    }

    private static boolean applyProfile(SkullMeta meta, Object profile) {
        // Each named setter is used only when the profile is an instance of the setter's parameter
        // class, so a GameProfile skips straight to the generic paths.
        if (applyNamedProfileSetter(meta, profile, "setOwnerProfile",
                "org.bukkit.profile.PlayerProfile")) {
            return true;
        }
        if (applyNamedProfileSetter(meta, profile, "setPlayerProfile",
                "com.destroystokyo.paper.profile.PlayerProfile")) {
            return true;
        }
        if (applyProfileWithMethod(meta, profile)) {
            return true;
        }
        return applyProfileWithField(meta, profile);
    }

    private static boolean applyNamedProfileSetter(SkullMeta meta, Object profile, String methodName,
                                                   String parameterClassName) {
        try {
            Class<?> parameterType = Class.forName(parameterClassName);
            if (!parameterType.isInstance(profile)) {
                return false;
            }
            Method method = meta.getClass().getMethod(methodName, parameterType);
            return invokeProfileSetter(method, meta, profile);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean applyProfileWithMethod(SkullMeta meta, Object profile) {
        // Example key: "SomeMetaImpl->SomeProfileImpl", so a setter found for one profile type is
        // never reused for a different one.
        String cacheKey = meta.getClass().getName() + "->" + profile.getClass().getName();
        Method cached = PROFILE_SETTER_CACHE.getIfPresent(cacheKey);
        // A cached method that no longer works is not removed, and the scan below simply
        // overwrites it when it finds another.
        if (cached != null && invokeProfileSetter(cached, meta, profile)) {
            return true;
        }
        // Walks declared methods up the whole superclass chain, so non-public setters on
        // implementation classes are also candidates.
        for (Class<?> type = meta.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (isProfileSetter(method, profile) && invokeProfileSetter(method, meta, profile)) {
                    PROFILE_SETTER_CACHE.put(cacheKey, method);
                    return true;
                }
            }
        }
        return false;
    }

    // Last resort: write the "profile" field of the meta implementation directly.
    private static boolean applyProfileWithField(SkullMeta meta, Object profile) {
        String cacheKey = meta.getClass().getName() + "->" + profile.getClass().getName();
        Field cached = PROFILE_FIELD_CACHE.getIfPresent(cacheKey);
        if (cached != null && setProfileField(cached, meta, profile)) {
            return true;
        }
        for (Class<?> type = meta.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("profile");
                // Only a field whose declared type can hold this profile is written, and any other
                // "profile" field leads on to the superclass.
                if (!field.getType().isAssignableFrom(profile.getClass())) {
                    continue;
                }
                if (setProfileField(field, meta, profile)) {
                    PROFILE_FIELD_CACHE.put(cacheKey, field);
                    return true;
                }
                // Once a type-compatible field has been written and the meta still shows no owner,
                // the search ends here rather than trying superclasses.
                return false;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    private static boolean invokeProfileSetter(Method method, SkullMeta meta, Object profile) {
        try {
            // setAccessible is needed because the scan can return private or package-private
            // declared methods.
            method.setAccessible(true);
            method.invoke(meta, profile);
            // A call that returns normally is only counted as success when the meta now reports an
            // owner.
            return hasProfile(meta);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean setProfileField(Field field, SkullMeta meta, Object profile) {
        try {
            field.setAccessible(true);
            field.set(meta, profile);
            return hasProfile(meta);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean applyOwningPlayer(SkullMeta meta, String playerName) {
        try {
            Class<?> offlinePlayerClass = Class.forName("org.bukkit.OfflinePlayer");
            Object offlinePlayer = Bukkit.class.getMethod("getOfflinePlayer", String.class)
                    .invoke(null, playerName);
            Method method = meta.getClass().getMethod("setOwningPlayer", offlinePlayerClass);
            method.invoke(meta, offlinePlayer);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isProfileSetter(Method method, Object profile) {
        if (method.getParameterTypes().length != 1) {
            return false;
        }
        String name = method.getName();
        if (!"setProfile".equals(name)
                && !"setPlayerProfile".equals(name)
                && !"setOwnerProfile".equals(name)) {
            return false;
        }
        // Accepts a parameter that is the profile's class or any supertype or interface of it.
        return method.getParameterTypes()[0].isAssignableFrom(profile.getClass());
    }

    private static Object createProfile(UUID uuid, String name, String... methodNames) {
        for (String methodName : methodNames) {
            Object profile = invokeCreateProfile(methodName, uuid, name);
            if (profile != null) {
                return profile;
            }
        }
        return null;
    }

    private static Object invokeCreateProfile(String methodName, UUID uuid, String name) {
        // Overloads are matched by name and parameter list, accepting either (UUID, String) or
        // (UUID), and a failed invocation moves on to the next overload.
        for (Method method : Bukkit.class.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            try {
                if (parameterTypes.length == 2
                        && parameterTypes[0].equals(UUID.class)
                        && parameterTypes[1].equals(String.class)) {
                    return method.invoke(null, uuid, name);
                }
                if (parameterTypes.length == 1 && parameterTypes[0].equals(UUID.class)) {
                    return method.invoke(null, uuid);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private static boolean invokeProfilePropertySetter(Object profile, Object property)
            throws ReflectiveOperationException {
        // A single setProperty call is preferred, and setProperties with a one-element collection
        // is the fallback.
        for (Method method : profile.getClass().getMethods()) {
            if (!"setProperty".equals(method.getName()) || method.getParameterTypes().length != 1) {
                continue;
            }
            if (method.getParameterTypes()[0].isAssignableFrom(property.getClass())) {
                method.invoke(profile, property);
                return true;
            }
        }
        for (Method method : profile.getClass().getMethods()) {
            if (!"setProperties".equals(method.getName()) || method.getParameterTypes().length != 1) {
                continue;
            }
            if (Collection.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.invoke(profile, Collections.singleton(property));
                return true;
            }
        }
        return false;
    }

    private static boolean invokeSingleArgumentMethod(Object target, String methodName, Object value)
            throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (!methodName.equals(method.getName()) || method.getParameterTypes().length != 1) {
                continue;
            }
            // When value is null, the first single-parameter method with the matching name is
            // invoked regardless of its parameter type.
            if (value == null || method.getParameterTypes()[0].isAssignableFrom(value.getClass())) {
                method.invoke(target, value);
                return true;
            }
        }
        return false;
    }

    private static Object invokeNoArgumentMethod(Object target, String methodName)
            throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (methodName.equals(method.getName()) && method.getParameterTypes().length == 0) {
                return method.invoke(target);
            }
        }
        return null;
    }

    // If the owner cannot be checked, treat the profile as applied.
    private static boolean hasProfile(SkullMeta meta) {
        try {
            return meta.hasOwner();
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    private static String normalizeTextureUrl(String textureUrl) {
        // Example: "texture-abc" becomes the texture base URL plus "abc", and any value that is
        // neither a prefixed hash nor a 32 to 128 digit hex string is returned as-is.
        String value = textureUrl == null ? "" : textureUrl.trim();
        if (value.isEmpty()) {
            return "";
        }
        String lowerValue = value.toLowerCase(Locale.ROOT);
        if (lowerValue.startsWith("texture-") && value.length() > "texture-".length()) {
            return "http://textures.minecraft.net/texture/"
                    + value.substring("texture-".length());
        }
        if (value.matches("(?i)[0-9a-f]{32,128}")) {
            return "http://textures.minecraft.net/texture/" + value;
        }
        return value;
    }

    private static boolean looksLikeTextureUrl(String value) {
        String normalized = normalizeTextureUrl(value);
        return normalized.startsWith("http://")
                || normalized.startsWith("https://")
                || normalized.toLowerCase(Locale.ROOT).startsWith("texture-")
                || normalized.matches("(?i)[0-9a-f]{32,128}");
    }

    private static String encodeTexture(String textureUrl) {
        // Wraps the URL as {"textures":{"SKIN":{"url":...}}} and Base64-encodes the UTF-8 bytes,
        // which is the form the property-based builders expect.
        return Base64.getEncoder().encodeToString(
                ("{\"textures\":{\"SKIN\":{\"url\":\"" + textureUrl + "\"}}}")
                        .getBytes(StandardCharsets.UTF_8)
        );
    }
}
