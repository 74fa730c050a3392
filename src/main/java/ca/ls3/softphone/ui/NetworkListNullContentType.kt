package ca.ls3.softphone.ui

/**
 * Lambda that returns `null` for every item.
 */
object NetworkListNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
