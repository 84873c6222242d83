/*
 * A key function that returns null for every item it is given.
 */
package ru.briderix.tsd.ui.screens

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
