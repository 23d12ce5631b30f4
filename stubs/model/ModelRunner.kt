// Stand-in for the on-device suggestion model, whose weights come from a server that can't be had: labels each text by its words.
package model

object ModelRunner {
    private val labels = listOf(
        "add_to_cart" to listOf("cart", "koszyk"),
        "purchase" to listOf("buy", "pay", "kup", "zapłać"),
        "complete_registration" to listOf("sign up", "register", "zarejestruj"),
        "search" to listOf("search", "szukaj"),
    )

    /** The event type of each text, or null without texts. */
    @JvmStatic
    fun predict(task: Int, features: Array<FloatArray>, texts: Array<String>): Array<String>? =
        if (texts.isEmpty()) null else Array(texts.size) { i -> labels.firstOrNull { (_, words) -> words.any { it in texts[i] } }?.first ?: "other" }
}
