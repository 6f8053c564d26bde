package tw.prirolor.taxidispatch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tw.prirolor.taxidispatch.data.AppDatabase
import tw.prirolor.taxidispatch.data.Message
import tw.prirolor.taxidispatch.data.MessageType
import tw.prirolor.taxidispatch.isNotificationListenerEnabled
import tw.prirolor.taxidispatch.openNotificationListenerSettings

/** 派單板：最新訊息（新到舊），依 [BoardFilter] 分頁。 */
@Composable
fun BoardScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val messages by remember { AppDatabase.getInstance(context).messageDao().observeRecent() }
        .collectAsState(initial = emptyList())
    var filter by rememberSaveable { mutableStateOf(BoardFilter.PATCH_ORDER) }
    var listenerOn by remember { mutableStateOf(isNotificationListenerEnabled(context)) }
    // Read again on each resume: the user comes back from the system's settings page.
    LifecycleResumeEffect(Unit) {
        listenerOn = isNotificationListenerEnabled(context)
        onPauseOrDispose {}
    }

    Column(modifier.fillMaxSize()) {
        if (!listenerOn) {
            Card(
                Modifier.fillMaxWidth().padding(8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("尚未開啟通知存取，無法讀取 LINE 派單", Modifier.weight(1f))
                    Button(onClick = { openNotificationListenerSettings(context) }) { Text("前往開啟") }
                }
            }
        }
        TabRow(selectedTabIndex = filter.ordinal) {
            BoardFilter.entries.forEach { f ->
                Tab(selected = filter == f, onClick = { filter = f }, text = { Text(f.label) })
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(messages.filter { it.shownUnder(filter) }) { MessageRow(it) }
        }
    }
}

private fun Message.shownUnder(filter: BoardFilter): Boolean = when (filter) {
    BoardFilter.PATCH_ORDER -> messageType == MessageType.PATCH_ORDER || isSuspectedOrder()
    BoardFilter.ALL -> true
    BoardFilter.BULLETIN -> messageType == MessageType.INFO_BULLETIN
    BoardFilter.OTHER -> messageType != MessageType.PATCH_ORDER &&
        messageType != MessageType.INFO_BULLETIN && !isSuspectedOrder()
}

@Composable
private fun MessageRow(message: Message) {
    val time = remember(message.receivedAt) {
        SimpleDateFormat("MM/dd HH:mm", Locale.TAIWAN).format(Date(message.receivedAt))
    }
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Column(Modifier.padding(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(time, style = MaterialTheme.typography.labelMedium)
                Text(message.groupName, style = MaterialTheme.typography.labelMedium)
                message.senderName?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                if (message.isSuspectedOrder()) {
                    Text("疑似", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
            }
            val fields = listOfNotNull(message.shortOrigin, message.pickupTime, message.orderNumber)
            if (fields.isNotEmpty()) Text(fields.joinToString("・"), fontWeight = FontWeight.Bold)
            Text(message.rawText)
            Text(message.status, style = MaterialTheme.typography.labelSmall)
        }
    }
}
