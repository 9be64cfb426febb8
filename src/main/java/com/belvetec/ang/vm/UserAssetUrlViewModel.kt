/*
 * Saves and deletes user asset URL entries stored through MmkvManager, and reports results with
 * toasts and one-shot events. saveAssetUrl rejects remarks that another entry already uses and
 * ignores empty input. It then either updates the entry stored under the given id, deleting the
 * file in extDir named after its old remarks, or creates a new entry under a fresh UUID. Each
 * successful save or delete sends its event from viewModelScope.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.AssetUrlItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import kotlinx.coroutines.launch

class UserAssetUrlViewModel(application: Application) : BaseViewModel(application) {
    fun saveAssetUrl(editAssetId: String, remarks: String, url: String, extDir: File) {
        val assetList = MmkvManager.decodeAssetUrls()
        var hasRemarkDuplicate = false
        for (cache in assetList) {
            // The guid check skips the entry being edited, so saving it again with unchanged
            // remarks is not counted as a duplicate.
            if (cache.assetUrl.remarks == remarks && cache.guid != editAssetId) {
                hasRemarkDuplicate = true
                break
            }
        }

        if (hasRemarkDuplicate) {
            toast(R.string.msg_remark_is_duplicate)
            return
        }

        // This runs after the duplicate check, so empty remarks that another entry also has get
        // the duplicate toast instead of a silent return.
        if (TextUtils.isEmpty(remarks) || TextUtils.isEmpty(url)) {
            return
        }

        var guid = editAssetId
        var asset = MmkvManager.decodeAsset(guid)

        if (asset != null) {
            // Remove the file stored under the previous remarks
            val file = extDir.resolve(asset.remarks)
            if (file.exists()) {
                try {
                    file.delete()
                } catch (e: Exception) {
                    LogUtil.e(
                        "mg.proxy.client",
                        "Failed to delete asset file: ${file.path}", e,
                    )
                }
            }
        } else {
            // The entry is stored under a new UUID rather than under editAssetId.
            guid = Utils.getUuid()
            asset = AssetUrlItem()
        }

        asset.remarks = remarks
        asset.url = url
        MmkvManager.encodeAsset(guid, asset)
        toastSuccess(R.string.toast_success)
        viewModelScope.launch {
            _viewModelEvent.send(UserAssetUrlViewModelEvent.SaveSuccess)
        }
    }

    fun deleteAssetUrl(editAssetId: String) {
        // With an empty id nothing is removed and no event is sent.
        if (editAssetId.isNotEmpty()) {
            MmkvManager.removeAssetUrl(editAssetId)
            viewModelScope.launch {
                _viewModelEvent.send(UserAssetUrlViewModelEvent.DeleteSuccess)
            }
        }
    }

    sealed interface UserAssetUrlViewModelEvent : ViewModelEvent {
        object SaveSuccess : UserAssetUrlViewModelEvent
        object DeleteSuccess : UserAssetUrlViewModelEvent
    }
}
