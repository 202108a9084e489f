package adjust

import android.app.content.utils.ext.spHelper
import com.adjust.sdk.Adjust

/** Hands the saved user id to the attribution SDK, for every later package. */
object UserInfoSync {
    fun sync() {
        val userId = spHelper().userId
        if (userId.isEmpty()) {
            Adjust.removeGlobalCallbackParameter("user_id")
        } else {
            Adjust.addGlobalCallbackParameter("user_id", userId)
        }
    }
}
