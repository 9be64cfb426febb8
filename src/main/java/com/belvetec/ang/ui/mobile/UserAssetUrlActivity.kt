/*
 * Edits one stored asset URL, or creates one, through UserAssetUrlViewModel. The entry is looked
 * up once by the "assetId" extra and fills two text fields. Save sends the trimmed fields and the
 * asset folder to the view model, and delete sends the id. The screen closes only when the view
 * model reports that a save or delete succeeded. Back leaves the stored entry unchanged.
 */
package com.belvetec.ang.ui.mobile

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.InputField
import com.belvetec.ang.ui.mobile.compose.LocalEditorFocus
import com.belvetec.ang.ui.mobile.compose.rememberEditorFocus
import com.belvetec.ang.vm.UserAssetUrlViewModel
import com.belvetec.ang.vm.UserAssetUrlViewModel.UserAssetUrlViewModelEvent
import kotlinx.coroutines.launch

/** Adds or edits one asset URL; the "assetId" extra names the stored one, empty for a new one. */
class UserAssetUrlActivity : BaseComponentActivity() {
    /**
     * Scoped to this activity by viewModels, so it outlives configuration changes along with the
     * events it holds.
     */
    private val viewModel: UserAssetUrlViewModel by viewModels()
    /**
     * Read lazily, on first use, from the intent. A missing extra becomes an empty string, which
     * is the new-entry case for both the lookup and the save.
     */
    private val editAssetId by lazy { intent.getStringExtra("assetId").orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Close the screen once the URL has been saved or deleted
        lifecycleScope.launch {
            // Events are collected only while the screen is at least STARTED. Collection stops
            // below that state and restarts when it returns, so finish is called from a visible
            // screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.viewModelEvent.collect { event ->
                    when (event) {
                        is UserAssetUrlViewModelEvent.SaveSuccess -> finish()
                        is UserAssetUrlViewModelEvent.DeleteSuccess -> finish()
                        else -> Unit
                    }
                }
            }
        }
    }

    @Composable
    override fun ScreenContent() {
        // Looked up once for the life of this composition. A null result, for an empty or unknown
        // id, hides delete and leaves both fields empty.
        val stored = remember { MmkvManager.decodeAsset(editAssetId) }
        // rememberSaveable keeps the typed text across rotation. The stored value is used only as
        // the starting text.
        var remarks by rememberSaveable { mutableStateOf(stored?.remarks.orEmpty()) }
        var url by rememberSaveable { mutableStateOf(stored?.url.orEmpty()) }
        // Any event other than SaveSuccess is ignored by the collector, so a save that the view
        // model does not confirm leaves the screen open with the fields as typed.
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.asset_url_title),
                    onBackClick = { finish() },
                    actions = {
                        if (stored != null) {
                            // Shown only for an existing entry, since a new one has nothing stored
                            // to remove.
                            IconButton(onClick = { viewModel.deleteAssetUrl(editAssetId) }, content = deleteUrlIcon)
                        }
                        IconButton(
                            onClick = { viewModel.saveAssetUrl(editAssetId, remarks.trim(), url.trim(), userAssetDir()) },
                            content = saveUrlIcon,
                        )
                    },
                )
            },
        ) { padding ->
            CompositionLocalProvider(LocalEditorFocus provides rememberEditorFocus()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each field shows the current state and writes every edit back to it. Nothing
                    // is stored until save is pressed.
                    EditorTextField(InputField(stringResource(R.string.asset_remarks), remarks), { remarks = it })
                    EditorTextField(InputField(stringResource(R.string.asset_url), url), { url = it })
                }
            }
        }
    }
}
