package lt.cyvania.utils

import java.util.UUID

/**
 * Every read of uuid makes a new random UUID, so store the value to reuse it.
 */
object AppUUID {
    /**
     * Generate UUID
     * @return (String) UUID
     */
    val uuid: String
        get() = UUID.randomUUID().toString()
}
