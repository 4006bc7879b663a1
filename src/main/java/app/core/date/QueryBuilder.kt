package app.core.date

/**
 * Collects a table and the selections that BzzzProvider joins for one call. Each clause added is
 * wrapped in parentheses and joined with AND, in the order added; prepare() builds [selection] and
 * [selectionArgs] from them.
 */
class QueryBuilder {

    lateinit var table: String

    var selection: String? = null
        private set

    var selectionArgs: Array<String>? = null
        private set

    /** Maps a projected column name to the table column that answers it. */
    val columnMap = HashMap<String, String>()

    private val clauses = ArrayList<String>()
    private val args = ArrayList<String>()

    fun addSelection(selection: String?, selectionArgs: Array<String>?): QueryBuilder {
        if (!selection.isNullOrEmpty()) clauses.add("($selection)")
        if (selectionArgs != null) args.addAll(selectionArgs)
        return this
    }

    fun prepare(): QueryBuilder {
        selection = if (clauses.isEmpty()) null else clauses.joinToString(" AND ")
        selectionArgs = if (args.isEmpty()) null else args.toTypedArray()
        return this
    }
}
