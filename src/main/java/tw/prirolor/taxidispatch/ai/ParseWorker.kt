/*
 * Runs as a background WorkManager job that takes one stored message id, classifies that message
 * and writes the parsed fields back through the message DAO. A local classifier runs first, using
 * the set of dispatcher names. Any type it returns other than "RAW" is saved directly, and only
 * messages it leaves as "RAW" are sent to MessageParser. After saving, a message typed
 * "PATCH_ORDER" whose status is "new" fires OrderAlert with a freshly read row and a short origin
 * string.
 */
package tw.prirolor.taxidispatch.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import tw.prirolor.taxidispatch.alert.OrderAlert
import tw.prirolor.taxidispatch.data.AppDatabase

/**
 * Background worker that classifies a raw message, stores the parsed fields
 * and fires an alert for new patch orders.
 */
class ParseWorker(
    ctx: Context, params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // A missing key yields the default of -1, so the job ends as a failure without touching
        // the database.
        val msgId = inputData.getLong(KEY_MESSAGE_ID, -1L)
        if (msgId < 0) return Result.failure()

        val db = AppDatabase.getInstance(applicationContext)
        val message = db.messageDao().getById(msgId) ?: return Result.failure()

        // Only rows still typed "RAW" are processed. A job for a row that has already been parsed
        // returns success and writes nothing.
        if (message.messageType != "RAW") return Result.success()   // already parsed

        // ── Step 1: Local pre-classification ─────────────────────
        val dispatcherNames = db.dispatcherDao().getAllNames().toSet()
        val local = LocalClassifier.classify(
            senderName    = message.senderName,
            body          = message.rawText,
            dispatcherNames = dispatcherNames
        )

        // If local classifier resolved as non-RAW → save result, skip remote parse
        if (local.type != "RAW") {
            // On the local path, pickup, destination, fare and coordinates are always stored as
            // null, because only the remote parser supplies them.
            db.messageDao().updateParsedFields(
                id              = msgId,
                type            = local.type,
                pickup          = null,
                destination     = null,
                fareEstimate    = null,
                orderNumber     = local.orderNumber,
                mentionedDriver = local.mentionedDriver,
                shortOrigin     = local.shortOrigin,
                pickupTime      = local.pickupTime,
                pickupLat       = null,
                pickupLng       = null,
                groupCode       = local.groupCode
            )
            // The status is checked on the row as it was read before the update.
            if (local.type == "PATCH_ORDER" && message.status == "new") {
                // The row is read again so the alert sees the fields just written. If the row has
                // vanished, the copy from before the update is used instead.
                val updated = db.messageDao().getById(msgId) ?: message
                val origin  = local.shortOrigin
                    ?: LocalClassifier.extractShortOrigin(message.rawText) ?: ""
                OrderAlert.fire(applicationContext, updated, origin)
            }
            return Result.success()
        }

        // ── Step 2: Remote parser handles ambiguous messages ──────
        val parsed = MessageParser.parse(message.rawText)

        // If the parser returns null, the else branch stores the local result, which at this point
        // is always typed "RAW".
        if (parsed != null) {
            // Prefer parser values, fall back to local extraction if the parser returned null
            db.messageDao().updateParsedFields(
                id              = msgId,
                type            = parsed.category,
                pickup          = parsed.pickup,
                destination     = parsed.destination,
                fareEstimate    = parsed.fareEstimate,
                orderNumber     = parsed.orderNumber ?: local.orderNumber,
                mentionedDriver = local.mentionedDriver,
                shortOrigin     = parsed.shortOrigin ?: LocalClassifier.extractShortOrigin(message.rawText),
                pickupTime      = parsed.pickupTime ?: LocalClassifier.extractPickupTime(message.rawText),
                pickupLat       = parsed.pickupLat,
                pickupLng       = parsed.pickupLng,
                groupCode       = parsed.groupCode ?: LocalClassifier.extractGroupCode(message.rawText)
            )

            // Refresh to get updated fields then notify
            if (parsed.category == "PATCH_ORDER" && message.status == "new") {
                val refreshed = db.messageDao().getById(msgId) ?: message
                // The origin falls back step by step. For example, if both origin lookups are null
                // and pickup is "Taipei Main Station", the origin becomes "Taipei M"; if
                // everything is null, it is "".
                val origin = parsed.shortOrigin
                    ?: LocalClassifier.extractShortOrigin(message.rawText)
                    ?: parsed.pickup?.take(8)
                    ?: ""
                OrderAlert.fire(applicationContext, refreshed, origin)
            }
        } else {
            // No parser result: store the local classification
            db.messageDao().updateParsedFields(
                id              = msgId,
                type            = local.type,
                pickup          = null,
                destination     = null,
                fareEstimate    = null,
                orderNumber     = local.orderNumber,
                mentionedDriver = local.mentionedDriver,
                shortOrigin     = local.shortOrigin,
                pickupTime      = local.pickupTime,
                pickupLat       = null,
                pickupLng       = null,
                groupCode       = local.groupCode
            )
        }
        // The job reports success even when the parser returned nothing, so a null parse does not
        // count as a failed run.
        return Result.success()
    }

    companion object {
        /**
         * doWork reads this same key to get the message id.
         */
        const val KEY_MESSAGE_ID = "message_id"

        /**
         * Each call enqueues a separate one-time request with no unique name, so repeated calls
         * for one id all run. Any that start after the first has saved its result stop at the
         * "RAW" check.
         */
        fun enqueue(context: Context, messageId: Long) {
            val request = OneTimeWorkRequestBuilder<ParseWorker>()
                .setInputData(workDataOf(KEY_MESSAGE_ID to messageId))
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
