/*
 * Shows a Compose screen for editing one subscription, whose id comes from the launching intent.
 * The screen's save and delete callbacks go to the view model. The activity closes when the view
 * model reports that the save or delete succeeded. Events are observed before the subscription is
 * loaded.
 */
package com.belvetec.ang.ui.mobile

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.vm.SubEditViewModel
import com.belvetec.ang.vm.SubEditViewModel.SubEditViewModelEvent
import kotlinx.coroutines.launch

class SubEditActivity : BaseComponentActivity() {
    private val viewModel: SubEditViewModel by viewModels()
    private val editSubId by lazy {
        // A missing extra becomes an empty string, which is then used for loading, saving and
        // deleting.
        intent.getStringExtra("subId").orEmpty()
    }
    private lateinit var subItem: SubscriptionItem
    private lateinit var suggestions: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewModel()
        suggestions = viewModel.profileSuggestions
        // ScreenContent reads both lateinit fields, so they must be assigned here before
        // composition.
        subItem = viewModel.loadSubscription(editSubId)
    }

    // Close the screen once the subscription has been saved or deleted
    private fun observeViewModel() {
        lifecycleScope.launch {
            // Collection pauses while the activity is stopped and restarts from onStart.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.viewModelEvent.collect { event ->
                    when (event) {
                        is SubEditViewModelEvent.SaveSuccess -> finish()
                        is SubEditViewModelEvent.DeleteSuccess -> finish()
                        else -> Unit
                    }
                }
            }
        }
    }

    @Composable
    override fun ScreenContent() {
        SubEditScreen(
            subId = editSubId,
            subscription = subItem,
            suggestions = suggestions,
            onBack = { finish() },
            onSave = { item -> viewModel.saveSubscription(editSubId, item) },
            onDelete = { viewModel.deleteSubscription(editSubId) }
        )
    }
}
