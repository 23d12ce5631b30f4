package items

/**
 * The content is fixed at construction and read only through content().
 */
class Item(private val content: Any) {
    fun content(): Any = content
}
