/*
 * Deletes the stored "globalPersistData" entry when invoked, and does nothing if no context is
 * available yet.
 */
package com.dratalor.commondata

internal object ClearPersistDataAction : () -> Unit {

    override fun invoke() {
        val context = CommonDataManager.getInstance().getContext() ?: return
        GlobalDataManager.persistStore.deleteSaved(context, "globalPersistData")
    }
}
