/*
 * An Observer that ignores every value, for subscribing without reacting.
 */
package android.app.content.utils.ext

import androidx.lifecycle.Observer

object NoOpObserver : Observer<Any> {
    override fun onChanged(t: Any) {
        /* do nothing */
    }
}
