/*
 * Draggable floating button that an Activity places over its content view and that leaves the
 * screen when tapped. attachToActivity adds the view to the content FrameLayout, and reposition
 * snaps it to a side edge at posY of the screen height. onTouch moves each gesture through the
 * docked, dragging and expanded states, and updateState applies the current state to scale, child
 * visibility and position. A tap reaches the click listener through performClick, which either
 * asks for confirmation or calls MenuListener.onExit at once, depending on needConfirm. Screen
 * size is cached in fields that only reposition refreshes.
 */
package android.app.content.ad

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import logging.Logger
import util.image.BitmapUtils

class WebMenu(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),
    View.OnTouchListener {
    /**
     * The state and dock-side values are plain strings compared with ==, which in Kotlin compares
     * content.
     */
    val DOCK_LEFT = "dockLeft"
    val DOCK_RIGHT = "dockRight"
    val STATE_DOCKED = "stateDocked"
    val STATE_DRAGGING = "stateDragging"
    val STATE_EXPANDED = "stateExpanded"

    private var menuListener: MenuListener? = null
    private var collapseView: View? = null
    private var expandView: View? = null
    private var container: View? = null
    /**
     * Stays 0 until updateScreenSize runs, and only reposition calls it, so the edge snapping and
     * right-edge clamping use 0 before the first reposition.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var touchStartY = 0f
    private var touchStartX = 0f
    /**
     * Measured in raw pixels, not dp, so the drag threshold does not scale with screen density.
     */
    private val touchSlop = 2
    private val iconSize = dpToPx(45f)
    private val menuWidth = dpToPx(45f)
    /**
     * Every gesture starts from and returns to one of the three state values above, and only
     * onTouch changes it.
     */
    private var state: String = STATE_DOCKED
    private var dockSide: String = DOCK_LEFT
    /**
     * Fraction of the screen height used for the top edge. For example, 0.35 on a 2000 px screen
     * puts y at 700.
     */
    var posY =  0.35f
    private var iconView: View? = null
    /**
     * When true, a tap opens the confirmation dialog instead of calling onExit directly.
     */
    var needConfirm = false

    interface MenuListener {
        fun onExit()
    }

    init {
        buildViews(context)
        setOnTouchListener(this)
    }

    fun setMenuListener(mListener: MenuListener?) {
        menuListener = mListener
    }

    private fun dpToPx(dp: Float): Int {
        // Rounds to the nearest pixel. For example, 45 dp at density 2.75 gives 123.75 + 0.5 =
        // 124.25, which truncates to 124.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun showConfirm() {
        try {
            val builder=AlertDialog.Builder(context)
            builder.setTitle("Tips")
            builder.setMessage("Do you need to return to the lobby?")
            builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
                // Runs only after the dialog is dismissed, so the listener sees a closed dialog.
                menuListener?.onExit()
            }
            builder.setNegativeButton("No") { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
            }
            val alertDialog = builder.create()
            alertDialog.show()

        }catch (e:Exception){
            // If the dialog cannot be built or shown, the exception is logged and onExit still
            // runs, so the tap still leads to an exit.
            e.printStackTrace()
            Logger.e("WebMenu", "showConfirm: ", e)
            menuListener?.onExit()
        }
    }

    private fun buildViews(context: Context) {
        val layout = LinearLayout(context)

        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL

        
        layout.background = getBackGroundDrawable()

        // Menu icon
        val exitView = android.widget.ImageView(context)
        exitView.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        // The bitmap comes from BitmapUtils.decodeDataUri applied to the embedded string.
        exitView.setImageBitmap(BitmapUtils.decodeDataUri("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAFIAAABSCAYAAADHLIObAAAgAElEQVR4nMWde5Qc1X3nv/fWu5/z0MzoNXrPaKSRhIRAIAORMeERMFnAgRDO8TpeHJJd7GUTO3t87D05wYn37NrxJvFjnZONgzeJY+xsnKyzxuAHYBsDskAYAULWSOg10sxoRqOe7q7Xfe4f1dWqbvVIQojwO+eeqqnqrqr76e/v/u6zhuCdNw/AKgADhmH0SSmXAihTSotKKQuAAyCmlHIATCkVA5gzDGNcSjkNYArAGwDCdyoDAEDeofuOGoaxQUo5CmDRJbrmhGEYr0kpXwWwHwC/RNe9IHtbQGqtvfZjnuf1cc63a60vV0r1ZM/19fXZg4ODTn9/f7m/v98rFIpWPp9zAMC2bSP9HGNMcs4xOztbP3nyZBiGITtx4kQwNjZWz16PUjpLCNltWdZzURQdfTvy2G6XFGQGoAUAtVrNuu+++zYeOXLkhsnJyWUAMD09zfr6+uz169d3LV++vDw4OFhetGiR29XVbXv57nwuXyCOVzBN29btB7GIkS1jwhjngV/XTMZhZeYkqnOV+tjYWG18fHzu4MGDlbGxsQCAAgBK6SGl1HcAvHwp89pulwxkFmIWIOd8NQCcOnWKr1+/vmt0dMOCNWtWdy9attLrKvXm+vsHPADwY84AoO7HDgDU5+aiiAkwxmQYRQoAYqEAAI5JAQCe69JSIWcsWNBF47AuKtVTwanJ49Heva/PvvHGwerjjz8+nnnECQDfBvDCpcpz1i41SOvjH//44GOPPXavZVlD6bnVq1cvGB4e7h0aGioMLF5VSuEBwNRsnYiozqJYqogJAGjCS8GxWKgwjDQAxLHf2AoShTUBAFHE1cDCfmtJf8lYuqjPyOUL5NTJY/Xjx8eDF154Yerpp58+Pj09zRq33Afg75GAvWR2SUE6jnPThg0bfgMAisWi99GPfmzzNde8a7Hjuub4+Ikwny/QKIpVtR6LSmVW+AHTKUDGmASArPpYg2QKUaqYCi5kHAvCOddSRDKKuBKCKymEiuNASsFUf1+PNzqy1t20ab13cmZybuLoofC555478Q//8A9HkLh8bNv29xljj+ESBaVLBbKPUvpbw8PDG3K5HL3hhhvWfOIT/+Xyrq4S4ZyjVquJIGTy5EyVzdV8Xq/VEAZ1GUuLnAsgMD9EIbjiXGoluYqjUAghtJRMScFUFEYaKhKe65hXXnlF9zXbrzAnZ2bC3TufPfWzn/3s+I9+9KMZAKpRfv4vANNvFYBx/o+c166glD7Y29s76DiOuWPHu5f94R8+vM3zXMI5x+zpqj41cyqYOjkrpqZnxVxlVp6uxpIJ6LrvSyGE9iOmw5ArxqUWUZVETCkhBGLmU85iJSVHGDJIqc6CKARXWimtlILWUrM4llopIrggtbovX3nt9bnnnn+x3l3uKl33S9eW16xeVS6VSuaJEyfqvu93UUq3aa1PATjxjoG0bfvfSCnv01rbS5Ys8e64486hO+5834r+/l6Xc6YmJqfiExPT4cmZSjQ9MysD31dhFKowVpqFc0qyEHU/IJJFiJhSMfMplxrt8FKASim0Q5RCqKwalVJaK0U4j7hSigghFAt9+vOXX64ePHiYr1i+1L36qqt7Fi4cKE1PT1emp6cNAFtt26ZSyjfQiPb/miA/IKX8ZQAYGRnJv//9799w9913Dw4Nre4OQianpiZqxycmg5PTFVX3ayoMIz1X82UURrruB4RxSSqhAI/qhPMYXCoVhgycCZ3CA4AUIIAmRADQWukGtBY1SiGIYJHmSSUAQggFraiUUs+ePi1+9sLPg/4FZfdd1+3oXrNqZXc+n6d79+6tSimHAJQB7L0YmBcD0gLwfgDXAqAjIyO5Bx54YPOv/uody7q6e73Z2dn40OHDbOLEiXCuHtEwjHQU1uDXmarXKprzGEEYEc5jQHEShrEUQmolYsIEtFIK2SQEVyqBpVOI86mRswSekgJSCh36NQWtKABIKTVnkQrDutr98z3+6ZlJ/p4bb+5dtHAgZ1kW9u7dWwUweLEwLwZkFqL3wAMPbL7llluXWrZrjo8fC44cnYgrs9MqiiIdhCGpVmZltRYlAGNJq/VICSG1EFJXfca51CpNWgmtldBKaaTwAIBzqRu7TYgAkFWjVlILISBYIzhJoQVnSVWJxZKzSMUs0oL5Mg5CsXffvnjvK3v46IYNuU2bNnUZhqHfCsw3C/JXANzcDhEAjhw+WJmePqn8elUFMUcQBPp0JVBxVEcchapa85VgkYIWuuYHnLFYasl0mhgnWgilhVBaCqG1JiQBqqEkV1orrbXSKcSz1MiF0koRJQViFkkAEJzpLEQe+wBAlVRSSEmmZ2bY66+9Go+Ojua3bdvWQwhRGZgxgANvB8grkKiRDg0N5e6///6NN91061KltN6/f18tCAJar/uy7gckDCNVrc4hjkJV85nisS+hha5FWjEuFY8DpSTXSnIdMkMyrhWApgqVUlpKrtKUPZ6FCKCpxjTIZN06CxEAlEyqjGEQUpBEbbOnZsSBAwfYyMi63JYtl2eVOYKk0n5B0fxCQfZRSh/UWrt9fX3mvffeO3L77bcPGoZFDxz4RV0ITut1X/pBSAO/LsIwpIwJFfg1IXggIhbTWqCkklz7QSiEVDpNWjFoxSAEtBRCEyQue66UKlFrqVM1SiFIHNVZtVblIg5JzGKZwBNayqTFpBWXAChnHIIzw6AGlVKoSqUiDhw4wEZHR/MbN24sHT16dGZiYkIA2ADgJQD1+cC8GZAWpfQjSqkBAOS+++5b+75f+/XlhXzJ3rfv1aBaram6H/BqPTCq1TmEIUMU1oVfr/KIxdSPiA7rdaFErJWIdRhGXHKmJGdKKEMLqZSQSoEk6pKSaym5BghpDzycR0pKrlOAWknNuVBxUEcY1qUfBAKSG4yzOAGWVPJTkEpyDYAyzoVBDco5I4RQA9CyUqmImZlTGN2wITe0Zk3Xyy+/PBUEgUEpXa61fh7nKS/PC9K27duFEFcBoHfffffy22+/fdng4PLivn2vBqkK67WqzqqQsVgGQchZLAiPQ+lHknOhFRe65WGIFuCSaKWSso8QDa0SVwUB1gwP5++84739N7zn3YtH1g27NT9S01MnohQgZwz16qys+3UmRNIaYiziAMCimBECIwpDn1BiCeZLHguZlo8gUFIwSQg1UpiHDx+Oy+USvfnmm3sMwzR27dpV0Vp3GYZha61fu2iQrusui+P4t9AoF++8886ha665buGJE8dqJyYmWRiGMgwC1OohicK6iKNIBVEAvx7qOOZIqixRJHigIwYlhDwrZQOOJiZJy8Krr7qy57Zbb1nieZ4NAJ7n2etGhsssjuXhw0f8oF7hlcpsE2ACzxcAEIdRso3CCACgYyghuVKaAoCQkgBJNQnQkhBqhGFICIEaGxuLFi9enLvmmmsWVKtz/oEDB2pa65Wu674shJi7KJBCiA8B6AeAu+66a80dd9w7by+deP31V2/SiJSwvVEzERRxGTAT2LoojS4T6fc+uY2xJtDYT3O5/3d/pYjmR14fr3bqpvIXaT3pqufJv8JP4cTcHiF7l/JpCBMR4ukgN6gWtDl6c7SD37x4qvfmjPVQT/0zO4+mI2GYgyVCyrOtJjANLWOMF5BvDoTgfOY8Btf8vPh6zOmJQNZzvTYqnuFFYh0DVVRK2mKOsgwWZyBuOUv/rzOUk4MW9SsY0vx9mMoYOFJMvq7Etv9g1wYKRQdqJEiGXTxaYcUA0aBGEWZUwAZmN+DNdfb2uxyDRrNhOQASbVXuQ5A7ZJ9ywRA7h6vEAv88wgF0WqXGNZ1f3dhZTt9IRRQAAAAAElFTkSuQmCC"))

        val layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
        // These margin values are raw pixels, unlike the dp-based icon size.
        layoutParams.setMargins(5, 8, 6, 5)
        iconView = exitView
        layout.addView(iconView, layoutParams)

        container = layout
        addView(layout)

        // Set click listener
        this.setOnClickListener {
            if (needConfirm){
                showConfirm()
            }else{
                menuListener?.onExit()
            }

        }

        // Applies the initial docked state, which posts a snap to the current dock side.
        updateState()
    }


    private fun getBackGroundDrawable(): GradientDrawable {
        return GradientDrawable().apply {
            // A large radius on a small rectangle rounds its ends into a pill. The ARGB colour is
            // semi-transparent black.
            cornerRadius = 90f
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor("#99000000"))
        }
    }

    private fun getScreenSize(): IntArray {
        val widthPixels: Int
        val heightPixels: Int

        // On API 30 and above, the size comes from the window bounds. Older versions fall back to
        // the display metrics. Index 0 is the width and index 1 is the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.currentWindowMetrics
            widthPixels = windowMetrics.bounds.width()
            heightPixels = windowMetrics.bounds.height()
        } else {
            val displayMetrics = context.resources.displayMetrics
            widthPixels = displayMetrics.widthPixels
            heightPixels = displayMetrics.heightPixels
        }

        return intArrayOf(widthPixels, heightPixels)

    }

    private fun updateScreenSize() {
        val sizes = getScreenSize()
        screenWidth = sizes[0]
        screenHeight = sizes[1]
    }

    private fun updateState() {
        // Docked state: the snap is posted so it runs after layout, when width is known and
        // snapToDock can subtract it.
        if (state == STATE_DOCKED) {
            scaleX = 1f
            collapseView?.visibility = View.GONE
            expandView?.visibility = View.GONE
            post {
                snapToDock()
            }
        } else if (state == STATE_DRAGGING) {
            scaleX = 1f
            collapseView?.visibility = View.GONE
            expandView?.visibility = View.GONE
        } else if (state == STATE_EXPANDED) {
            // Expanded state: a negative scaleX mirrors the view horizontally while it is docked
            // on the right.
            scaleX = if (DOCK_LEFT == dockSide) 1f else -1f
            collapseView?.visibility = View.INVISIBLE
            expandView?.visibility = View.VISIBLE
            iconView?.visibility = View.VISIBLE

            // Keep the expanded menu inside the right screen edge
            post {
                // Pulls the left edge back so that menuWidth pixels fit before the right edge. For
                // example, with a width of 1080 and a menuWidth of 124, x is capped at 956.
                if (x > screenWidth - menuWidth) {
                    x = (screenWidth - menuWidth).toFloat()
                }
            }
        }
    }

    private fun snapToDock() {
        if (dockSide == DOCK_LEFT) {
            x = 0f
        } else if (dockSide == DOCK_RIGHT) {
            // Right-side docking puts the view's right edge on the screen edge, so it needs the
            // laid-out width.
            x = (screenWidth - width).toFloat()
        }
    }

    fun reposition() {
        // Posted so that width is measured before snapToDock uses it. Both dimensions are
        // refreshed first because the orientation may have changed.
        post {
            updateScreenSize()
            snapToDock()
            // Truncates to whole pixels before the negative clamp in setY applies.
            y = (screenHeight * posY).toInt().toFloat()
        }
    }

    fun attachToActivity() {
        // The context must be an Activity, or this cast throws a ClassCastException.
        val activity = context as Activity
        val decor = activity.findViewById<FrameLayout>(android.R.id.content)
        // WRAP_CONTENT keeps the view at the size of its icon, so it overlays the content instead
        // of covering it.
        decor.addView(this, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        reposition()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val rawX = event.rawX
        val rawY = event.rawY

        when (event.action) {
            // Records where the gesture started. Returning true claims the rest of the gesture's
            // events for this listener.
            MotionEvent.ACTION_DOWN -> {
                touchStartX = rawX
                touchStartY = rawY
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val changeX = rawX - touchStartX
                val changeY = rawY - touchStartY
                // A move counts as a drag only when both axes exceed the slop. A strictly
                // horizontal or vertical move stays a tap.
                if (Math.abs(changeX) > touchSlop && Math.abs(changeY) > touchSlop) {
                    state = STATE_DRAGGING
                    updateState()
                    // Offsets the view up and left by the icon size from the finger. Results below
                    // 0 are clamped by the setX and setY overrides. For example, rawX 50 with an
                    // iconSize of 124 gives -74, which becomes 0.
                    x = rawX - iconSize
                    y = rawY - iconSize
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A release with no drag leaves the state docked or expanded. That counts as a tap
                // and triggers the click listener.
                if (STATE_DOCKED == state) {
                    state = STATE_EXPANDED
                    v.performClick()
                } else if (STATE_DRAGGING == state) {
                    state = STATE_DOCKED
                } else if (STATE_EXPANDED == state) {
                    // Expanded returns to docked on the next tap, and that tap also fires the
                    // click listener.
                    state = STATE_DOCKED
                    v.performClick()
                }

                updateState()

                // The release point picks the nearer half. For example, with a screenWidth of
                // 1080, a rawX of 600 exceeds 540, so the view docks right at 1080 minus its
                // width.
                dockSide = if (rawX <= screenWidth / 2f) DOCK_LEFT else DOCK_RIGHT
                snapToDock()
                // Reset so that a later move without a fresh down event measures from 0.
                touchStartX = 0f
                touchStartY = 0f
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture always returns to docked. Returning false reports the event
                // as unhandled.
                state = STATE_DOCKED
                updateState()
                touchStartX = 0f
                touchStartY = 0f
                return false
            }
        }
        return false
    }

    override fun setX(x: Float) {
        // Forbids negative positions on every path, including drags and snaps. There is no
        // matching upper clamp here.
        super.setX(if (x < 0) 0f else x)
    }

    override fun setY(y: Float) {
        // Keeps the top edge on screen, the same way setX does for the left edge.
        super.setY(if (y < 0) 0f else y)
    }
}
