/*
 * Lists subscription share options, each carrying its label's string resource.
 */
package com.belvetec.ang.ui.mobile

import com.belvetec.ang.R

internal enum class SubscriptionShareAction(val labelRes: Int) {
    QRCode(R.string.share_subscription_qrcode),
    Clipboard(R.string.share_subscription_clipboard)
}
