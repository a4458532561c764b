/*
 * Holds one form field whose name and value are URL-encoded when built.
 */
package app.http

class FormField(val name: String, val value: Any) {

    class Builder {
        var name: String = ""
        var value: Any = ""

        fun build() = FormField(name.urlEncode(), value.toString().urlEncode())
    }
}
