package com.cocos.game.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.cocos.game.R

/** View binding of res/layout/activity_feedback.xml. */
class ActivityFeedbackBinding private constructor(
    private val rootView: LinearLayout,
    val etId: EditText,
    val etEmail: EditText,
    val etMessage: EditText,
    val btnFeedback: Button,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFeedbackBinding {
            val root = inflater.inflate(R.layout.activity_feedback, null, false) as LinearLayout
            return ActivityFeedbackBinding(
                root,
                root.findViewById(R.id.etId),
                root.findViewById(R.id.etEmail),
                root.findViewById(R.id.etMessage),
                root.findViewById(R.id.btnFeedback),
            )
        }
    }
}
