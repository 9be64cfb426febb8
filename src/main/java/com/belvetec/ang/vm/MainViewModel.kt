/*
 * Runs the main screen. User actions arrive through onAction and service events through
 * handleServiceEvent, and both end in MainUiState updates or in refreshes of the per-group server
 * flows. A refresh goes from refreshGroup to loadGroupServers, which reads a group's stored guids
 * and profiles into groupDataCache once, under cacheMutex. The list is then filtered by the search
 * query, turned into rows and published, and the selected group's filtered list is copied into
 * serversCache. Code that changes stored servers clears that cache before refreshing. Bulk tests
 * run in parallel and queue their results for timed flushes, while server moves show at once and
 * are saved by a per-group chain of jobs.
 */
package com.belvetec.ang.vm

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.extension.moveItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgQuality
import com.belvetec.ang.handler.ShareLinks
import com.belvetec.ang.service.ServiceManager
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainServiceEvent
import com.belvetec.ang.ui.mobile.main.MainTestRequests
import com.belvetec.ang.ui.mobile.main.MainUiState
import com.belvetec.ang.ui.mobile.main.component.PositiveValueFirst
import com.belvetec.ang.ui.mobile.main.component.ServerGroupUiState
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import com.belvetec.ang.ui.mobile.main.component.ThenByValue
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.QRCodeEncoder
import com.belvetec.ang.util.Utils
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * State and actions of the main screen, shared by the phone and the TV UI. Server lists are read
 * per group into groupDataCache and published as one ServerGroupUiState flow per group.
 */
class MainViewModel(application: Application) : BaseViewModel(application) {
    /**
     * The selected guid and the double-column flag are read from the store once at construction;
     * setupGroupTab and reloadServerList read them again later.
     */
    private val _uiState = MutableStateFlow(
        MainUiState(
            selectedGuid = MmkvManager.getSelectServer(),
            doubleColumnDisplay = MmkvManager.decodeSettingsBool(PREF_DOUBLE_COLUMN, false),
        )
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // The listed servers of the selected group (search applied).
    private val _serversCache = MutableStateFlow<List<ServersCache>>(emptyList())
    /**
     * currentServers, toggleService, testAllServers, locateSelectedServer and exportAllConfigs all
     * act on this filtered list, not on the full group.
     */
    val serversCache: StateFlow<List<ServersCache>> = _serversCache.asStateFlow()

    /**
     * Public so that the extension functions at the end of the file can switch to the same
     * dispatcher.
     */
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // Full (unsearched) server list of each loaded group, in stored order.
    val groupDataCache = mutableMapOf<String, List<ServersCache>>()
    /**
     * Taken by loadGroupServers, saveServerOrder and clearGroupDataCache; loadGroupServers holds
     * it across its storage read, so group loads run one after another.
     */
    val cacheMutex = Mutex()

    // The last order save of each group; a newer move waits for it (see persistServerOrder).
    val serverOrderPersistenceJobs = mutableMapOf<String, Job>()

    /**
     * Holds the current bulk request; its id is compared with queued results and finish calls so
     * that a replaced request cannot change the state.
     */
    var testRequests = MainTestRequests()
        private set

    /**
     * One flow per group id that was requested or refreshed; refreshGroups refreshes every key,
     * and this class never removes one.
     */
    private val groupStates = ConcurrentHashMap<String, MutableStateFlow<ServerGroupUiState>>()
    /**
     * Completed by the first setupGroupTab run; a later complete call has no effect on a
     * CompletableDeferred that is already completed.
     */
    private val initialPage = CompletableDeferred<Unit>()
    /**
     * A concurrent queue because test coroutines add to it from the IO dispatcher while flushes
     * poll it from viewModelScope.
     */
    private val pendingTestResults = ConcurrentLinkedQueue<PendingTestResult>()
    /**
     * Incremented before each bulk test, so the first request gets id 1.
     */
    private var nextTestId = 0L
    private var bulkTestJob: Job? = null

    /**
     * The request id lets flushPendingTestResults drop results of a replaced request.
     */
    private class PendingTestResult(val requestId: Long, val guid: String, val delayMs: Long)

    /**
     * Both collectors live as long as viewModelScope; the first tab setup runs without reload
     * because the cache is still empty.
     */
    init {
        viewModelScope.launch {
            ServiceManager.events.collect(MainServiceEventCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            // Keeps isRunning and the connection label in step with the service;
            // handleServiceEvent also sets them on Started, Stopped and StartFailed.
            ServiceManager.isRunning.collect { running ->
                _uiState.update {
                    it.copy(
                        isRunning = running,
                        displayText = getString(if (running) R.string.connection_connected else R.string.connection_not_connected),
                    )
                }
            }
        }
        /**
         * Loads the groups and the first lists, then completes initialPage.
         */
        setupGroupTab(false)
    }

    fun onAction(action: MainAction) {
        when (action) {
            MainAction.ToggleService -> toggleService()
            // Does nothing when the service is not running.
            MainAction.RestartService -> if (uiState.value.isRunning) ServiceManager.restart(getApplication())
            MainAction.TestCurrentServer -> testCurrentServer()
            MainAction.TestRealAllServers -> testAllServers()
            MainAction.SortByTestResults -> sortByTestResults()
            MainAction.ImportClipboard -> viewModelScope.launch {
                importBatchConfigAsync(Utils.getClipboard(getApplication()))
            }
            is MainAction.ImportBatchConfig -> viewModelScope.launch { importBatchConfigAsync(action.text) }
            MainAction.ExportAll -> viewModelScope.launch { exportAllConfigs() }
            MainAction.LocateSelectedServer -> locateSelectedServer()
            is MainAction.LocateHandled -> _uiState.update {
                // The target is cleared only when it matches, so a locate request issued after the
                // handled one is kept.
                if (it.locateTarget == action.target) it.copy(locateTarget = null) else it
            }
            is MainAction.SelectGroup -> {
                // The selection is stored before the refresh because refreshGroup compares against
                // it to decide whether to fill serversCache.
                _uiState.update { it.copy(selectedGroupId = action.groupId) }
                viewModelScope.launch { refreshGroup(action.groupId) }
            }
            is MainAction.Search -> {
                // Stored first because refreshGroup reads the query from uiState.
                _uiState.update { it.copy(searchQuery = action.query) }
                // All groups refresh because every published flow is filtered with the same query.
                viewModelScope.launch { refreshGroups() }
            }
            is MainAction.SelectServer -> selectServer(action.guid, connect = false)
            is MainAction.RemoveServer -> removeServers(listOf(action.guid))
            is MainAction.ShareQRCode -> shareQRCode(action.guid)
            is MainAction.ShareClipboard -> viewModelScope.launch {
                // The count is zero when the profile is missing or of a complex type, so those
                // cases show the failure toast.
                if (shareNonCustomConfigsToClipboard(listOf(action.guid)) > 0) {
                    toastSuccess(R.string.toast_success)
                } else {
                    toastError(R.string.toast_failure)
                }
            }
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            is MainAction.MoveServer -> moveServer(action)
            // Removes only the servers currently listed, which means the selected group after the
            // search filter.
            MainAction.RemoveAllServers -> removeServers(currentServers().map { it.guid })
            // MainActivity opens the editor and the scanner itself.
            is MainAction.EditServer, MainAction.ImportQRcode, MainAction.NewProxyChain -> Unit
        }
    }

    /**
     * Started and Stopped also clear the test text; StartFailed leaves it and shows the service's
     * message.
     */
    fun handleServiceEvent(event: MainServiceEvent) {
        when (event) {
            MainServiceEvent.Started -> _uiState.update {
                it.copy(isRunning = true, displayText = getString(R.string.connection_connected), testDisplayText = "")
            }
            MainServiceEvent.Stopped -> _uiState.update {
                it.copy(isRunning = false, displayText = getString(R.string.connection_not_connected), testDisplayText = "")
            }
            is MainServiceEvent.StartFailed -> {
                _uiState.update { it.copy(isRunning = false, displayText = getString(R.string.connection_not_connected)) }
                toast(event.message)
            }
            is MainServiceEvent.CurrentDelay -> _uiState.update { it.copy(testDisplayText = event.text) }
            // The service has stored and recorded this result already; the rows only show it.
            is MainServiceEvent.DelayResult -> viewModelScope.launch { refreshGroups() }
        }
    }

    /** Reloads the group tabs and every published list; reload also drops the cached groups. */
    fun setupGroupTab(reload: Boolean) {
        // The tab list is built on IO, the selection is checked against it, and then every
        // published group is refreshed.
        viewModelScope.launch {
            // The cache is cleared before any read so that the refresh below reloads from storage.
            if (reload) clearGroupDataCache()
            val groups = withContext(ioDispatcher) {
                // The all-servers group uses the empty id and name and always comes first;
                // subscriptions follow in the order the store returns them.
                listOf(GroupMapItem("", "")) +
                    MmkvManager.decodeSubscriptions().map { (id, sub) -> GroupMapItem(id, sub.remarks) }
            }
            _uiState.update { state ->
                state.copy(
                    groups = groups,
                    // A removed subscription falls back to the all-servers group.
                    selectedGroupId = state.selectedGroupId.takeIf { id -> groups.any { it.id == id } } ?: "",
                    selectedGuid = MmkvManager.getSelectServer(),
                )
            }
            refreshGroups()
            // Only the first call completes the deferred; later calls leave awaiting code
            // unaffected.
            initialPage.complete(Unit)
        }
    }

    fun reloadServerList() {
        // The Settings screen may have switched the TV grid meanwhile.
        _uiState.update { it.copy(doubleColumnDisplay = MmkvManager.decodeSettingsBool(PREF_DOUBLE_COLUMN, false)) }
        // Reloads with a cleared cache, so edits made on other screens show up.
        setupGroupTab(true)
    }

    /**
     * Returns the existing flow for the group, or registers an empty one and starts its first
     * load; repeated calls share one underlying flow.
     */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupUiState> {
        groupStates[groupId]?.let { return it.asStateFlow() }
        val flow = MutableStateFlow(ServerGroupUiState())
        groupStates[groupId] = flow
        viewModelScope.launch { refreshGroup(groupId) }
        return flow.asStateFlow()
    }

    /** Suspends until the first group lists were published. */
    suspend fun awaitInitialProfilePage() = initialPage.await()

    /**
     * Reads straight from the store, without the cache or the search filter.
     */
    fun getServerGuidList(subscriptionId: String): List<String> = MmkvManager.decodeServerList(subscriptionId)

    /**
     * The selected group's list after the search filter, as last published by refreshGroup.
     */
    fun currentServers(): List<ServersCache> = serversCache.value

    /** Puts the share links of the given profiles on the clipboard; returns how many. */
    suspend fun shareNonCustomConfigsToClipboard(guids: List<String>): Int {
        // Profiles are read on IO; missing and complex-type profiles are skipped. For three guids
        // where one is complex and one is missing, one link is returned.
        val links = withContext(ioDispatcher) {
            guids.mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)
                    ?.takeUnless { it.configType.isComplexType() }
                    ?.let(ShareLinks::toUri)
            }
        }
        // The clipboard is left untouched when no link was built; otherwise it gets one link per
        // line.
        if (links.isNotEmpty()) Utils.setClipboard(getApplication(), links.joinToString("\n"))
        return links.size
    }

    /**
     * Imports share links (or base64 of them) into the group and subscription URLs as
     * subscriptions; returns (profiles, subscriptions). Without append the group is emptied first.
     */
    suspend fun importBatchConfigFromText(text: String, subscriptionId: String, append: Boolean): Pair<Int, Int> =
        withContext(ioDispatcher) {
            // Without append, the group's stored profiles are removed before the import runs.
            if (!append) MmkvManager.removeServerViaSubid(subscriptionId)
            ShareLinks.importText(text, subscriptionId)
        }

    /** Moves fromGuid to toGuid's place in the stored group list; null when one is missing. */
    fun moveServerInGroup(groupId: String, fromGuid: String, toGuid: String): List<String>? {
        // moveItem reorders the decoded list in place, and the result is written back only when
        // the two positions differ.
        val guids = MmkvManager.decodeServerList(groupId)
        val from = guids.indexOf(fromGuid)
        val to = guids.indexOf(toGuid)
        // If either guid is not in the stored list, nothing is written; saveServerOrder treats the
        // null as a failed save.
        if (from < 0 || to < 0) return null
        if (from != to) {
            guids.moveItem(from, to)
            MmkvManager.encodeServerList(guids, groupId)
        }
        return guids
    }

    /**
     * Drains the whole queue and refreshes only when at least one result belonged to this request.
     */
    suspend fun flushPendingTestResults(request: MainTestRequests.Bulk) {
        var flushed = false
        while (true) {
            // poll returns null on an empty queue, which ends the drain; results queued later wait
            // for the next flush.
            val result = pendingTestResults.poll() ?: break
            // Results of a replaced request are dropped.
            if (result.requestId != request.id) continue
            recordDelay(result.guid, result.delayMs)
            flushed = true
        }
        if (flushed) refreshGroups()
    }

    /**
     * Calls for a request that is no longer current are ignored, so a replaced run cannot end a
     * newer one.
     */
    fun onTestsFinished(id: Long) {
        val bulk = testRequests.bulk?.takeIf { it.id == id } ?: return
        testRequests = testRequests.copy(bulk = null)
        // Only stored delays above zero count as working. Failures (-1) and untested servers
        // (missing, read as 0) do not, so for 10 servers with 7 positive delays the text gets 7
        // and 10.
        val working = bulk.guids.count { (MmkvManager.decodeServerTestDelayMillis(it) ?: 0L) > 0L }
        _uiState.update {
            it.copy(isTesting = false, testDisplayText = getString(R.string.connection_test_all_finished, working, bulk.guids.size))
        }
    }

    /** Tests one profile (the Locations cards); the result is stored like a test-all result. */
    suspend fun testProfile(guid: String): Long {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return -1L
        val delayMs = withContext(ioDispatcher) { ServiceManager.testProfileDelay(profile) }
        recordDelay(guid, delayMs)
        refreshGroups()
        return delayMs
    }

    /** Selects the profile and connects with it: a running service restarts on it. */
    fun selectAndConnect(guid: String) = selectServer(guid, connect = true)

    /**
     * changed is computed before the new guid is stored. A running service restarts only when the
     * server changed; a stopped one starts only when connect is set; other cases only update the
     * selection.
     */
    private fun selectServer(guid: String, connect: Boolean) {
        val changed = guid != MmkvManager.getSelectServer()
        MmkvManager.setSelectServer(guid)
        _uiState.update { it.copy(selectedGuid = guid) }
        when {
            uiState.value.isRunning && changed -> ServiceManager.restart(getApplication())
            connect && !uiState.value.isRunning -> ServiceManager.start(getApplication())
        }
    }

    /**
     * A running service is stopped; otherwise a valid selection is needed before starting.
     */
    private fun toggleService() {
        if (uiState.value.isRunning) {
            ServiceManager.stop(getApplication())
            return
        }
        // With nothing selected yet, the first listed server is used.
        val selected = MmkvManager.getSelectServer()?.takeIf { MmkvManager.decodeServerConfig(it) != null }
            ?: currentServers().firstOrNull()?.guid?.also { selectServer(it, connect = false) }
        if (selected == null) {
            toastError(R.string.toast_no_server_selected)
            return
        }
        ServiceManager.start(getApplication())
    }

    /**
     * Tests the running profile; when stopped, only a message is shown.
     */
    private fun testCurrentServer() {
        if (!uiState.value.isRunning) {
            _uiState.update { it.copy(testDisplayText = getString(R.string.connection_test_not_running)) }
            return
        }
        _uiState.update { it.copy(testDisplayText = getString(R.string.connection_test_testing)) }
        viewModelScope.launch {
            // The service stores and records the result for the running profile.
            val delayMs = withContext(ioDispatcher) { ServiceManager.testCurrentDelay() }
            refreshGroups()
            _uiState.update {
                it.copy(
                    testDisplayText = if (delayMs >= 0) {
                        getString(R.string.connection_test_available, delayMs)
                    } else {
                        getString(R.string.connection_test_error)
                    }
                )
            }
        }
    }

    /**
     * Starts a bulk test of the listed servers and replaces any running one.
     */
    private fun testAllServers() {
        val guids = currentServers().map { it.guid }
        if (guids.isEmpty()) return
        // The new id is stored before the old job is cancelled, so results the old run already
        // queued carry an older id and are dropped at the next flush.
        val request = MainTestRequests.Bulk(++nextTestId, guids)
        testRequests = testRequests.copy(bulk = request)
        // Cancelling the previous job also cancels its child test and flush coroutines.
        bulkTestJob?.cancel()
        // Old delays are cleared first, so the refresh in the job shows every row as untested
        // while the run goes on.
        MmkvManager.clearAllTestDelayResults(guids)
        _uiState.update { it.copy(isTesting = true, testDisplayText = getString(R.string.connection_test_all_running, guids.size)) }
        bulkTestJob = viewModelScope.launch {
            refreshGroups()
            // Results reach the rows in batches rather than one recomposition per server.
            val scheduledFlush = launch {
                while (true) {
                    // Flushes every TEST_FLUSH_INTERVAL_MS (500 ms) until finishTestRequest
                    // cancels this loop.
                    delay(TEST_FLUSH_INTERVAL_MS)
                    flushPendingTestResults(request)
                }
            }
            // At most TEST_PARALLELISM (8) tests run at once; 20 servers run in waves of up to 8.
            val permits = Semaphore(TEST_PARALLELISM)
            // coroutineScope returns only after every test coroutine has finished, so finishing
            // starts after the last result is queued.
            coroutineScope {
                guids.forEach { guid ->
                    launch(ioDispatcher) {
                        permits.withPermit {
                            // A missing profile queues no result, so it is not stored and does not
                            // count as working.
                            val profile = MmkvManager.decodeServerConfig(guid) ?: return@withPermit
                            // runCatching also catches cancellation, so cancellation is rethrown
                            // to stop the run; any other error becomes -1.
                            val delayMs = runCatching { ServiceManager.testProfileDelay(profile) }
                                .getOrElse { e ->
                                    if (e is CancellationException) throw e
                                    -1L
                                }
                            pendingTestResults.add(PendingTestResult(request.id, guid, delayMs))
                        }
                    }
                }
            }
            finishTestRequest(scheduledFlush, request)
        }
    }

    /**
     * Every delay, from single or bulk tests, is written both to the store and to ProxyMgQuality.
     */
    private fun recordDelay(guid: String, delayMs: Long) {
        MmkvManager.encodeServerTestDelayMillis(guid, delayMs)
        ProxyMgQuality.record(guid, delayMs)
    }

    /**
     * groupId is read before the launch, so switching tabs meanwhile does not change which group
     * is sorted.
     */
    private fun sortByTestResults() {
        val groupId = uiState.value.selectedGroupId
        viewModelScope.launch {
            withContext(ioDispatcher) {
                // Working servers first by delay, then failed ones, then the untested.
                val delays = MmkvManager.decodeServerList(groupId)
                    .associateWith { MmkvManager.decodeServerTestDelayMillis(it) ?: 0L }
                val sorted = delays.entries.sortedWith(ThenByValue(PositiveValueFirst())).map { it.key }
                MmkvManager.encodeServerList(sorted, groupId)
            }
            // The stored order changed, so the cached list must be dropped before the refresh.
            clearGroupDataCache()
            refreshGroups()
        }
    }

    /**
     * Does nothing when no server is selected.
     */
    private fun locateSelectedServer() {
        val state = uiState.value
        val guid = state.selectedGuid ?: return
        // Stay on the shown tab when it lists the server, else go to the all-servers group.
        val groupId = if (currentServers().any { it.guid == guid }) state.selectedGroupId else ""
        // The UI acts on locateTarget and then sends LocateHandled to clear it.
        _uiState.update { it.copy(selectedGroupId = groupId, locateTarget = LocateTarget(groupId, guid)) }
        // Only a tab change needs a load; the current tab is already published.
        if (groupId != state.selectedGroupId) viewModelScope.launch { refreshGroup(groupId) }
    }

    /**
     * Removes each profile from the store and from ProxyMgQuality on IO, then refreshes from
     * storage.
     */
    private fun removeServers(guids: List<String>) {
        if (guids.isEmpty()) return
        viewModelScope.launch {
            withContext(ioDispatcher) {
                guids.forEach { guid ->
                    MmkvManager.removeServer(guid)
                    ProxyMgQuality.remove(guid)
                }
            }
            // A single removal shows no count toast.
            if (guids.size > 1) toast(getString(R.string.title_del_config_count, guids.size))
            // The selection is read again from the store after the removal.
            _uiState.update { it.copy(selectedGuid = MmkvManager.getSelectServer()) }
            clearGroupDataCache()
            refreshGroups()
        }
    }

    /**
     * A null from any step (missing profile, link or encoding) shows the failure toast instead of
     * the dialog.
     */
    private fun shareQRCode(guid: String) {
        viewModelScope.launch {
            val bitmap = withContext(ioDispatcher) {
                MmkvManager.decodeServerConfig(guid)?.let(ShareLinks::toUri)?.let { QRCodeEncoder.encode(it, QR_SIZE) }
            }
            if (bitmap == null) {
                toastError(R.string.toast_failure)
            } else {
                // The bitmap stays in the state until DismissQRCodeDialog clears it.
                _uiState.update { it.copy(shareQRCodeBitmap = bitmap) }
            }
        }
    }

    private fun moveServer(action: MainAction.MoveServer) {
        val groupId = action.groupId
        // The list moves at once; the stored order follows in the background.
        groupStates[groupId]?.let { flow ->
            flow.value.moveServer(action.fromGuid, action.toGuid)?.let { moved ->
                flow.value = moved
                if (groupId == uiState.value.selectedGroupId) _serversCache.value = moved.servers
            }
        }
        // The group's previous save job, if any, which the new job joins before writing.
        val previous = serverOrderPersistenceJobs[groupId]
        // Started lazily so the map holds the job before persistServerOrder compares against it.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            persistServerOrder(this, previous, groupId, action)
        }
        // The map holds the newest job, and only that job clears the entry when it ends.
        serverOrderPersistenceJobs[groupId] = job
        job.start()
    }

    /**
     * Guids whose profile cannot be decoded are dropped, and the result is cached even when empty,
     * until the cache is cleared.
     */
    private suspend fun loadGroupServers(groupId: String): List<ServersCache> = cacheMutex.withLock {
        groupDataCache[groupId] ?: withContext(ioDispatcher) {
            MmkvManager.decodeServerList(groupId).mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it) }
            }
        }.also { groupDataCache[groupId] = it }
    }

    /**
     * The selected group is included even if no flow exists for it yet, so serversCache is always
     * filled; groups refresh one after another.
     */
    private suspend fun refreshGroups() {
        (groupStates.keys + uiState.value.selectedGroupId).toSet().forEach { refreshGroup(it) }
    }

    private suspend fun refreshGroup(groupId: String) {
        val servers = loadGroupServers(groupId)
        // Surrounding spaces are ignored, and a blank query lists the whole group.
        val query = uiState.value.searchQuery.trim()
        // Remarks or address must contain the query, ignoring case; the query "de" matches the
        // remarks "Germany DE".
        val listed = if (query.isEmpty()) servers else servers.filter {
            it.profile.remarks.contains(query, ignoreCase = true) || it.profile.address.contains(query, ignoreCase = true)
        }
        val rows = withContext(ioDispatcher) {
            // Badges appear only in the all-servers group: the first character of the owning
            // subscription's remarks, or empty when the subscription is unknown or has no remarks.
            val badges = if (groupId.isEmpty()) {
                MmkvManager.decodeSubscriptions().associate { (id, sub) -> id to sub.remarks.take(1) }
            } else {
                emptyMap()
            }
            listed.map { toRow(it, badges[it.profile.subscriptionId].orEmpty()) }
        }
        // getOrPut registers a flow for a group that had none, such as the selected group on first
        // load; the last argument marks that a search is active.
        groupStates.getOrPut(groupId) { MutableStateFlow(ServerGroupUiState()) }.value =
            ServerGroupUiState(listed, rows, query.isNotEmpty())
        // Only the selected group's list is copied into serversCache, which the other actions
        // read.
        if (groupId == uiState.value.selectedGroupId) _serversCache.value = listed
    }

    /**
     * Complex types show no address line. The type text joins the lowercased config type name with
     * the security value, for example "vless tls", or just "vless" when security is empty.
     */
    private fun toRow(server: ServersCache, badge: String): ServerRowUiModel {
        val profile = server.profile
        val complex = profile.configType.isComplexType()
        return ServerRowUiModel(
            guid = server.guid,
            remarks = profile.remarks,
            profile = profile,
            subscriptionBadge = badge,
            statistics = if (complex) "" else "${profile.address} : ${profile.port}",
            typeDescription = listOf(profile.configType.name.lowercase(), profile.security)
                .filter { it.isNotEmpty() }.joinToString(" "),
            testDelayMillis = MmkvManager.decodeServerTestDelayMillis(server.guid) ?: 0L,
        )
    }

    private companion object {
        const val PREF_DOUBLE_COLUMN = "pref_double_column_display"
        const val TEST_FLUSH_INTERVAL_MS = 500L
        const val TEST_PARALLELISM = 8
        const val QR_SIZE = 800
    }
}

/**
 * Copies share links to the clipboard and reports the count; any error other than cancellation
 * ends in a failure toast.
 */
private suspend fun MainViewModel.exportAllConfigs() {
    try {
        // With no group or search filter, every stored server is exported; otherwise only the
        // servers currently listed.
        val targetGuids = if (
            uiState.value.selectedGroupId.isEmpty() &&
            uiState.value.searchQuery.isEmpty()
        ) {
            getServerGuidList("")
        } else {
            currentServers().map { it.guid }
        }
        // Counts only the links built; complex-type and missing profiles are left out.
        val exportedCount = shareNonCustomConfigsToClipboard(targetGuids)
        // Zero exported configs is reported as a failure.
        if (exportedCount > 0) {
            toast(getString(R.string.title_export_config_count, exportedCount))
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope is not reported as a failed export.
        throw e
    } catch (e: Exception) {
        LogUtil.e("mg.proxy.client", "Export failed", e)
        toastError(R.string.toast_failure)
    }
}

/**
 * Always appends into the selected group; existing profiles are kept.
 */
private suspend fun MainViewModel.importBatchConfigAsync(configText: String) {
    try {
        val (count, countSub) = importBatchConfigFromText(
            configText,
            uiState.value.selectedGroupId,
            true
        )
        // Servers imported: show the count and reload the tabs.
        if (count > 0) {
            toast(getString(R.string.title_import_config_count, count))
            setupGroupTab(true)
        } else if (countSub > 0) {
            // Only subscriptions were added, so the tabs are reloaded without a count toast.
            setupGroupTab(true)
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation does not show the failure toast.
        throw cancellation
    } catch (exception: Exception) {
        LogUtil.e("mg.proxy.client", "Failed to import batch config", exception)
        toastError(R.string.toast_failure)
    }
}

/**
 * True when the move was stored; the cache outcome does not change the result.
 */
private suspend fun MainViewModel.saveServerOrder(
    groupId: String,
    action: MainAction.MoveServer,
): Boolean = try {
    // Runs on IO from persistServerOrder and writes the new order to the store before the cache is
    // touched.
    val reorderedGuids = moveServerInGroup(
        groupId,
        action.fromGuid,
        action.toGuid
    )
    // The cached list is always removed. When it is put back in the new order, the next refresh
    // needs no storage read; otherwise the next load reads storage. For example, 5 cached servers
    // against 6 stored after an import do not match, so the group stays uncached.
    cacheMutex.withLock {
        // Re-cache the group in the new order only when it covers exactly the cached servers.
        val expectedServers = groupDataCache.remove(groupId)
            ?.associateBy(ServersCache::guid)
        if (reorderedGuids != null &&
            expectedServers != null &&
            reorderedGuids.size == expectedServers.size &&
            reorderedGuids.all(expectedServers::containsKey)
        ) {
            // getValue cannot throw here because every guid was checked against the map.
            groupDataCache[groupId] =
                reorderedGuids.map(expectedServers::getValue)
        }
    }
    // True whenever the store was written, whether or not the cache was refilled.
    reorderedGuids != null
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (exception: Exception) {
    LogUtil.e(
        "mg.proxy.client",
        "Failed to save profile order for group: $groupId",
        exception
    )
    false
}

/**
 * Writes moves for a group one at a time, in the order they were made.
 */
private suspend fun MainViewModel.persistServerOrder(
    scope: CoroutineScope,
    previousPersistenceJob: Job?,
    groupId: String,
    action: MainAction.MoveServer,
) {
    // Wait for this group's earlier save so moves are written in order.
    previousPersistenceJob?.join()
    // A failed save returns false instead of throwing, so the bookkeeping below always runs.
    val saved = withContext(ioDispatcher) {
        saveServerOrder(groupId, action)
    }
    // Only the latest job for the group clears its entry and, on failure, reloads the tabs.
    if (serverOrderPersistenceJobs[groupId] == scope.coroutineContext[Job]) {
        // An older job finds a newer job in the map and leaves the entry alone.
        serverOrderPersistenceJobs.remove(groupId)
        if (!saved) {
            // A failed save reloads the tabs from storage, so the shown order matches the stored
            // one again.
            setupGroupTab(true)
        }
    }
}

/**
 * Ends a bulk run: the timed flushes stop, the remaining results are flushed, and the finished
 * text is shown.
 */
private suspend fun MainViewModel.finishTestRequest(
    scheduledFlush: Job?,
    request: MainTestRequests.Bulk,
) {
    // Stop any scheduled flush first so results are not flushed concurrently.
    scheduledFlush?.cancelAndJoin()
    // A newer bulk request replaced this one; leave its state alone.
    if (testRequests.bulk?.id != request.id) {
        return
    }

    // The last flush picks up results queued after the last timed flush.
    flushPendingTestResults(request)
    onTestsFinished(request.id)
}

private suspend fun MainViewModel.clearGroupDataCache() {
    // Uses the lock that guards re-caching in saveServerOrder, so the two never interleave.
    cacheMutex.withLock {
        groupDataCache.clear()
    }
}

/**
 * Forwards each collected service event to the view model in order.
 */
private class MainServiceEventCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<MainServiceEvent> {
    /**
     * Runs in the collecting coroutine, so events are handled one at a time.
     */
    override suspend fun emit(value: MainServiceEvent) {
        viewModel.handleServiceEvent(value)
    }
}
