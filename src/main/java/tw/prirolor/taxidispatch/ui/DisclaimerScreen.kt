package tw.prirolor.taxidispatch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 隱私權聲明：讀取、保存與傳送了什麼。 */
@Composable
fun DisclaimerScreen(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("隱私權聲明", style = MaterialTheme.typography.titleLarge)
        Text("讀取：本 App 經您開啟「通知存取」後，只讀取 LINE 的通知（群組名稱、發話者、訊息內容與時間），其他 App 的通知一律略過。")
        Text("保存：擷取的訊息、解析結果與您的設定（位置、司機代號、車型、車牌、派單員名單）只存在這支手機上，不會上傳備份。")
        Text("傳送：本機規則無法判定的訊息，會把內容的前 500 字傳到派單伺服器解析；啟動時向同一伺服器查詢版本資訊（附上 App 版本）。除此之外不傳送任何資料。")
    }
}
