/*
 * Adapts a lambda to an Observer, passing each changed value to it.
 */
package android.app.content.utils.ext

import androidx.lifecycle.Observer

class ObserverStickyWrapper<T>(private val block: (T) -> Unit) : Observer<T> {
    override fun onChanged(t: T) {
        block(t)
    }
}
