package ru.briderix.tsd.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * p1 must index items; a null result from contentType is passed through.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
