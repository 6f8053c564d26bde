package tw.prirolor.taxidispatch.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tw.prirolor.taxidispatch.data.AppDatabase
import tw.prirolor.taxidispatch.data.Dispatcher
import tw.prirolor.taxidispatch.data.PrefsManager

/** 設定：位置清單、目前位置、司機資料、提醒開關與派單員名單。 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val dispatcherDao = remember { AppDatabase.getInstance(context).dispatcherDao() }
    val scope = rememberCoroutineScope()
    var locations by remember { mutableStateOf(PrefsManager.getLocations(context)) }
    var current by remember { mutableStateOf(PrefsManager.getCurrentLocation(context)) }
    var dispatchers by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(Unit) { dispatchers = dispatcherDao.getAllNames() }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Section("目前位置")
        locations.forEach { location ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f).selectable(selected = location == current) {
                    PrefsManager.setCurrentLocation(context, location)
                    current = location
                }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = location == current, onClick = null)
                    Text(location)
                }
                IconButton(onClick = {
                    PrefsManager.removeLocation(context, location)
                    locations = PrefsManager.getLocations(context)
                }) { Icon(Icons.Default.Delete, "刪除 $location") }
            }
        }
        AddRow("新增位置") { name ->
            PrefsManager.addLocation(context, name)
            locations = PrefsManager.getLocations(context)
        }

        Section("司機資料")
        PrefField("司機代號", PrefsManager.getDriverCode(context)) { PrefsManager.setDriverCode(context, it) }
        PrefField("車型", PrefsManager.getCarType(context)) { PrefsManager.setCarType(context, it) }
        PrefField("車牌", PrefsManager.getPlate(context)) { PrefsManager.setPlate(context, it) }

        Section("新單提醒")
        PrefSwitch("彈窗", PrefsManager.isAlertPopupOn(context)) { PrefsManager.setAlertPopupOn(context, it) }
        PrefSwitch("語音", PrefsManager.isAlertVoiceOn(context)) { PrefsManager.setAlertVoiceOn(context, it) }

        Section("派單員")
        dispatchers.forEach { name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.weight(1f))
                IconButton(onClick = {
                    scope.launch {
                        dispatcherDao.delete(name)
                        dispatchers = dispatcherDao.getAllNames()
                    }
                }) { Icon(Icons.Default.Delete, "刪除 $name") }
            }
        }
        AddRow("新增派單員") { name ->
            scope.launch {
                dispatcherDao.insert(Dispatcher(name))
                dispatchers = dispatcherDao.getAllNames()
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text(title, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun AddRow(label: String, onAdd: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        Button(onClick = {
            if (text.isNotBlank()) onAdd(text.trim())
            text = ""
        }, Modifier.padding(start = 8.dp)) { Text("新增") }
    }
}

@Composable
private fun PrefField(label: String, stored: String, save: (String) -> Unit) {
    var value by remember { mutableStateOf(stored) }
    OutlinedTextField(value, {
        value = it
        save(it)
    }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

@Composable
private fun PrefSwitch(label: String, stored: Boolean, save: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(stored) }
    Row(Modifier.fillMaxWidth().toggleable(value = on) {
        on = it
        save(it)
    }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = null)
    }
}
