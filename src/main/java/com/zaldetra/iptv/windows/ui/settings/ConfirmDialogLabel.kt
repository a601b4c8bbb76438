/*
 * Shows the given confirm label as a single Text inside a row scope.
 */
package com.zaldetra.iptv.windows.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmDialogLabel(
    confirmLabel: String
) {
    Text(confirmLabel)
}
