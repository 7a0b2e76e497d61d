// Stand-in for Anko Commons' Activity.find (org.jetbrains.anko:anko-commons, not served by the registries here):
// the findViewById shorthand; it must be Kotlin because it is an inline reified extension function.
package org.jetbrains.anko

import android.app.Activity
import android.view.View

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T
