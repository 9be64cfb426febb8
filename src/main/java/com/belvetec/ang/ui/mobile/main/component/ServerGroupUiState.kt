/*
 * Holds a server group's servers and their row models, and decides when drag reordering is
 * allowed, returning reordered copies instead of mutating.
 */
package com.belvetec.ang.ui.mobile.main.component

import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.extension.moveItem

data class ServerGroupUiState(
    val servers: List<ServersCache> = emptyList(),
    val rows: List<ServerRowUiModel> = emptyList(),
    val isFiltered: Boolean = false,
) {
    /**
     * Reordering needs a non-empty group id, no search text and an unfiltered list.
     */
    fun canReorder(groupId: String, searchQuery: String): Boolean =
        groupId.isNotEmpty() && searchQuery.isEmpty() && !isFiltered

    fun moveServer(fromGuid: String, toGuid: String): ServerGroupUiState? {
        if (isFiltered) {
            return null
        }
        val fromIndex = servers.indexOfFirst { it.guid == fromGuid }
        val toIndex = servers.indexOfFirst { it.guid == toGuid }
        // Same position or an unknown guid means nothing to move; null signals no change.
        if (fromIndex == toIndex || fromIndex < 0 || toIndex < 0) {
            return null
        }
        val reorderedServers = servers.toMutableList()
        reorderedServers.moveItem(fromIndex, toIndex)
        // Rows are moved by the same indices, which relies on rows being index-aligned with
        // servers.
        val reorderedRows = rows.toMutableList()
        reorderedRows.moveItem(fromIndex, toIndex)
        return copy(servers = reorderedServers, rows = reorderedRows)
    }
}
