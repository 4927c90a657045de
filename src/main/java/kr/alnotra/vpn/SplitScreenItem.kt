/*
 * Draws one row of an app list: icon, label, package name and a checkbox showing whether the
 * package is in the chosen set. A tap on the row and a checkbox change both pass the app and that
 * shared set to handler objects. The selection stays in the caller's MutableState, and reading it
 * here lets the row recompose when it changes.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

internal class SplitScreenItem(
    private val items: List<AppInfo>,
    private val chosen: MutableState<Set<String>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, so the list's item count has to match items.size.
        val app = items[i]
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(Color.White).clickable(onClick = SplitToggle(app, chosen))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val icon = app.icon
            // The icon is drawn to a 64x64 bitmap and shown at 32dp. Apps without an icon get no
            // image, but the spacer still adds its gap.
            if (icon != null) Image(
                bitmap = icon.toBitmap(64, 64).asImageBitmap(),
                contentDescription = null, modifier = Modifier.size(32.dp)
            )
            Spacer(Modifier.width(12.dp))
            // A weight of 1 gives the text all leftover width, which pushes the checkbox to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(app.label, fontSize = 14.sp)
                Text(app.pkg, fontSize = 11.sp, color = Brand.muted)
            }
            val isChosen = app.pkg in chosen.value
            Checkbox(
                checked = isChosen,
                onCheckedChange = SplitToggleSwitch(app, chosen))
        }
        // This sits outside the clickable white row, so it leaves an untappable gap below each
        // item.
        Spacer(Modifier.height(6.dp))
    }
}
