/*
 * Wraps a lambda as an Observer; each onChanged call forwards the value.
 */
package android.app.content.utils.ext

import androidx.lifecycle.Observer

class ObserverWrapper<T>(private val block: (T) -> Unit) : Observer<T> {
    override fun onChanged(t: T) {
        block(t)
    }
}
