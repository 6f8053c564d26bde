/*
 * Holds one message's grab dialog state as an immutable value. It starts at PICK_ETA with empty
 * text fields, no templates, no selection, no send method and no error.
 */
package tw.prirolor.taxidispatch.ui

import tw.prirolor.taxidispatch.action.GrabAction
import tw.prirolor.taxidispatch.data.Message
import tw.prirolor.taxidispatch.data.Template

data class GrabDialogState(
    val message: Message,
    val phase: Phase = Phase.PICK_ETA,
    val shortOrigin: String = "",
    val customEta: String = "",
    val templates: List<Template> = emptyList(),
    val selectedTemplate: Template? = null,
    val detailPreview: String = "",
    val lastSendMethod: GrabAction.SendMethod? = null,
    val errorMessage: String? = null,
) {
    /**
     * PICK_ETA is the default phase for a new state.
     */
    enum class Phase { PICK_ETA, ASK_DETAIL, DONE }
}
