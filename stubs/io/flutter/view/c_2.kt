// Stand-in for a helper of Flutter's embedding, a host engine not rebuilt here: it does nothing.
package io.flutter.view

object c_2 {
    fun k() {}
}
