package core.app.ui.preview

import com.app.util.Resource
import com.cytatro.ux.sync.SendReminderPreviewActivity

/**
 * Runs on the preview's executor and tells the screen to play the preview.
 */
class PreviewRefreshTask(private val viewModel: SendReminderPreviewActivity.PreviewViewModel) : Runnable {

    override fun run() {
        viewModel.mutableRefresh.postValue(Resource(Unit))
    }
}
