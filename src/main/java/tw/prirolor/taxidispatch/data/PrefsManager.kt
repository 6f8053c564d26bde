/*
 * Keeps the app's settings in one private SharedPreferences file: a location list stored as JSON
 * array text, the selected location, three driver text fields and three on/off switches. Location
 * edits are read-modify-write, so addLocation and removeLocation load the list through
 * getLocations, change a copy and write the whole array back through saveLocations. Every write
 * uses apply, which saves to disk in the background while later reads in the same process already
 * see the new value. Unset keys fall back to defaults: the built-in location list, its first
 * entry, empty strings, true for both alert switches and false for auto-send.
 */
package tw.prirolor.taxidispatch.data

import android.content.Context
import org.json.JSONArray

object PrefsManager {
    private const val PREF_NAME = "taxi_dispatch_prefs"
    private const val KEY_LOCATIONS = "location_list"
    private const val KEY_CURRENT   = "current_location"
    private const val KEY_DRIVER_CODE = "driver_code"
    private const val KEY_CAR_TYPE    = "car_type"
    private const val KEY_PLATE       = "plate"
    private const val KEY_ALERT_POPUP = "alert_popup"
    private const val KEY_ALERT_VOICE = "alert_voice"
    private const val KEY_AUTO_SEND   = "a11y_auto_send"

    /**
     * Used when no list is stored or the stored array is empty; its first entry is also the
     * default current location.
     */
    private val DEFAULT_LOCATIONS = listOf("新莊", "林口", "中山", "板橋", "台北車站", "三重", "蘆洲", "五股", "泰山", "桃園")

    // ── 位置清單 ──────────────────────────────────────────────────────────────

    fun getLocations(ctx: Context): List<String> {
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_LOCATIONS, null)
        // Null means the list has never been saved, so the defaults are returned without being
        // written.
        if (json == null) return DEFAULT_LOCATIONS
        val list = mutableListOf<String>()
        // Copies the elements in index order from the array text written by saveLocations.
        JSONArray(json).let { arr -> repeat(arr.length()) { list.add(arr.getString(it)) } }
        // An empty stored array, for example after every entry was removed, reads back as the
        // defaults, so callers never get an empty list.
        return list.ifEmpty { DEFAULT_LOCATIONS }
    }

    fun saveLocations(ctx: Context, locations: List<String>) {
        // The array keeps the given order and any duplicates.
        val arr = JSONArray(locations)
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LOCATIONS, arr.toString()).apply()
    }

    // ── 目前位置 ──────────────────────────────────────────────────────────────

    fun getCurrentLocation(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The current location is not checked against the list, so a location removed with
        // removeLocation can stay selected.
        return prefs.getString(KEY_CURRENT, DEFAULT_LOCATIONS.first()) ?: DEFAULT_LOCATIONS.first()
    }

    fun setCurrentLocation(ctx: Context, location: String) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CURRENT, location).apply()
    }

    // ── 新增 / 刪除位置 ───────────────────────────────────────────────────────

    fun addLocation(ctx: Context, name: String) {
        val list = getLocations(ctx).toMutableList()
        // Blank names and exact, case-sensitive duplicates are dropped without any write; on first
        // use the defaults plus the new name get stored.
        if (name.isNotBlank() && name !in list) {
            list.add(name)
            saveLocations(ctx, list)
        }
    }

    fun removeLocation(ctx: Context, name: String) {
        val list = getLocations(ctx).toMutableList()
        // Only the first matching entry is removed, and the list is saved even when the name was
        // absent.
        list.remove(name)
        saveLocations(ctx, list)
    }

    /**
     * Driver code, car type and plate all read as an empty string until they are set.
     */
    fun getDriverCode(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_DRIVER_CODE, "") ?: ""

    fun setDriverCode(ctx: Context, value: String) =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DRIVER_CODE, value).apply()

    fun getCarType(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CAR_TYPE, "") ?: ""

    fun setCarType(ctx: Context, value: String) =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CAR_TYPE, value).apply()

    fun getPlate(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PLATE, "") ?: ""

    fun setPlate(ctx: Context, value: String) =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PLATE, value).apply()

    /**
     * Both alert switches default to on when never set.
     */
    fun isAlertPopupOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ALERT_POPUP, true)

    fun setAlertPopupOn(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ALERT_POPUP, on).apply()

    fun isAlertVoiceOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ALERT_VOICE, true)

    fun setAlertVoiceOn(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ALERT_VOICE, on).apply()

    /**
     * Auto-send defaults to off.
     */
    fun isAutoSendOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SEND, false)

    fun setAutoSendOn(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_SEND, on).apply()
}
