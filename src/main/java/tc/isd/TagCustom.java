/*
 * Runs a player tag system: it loads settings, messages and the YAML data store, wires the
 * services, commands, listeners and selection menu, and exposes the operations those use to read,
 * change and show tags. Tags come from predefined entries in settings, global and per-player
 * custom tags in the data config, and definition files in the tags folder, and they are matched
 * across sources by the id that generateTagId derives. Tag changes write dataConfig, ask the
 * repository to save, then drop either one player's derived caches or all of them, so later reads
 * recompute. The visible tag feeds the player list name, the chat format and, when enabled, the
 * LuckPerms prefix.
 */
package tc.isd;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

import tc.isd.commands.MainCommand;
import tc.isd.commands.TagsCommand;
import tc.isd.gui.TagSelectionGui;
import tc.isd.listeners.PlayerChatListener;
import tc.isd.listeners.PlayerJoinListener;
import tc.isd.services.BoundedCache;
import tc.isd.services.LuckPermsTagPermissionService;
import tc.isd.services.MessageService;
import tc.isd.services.MetricsService;
import tc.isd.services.ServerTaskRunner;
import tc.isd.services.SoundResolver;
import tc.isd.services.TagDataMaintenance;
import tc.isd.services.TagDefinition;
import tc.isd.services.TagIds;
import tc.isd.services.TagRepository;
import tc.isd.services.TagService;
import tc.isd.services.TagSkull;
import tc.isd.services.TextFormatter;
import tc.isd.services.WorldTagRules;
import tc.isd.utils.CustomHeads;

public final class TagCustom extends JavaPlugin {

    /**
     * sanitizeId lowercases input before applying this, so it strips everything but ASCII letters
     * and digits; for example "VIP-Gold!" becomes "vipgold".
     */
    private static final Pattern SANITIZE_ID_PATTERN = Pattern.compile("[^a-z0-9]");
    /**
     * Alternate player placeholder, wrapped in angle brackets and built from a char array; it is
     * replaced alongside %player% in the player list and chat formats.
     */
    private static final String LEGACY_PLAYER_PLACEHOLDER =
            '<' + new String(new char[]{'j', 'u', 'g', 'a', 'd', 'o', 'r'}) + '>';

    /**
     * Inclusive bounds that setTagSlot accepts for a stored slot: 44 is accepted, while 45 and -1
     * are rejected. getTagSlot returns -1 when no slot is stored.
     */
    private static final int FIRST_GUI_SLOT = 0;
    private static final int LAST_TAG_GUI_SLOT = 44;

    /**
     * Replaced by getConfig on each reload, so code here always reads settings through this field.
     */
    private FileConfiguration settingsConfig;
    private FileConfiguration messagesConfig;
    /**
     * Data store returned by TagRepository; the paths this class uses under it are keyed by UUID
     * string or sanitized id.
     */
    private FileConfiguration dataConfig;
    private TagSelectionGui tagSelectionGui;
    /**
     * The three folders hold per-tag action files (messagetags), the personal-tag config (tag) and
     * menu definition files (tags).
     */
    private File messageTagsFolder;
    private File personalTagFolder;
    private File guiTagsFolder;
    private FileConfiguration personalTagConfig;

    /**
     * Snapshots rebuilt by reloadSettingsCache, reloadGlobalCustomTags and
     * loadTagFolderDefinitions; each is swapped for a new unmodifiable collection rather than
     * edited in place.
     */
    private List<String> forbiddenWords = Collections.emptyList();
    private List<String> predefinedTags = Collections.emptyList();

    private Map<String, String> globalCustomTags = Collections.emptyMap();
    private Map<String, TagDefinition> guiTagDefinitions = Collections.emptyMap();
    /**
     * Loaded messagetags files by sanitized id; cleared on reload and per id on delete so file
     * edits are read again.
     */
    private final Map<String, FileConfiguration> messageTagConfigs = new HashMap<>();

    /**
     * Per-player derived caches. Keys start with "uuid:world", and permission keys add ":tagId",
     * which is what lets invalidatePlayerTagCaches drop one player's entries by prefix. The
     * available-tags cache is built with 10 MINUTES while the others use 10 SECONDS.
     */
    private final BoundedCache<String, List<String>> availableTagsCache = new BoundedCache<>(1024, 10, TimeUnit.MINUTES);
    private final BoundedCache<String, String> visibleTagCache = new BoundedCache<>(2048, 10, TimeUnit.SECONDS);
    private final BoundedCache<String, String> coloredVisibleTagCache = new BoundedCache<>(2048, 10, TimeUnit.SECONDS);
    private final BoundedCache<String, Set<String>> playerGroupsCache = new BoundedCache<>(1024, 10, TimeUnit.SECONDS);
    private final BoundedCache<String, Boolean> tagPermissionCache = new BoundedCache<>(4096, 10, TimeUnit.SECONDS);
    /**
     * Built lazily by getKnownTagIds and shared by all callers; null means it has to be rebuilt,
     * and invalidateTagCaches resets it to null.
     */
    private List<String> knownTagIdsCache;
    /**
     * Incremented on every full cache invalidation and on each LuckPerms user update; readers of
     * getTagCacheVersion can compare values to detect that derived data changed.
     */
    private long tagCacheVersion;

    private TextFormatter textFormatter;
    private MessageService messageService;
    private MetricsService metricsService;
    private ServerTaskRunner taskRunner;
    private TagRepository tagRepository;
    private TagService tagService;
    private SoundResolver soundResolver;
    private LuckPermsTagPermissionService luckPermsService;
    /**
     * No-op until PlaceholderAPI expansions are registered, so onDisable can run it
     * unconditionally.
     */
    private Runnable placeholderApiUnregister = () -> { };

    /**
     * Defaults that apply until reloadSettingsCache reads the settings;
     * createDefaultPersonalTagConfig can run before that and write the 14 from here.
     */
    private int maxTagLength = 10;
    private int cooldownDays = 14;
    private boolean applyTagToPlayerList = true;
    private String playerListFormat = "%tag%%player%";
    private boolean applyTagToChat = true;
    private String chatFormat = "%tag%%player%: %message%";
    private boolean syncLuckPermsPlayerPrefix = false;
    private String defaultLanguage = "english";
    private TagSkull lockedTagSkull = TagSkull.none();
    private WorldTagRules worldTagRules = WorldTagRules.unrestricted();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when it is missing, then keeps the loaded settings.
        saveDefaultConfig();
        settingsConfig = getConfig();

        // Services have to exist first: loadMessagesConfig and loadDataConfig call messageService
        // and tagRepository, and normalizeTag and generateTagId go through tagService.
        initializeServices();
        // Folders are set before loadDataConfig because loading definitions reads guiTagsFolder
        // and personalTagConfig.
        ensureMessageTagsFolder();
        ensureTagFolders();
        loadMessagesConfig();
        // Loads data, then global custom tags, then folder definitions. The order matters because
        // missing definition files are generated from the global tags.
        loadDataConfig();
        setupLuckPerms();
        reloadSettingsCache();
        metricsService.start(settingsConfig);
        registerCommands();
        setupPlaceholderApi();

        // The menu is created once data, settings and commands are ready, and it is also
        // registered as an event listener.
        tagSelectionGui = new TagSelectionGui(this);
        Bukkit.getPluginManager().registerEvents(tagSelectionGui, this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerChatListener(this), this);

        getLogger().info("TagCustom enabled successfully.");
    }

    /**
     * Creation order follows the constructor arguments: taskRunner before the repository and
     * LuckPerms service that receive it, and textFormatter before the message and tag services.
     */
    private void initializeServices() {
        textFormatter = new TextFormatter(true);
        taskRunner = new ServerTaskRunner(this);
        messageService = new MessageService(this, textFormatter);
        metricsService = new MetricsService(this);
        tagRepository = new TagRepository(this, taskRunner);
        tagService = new TagService(textFormatter);
        soundResolver = new SoundResolver();
        luckPermsService = new LuckPermsTagPermissionService(this, taskRunner);
    }

    @Override
    public void onDisable() {
        // Metrics can still be null if enabling stopped before initializeServices ran.
        if (metricsService != null) {
            metricsService.shutdown();
        }
        placeholderApiUnregister.run();
        // Calls the repository's saveNow rather than the save used during play.
        flushPlayerTagsConfig();
        getLogger().info("TagCustom disabled.");
    }

    /**
     * Re-reads every file while players may be online. Message tag configs are dropped and all
     * derived caches are invalidated, then each online player's list name is rebuilt from the
     * recomputed visible tag.
     */
    public void reloadPluginFiles() {
        reloadConfig();
        settingsConfig = getConfig();

        loadMessagesConfig();
        loadDataConfig();
        ensureMessageTagsFolder();
        ensureTagFolders();
        reloadSettingsCache();
        // Dropping the cached messagetags configs makes getMessageTagConfig load each file again
        // on next use.
        messageTagConfigs.clear();
        invalidateTagCaches();

        for (Player player : Bukkit.getOnlinePlayers()) {
            applyPlayerListName(player);
        }
    }

    public void loadMessagesConfig() {
        messageService.load();
        messagesConfig = messageService.config();
    }

    public void loadPlayerTagsConfig() {
        loadDataConfig();
    }

    /**
     * The repository reads the data file using the current settings. Global tags are rebuilt
     * before folder definitions because loadTagFolderDefinitions writes a file for each global tag
     * that lacks one. Caches are cleared last so nothing serves entries from the old data.
     */
    public void loadDataConfig() {
        dataConfig = tagRepository.load(settingsConfig);
        reloadGlobalCustomTags();
        loadTagFolderDefinitions();
        invalidateTagCaches();
    }

    /**
     * Called after each data change in this class; onDisable uses flushPlayerTagsConfig, which
     * calls saveNow instead.
     */
    public void savePlayerTagsConfig() {
        tagRepository.save();
    }

    public void flushPlayerTagsConfig() {
        tagRepository.saveNow();
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public FileConfiguration getPlayerTagsConfig() {
        return dataConfig;
    }

    /**
     * Uses the server default language; the Player overload looks up the player's chosen language.
     */
    public String getMessage(String key, String fallback) {
        return messageService.get(defaultLanguage, key, fallback);
    }

    public String getMessage(Player player, String key, String fallback) {
        return messageService.get(getPlayerLanguage(player), key, fallback);
    }

    public List<String> getMessageList(Player player, String key) {
        return messageService.getList(getPlayerLanguage(player), key);
    }

    public String color(String text) {
        return textFormatter.color(text);
    }

    public String getPrefix() {
        return messageService.prefix(defaultLanguage);
    }

    public String getPrefix(Player player) {
        return messageService.prefix(getPlayerLanguage(player));
    }

    public String prefixed(String message) {
        return messageService.withPrefix(defaultLanguage, message);
    }

    public String prefixed(Player player, String message) {
        return messageService.withPrefix(getPlayerLanguage(player), message);
    }

    public String getPlayerLanguage(Player player) {
        if (player == null) {
            return defaultLanguage;
        }
        return getPlayerLanguage(player.getUniqueId());
    }

    /**
     * A null UUID or unloaded data falls back to the default language. Stored values are
     * normalized on read, so a language saved in another form still resolves.
     */
    public String getPlayerLanguage(UUID uuid) {
        if (uuid == null || dataConfig == null) {
            return defaultLanguage;
        }
        return MessageService.normalizeLanguage(dataConfig.getString("player-languages." + uuid, defaultLanguage));
    }

    /**
     * Unsupported languages are rejected, so only normalized supported names reach
     * player-languages.<uuid>. No tag cache depends on language, so none are cleared.
     */
    public boolean setPlayerLanguage(Player player, String language) {
        if (player == null || !MessageService.isSupportedLanguage(language)) {
            return false;
        }
        dataConfig.set("player-languages." + player.getUniqueId(), MessageService.normalizeLanguage(language));
        savePlayerTagsConfig();
        return true;
    }

    /**
     * Returns "" when nothing is stored. A cleared tag is also stored as "", which reads the same
     * as no tag.
     */
    public String getPlayerTag(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        return dataConfig.getString("player-tags." + uuid, "");
    }

    /**
     * The manual tag wins over the group tag here regardless of world; computeVisiblePlayerTag is
     * where world rules apply.
     */
    public String getEffectivePlayerTag(Player player) {
        if (player == null) {
            return "";
        }
        String manualTag = getPlayerTag(player.getUniqueId());
        if (!isBlank(manualTag)) {
            return manualTag;
        }
        return getLuckPermsGroupTag(player);
    }

    /**
     * Cached per uuid:world, so each world gets its own entry. An empty result is cached too,
     * since only null counts as a miss.
     */
    public String getVisiblePlayerTag(Player player) {
        if (player == null) {
            return "";
        }

        String cacheKey = getPlayerTagCacheKey(player);
        String cached = visibleTagCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached;
        }

        String visibleTag = computeVisiblePlayerTag(player);
        visibleTagCache.put(cacheKey, visibleTag);
        return visibleTag;
    }

    /**
     * Built on top of getVisiblePlayerTag and cached separately under the same key, so both caches
     * are always cleared together by the invalidate methods.
     */
    public String getColoredVisiblePlayerTag(Player player) {
        if (player == null) {
            return "";
        }

        String cacheKey = getPlayerTagCacheKey(player);
        String cached = coloredVisibleTagCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached;
        }

        String coloredTag = color(getVisiblePlayerTag(player));
        coloredVisibleTagCache.put(cacheKey, coloredTag);
        return coloredTag;
    }

    /**
     * A manual tag is shown only where personal tags are allowed. In other worlds the result is
     * empty and does not fall back to the group tag. Without a manual tag, the first group tag is
     * shown if its id is enabled in that world. Example: a player with "&6Pro" in a world missing
     * from mundos-permitidos gets "".
     */
    private String computeVisiblePlayerTag(Player player) {
        String manualTag = getPlayerTag(player.getUniqueId());
        if (!isBlank(manualTag)) {
            return isPersonalTagEnabledInWorld(player) ? manualTag : "";
        }

        String groupTag = getLuckPermsGroupTag(player);
        if (isBlank(groupTag)) {
            return "";
        }
        return isTagEnabledInWorld(player, generateTagId(groupTag)) ? groupTag : "";
    }

    public long getTagCacheVersion() {
        return tagCacheVersion;
    }

    /**
     * A null UUID or tag is ignored with a warning. An empty tag is accepted and is how a tag is
     * cleared. Only this player's caches are dropped.
     */
    public void setPlayerTag(UUID uuid, String tag) {
        if (uuid == null || tag == null) {
            getLogger().warning("Ignored setPlayerTag call with null UUID or tag.");
            return;
        }
        dataConfig.set("player-tags." + uuid, tag);
        savePlayerTagsConfig();
        invalidatePlayerTagCaches(uuid);
    }

    public void clearPlayerTag(Player player) {
        if (player == null) {
            return;
        }
        // setPlayerTag drops this player's caches, so the call below recomputes and returns the
        // group tag, if any. That value becomes the prefix and list name.
        setPlayerTag(player.getUniqueId(), "");
        String groupTag = getVisiblePlayerTag(player);
        setLuckPermsPrefix(player, groupTag);
        applyPlayerListName(player, groupTag);
    }

    /**
     * Blank input is rejected before normalization. The tag is written directly rather than
     * through setPlayerTag, so the tag and the optional cooldown share one save. The prefix and
     * list name use the world-filtered tag while the stored tag is unchanged, so it shows again
     * once the player is in an allowed world and the tag is reapplied.
     */
    public boolean changePlayerTag(Player player, String rawTag, boolean executeActions, boolean updateCooldown) {
        if (player == null || isBlank(rawTag)) {
            getLogger().warning("Ignored changePlayerTag call with invalid input.");
            return false;
        }

        String tag = normalizeTag(rawTag);
        dataConfig.set("player-tags." + player.getUniqueId(), tag);
        String visibleTag = isPersonalTagEnabledInWorld(player) ? tag : "";
        setLuckPermsPrefix(player, visibleTag);
        applyPlayerListName(player, visibleTag);
        if (updateCooldown) {
            // Stored as LocalDateTime.toString(), the ISO local form that LocalDateTime.parse
            // reads back in the cooldown methods; it has no time zone.
            dataConfig.set("cooldowns." + player.getUniqueId(), LocalDateTime.now().toString());
        }
        savePlayerTagsConfig();
        // Caches are cleared after the write, so a following getVisiblePlayerTag sees the new tag.
        invalidatePlayerTagCaches(player.getUniqueId());

        if (executeActions) {
            // Actions receive the normalized tag, and its generated id picks the messagetags file.
            executeTagActions(player, tag);
        }
        return true;
    }

    /**
     * Re-applies the current visible tag without changing stored data.
     */
    public void applyTag(Player player) {
        if (player == null) {
            getLogger().warning("Ignored applyTag call with null player.");
            return;
        }
        setLuckPermsPrefix(player, getVisiblePlayerTag(player));
        applyPlayerListName(player);
    }

    public void applyTag(Player player, String tag) {
        // Selecting a tag through this overload runs tag actions but does not start a cooldown.
        changePlayerTag(player, tag, true, false);
    }

    /**
     * Merges tags by generated id in a fixed order: non-hidden predefined tags, global custom
     * tags, menu definition tags, then the player's own custom tags. putIfAbsent keeps the first
     * text seen for each id, so a personal tag whose id matches a predefined one shows the
     * predefined text. Tags disabled in the player's world are then removed, and the unmodifiable
     * list is cached per uuid:world.
     */
    public List<String> getAvailableTags(Player player) {
        if (player == null) {
            return Collections.emptyList();
        }

        Map<String, String> tagsById = new LinkedHashMap<>();
        String cacheKey = player.getUniqueId() + ":" + getPlayerWorldName(player);
        List<String> cached = availableTagsCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached;
        }

        List<String> activePredefinedTags = new ArrayList<>();
        for (String tag : predefinedTags) {
            if (!isHiddenPredefinedTag(generateTagId(tag))) {
                activePredefinedTags.add(tag);
            }
        }
        addTags(tagsById, activePredefinedTags);
        addTags(tagsById, globalCustomTags.values());
        for (TagDefinition definition : guiTagDefinitions.values()) {
            // Definition tags are keyed by the definition's own id, not by an id regenerated from
            // the text as addTags does.
            tagsById.putIfAbsent(definition.id(), normalizeTag(definition.tag()));
        }
        addTags(tagsById, getCustomTags(player.getUniqueId()));
        // Filtering runs on the merged map, so world rules cover every source, personal custom
        // tags included.
        tagsById.entrySet().removeIf(entry -> !isTagEnabledInWorld(player, entry.getKey()));
        List<String> tags = Collections.unmodifiableList(new ArrayList<>(tagsById.values()));
        availableTagsCache.put(cacheKey, tags);
        return tags;
    }

    /**
     * Callers in this class copy the returned list into a new ArrayList before editing it.
     */
    public List<String> getCustomTags(UUID uuid) {
        if (uuid == null) {
            return Collections.emptyList();
        }
        return dataConfig.getStringList("custom-tags." + uuid);
    }

    /**
     * Duplicates are detected by generated id ignoring case, so two spellings that produce the
     * same id count as one tag. All caches are cleared because known ids span players. A
     * messagetags file is created only if none exists for the id.
     */
    public boolean addCustomTag(UUID uuid, String rawTag) {
        if (uuid == null || isBlank(rawTag)) {
            getLogger().warning("Ignored custom tag add with invalid input.");
            return false;
        }
        String tag = normalizeTag(rawTag);
        String tagId = generateTagId(tag);
        List<String> tags = new ArrayList<>(getCustomTags(uuid));
        if (tags.stream().map(this::generateTagId).anyMatch(tagId::equalsIgnoreCase)) {
            return false;
        }
        tags.add(tag);
        dataConfig.set("custom-tags." + uuid, tags);
        savePlayerTagsConfig();
        invalidateTagCaches();
        createMessageTagFile(tagId, tag);
        return true;
    }

    public boolean removeCustomTag(UUID uuid, String tag) {
        if (uuid == null || isBlank(tag)) {
            getLogger().warning("Ignored custom tag removal with invalid input.");
            return false;
        }
        List<String> tags = new ArrayList<>(getCustomTags(uuid));
        // Both sides go through generateTagId, so the caller may pass the tag with different
        // formatting. Every entry with that id is removed.
        boolean removed = tags.removeIf(existing -> generateTagId(existing).equalsIgnoreCase(generateTagId(tag)));
        if (removed) {
            dataConfig.set("custom-tags." + uuid, tags);
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return removed;
    }

    /**
     * Removes the id from every player's custom list. Sanitizing first makes "Vip!" and "vip" the
     * same request.
     */
    public boolean removeCustomTagById(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }

        boolean removedAny = removeCustomTagsById(cleanId);
        if (removedAny) {
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return removedAny;
    }

    public Map<String, String> getCustomTagMap() {
        // Returns a copy, so edits to the result don't reach the shared map.
        return new LinkedHashMap<>(globalCustomTags);
    }

    /**
     * Ids are collected in this order: non-blank non-hidden predefined, global, definition, then
     * every player's custom tags, with each id added once. The list is not per player and stays
     * cached until invalidateTagCaches sets the field to null.
     */
    public List<String> getKnownTagIds() {
        if (knownTagIdsCache != null) {
            return knownTagIdsCache;
        }

        List<String> ids = new ArrayList<>();
        for (String tag : predefinedTags) {
            String id = generateTagId(tag);
            if (!isBlank(id) && !isHiddenPredefinedTag(id)) {
                ids.add(id);
            }
        }
        for (String id : globalCustomTags.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        for (String id : guiTagDefinitions.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        // custom-tags holds one list per UUID key; a missing section is skipped.
        if (dataConfig.isConfigurationSection("custom-tags")) {
            ConfigurationSection customTags = dataConfig.getConfigurationSection("custom-tags");
            for (String uuid : customTags.getKeys(false)) {
                for (String tag : customTags.getStringList(uuid)) {
                    String id = generateTagId(tag);
                    if (!isBlank(id) && !ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }
        knownTagIdsCache = Collections.unmodifiableList(new ArrayList<>(ids));
        return knownTagIdsCache;
    }

    /**
     * Resolves first so a case variant of a predefined id matches, then checks each source in
     * turn. Hidden predefined tags count as absent.
     */
    public boolean tagExists(String rawTagId) {
        String tagId = resolveTagId(rawTagId);
        return !isBlank(tagId) && (globalCustomTags.containsKey(tagId) || guiTagDefinitions.containsKey(tagId)
                || isActivePredefinedTag(tagId) || hasCustomTagById(tagId));
    }

    /**
     * Returns the id in the form a source stores it: the sanitized id for global and definition
     * tags, the generated id for a predefined tag compared ignoring case, or the sanitized input
     * when nothing matches. Blank input gives "".
     */
    public String resolveTagId(String rawTagId) {
        String cleanId = sanitizeId(rawTagId);
        if (isBlank(cleanId)) {
            return "";
        }
        if (globalCustomTags.containsKey(cleanId)) {
            return cleanId;
        }
        if (guiTagDefinitions.containsKey(cleanId)) {
            return cleanId;
        }
        for (String tag : predefinedTags) {
            String id = generateTagId(tag);
            if (id.equalsIgnoreCase(cleanId)) {
                return id;
            }
        }
        return cleanId;
    }

    /**
     * TagDataMaintenance edits dataConfig and reports which players had the tag selected, whether
     * a global entry was removed and whether anything changed. The id generator and predefined
     * check are passed in so it matches ids the same way this class does. The definition file is
     * deleted and definitions are reloaded; saving and cache clearing happen only when data or the
     * file changed, and that same flag is returned.
     */
    public boolean deleteTagById(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }

        TagDataMaintenance.DeleteResult result = TagDataMaintenance.deleteTagData(
                dataConfig,
                cleanId,
                this::generateTagId,
                this::isActivePredefinedTag
        );
        for (String uuid : result.clearedPlayerUuids()) {
            // Online players who had the tag lose their prefix and list tag immediately.
            clearOnlinePlayerTag(uuid);
        }
        messageTagConfigs.remove(cleanId);
        if (result.removedGlobal()) {
            // The global map has to be rebuilt before loadTagFolderDefinitions, or the deleted
            // tag's definition file would be written again from the old map.
            reloadGlobalCustomTags();
        }
        boolean fileDeleted = false;
        File tagFile = new File(guiTagsFolder, cleanId + ".yml");
        if (tagFile.exists()) {
            fileDeleted = tagFile.delete();
            if (!fileDeleted) {
                getLogger().warning("Could not delete tag file: " + tagFile.getAbsolutePath());
            }
        }
        // Runs even when nothing changed, so the definitions map matches the folder.
        loadTagFolderDefinitions();
        if (result.changed() || fileDeleted) {
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return result.changed() || fileDeleted;
    }

    /**
     * Rejects an id already used by any source, checked through tagExists. Stores the tag,
     * rebuilds the global map, writes its definition file and reloads definitions, then clears
     * caches and creates a messagetags file if one is absent.
     */
    public boolean addGlobalCustomTag(String id, String rawTag) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId) || isBlank(rawTag)) {
            return false;
        }
        if (tagExists(cleanId)) {
            return false;
        }
        if (!dataConfig.isConfigurationSection("global-custom-tags")) {
            dataConfig.createSection("global-custom-tags");
        }
        String tag = normalizeTag(rawTag);
        dataConfig.set("global-custom-tags." + cleanId, tag);
        savePlayerTagsConfig();
        reloadGlobalCustomTags();
        TagDefinition.create(cleanId, tag).save(guiTagsFolder, getLogger());
        loadTagFolderDefinitions();
        invalidateTagCaches();

        createMessageTagFile(cleanId, tag);
        return true;
    }

    /**
     * Handles two cases. A global custom tag is removed from data along with its options and
     * definition file. A predefined tag comes from the settings file, so it is added to
     * hidden-predefined-tags, which the sources skip. Any other id returns false, including
     * per-player custom tags.
     */
    public boolean removeGlobalCustomTag(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }
        if (dataConfig.contains("global-custom-tags." + cleanId)) {
            dataConfig.set("global-custom-tags." + cleanId, null);
            dataConfig.set("tag-options." + cleanId, null);
            savePlayerTagsConfig();
            reloadGlobalCustomTags();
            // The definition file is deleted too, so the reload below drops the tag from the menu.
            new File(guiTagsFolder, cleanId + ".yml").delete();
            loadTagFolderDefinitions();
            invalidateTagCaches();
            return true;
        }
        if (isPredefinedTag(cleanId)) {
            List<String> hiddenTags = new ArrayList<>(dataConfig.getStringList("hidden-predefined-tags"));
            // Sanitized ids are lowercase, so the exact contains check agrees with the
            // case-insensitive reads elsewhere.
            if (!hiddenTags.contains(cleanId)) {
                hiddenTags.add(cleanId);
                dataConfig.set("hidden-predefined-tags", hiddenTags);
            }
            dataConfig.set("tag-options." + cleanId, null);
            savePlayerTagsConfig();
            invalidateTagCaches();
            return true;
        }
        return false;
    }

    /**
     * Removes every matching hidden entry, ignoring case. Returns false when the id was not
     * hidden.
     */
    public boolean restorePredefinedTag(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }
        List<String> hiddenTags = new ArrayList<>(dataConfig.getStringList("hidden-predefined-tags"));
        boolean removed = hiddenTags.removeIf(existing -> existing.equalsIgnoreCase(cleanId));
        if (removed) {
            dataConfig.set("hidden-predefined-tags", hiddenTags);
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return removed;
    }

    /**
     * Compares against the generated id of each predefined tag, ignoring case.
     */
    private boolean isPredefinedTag(String tagId) {
        return predefinedTags.stream().map(this::generateTagId)
                .anyMatch(tagId::equalsIgnoreCase);
    }

    private boolean isActivePredefinedTag(String tagId) {
        return isPredefinedTag(tagId) && !isHiddenPredefinedTag(tagId);
    }

    /**
     * Reads the list from dataConfig on every call, so hiding takes effect without a reload;
     * getAvailableTags calls it once per predefined tag.
     */
    private boolean isHiddenPredefinedTag(String tagId) {
        return dataConfig.getStringList("hidden-predefined-tags").stream()
                .anyMatch(hiddenId -> hiddenId.equalsIgnoreCase(tagId));
    }

    /**
     * Scans every player's custom list; tagExists uses it so personal tags count as existing.
     */
    private boolean hasCustomTagById(String cleanId) {
        if (isBlank(cleanId) || !dataConfig.isConfigurationSection("custom-tags")) {
            return false;
        }
        ConfigurationSection customTags = dataConfig.getConfigurationSection("custom-tags");
        for (String uuid : customTags.getKeys(false)) {
            for (String tag : customTags.getStringList(uuid)) {
                if (generateTagId(tag).equalsIgnoreCase(cleanId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A player's list is rewritten only when something was removed from it.
     */
    private boolean removeCustomTagsById(String cleanId) {
        if (isBlank(cleanId) || !dataConfig.isConfigurationSection("custom-tags")) {
            return false;
        }
        boolean removedAny = false;
        ConfigurationSection customTags = dataConfig.getConfigurationSection("custom-tags");
        for (String uuid : customTags.getKeys(false)) {
            List<String> tags = customTags.getStringList(uuid);
            List<String> remaining = new ArrayList<>();
            for (String tag : tags) {
                if (generateTagId(tag).equalsIgnoreCase(cleanId)) {
                    removedAny = true;
                    continue;
                }
                remaining.add(tag);
            }
            if (remaining.size() != tags.size()) {
                dataConfig.set("custom-tags." + uuid, remaining);
            }
        }
        return removedAny;
    }

    private boolean clearSelectedTagsById(String cleanId) {
        if (isBlank(cleanId) || !dataConfig.isConfigurationSection("player-tags")) {
            return false;
        }
        boolean clearedAny = false;
        ConfigurationSection playerTags = dataConfig.getConfigurationSection("player-tags");
        for (String uuid : playerTags.getKeys(false)) {
            String tag = playerTags.getString(uuid, "");
            if (generateTagId(tag).equalsIgnoreCase(cleanId)) {
                dataConfig.set("player-tags." + uuid, "");
                clearOnlinePlayerTag(uuid);
                clearedAny = true;
            }
        }
        return clearedAny;
    }

    /**
     * Keys come from YAML and may not parse as UUIDs. Offline players are skipped.
     */
    private void clearOnlinePlayerTag(String rawUuid) {
        try {
            Player player = Bukkit.getPlayer(UUID.fromString(rawUuid));
            if (player == null) {
                return;
            }
            setLuckPermsPrefix(player, "");
            applyPlayerListName(player, "");
        } catch (IllegalArgumentException ignored) {
            // Ignore malformed UUID keys from old or manually edited YAML files.
        }
    }

    /**
     * Clears the whole tag-options.<id> subsection, which holds the slot, permission rule and
     * skull keys read elsewhere in this class.
     */
    public void removeTagOptions(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return;
        }
        dataConfig.set("tag-options." + cleanId, null);
        savePlayerTagsConfig();
    }

    /**
     * Returns the skull value only for PLAYER-type skulls, otherwise "".
     */
    public String getTagSkullPlayer(String tagId) {
        TagSkull skull = getTagSkull(tagId);
        return skull.type() == TagSkull.Type.PLAYER ? skull.value() : "";
    }

    public TagSkull getLockedTagSkull() {
        return lockedTagSkull;
    }

    /**
     * Lookup order: the definition file's blocked head, then head-blocked, head-bloqueada and
     * locked-skull under tag-options, and finally the locked skull from settings.
     */
    public TagSkull getLockedTagSkull(String tagId) {
        String cleanId = sanitizeId(tagId);
        TagDefinition definition = guiTagDefinitions.get(cleanId);
        if (definition != null && definition.blockedHead().isPresent()) {
            return definition.blockedHead();
        }
        TagSkull skull = TagSkull.fromFlexibleConfig(dataConfig, "tag-options." + cleanId + ".head-blocked");
        if (skull.isPresent()) {
            return skull;
        }
        skull = TagSkull.fromFlexibleConfig(dataConfig, "tag-options." + cleanId + ".head-bloqueada");
        if (skull.isPresent()) {
            return skull;
        }
        skull = TagSkull.fromFlexibleConfig(dataConfig, "tag-options." + cleanId + ".locked-skull");
        return skull.isPresent() ? skull : lockedTagSkull;
    }

    /**
     * Lookup order: the definition file's unlocked head, then head-desbloqueada, head-unlocked,
     * unlocked-skull and skull under tag-options, and last the plain skull-player name passed to
     * TagSkull.player.
     */
    public TagSkull getTagSkull(String tagId) {
        String cleanId = sanitizeId(tagId);
        TagDefinition definition = guiTagDefinitions.get(cleanId);
        if (definition != null && definition.unlockedHead().isPresent()) {
            return definition.unlockedHead();
        }
        TagSkull skull = TagSkull.fromFlexibleConfig(dataConfig, "tag-options." + cleanId + ".head-desbloqueada");
        if (skull.isPresent()) {
            return skull;
        }
        skull = TagSkull.fromFlexibleConfig(dataConfig, "tag-options." + cleanId + ".head-unlocked");
        if (skull.isPresent()) {
            return skull;
        }
        skull = TagSkull.fromFlexibleConfig(dataConfig, "tag-options." + cleanId + ".unlocked-skull");
        if (skull.isPresent()) {
            return skull;
        }
        skull = TagSkull.fromFlexibleConfig(dataConfig, "tag-options." + cleanId + ".skull");
        if (skull.isPresent()) {
            return skull;
        }

        String legacyPlayer = dataConfig.getString("tag-options." + cleanId + ".skull-player", "");
        return TagSkull.player(legacyPlayer);
    }

    /**
     * With no stored rule, the default is "permission:" plus the tag's node, which
     * computeCanUseTag strips back to the node.
     */
    public String getTagPermissionRule(String tagId) {
        String cleanId = sanitizeId(tagId);
        return dataConfig.getString("tag-options." + cleanId + ".permission",
                "permission:" + getTagPermissionNode(cleanId));
    }

    public String getTagPermissionNode(String tagId) {
        return TagIds.permissionNode(tagId);
    }

    /**
     * Returns -1 when no slot is stored; setTagSlot only ever writes 0 to 44.
     */
    public int getTagSlot(String tagId) {
        return dataConfig.getInt("tag-options." + sanitizeId(tagId) + ".slot", -1);
    }

    public void setTagSkullPlayer(String tagId, String skullPlayer) {
        setTagSkull(tagId, TagSkull.player(skullPlayer));
    }

    /**
     * Null is treated as no skull. Clearing removes every unlocked-skull key that getTagSkull
     * reads from data. Setting writes both head-desbloqueada and skull, and writes skull-player
     * only for PLAYER skulls, so a non-player skull removes any old name. The definition file is
     * then updated, definitions are reloaded and caches are cleared.
     */
    public void setTagSkull(String tagId, TagSkull skull) {
        String cleanId = sanitizeId(tagId);
        TagSkull resolved = skull == null ? TagSkull.none() : skull;
        if (!resolved.isPresent()) {
            dataConfig.set("tag-options." + cleanId + ".skull", null);
            dataConfig.set("tag-options." + cleanId + ".head-desbloqueada", null);
            dataConfig.set("tag-options." + cleanId + ".head-unlocked", null);
            dataConfig.set("tag-options." + cleanId + ".unlocked-skull", null);
            dataConfig.set("tag-options." + cleanId + ".skull-player", null);
        } else {
            dataConfig.set("tag-options." + cleanId + ".head-desbloqueada.type", resolved.typeName());
            dataConfig.set("tag-options." + cleanId + ".head-desbloqueada.value", resolved.value());
            dataConfig.set("tag-options." + cleanId + ".skull.type", resolved.typeName());
            dataConfig.set("tag-options." + cleanId + ".skull.value", resolved.value());
            dataConfig.set("tag-options." + cleanId + ".skull-player",
                    resolved.type() == TagSkull.Type.PLAYER ? resolved.value() : null);
        }
        savePlayerTagsConfig();
        saveTagFileUnlockedHead(cleanId, resolved);
        loadTagFolderDefinitions();
        invalidateTagCaches();
    }

    /**
     * Edits only a definition file that already exists; a missing file is left alone. The head is
     * written as skull.describe(), or as "" when cleared.
     */
    private void saveTagFileUnlockedHead(String cleanId, TagSkull skull) {
        if (guiTagsFolder == null || isBlank(cleanId)) {
            return;
        }
        File file = new File(guiTagsFolder, cleanId + ".yml");
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("cabezas.desbloqueada", skull == null || !skull.isPresent() ? "" : skull.describe());
        // Cleared, the other unlocked head keys go too, or the definition would still read one.
        if (skull == null || !skull.isPresent()) {
            config.set("cabezas.head-desbloqueada", null);
            config.set("head-desbloqueada", null);
            config.set("head-unlocked", null);
        }
        try {
            config.save(file);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not update unlocked head for tag file '" + cleanId + "'.", ex);
        }
    }

    /**
     * A null rule is stored as "", which computeCanUseTag treats as allowed. Cached permission
     * results are not cleared here.
     */
    public void setTagPermissionRule(String tagId, String permissionRule) {
        String cleanId = sanitizeId(tagId);
        dataConfig.set("tag-options." + cleanId + ".permission",
                permissionRule == null ? "" : permissionRule.trim());
        savePlayerTagsConfig();
    }

    public String getGroupTag(String groupName) {
        // Group names are sanitized like tag ids, so "VIP+" reads group-tags.vip.
        String cleanGroup = sanitizeId(groupName);
        return dataConfig.getString("group-tags." + cleanGroup, "");
    }

    public List<String> getKnownGroupTagIds() {
        ConfigurationSection section = dataConfig.getConfigurationSection("group-tags");
        if (section == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(section.getKeys(false));
    }

    /**
     * Blank group names are ignored, and a null tag stores "". Every online player is re-applied
     * because any of them may be in the group.
     */
    public void setGroupTag(String groupName, String tag) {
        String cleanGroup = sanitizeId(groupName);
        if (isBlank(cleanGroup)) {
            return;
        }
        dataConfig.set("group-tags." + cleanGroup, tag == null ? "" : tag.trim());
        savePlayerTagsConfig();
        invalidateTagCaches();
        for (Player player : Bukkit.getOnlinePlayers()) {
            applyTag(player);
        }
    }

    /**
     * Returns the service's future unchanged; nothing here waits on it.
     */
    public CompletableFuture<LuckPermsTagPermissionService.LuckPermsPermissionUpdate> setLuckPermsGroupTagPermission(String tagId, boolean enabled) {
        return luckPermsService.setGroupTagPermission(tagId, enabled);
    }

    public CompletableFuture<LuckPermsTagPermissionService.LuckPermsPermissionUpdate> setLuckPermsUserTagPermission(String playerName, String tagId, boolean enabled) {
        return luckPermsService.setUserTagPermission(playerName, tagId, enabled);
    }

    /**
     * Walks the cached groups in the set's iteration order and returns the first non-blank group
     * tag. With several tagged groups, the winner depends on that order.
     */
    private String getLuckPermsGroupTag(Player player) {
        if (player == null) {
            return "";
        }
        for (String group : getCachedPlayerGroups(player)) {
            String tag = getGroupTag(group);
            if (!isBlank(tag)) {
                return tag;
            }
        }
        return "";
    }

    /**
     * Example: 20 is stored under tag-options.<id>.slot; 45 returns false and writes nothing.
     */
    public boolean setTagSlot(String tagId, int slot) {
        if (slot < FIRST_GUI_SLOT || slot > LAST_TAG_GUI_SLOT) {
            return false;
        }
        String cleanId = sanitizeId(tagId);
        dataConfig.set("tag-options." + cleanId + ".slot", slot);
        savePlayerTagsConfig();
        return true;
    }

    /**
     * Results, including denials, are cached per uuid:world:id.
     */
    public boolean canUseTag(Player player, String tagId) {
        if (player == null) {
            return false;
        }
        String cleanId = sanitizeId(tagId);
        String cacheKey = getTagPermissionCacheKey(player, cleanId);
        Boolean cached = tagPermissionCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached;
        }

        boolean allowed = computeCanUseTag(player, cleanId);
        tagPermissionCache.put(cacheKey, allowed);
        return allowed;
    }

    /**
     * Checks in order: the tagcustom.* wildcard, the tag's permission node, its legacy node,
     * membership in any group listed in the definition file, and finally the stored rule.
     */
    private boolean computeCanUseTag(Player player, String cleanId) {
        if (player.hasPermission("tagcustom.*")) {
            return true;
        }
        if (player.hasPermission(TagIds.permissionNode(cleanId))) {
            return true;
        }
        if (player.hasPermission(TagIds.legacyPermissionNode(cleanId))) {
            return true;
        }

        TagDefinition definition = guiTagDefinitions.get(cleanId);
        if (definition != null && playerHasAnyGroup(player, definition.groups())) {
            return true;
        }

        String rule = getTagPermissionRule(cleanId).trim();
        // A blank rule, "none" in any case, or "*" lets everyone use the tag.
        if (isBlank(rule) || rule.equalsIgnoreCase("none") || rule.equals("*")) {
            return true;
        }

        // The prefix test uses a lowercased copy so "Permission:" also matches, but the node is
        // cut from the original rule. Example: "perm: tags.gold " checks "tags.gold". A rule
        // without a prefix is used whole as the node.
        String normalizedRule = rule.toLowerCase(Locale.ROOT);
        if (normalizedRule.startsWith("permission:")) {
            return player.hasPermission(rule.substring("permission:".length()).trim());
        }
        if (normalizedRule.startsWith("perm:")) {
            return player.hasPermission(rule.substring("perm:".length()).trim());
        }
        return player.hasPermission(rule);
    }

    /**
     * Null entries are skipped, and the method returns true on the first permission granted.
     */
    public boolean hasAnyPermission(Player player, String... permissions) {
        if (player == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (permission != null && player.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Group names are compared ignoring case, and null entries in the definition's list are
     * skipped.
     */
    private boolean playerHasAnyGroup(Player player, List<String> groups) {
        if (player == null || groups == null || groups.isEmpty()) {
            return false;
        }
        Set<String> playerGroups = getCachedPlayerGroups(player);
        for (String group : groups) {
            if (group == null) {
                continue;
            }
            for (String playerGroup : playerGroups) {
                if (group.equalsIgnoreCase(playerGroup)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<String> getCachedPlayerGroups(Player player) {
        if (player == null) {
            return Collections.emptySet();
        }
        String cacheKey = getPlayerTagCacheKey(player);
        Set<String> cached = playerGroupsCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached;
        }

        // Groups come from the LuckPerms service and are wrapped unmodifiable before being cached
        // under uuid:world.
        Set<String> groups = Collections.unmodifiableSet(luckPermsService.getPlayerGroups(player));
        playerGroupsCache.put(cacheKey, groups);
        return groups;
    }

    /**
     * A definition file's own world list takes precedence. Only tags without a definition use
     * WorldTagRules, which receives the id as passed in.
     */
    public boolean isTagEnabledInWorld(Player player, String tagId) {
        String cleanId = sanitizeId(tagId);
        TagDefinition definition = guiTagDefinitions.get(cleanId);
        if (definition != null) {
            return definition.isAllowedInWorld(getPlayerWorldName(player));
        }
        // Tags without a definition file fall back to the global world rules.
        return worldTagRules.isAllowed(getPlayerWorldName(player), tagId);
    }

    /**
     * No personal config, or an empty mundos-permitidos list, means all worlds.
     */
    public boolean isPersonalTagEnabledInWorld(Player player) {
        List<String> worlds = personalTagConfig == null
                ? Collections.singletonList("all")
                : personalTagConfig.getStringList("mundos-permitidos");
        return TagDefinition.isWorldAllowed(worlds.isEmpty()
                ? Collections.singletonList("all")
                : worlds, getPlayerWorldName(player));
    }

    public boolean containsForbiddenWords(String tag) {
        return tagService.containsForbiddenWords(tag, forbiddenWords);
    }

    public boolean isValidTag(String tag) {
        return tagService.isValidTag(tag);
    }

    public boolean isValidLength(String tag) {
        return tagService.isValidLength(tag, maxTagLength);
    }

    public int getCooldownDays() {
        return cooldownDays;
    }

    /**
     * Resolves the number of days. Any bypass permission gives 0. Otherwise the smallest
     * tagcustom.tag.cooldown.<n> the player holds is used; failing that, cooldown.dias, then
     * cooldown.days in the personal config, then the settings value. Negative results are clamped
     * to 0.
     */
    public int getPersonalTagCooldownDays(Player player) {
        if (player == null) {
            return cooldownDays;
        }
        if (hasAnyPermission(player,
                "tagcustom.tag.bypass",
                "tagcustom.bypass",
                "tagcustom.bypass.cooldown")) {
            return 0;
        }
        Integer permissionCooldown = readCooldownPermission(player);
        if (permissionCooldown != null) {
            return Math.max(0, permissionCooldown);
        }
        int folderCooldown = personalTagConfig == null
                ? cooldownDays
                : personalTagConfig.getInt("cooldown.dias", personalTagConfig.getInt("cooldown.days", cooldownDays));
        return Math.max(0, folderCooldown);
    }

    /**
     * Uses only the settings cooldown and ignores per-player permissions; the Player overload
     * applies those.
     */
    public Duration getCooldownRemaining(UUID uuid) {
        if (uuid == null || getCooldownDays() <= 0) {
            return Duration.ZERO;
        }

        String lastChangeRaw = dataConfig.getString("cooldowns." + uuid);
        if (isBlank(lastChangeRaw)) {
            return Duration.ZERO;
        }

        try {
            // Example: with 14 days and a last change 10 days 6 hours ago, 3 days 18 hours remain;
            // at 14 days or later the result is zero. Unparseable values log a warning and count
            // as no cooldown.
            LocalDateTime lastChange = LocalDateTime.parse(lastChangeRaw);
            Duration cooldown = Duration.ofDays(getCooldownDays());
            Duration elapsed = Duration.between(lastChange, LocalDateTime.now());
            Duration remaining = cooldown.minus(elapsed);
            return remaining.isNegative() || remaining.isZero() ? Duration.ZERO : remaining;
        } catch (DateTimeParseException ex) {
            getLogger().warning("Invalid cooldown value for " + uuid + ": " + lastChangeRaw);
            return Duration.ZERO;
        }
    }

    /**
     * Same calculation as the UUID overload, but with getPersonalTagCooldownDays, so a bypass or a
     * 0-day permission ends the wait at once.
     */
    public Duration getCooldownRemaining(Player player) {
        if (player == null) {
            return Duration.ZERO;
        }
        int days = getPersonalTagCooldownDays(player);
        if (days <= 0) {
            return Duration.ZERO;
        }
        String lastChangeRaw = dataConfig.getString("cooldowns." + player.getUniqueId());
        if (isBlank(lastChangeRaw)) {
            return Duration.ZERO;
        }
        try {
            LocalDateTime lastChange = LocalDateTime.parse(lastChangeRaw);
            Duration cooldown = Duration.ofDays(days);
            Duration elapsed = Duration.between(lastChange, LocalDateTime.now());
            Duration remaining = cooldown.minus(elapsed);
            return remaining.isNegative() || remaining.isZero() ? Duration.ZERO : remaining;
        } catch (DateTimeParseException ex) {
            getLogger().warning("Invalid cooldown value for " + player.getUniqueId() + ": " + lastChangeRaw);
            return Duration.ZERO;
        }
    }

    /**
     * Menu tags use their definition's days but read the same cooldowns.<uuid> timestamp as
     * personal tags.
     */
    public Duration getMenuTagCooldownRemaining(Player player, String tagId) {
        if (player == null) {
            return Duration.ZERO;
        }
        int days = getMenuTagCooldownDays(tagId);
        if (days <= 0) {
            return Duration.ZERO;
        }
        return getCooldownRemaining(player.getUniqueId(), days);
    }

    public int getMenuTagCooldownDays(String tagId) {
        TagDefinition definition = guiTagDefinitions.get(sanitizeId(tagId));
        // Tags without a definition have no menu cooldown, and negative values become 0.
        return definition == null ? 0 : Math.max(0, definition.cooldownDays());
    }

    private Duration getCooldownRemaining(UUID uuid, int days) {
        if (uuid == null || days <= 0) {
            return Duration.ZERO;
        }
        String lastChangeRaw = dataConfig.getString("cooldowns." + uuid);
        if (isBlank(lastChangeRaw)) {
            return Duration.ZERO;
        }
        try {
            LocalDateTime lastChange = LocalDateTime.parse(lastChangeRaw);
            Duration cooldown = Duration.ofDays(days);
            Duration elapsed = Duration.between(lastChange, LocalDateTime.now());
            Duration remaining = cooldown.minus(elapsed);
            return remaining.isNegative() || remaining.isZero() ? Duration.ZERO : remaining;
        } catch (DateTimeParseException ex) {
            getLogger().warning("Invalid cooldown value for " + uuid + ": " + lastChangeRaw);
            return Duration.ZERO;
        }
    }

    /**
     * Counts only permissions set to true whose lowercased node has a numeric suffix after
     * tagcustom.tag.cooldown., and the smallest value wins. Example: .7 and .3 give 3, .x is
     * skipped, and no match gives null.
     */
    private Integer readCooldownPermission(Player player) {
        Integer selected = null;
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            if (!permission.getValue()) {
                continue;
            }
            String node = permission.getPermission().toLowerCase(Locale.ROOT);
            String prefix = "tagcustom.tag.cooldown.";
            if (!node.startsWith(prefix)) {
                continue;
            }
            try {
                int days = Integer.parseInt(node.substring(prefix.length()));
                selected = selected == null ? days : Math.min(selected, days);
            } catch (NumberFormatException ignored) {
                // Skip nodes whose suffix is not a number.
            }
        }
        return selected;
    }

    public void setCooldown(UUID uuid, LocalDateTime dateTime) {
        if (uuid == null || dateTime == null) {
            return;
        }
        // Stored in the same ISO form that changePlayerTag writes.
        dataConfig.set("cooldowns." + uuid, dateTime.toString());
        savePlayerTagsConfig();
    }

    public String formatCooldownMessage(Duration remaining) {
        return formatCooldownMessage(null, remaining);
    }

    /**
     * Splits the time into whole days and the leftover whole hours, dropping minutes. Example: 2
     * days 5 hours 40 minutes shows 2 and 5. The overload without a player uses the default
     * language.
     */
    public String formatCooldownMessage(Player player, Duration remaining) {
        long days = Math.max(0, remaining.toDays());
        long hours = Math.max(0, remaining.minusDays(days).toHours());
        return getMessage(player, "cooldown-active",
                "&cYou must wait %days%d %hours%h before changing your tag again.")
                .replace("%days%", String.valueOf(days))
                .replace("%hours%", String.valueOf(hours));
    }

    public String normalizeTag(String rawTag) {
        return tagService.normalizeTag(rawTag);
    }

    /**
     * Does nothing when the file exists, so edited files are kept. New files start with enabled
     * false, which turns off only the broadcast; executeTagActions still sends the private message
     * and plays the sound.
     */
    public void createMessageTagFile(String tagId, String tagOriginal) {
        String cleanId = sanitizeId(tagId);
        if (messageTagsFolder == null || isBlank(cleanId)) {
            return;
        }

        File file = new File(messageTagsFolder, cleanId + ".yml");
        if (file.exists()) {
            return;
        }

        try {
            if (file.createNewFile()) {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
                yml.set("enabled", false);
                yml.set("tag", tagOriginal);
                yml.set("message",
                        "<gradient:#3cff89:#38bdf8><player></gradient> <#9ca3af>now uses</#9ca3af> <#ffffff><tag>");
                yml.set("private-message", "<#3cff89>Tag applied:</#3cff89> <#ffffff><tag>");
                yml.set("sound-on-set", "ENTITY_PLAYER_LEVELUP");
                yml.save(file);
                getLogger().info("Created message tag file for '" + cleanId + "'.");
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not create message tag file for '" + cleanId + "'.", e);
        }
    }

    /**
     * A missing file is created with the id as its tag text, then loaded once and kept in
     * messageTagConfigs until a reload or delete clears it.
     */
    public FileConfiguration getMessageTagConfig(String tagId) {
        String cleanId = sanitizeId(tagId);
        if (messageTagsFolder == null || isBlank(cleanId)) {
            getLogger().warning("The 'messagetags' folder is missing or the tag ID is invalid.");
            return null;
        }

        File file = new File(messageTagsFolder, cleanId + ".yml");
        if (!file.exists()) {
            createMessageTagFile(cleanId, cleanId);
        }
        return messageTagConfigs.computeIfAbsent(cleanId, ignored -> YamlConfiguration.loadConfiguration(file));
    }

    /**
     * The cache is replaced only after a successful save, so a failed write leaves the earlier
     * cached config in place.
     */
    public void saveMessageTagConfig(String tagId, FileConfiguration config) {
        String cleanId = sanitizeId(tagId);
        if (config == null || messageTagsFolder == null || isBlank(cleanId)) {
            return;
        }

        File file = new File(messageTagsFolder, cleanId + ".yml");
        try {
            config.save(file);
            messageTagConfigs.put(cleanId, config);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save message tag file for '" + cleanId + "'.", e);
        }
    }

    /**
     * Static, so it works without the plugin instance; it builds a new formatter on each call.
     */
    public static String stripColor(String input) {
        return new TextFormatter().stripColor(input);
    }

    public String generateTagId(String tag) {
        return tagService.generateTagId(tag);
    }

    public void applyPlayerListName(Player player) {
        if (player == null) {
            return;
        }
        // Recomputes the visible tag with world rules applied.
        applyPlayerListName(player, getVisiblePlayerTag(player));
    }

    /**
     * With the feature off, the list name is reset to the plain name. Player placeholders are
     * replaced before tag placeholders, so tag text that contains a player placeholder is not
     * expanded.
     */
    public void applyPlayerListName(Player player, String tag) {
        if (player == null) {
            return;
        }

        if (!applyTagToPlayerList) {
            player.setPlayerListName(player.getName());
            return;
        }

        String normalizedTag = tag == null ? "" : tag;
        String format = playerListFormat
                .replace("%player%", player.getName())
                .replace(LEGACY_PLAYER_PLACEHOLDER, player.getName())
                .replace("%tag%", normalizedTag)
                .replace("<tag>", normalizedTag);

        player.setPlayerListName(color(format));
    }

    /**
     * Returns a format pattern where %1$s is the player name and %2$s the message. The tag is
     * colored and then has % doubled so its text is never read as a format specifier. A format
     * without a message placeholder gets " %2$s" appended so the message still shows. Example:
     * with the default format and a colored tag of [Pro], the pattern becomes "[Pro]%1$s: %2$s".
     */
    public String formatChatMessage(Player player) {
        if (player == null || !applyTagToChat) {
            return "%1$s: %2$s";
        }

        String normalizedTag = normalizeTag(getVisiblePlayerTag(player));
        String formattedTag = escapeChatFormat(color(normalizedTag));

        String format = chatFormat
                .replace("%player%", "%1$s")
                .replace(LEGACY_PLAYER_PLACEHOLDER, "%1$s")
                .replace("%message%", "%2$s")
                .replace("<message>", "%2$s")
                .replace("%tag%", formattedTag)
                .replace("<tag>", formattedTag);

        return color(format.contains("%2$s") ? format : format + " %2$s");
    }

    /**
     * The broadcast goes out only when the file's enabled flag is true. The private message and
     * sound are sent whenever they are non-blank. Placeholders use the player name and the tag as
     * passed.
     */
    public void executeTagActions(Player player, String tag) {
        if (player == null || isBlank(tag)) {
            return;
        }

        String tagId = generateTagId(tag);
        FileConfiguration tagConfig = getMessageTagConfig(tagId);
        if (tagConfig == null) {
            return;
        }

        if (tagConfig.getBoolean("enabled", false)) {
            String globalMessage = tagConfig.getString("message", "");
            if (!isBlank(globalMessage)) {
                Bukkit.broadcastMessage(color(applyTagPlaceholders(globalMessage, player, tag)));
            }
        }

        String privateMessage = tagConfig.getString("private-message", "");
        if (!isBlank(privateMessage)) {
            player.sendMessage(color(applyTagPlaceholders(privateMessage, player, tag)));
        }

        String soundName = tagConfig.getString("sound-on-set", "");
        if (!isBlank(soundName)) {
            playSound(player, soundName);
        }
    }

    public TagSelectionGui getTagSelectionGui() {
        return tagSelectionGui;
    }

    private Sound resolveSound(String soundName) {
        return soundResolver.resolve(soundName);
    }

    private void setupLuckPerms() {
        luckPermsService.setup();
        // When a LuckPerms user updates, that player's cached groups, permissions and tags are
        // dropped, the menu's cached list is rebuilt on its next open, and the tag is re-applied.
        luckPermsService.subscribeToUserUpdates(player -> {
            invalidatePlayerTagCaches(player.getUniqueId());
            tagCacheVersion++;
            applyTag(player);
        });
    }

    /**
     * Registers two expansions, one with the compact flag set. The unregister hook replaces the
     * no-op once both are built. NoClassDefFoundError is caught on its own because it is an Error,
     * which the RuntimeException catch would not handle.
     */
    private void setupPlaceholderApi() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            getLogger().info("PlaceholderAPI not found. TagCustom placeholders are disabled.");
            return;
        }
        try {
            TagCustomPlaceholderExpansion mainExpansion = new TagCustomPlaceholderExpansion(this, "tagcustom", false);
            TagCustomPlaceholderExpansion compactPrefixExpansion = new TagCustomPlaceholderExpansion(this, "tagcustomprefix", true);
            boolean mainRegistered = mainExpansion.register();
            boolean compactRegistered = compactPrefixExpansion.register();
            if (mainRegistered || compactRegistered) {
                getLogger().info("PlaceholderAPI placeholders registered: %tagcustom_prefix% and %tagcustomprefix%.");
            }
            placeholderApiUnregister = () -> {
                mainExpansion.unregister();
                compactPrefixExpansion.unregister();
            };
        } catch (NoClassDefFoundError ex) {
            getLogger().warning("PlaceholderAPI was detected but its API classes were not available.");
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Could not register PlaceholderAPI placeholders.", ex);
        }
    }

    /**
     * The prefix is written only when luckperms.sync-player-prefix is on. Callers pass the visible
     * tag, which may be empty.
     */
    public void setLuckPermsPrefix(Player player, String tag) {
        if (!syncLuckPermsPlayerPrefix) {
            return;
        }
        luckPermsService.setPrefix(player, tag);
    }

    /**
     * Unknown names log a warning. A RuntimeException from playSound is logged instead of thrown.
     * Volume and pitch are both 1.
     */
    public void playSound(Player player, String soundName) {
        if (player == null || isBlank(soundName)) {
            return;
        }

        Sound sound = resolveSound(soundName);
        if (sound == null) {
            getLogger().warning("Invalid TagCustom sound: " + soundName);
            return;
        }

        try {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (RuntimeException ex) {
            getLogger().warning("Could not play sound " + soundName + " on this server version.");
        }
    }

    /**
     * Looks up the BungeeCord chat classes by name at run time, so this class loads even where
     * they are absent. Any missing class or method, or a bad argument, falls back to a normal chat
     * message with the same colored text.
     */
    public void sendActionBar(Player player, String message) {
        if (player == null || isBlank(message)) {
            return;
        }

        String formatted = color(message);
        try {
            Class<?> chatMessageType = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Object actionBar = Enum.valueOf(chatMessageType.asSubclass(Enum.class), "ACTION_BAR");
            Class<?> textComponent = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Object component = textComponent.getConstructor(String.class).newInstance(formatted);
            Object spigot = player.getClass().getMethod("spigot").invoke(player);
            // sendMessage takes a BaseComponent array, so build one reflectively.
            Class<?> baseComponent = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Object components = Array.newInstance(baseComponent, 1);
            Array.set(components, 0, component);
            spigot.getClass()
                    .getMethod("sendMessage", chatMessageType, components.getClass())
                    .invoke(spigot, actionBar, components);
        } catch (ReflectiveOperationException | IllegalArgumentException ex) {
            player.sendMessage(formatted);
        }
    }

    public void runForPlayer(Player player, Runnable task) {
        taskRunner.runForPlayer(player, task);
    }

    public void runSync(Runnable task) {
        taskRunner.runSync(task);
    }

    /**
     * A failed mkdirs is only logged, and startup continues.
     */
    private void ensureMessageTagsFolder() {
        messageTagsFolder = new File(getDataFolder(), "messagetags");
        if (!messageTagsFolder.exists() && !messageTagsFolder.mkdirs()) {
            getLogger().log(Level.WARNING, "Could not create the 'messagetags' folder. Check file permissions.");
        }
    }

    /**
     * Also loads personalTagConfig, writing a default file first when it is absent.
     * loadTagFolderDefinitions calls this too, so each data reload rereads the personal config.
     */
    private void ensureTagFolders() {
        personalTagFolder = new File(getDataFolder(), "tag");
        guiTagsFolder = new File(getDataFolder(), "tags");
        if (!personalTagFolder.exists() && !personalTagFolder.mkdirs()) {
            getLogger().log(Level.WARNING, "Could not create the 'tag' folder. Check file permissions.");
        }
        if (!guiTagsFolder.exists() && !guiTagsFolder.mkdirs()) {
            getLogger().log(Level.WARNING, "Could not create the 'tags' folder. Check file permissions.");
        }
        File personalConfigFile = new File(personalTagFolder, "config.yml");
        if (!personalConfigFile.exists()) {
            createDefaultPersonalTagConfig(personalConfigFile);
        }
        personalTagConfig = YamlConfiguration.loadConfiguration(personalConfigFile);
    }

    /**
     * Writes the default world list, an empty unlocked head, a texture locked head and the current
     * cooldownDays. On first enable this runs before settings are read, so the field default 14 is
     * written.
     */
    private void createDefaultPersonalTagConfig(File file) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("mundos-permitidos", Collections.singletonList("all"));
        // An empty unlocked head means none is set.
        config.set("cabezas.desbloqueada", "");
        config.set("cabezas.bloqueada", "texture-413e96df6ed4b70a5a70fc29dcde9314dbe976696474f120e0b30ea5d7b96b3a");
        config.set("cooldown.dias", Math.max(0, cooldownDays));
        try {
            config.save(file);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not create default /tag config.", ex);
        }
    }

    /**
     * Blank predefined entries are dropped and the rest are normalized. Forbidden words are
     * lowercased with Locale.ROOT so the server locale cannot change them. maxTagLength is kept at
     * 1 or more.
     */
    private void reloadSettingsCache() {
        List<String> loadedPredefinedTags = new ArrayList<>();
        for (String tag : settingsConfig.getStringList("predefined-tags")) {
            if (!isBlank(tag)) {
                loadedPredefinedTags.add(normalizeTag(tag));
            }
        }
        predefinedTags = Collections.unmodifiableList(loadedPredefinedTags);

        List<String> loadedForbiddenWords = new ArrayList<>();
        for (String word : settingsConfig.getStringList("forbidden-words")) {
            if (word != null) {
                loadedForbiddenWords.add(word.toLowerCase(Locale.ROOT));
            }
        }
        forbiddenWords = Collections.unmodifiableList(loadedForbiddenWords);

        maxTagLength = Math.max(1, settingsConfig.getInt("max-tag-length", 10));
        cooldownDays = readCooldownDays();
        applyTagToPlayerList = settingsConfig.getBoolean("player-list.enabled", true);
        playerListFormat = settingsConfig.getString("player-list.format", "%tag%%player%");
        applyTagToChat = settingsConfig.getBoolean("chat.enabled", true);
        chatFormat = settingsConfig.getString("chat.format", "%tag%%player%: %message%");
        syncLuckPermsPlayerPrefix = settingsConfig.getBoolean("luckperms.sync-player-prefix", false);
        defaultLanguage = MessageService.normalizeLanguage(settingsConfig.getString("language.default", "english"));
        lockedTagSkull = TagSkull.fromConfig(settingsConfig, "gui.locked-skull");
        worldTagRules = WorldTagRules.fromConfig(settingsConfig);
    }

    /**
     * cooldown-days wins when present. Otherwise cooldown-time is read as milliseconds and rounded
     * up to whole days, with a minimum of 1 unless it is 0 or negative. Example: 129600000 ms (1.5
     * days) gives 2, 1 ms gives 1, and no key gives 14.
     */
    private int readCooldownDays() {
        if (settingsConfig.contains("cooldown-days")) {
            return Math.max(0, settingsConfig.getInt("cooldown-days", 14));
        }

        long legacyMillis = settingsConfig.getLong("cooldown-time", Duration.ofDays(14).toMillis());
        if (legacyMillis <= 0) {
            return 0;
        }
        return Math.max(1, (int) Math.ceil((double) legacyMillis / Duration.ofDays(1).toMillis()));
    }

    /**
     * Ids are sanitized and tags normalized, and blank tags are dropped. With no data or no
     * section, the map becomes empty.
     */
    private void reloadGlobalCustomTags() {
        Map<String, String> map = new LinkedHashMap<>();
        if (dataConfig != null && dataConfig.isConfigurationSection("global-custom-tags")) {
            ConfigurationSection section = dataConfig.getConfigurationSection("global-custom-tags");
            if (section != null) {
                for (String id : section.getKeys(false)) {
                    String tag = section.getString(id);
                    if (!isBlank(tag)) {
                        map.put(sanitizeId(id), normalizeTag(tag));
                    }
                }
            }
        }
        globalCustomTags = Collections.unmodifiableMap(map);
    }

    /**
     * Loads every .yml file in the tags folder, matching the extension in any case. The id is the
     * file name minus its four-character extension, sanitized, and definitions with a blank id or
     * tag are skipped. Entries are stored under the definition's own id. Then each global tag
     * without a file gets one written, so afterwards every global tag has a definition.
     */
    private void loadTagFolderDefinitions() {
        ensureTagFolders();
        Map<String, TagDefinition> loaded = new LinkedHashMap<>();
        File[] files = guiTagsFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                String id = sanitizeId(fileName.substring(0, fileName.length() - 4));
                if (isBlank(id)) {
                    continue;
                }
                TagDefinition definition = TagDefinition.load(file, id);
                if (!isBlank(definition.id()) && !isBlank(definition.tag())) {
                    loaded.put(definition.id(), definition);
                }
            }
        }

        for (Map.Entry<String, String> entry : globalCustomTags.entrySet()) {
            String id = sanitizeId(entry.getKey());
            if (isBlank(id) || loaded.containsKey(id)) {
                continue;
            }
            TagDefinition definition = TagDefinition.create(id, entry.getValue());
            definition.save(guiTagsFolder, getLogger());
            loaded.put(id, definition);
        }

        guiTagDefinitions = Collections.unmodifiableMap(loaded);
    }

    private void registerCommands() {
        MainCommand mainCommand = new MainCommand(this);
        // getCommand returns null for a command not declared in plugin.yml, and requireNonNull
        // makes enabling fail there.
        PluginCommand tagCommand = Objects.requireNonNull(getCommand("tag"));
        tagCommand.setExecutor(mainCommand);
        tagCommand.setTabCompleter(mainCommand);

        TagsCommand tagsCommand = new TagsCommand(this);
        PluginCommand pluginCommand = Objects.requireNonNull(getCommand("tags"));
        pluginCommand.setExecutor(tagsCommand);
        pluginCommand.setTabCompleter(tagsCommand);

        hideNamespacedCommandAliases();
    }

    /**
     * Reads the server's command map by reflection and removes the plugin-prefixed entries. Where
     * those fields differ, the failure is logged only at fine level.
     */
    @SuppressWarnings("unchecked")
    private void hideNamespacedCommandAliases() {
        try {
            Field commandMapField = Bukkit.getPluginManager().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            Object commandMap = commandMapField.get(Bukkit.getPluginManager());

            Field knownCommandsField = commandMap.getClass().getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
            Map<String, Object> knownCommands = (Map<String, Object>) knownCommandsField.get(commandMap);

            knownCommands.remove("tagcustom:tag");
            knownCommands.remove("tagcustom:tags");
            getLogger().info("Command namespace cleanup complete. Public commands: /tag and /tags.");
        } catch (ReflectiveOperationException | RuntimeException ex) {
            getLogger().fine("Could not hide namespaced command aliases on this server version.");
        }
    }

    /**
     * Each tag is normalized before its id is derived, so ids match those generated for stored
     * tags. Blank ids are skipped, and the first tag seen for each id is kept.
     */
    private void addTags(Map<String, String> tagsById, Iterable<String> tags) {
        for (String tag : tags) {
            String normalized = normalizeTag(tag);
            String id = generateTagId(normalized);
            if (!isBlank(id)) {
                tagsById.putIfAbsent(id, normalized);
            }
        }
    }

    /**
     * Clears every derived cache, including the custom head cache and the known ids, then bumps
     * the version. Used after changes that can affect any player.
     */
    private void invalidateTagCaches() {
        availableTagsCache.invalidateAll();
        visibleTagCache.invalidateAll();
        coloredVisibleTagCache.invalidateAll();
        playerGroupsCache.invalidateAll();
        tagPermissionCache.invalidateAll();
        CustomHeads.clearCache();
        knownTagIdsCache = null;
        tagCacheVersion++;
    }

    /**
     * Removes keys starting with "uuid:", which covers all five caches since their keys begin with
     * the uuid:world form. Known ids and the version counter are left alone.
     */
    private void invalidatePlayerTagCaches(UUID uuid) {
        if (uuid == null) {
            return;
        }
        String prefix = uuid + ":";
        availableTagsCache.invalidateIf(key -> key.startsWith(prefix));
        visibleTagCache.invalidateIf(key -> key.startsWith(prefix));
        coloredVisibleTagCache.invalidateIf(key -> key.startsWith(prefix));
        playerGroupsCache.invalidateIf(key -> key.startsWith(prefix));
        tagPermissionCache.invalidateIf(key -> key.startsWith(prefix));
    }

    /**
     * Clears this player's cached state and re-applies the tag. Because cache keys include the
     * world name, entries for the current world are built fresh.
     */
    public void refreshWorldTagState(Player player) {
        if (player == null) {
            return;
        }
        invalidatePlayerTagCaches(player.getUniqueId());
        applyTag(player);
    }

    private String applyTagPlaceholders(String message, Player player, String tag) {
        return messageService.placeholders(message, player.getName(), tag);
    }

    private String escapeChatFormat(String value) {
        // Doubles % so the value stays literal inside a format string.
        return value == null ? "" : value.replace("%", "%%");
    }

    private String sanitizeId(String input) {
        // Null gives "".
        if (input == null) {
            return "";
        }
        return SANITIZE_ID_PATTERN.matcher(input.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    private String getPlayerWorldName(Player player) {
        // A player with no world gets an empty name, which still forms a valid cache key.
        return player != null && player.getWorld() != null ? player.getWorld().getName() : "";
    }

    private String getPlayerTagCacheKey(Player player) {
        return player.getUniqueId() + ":" + getPlayerWorldName(player);
    }

    private String getTagPermissionCacheKey(Player player, String tagId) {
        return getPlayerTagCacheKey(player) + ":" + tagId;
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String input) {
        return input == null || input.trim().isEmpty();
    }
}
