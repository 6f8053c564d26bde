/*
 * Hosts the app's only Compose UI. The activity sets a themed root that, when first composed, asks
 * for notification permission on Android 13+ and runs StartupChecker.check one time. While the
 * result is null, no dialog shows and the tabbed scaffold renders. A DISABLED or FORCE_UPDATE
 * result replaces the whole UI with a dialog that cannot be closed, by returning early. HAS_UPDATE
 * shows a dialog over the tabs that the user can skip. Two helpers check whether this package is
 * an enabled notification listener, and open the matching settings page through a chain of
 * fallback intents.
 */
package tw.prirolor.taxidispatch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import tw.prirolor.taxidispatch.ui.BoardScreen
import tw.prirolor.taxidispatch.ui.DisclaimerScreen
import tw.prirolor.taxidispatch.ui.SettingsScreen
import tw.prirolor.taxidispatch.util.ApkUpdater
import tw.prirolor.taxidispatch.util.StartupChecker

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { TaxiDispatchApp() } }
    }
}

@Composable
fun TaxiDispatchApp() {
    val context = LocalContext.current
    // Index 0..2 maps to the when branches at the bottom; any other value renders empty content.
    var selectedTab by remember { mutableIntStateOf(0) }
    // null=檢查中（不顯示任何擋窗）, 其餘=已知狀態
    var checkResult by remember { mutableStateOf<StartupChecker.CheckResult?>(null) }
    // 讓使用者可以跳過一般更新提示（「之後再說」）
    var updateDismissed by remember { mutableStateOf(false) }

    // The grant result is not read here, so the app carries on whether the user allows or denies.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    // The Unit key runs this once while the composable stays in composition. Below API 33
    // (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the request is skipped.
    LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    LaunchedEffect(Unit) {
        // Setting this state triggers a recomposition, and that recomposition picks one of the
        // dialog branches below.
        checkResult = StartupChecker.check()
    }

    // ── ① 停用擋窗（不可關閉）──────────────────
    val result = checkResult
    // checkResult is a delegated var and cannot be smart-cast, so the local val copy is what lets
    // result.config be read. The ?. status test only passes when result is non-null.
    if (result?.status == StartupChecker.Status.DISABLED) {
        // A no-op onDismissRequest and an empty confirmButton leave no way to close this dialog. A
        // blank message falls back to the default text.
        AlertDialog(
            onDismissRequest = { /* 不可取消 */ },
            title = { Text("服務已暫停") },
            text  = { Text(result.config.message.ifBlank { "本服務目前暫停使用，請稍後再試。" }) },
            confirmButton = {}
        )
        // Returning here skips the Scaffold, so no tab renders. This check runs before
        // FORCE_UPDATE, so DISABLED wins when both could apply.
        return
    }

    // ── ② 強制更新（不可關閉）──────────────────────────
    if (result?.status == StartupChecker.Status.FORCE_UPDATE) {
        AlertDialog(
            onDismissRequest = { /* 不可關閉 */ },
            title = { Text("請更新至新版") },
            text  = {
                Text(
                    "目前版本 (1.4.0) 已過舊，請下載新版後繼續使用。\n\n" +
                    result.config.notes +
                    "\n\n⚠ 請直接覆蓋安裝，不要先解除安裝舊版（會弄丟資料和權限）"
                )
            },
            confirmButton = {
                Button(onClick = { ApkUpdater.download(context, result.config.apkUrl) }) {
                    // The null contentDescription treats the icon as decorative, because the
                    // button text already labels it.
                    Icon(Icons.Default.Download, null, Modifier.padding(end = 4.dp))
                    Text("下載新版 APK")
                }
            }
        )
        // The download click does not change checkResult, so this dialog stays up and keeps
        // blocking the UI after the download starts.
        return
    }

    // ── ③ 有新版本（可跳過）────────────────────────────────────────────
    if (result?.status == StartupChecker.Status.HAS_UPDATE && !updateDismissed) {
        // There is no return here, so the Scaffold still composes under this dialog.
        // updateDismissed is only remembered, not saved, so the dialog shows again after
        // TaxiDispatchApp leaves composition and comes back.
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            title = { Text("有新版本 ${result.config.latestVersion}") },
            text  = { Text(
                (result.config.notes.ifBlank { "有新版本可用，建議更新以獲得最佳體驗。" })
                + "\n\n⚠ 請直接覆蓋安裝，不要先解除安裝舊版"
            ) },
            confirmButton = {
                Button(onClick = {
                    ApkUpdater.download(context, result.config.apkUrl)
                    updateDismissed = true
                }) { Text("下載更新") }
            },
            dismissButton = {
                TextButton(onClick = { updateDismissed = true }) { Text("之後再說") }
            }
        )
    }

    // The bottom bar writes selectedTab, which picks the screen shown in the content slot.
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = { Icon(Icons.Default.Assignment, null) },
                    label = { Text("派單板") }
                )
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    icon = { Icon(Icons.Default.Settings, null) },
                    label = { Text("設定") }
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = { Icon(Icons.Default.Shield, null) },
                    label = { Text("隱私") }
                )
            }
        }
    ) { padding ->
        when (selectedTab) {
            // Each screen gets the Scaffold padding so its content clears the bottom bar.
            0 -> BoardScreen(Modifier.padding(padding))
            1 -> SettingsScreen(Modifier.padding(padding))
            2 -> DisclaimerScreen(Modifier.padding(padding))
        }
    }
}

/** 檢查 NotificationListener 是否已開啟 */
fun isNotificationListenerEnabled(context: Context): Boolean {
    // This returns the package names that have an enabled listener. Matching this app's own
    // packageName makes the result true when any listener service of this package is enabled.
    val enabled = NotificationManagerCompat.getEnabledListenerPackages(context)
    return enabled.contains(context.packageName)
}

/**
 * 開啟通知存取設定頁。多種路徑 fallback，依序嘗試。
 */
fun openNotificationListenerSettings(context: Context) {
    // 先試 ACTION_NOTIFICATION_LISTENER_SETTINGS（標準）
    val intents = listOf(
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
        Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
        Intent("android.settings.NOTIFICATION_LISTENER_SETTINGS"),
        // fallback：應用詳細頁
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // A package-scheme URI points the details page at this app.
            data = Uri.fromParts("package", context.packageName, null)
        },
    )
    // The first candidate that resolves and starts wins. One that does not resolve, or that
    // throws, falls through to the next. NEW_TASK is added because the context may not be an
    // Activity.
    for (intent in intents) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }
        } catch (_: Exception) { /* 試下一個 */ }
    }
    // 最後的 fallback：不檢查 resolveActivity，直接開應用詳細頁
    val detailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // This runs only when none of the four candidates launched. It is not wrapped in try, so a
    // failure here reaches the caller.
    context.startActivity(detailsIntent)
}
