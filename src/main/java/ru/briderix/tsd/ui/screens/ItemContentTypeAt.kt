package ru.briderix.tsd.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must index items; a null result from contentType is passed through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
