/*
 * Maps attribute codes to header sizes. fromCode returns DEFAULT for any unknown code, for example
 * 5.
 */
package ui.sectionheader

enum class SectionSize(val code: Int) {
    DEFAULT(0),
    SMALL(1);

    companion object {
        fun fromCode(code : Int) : SectionSize{
            val values = values()
            for(i in 0 until values.size){
                val item = values[i]
                if(item.code == code){
                    return item
                }
            }
            return DEFAULT
        }
    }
}
