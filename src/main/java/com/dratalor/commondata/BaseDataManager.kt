/*
 * Holds one value of type T in memory, mirrors it to storage under saveName, and republishes it
 * through LiveData. saveDataInfo and clearDataInfo change dataInfo at once on the caller's thread,
 * then queue the write or delete and the LiveData post on one worker thread. Observers therefore
 * hear of a change only after storage has been touched.
 */
package com.dratalor.commondata

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.Executors
import localdata.LocalDataHelper

open class BaseDataManager<T>(protected val saveName: String) {
    var dataInfo: T? = null
        protected set

    protected val store: LocalDataHelper = LocalDataHelper()

    private val liveData: MutableLiveData<T?> = MutableLiveData<T?>()

    /** Saves and clears run one at a time, in the order they were asked for. */
    private val storeThread = Executors.newSingleThreadExecutor()

    fun clearDataInfo() {
        dataInfo = null
        storeThread.execute {
            store.deleteSaved(this.getContext(), this.saveName)
            this.postData(null)
        }
    }

    fun saveDataInfo(newData: T) {
        dataInfo = newData
        storeThread.execute {
            store.saveObject(getContext(), newData, saveName)
            postData(newData)
        }
    }


    fun readPersisted(): String? {
        return store.readSaved(getContext(), saveName)
    }

    protected fun getContext(): Context {
       // Throws when CommonDataManager holds no context, so every store call depends on it being
       // set first.
       return CommonDataManager.getInstance().getContext() ?: throw Exception("context is null")
    }

    fun observeData(owner: LifecycleOwner, observer: Observer<T?>) {
        liveData.observe(owner, observer)
    }

    private fun postData(newData: T?) {
        liveData.postValue(newData)
    }

}
