/*
 * Keeps settings, profiles, subscriptions, test delays and asset URLs in separate MMKV stores
 * opened in multi-process mode, with objects and guid lists serialised as JSON. Profiles and
 * subscriptions are stored under a guid, and the main store holds ordered id lists beside them.
 * The encode and remove methods keep those lists in step with the records. Backups go through
 * exportAll and importAll, which walk the fixed store map.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.AssetItem
import com.belvetec.ang.dto.entities.AssetUrlItem
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * The app's stores, one MMKV instance each. Every value is kept as a string (numbers and
 * booleans in their text form), so a setting written as text by one screen reads back as a
 * number or flag in another, and a backup is a plain map of strings per store.
 */
object MmkvManager {
    /**
     * Store ids. exportAll and importAll use them as the top-level keys of a backup, so a renamed
     * id makes importAll reject backups that use the old name.
     */
    private const val ID_MAIN = "MAIN"
    private const val ID_SETTING = "SETTING"
    private const val ID_PROFILE_FULL_CONFIG = "PROFILE_FULL_CONFIG"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    private const val ID_SUB = "SUB"
    private const val ID_ASSET = "ASSET"

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    // The all-servers order under this key; each group's order under the key plus its id.
    private const val KEY_SERVER_LIST = "ANG_CONFIGS"
    /**
     * JSON list of subscription ids in creation order; decodeSubscriptions follows it.
     */
    private const val KEY_SUB_IDS = "SUB_IDS"
    /**
     * Held in the settings store as a JSON array of RulesetItem.
     */
    private const val KEY_ROUTING_RULESETS = "pref_routing_ruleset"

    // Fetched on each use: MMKV keeps its instances itself, and the stand-in then follows the
    // context it was last initialized with.
    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private val settingsStorage get() = MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)
    private val profileStorage get() = MMKV.mmkvWithID(ID_PROFILE_FULL_CONFIG, MMKV.MULTI_PROCESS_MODE)
    private val serverAffStorage get() = MMKV.mmkvWithID(ID_SERVER_AFF, MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID(ID_SUB, MMKV.MULTI_PROCESS_MODE)
    private val assetStorage get() = MMKV.mmkvWithID(ID_ASSET, MMKV.MULTI_PROCESS_MODE)

    /**
     * Built anew on every read from the accessors above. Being a linked map, it fixes the store
     * order in an export.
     */
    private val stores
        get() = linkedMapOf(
            ID_MAIN to mainStorage,
            ID_SETTING to settingsStorage,
            ID_PROFILE_FULL_CONFIG to profileStorage,
            ID_SERVER_AFF to serverAffStorage,
            ID_SUB to subStorage,
            ID_ASSET to assetStorage,
        )

    /**
     * Gson needs these full generic types to read lists back with their element type.
     */
    private val stringListType = object : TypeToken<MutableList<String>>() {}.type
    private val rulesetListType = object : TypeToken<MutableList<RulesetItem>>() {}.type

    /**
     * A null value deletes the key instead of storing anything, so every reader sees a missing
     * value and falls back to its default. The true result does not say whether a key existed.
     */
    private fun MMKV.put(key: String, value: String?): Boolean {
        if (value == null) {
            removeValueForKey(key)
            return true
        }
        return encode(key, value)
    }

    private fun MMKV.string(key: String): String? = decodeString(key, null)

    /**
     * Absent or unreadable JSON yields a fresh empty list, so a caller can always add to the
     * result and write it back.
     */
    private fun decodeList(storage: MMKV, key: String): MutableList<String> =
        storage.string(key)?.let { json ->
            runCatching { JsonUtil.fromJson<MutableList<String>?>(json, stringListType) }.getOrNull()
        } ?: mutableListOf()

    /**
     * An empty list deletes the key rather than storing "[]", which matches decodeList's empty
     * result for a missing key.
     */
    private fun encodeList(storage: MMKV, key: String, list: List<String>) {
        storage.put(key, if (list.isEmpty()) null else JsonUtil.toJson(list))
    }

    //region settings

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settingsStorage.string(key) ?: defaultValue

    /**
     * Only the exact texts "true" and "false" count; "TRUE", "1" or "yes" give the default.
     */
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.string(key)?.toBooleanStrictOrNull() ?: defaultValue

    /**
     * Surrounding spaces are trimmed, so " 8080 " reads as 8080. Non-numbers and values outside
     * the Int range give the default.
     */
    fun decodeSettingsInt(key: String, defaultValue: Int = 0): Int =
        settingsStorage.string(key)?.trim()?.toIntOrNull() ?: defaultValue

    fun decodeSettingsLong(key: String, defaultValue: Long = 0L): Long =
        settingsStorage.string(key)?.trim()?.toLongOrNull() ?: defaultValue

    /** A null value removes the setting, so its readers fall back to their defaults. */
    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.put(key, value)

    /**
     * Written as "true" or "false", the exact forms decodeSettingsBool accepts.
     */
    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.put(key, value.toString())

    fun encodeSettings(key: String, value: Int): Boolean = settingsStorage.put(key, value.toString())

    fun encodeSettings(key: String, value: Long): Boolean = settingsStorage.put(key, value.toString())

    //endregion

    //region servers

    fun getSelectServer(): String? = mainStorage.string(KEY_SELECTED_SERVER)?.takeIf { it.isNotEmpty() }

    /**
     * The guid is stored as given, and an empty guid reads back as no selection.
     */
    fun setSelectServer(guid: String) {
        mainStorage.put(KEY_SELECTED_SERVER, guid)
    }

    /** Ordered guids of one group; "" is the all-servers list. */
    fun decodeServerList(subscriptionId: String = ""): MutableList<String> =
        decodeList(mainStorage, KEY_SERVER_LIST + subscriptionId)

    /**
     * The key is KEY_SERVER_LIST followed by the group id, so each group has its own key. An empty
     * list deletes that key.
     */
    fun encodeServerList(serverList: List<String>, subscriptionId: String = "") {
        encodeList(mainStorage, KEY_SERVER_LIST + subscriptionId, serverList)
    }

    fun decodeAllServerList(): MutableList<String> = decodeServerList("")

    /**
     * A blank guid gives null without touching the store.
     */
    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        return JsonUtil.fromJsonSafe(profileStorage.string(guid), ProfileItem::class.java)
    }

    /**
     * Stores [config] under [guid], or under a new guid when [guid] is "", and returns the guid.
     * A new profile is appended to the all-servers list and its group's list; a profile that
     * moved to another subscription moves between the group lists.
     */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A blank guid means a new profile, which gets a new key from Utils.getUuid and has no
        // previous record to compare.
        val key = guid.ifBlank { Utils.getUuid() }
        // Read before the write below, so a change of subscription can be detected against the
        // stored record.
        val previous = if (guid.isBlank()) null else decodeServerConfig(key)
        // The record is written first; the steps below only add the key to lists or move it
        // between them.
        profileStorage.put(key, JsonUtil.toJson(config))

        val all = decodeAllServerList()
        // The contains check keeps the list free of duplicates when an existing profile is saved
        // again.
        if (!all.contains(key)) {
            all.add(key)
            encodeServerList(all)
        }
        // When the subscription changes, the key leaves the old group list. A move to "" leaves
        // the profile only in the all-servers list, because the block below skips empty ids.
        if (previous != null && previous.subscriptionId != config.subscriptionId) {
            removeFromGroup(previous.subscriptionId, key)
        }
        // Profiles without a subscription appear only in the all-servers list.
        if (config.subscriptionId.isNotEmpty()) {
            val group = decodeServerList(config.subscriptionId)
            if (!group.contains(key)) {
                group.add(key)
                encodeServerList(group, config.subscriptionId)
            }
        }
        return key
    }

    private fun removeFromGroup(subscriptionId: String, guid: String) {
        // The "" group is the all-servers list, which callers maintain themselves, so it is never
        // changed here.
        if (subscriptionId.isEmpty()) return
        val group = decodeServerList(subscriptionId)
        // The list is rewritten only when the guid was in it, so an absent guid causes no write.
        if (group.remove(guid)) encodeServerList(group, subscriptionId)
    }

    /** Removes the profile, its place in the lists and its test result; a selection of it is cleared. */
    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // Read before anything is deleted, because only the stored record tells which group list
        // to leave.
        val config = decodeServerConfig(guid)
        // Cleared rather than left pointing at a deleted profile, so getSelectServer returns null
        // afterwards.
        if (getSelectServer() == guid) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        val all = decodeAllServerList()
        if (all.remove(guid)) encodeServerList(all)
        config?.let { removeFromGroup(it.subscriptionId, guid) }
        profileStorage.removeValueForKey(guid)
        // The test delay is kept under the same guid in the SERVER_AFF store, so it is dropped
        // with the profile.
        serverAffStorage.removeValueForKey(guid)
    }

    /** Removes every profile that belongs to subscription [subid]. */
    fun removeServerViaSubid(subid: String) {
        if (subid.isBlank()) return
        // Merges two sources: profiles whose record names the subscription, and guids still listed
        // in its group even when their record is gone or names another group.
        val guids = decodeAllServerList().filter { decodeServerConfig(it)?.subscriptionId == subid } +
            decodeServerList(subid)
        // distinct keeps a guid that appears in both sources from being removed twice.
        guids.distinct().forEach(::removeServer)
        // Deletes the group key, which removeServer leaves in place for guids whose record is
        // missing or names another group.
        encodeServerList(emptyList(), subid)
    }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        if (guid.isBlank()) return
        // Stored as text; -1 marks a failed test.
        serverAffStorage.put(guid, testResult.toString())
    }

    /** The last test delay in ms, -1 for a failed test, null when never tested. */
    fun decodeServerTestDelayMillis(guid: String): Long? =
        if (guid.isBlank()) null else serverAffStorage.string(guid)?.toLongOrNull()

    fun clearAllTestDelayResults(keys: List<String>?) {
        // A null list clears nothing, and only the given guids lose their results.
        keys?.forEach { serverAffStorage.removeValueForKey(it) }
    }

    //endregion

    //region subscriptions

    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        decodeList(mainStorage, KEY_SUB_IDS).mapNotNull { id -> decodeSubscription(id)?.let { id to it } }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? {
        if (subscriptionId.isBlank()) return null
        return JsonUtil.fromJsonSafe(subStorage.string(subscriptionId), SubscriptionItem::class.java)
    }

    /** Stores the subscription under [subscriptionId], or a new id when it is "", and returns the id. */
    fun encodeSubscription(subscriptionId: String, subItem: SubscriptionItem): String {
        // Works like encodeServerConfig: a blank id gets a new key, and the id list grows only on
        // the first save, which keeps creation order.
        val key = subscriptionId.ifBlank { Utils.getUuid() }
        subStorage.put(key, JsonUtil.toJson(subItem))
        val ids = decodeList(mainStorage, KEY_SUB_IDS)
        if (!ids.contains(key)) {
            ids.add(key)
            encodeList(mainStorage, KEY_SUB_IDS, ids)
        }
        return key
    }

    /** Removes the subscription together with its servers. */
    fun removeSubscription(subscriptionId: String) {
        if (subscriptionId.isBlank()) return
        // The record and its place in the id list go first, then every server of the group through
        // removeServerViaSubid.
        subStorage.removeValueForKey(subscriptionId)
        val ids = decodeList(mainStorage, KEY_SUB_IDS)
        if (ids.remove(subscriptionId)) encodeList(mainStorage, KEY_SUB_IDS, ids)
        removeServerViaSubid(subscriptionId)
    }

    //endregion

    //region assets

    /** Asset URLs in the order they were added. */
    fun decodeAssetUrls(): List<AssetItem> =
        assetStorage.allKeys().orEmpty().mapNotNull { guid -> decodeAsset(guid)?.let { AssetItem(guid, it) } }
            .sortedBy { it.assetUrl.addedTime }

    fun decodeAsset(assetid: String): AssetUrlItem? {
        if (assetid.isBlank()) return null
        return JsonUtil.fromJsonSafe(assetStorage.string(assetid), AssetUrlItem::class.java)
    }

    fun encodeAsset(assetid: String, assetItem: AssetUrlItem) {
        // A blank id gets a new key, which is not returned. decodeAssetUrls finds assets by
        // listing all keys of the store.
        val key = assetid.ifBlank { Utils.getUuid() }
        assetStorage.put(key, JsonUtil.toJson(assetItem))
    }

    fun removeAssetUrl(assetid: String) {
        assetStorage.removeValueForKey(assetid)
    }

    //endregion

    //region routing

    fun decodeRoutingRulesets(): MutableList<RulesetItem>? {
        // A missing or blank value means no rulesets are stored and is reported as null, not as an
        // empty list.
        val json = settingsStorage.string(KEY_ROUTING_RULESETS)
        if (json.isNullOrBlank()) return null
        // Malformed JSON is logged and also gives null, the same answer as an empty store.
        return runCatching { JsonUtil.fromJson<MutableList<RulesetItem>?>(json, rulesetListType) }
            .onFailure { LogUtil.e("mg.proxy.client", "Failed to read routing rulesets", it) }
            .getOrNull()
    }

    /** A null or empty list removes the stored rulesets. */
    fun encodeRoutingRulesets(rulesetList: MutableList<RulesetItem>?) {
        // takeIf turns an empty list into null, and put turns null into a deletion.
        settingsStorage.put(KEY_ROUTING_RULESETS, rulesetList?.takeIf { it.isNotEmpty() }?.let { JsonUtil.toJson(it) })
    }

    //endregion

    //region backup

    /** Every store as one JSON object: store id to a map of its keys and values. */
    fun exportAll(): String {
        // A linked map, so the export lists stores in the fixed order of stores.
        val out = linkedMapOf<String, Map<String, String>>()
        // Keys are sorted so that the same data always exports to the same text. Keys whose value
        // does not decode as a string are left out.
        stores.forEach { (id, storage) ->
            out[id] = storage.allKeys().orEmpty().sorted()
                .mapNotNull { key -> storage.string(key)?.let { key to it } }.toMap()
        }
        return JsonUtil.toJsonPretty(out)
    }

    /**
     * Replaces the stores named in [json] with its content. Returns false, changing nothing,
     * when the text is not such an export.
     */
    fun importAll(json: String): Boolean {
        // Anything other than a JSON object at the top level is rejected before any store is
        // touched.
        val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return false
        // One snapshot of the store map, used for every id lookup below.
        val known = stores
        // Everything is checked before anything is written. The returns inside this inline lambda
        // leave importAll itself, so an unknown store id or a value that is not an object of
        // strings returns false with no store changed.
        val parsed = root.entrySet().associate { (id, value) ->
            val storage = known[id] ?: return false
            val entries = runCatching { value.asJsonObject.entrySet().associate { it.key to it.value.asString } }
                .getOrNull() ?: return false
            storage to entries
        }
        // An empty object names no store and is refused.
        if (parsed.isEmpty()) return false
        parsed.forEach { (storage, entries) ->
            storage.clearAll()
            entries.forEach { (key, value) -> storage.put(key, value) }
        }
        return true
    }

    //endregion
}
