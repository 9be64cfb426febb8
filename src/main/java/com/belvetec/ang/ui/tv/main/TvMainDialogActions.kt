package com.belvetec.ang.ui.tv.main

import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel

/** Bundled TV dialog callbacks. */
internal class TvMainDialogActions(
    val bulkDelete: (TvBulkDeleteTarget) -> Unit,
    val profileAction: (ProfileRowAction, ServerRowUiModel, String?) -> Unit
)
