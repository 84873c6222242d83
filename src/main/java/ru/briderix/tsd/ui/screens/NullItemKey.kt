/*
 * Ignores the item it is given and returns null, whatever is passed.
 */
package ru.briderix.tsd.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
