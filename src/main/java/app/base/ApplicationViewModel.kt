/*
 * An application-scoped AppViewModel that adds nothing of its own and is visible only within its
 * module.
 */
package app.base

import android.app.Application
import app.viewmodel.AppViewModel

internal class ApplicationViewModel(private val app: Application) : AppViewModel(app)
