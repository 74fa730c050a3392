package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Anchored to the bottom of the enclosing Box, with only the top corners rounded.
 */
@Composable
private fun BoxScope.sheetScrim(
    c: SoftphoneColors,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters: clip comes before background so the fill follows the rounded top corners, and
    // padding comes after verticalScroll so it scrolls with the content. Content taller than 620dp
    // scrolls.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(c.raised)
            .border(1.dp, c.borderSoft, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .keepTaps()
            .verticalScroll(rememberScrollState())
            .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A centred 40x4dp bar above the content, inside the scroll, so it scrolls away too.
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 10.dp)
                .size(width = 40.dp, height = 4.dp)
                .background(c.borderSoft, RoundedCornerShape(2.dp)),
        )
        content()
    }
}

@Composable
private fun BoxScope.dialogScrim(
    c: SoftphoneColors,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer 16dp padding keeps a margin from the Box edges. widthIn then fillMaxWidth fills
    // the width up to 440dp. Content taller than 640dp scrolls inside the 20dp inner padding.
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .padding(16.dp)
            .widthIn(max = 440.dp)
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .shadowCard(c, radius = 16)
            .keepTaps()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Marks the task dialog as no longer alive once it leaves composition.
 */
private fun DisposableEffectScope.taskDialogOnDispose(alive: MutableState<Boolean>) =
    onDispose { alive.value = false }

private fun MutableState<String>.taskDialogSetTitle(it: String) { value = it }

private fun MutableState<String>.taskDialogSetNotes(it: String) { value = it }
