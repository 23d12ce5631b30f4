package functions

interface ValueMapper {
    fun apply(o1: Any?): Any?
}
