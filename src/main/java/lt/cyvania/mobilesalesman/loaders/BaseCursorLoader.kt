/*
 * Abstract base over CursorLoader that the loaders here extend.
 */
package lt.cyvania.mobilesalesman.loaders

import android.content.Context
import android.content.CursorLoader

abstract class BaseCursorLoader(context: Context) : CursorLoader(context)
