/*
 * Writes the given map as the "globalPersistData" entry through GlobalDataManager's shared store
 * when invoked. The write is skipped when no context is available.
 */
package com.dratalor.commondata

internal class SavePersistDataAction(private val data: Map<String, Any?>) : () -> Unit {

    override fun invoke() {
        val context = CommonDataManager.getInstance().getContext() ?: return
        val saveName = "globalPersistData"
        GlobalDataManager.persistStore.saveObject(context, data, saveName)
    }

}
