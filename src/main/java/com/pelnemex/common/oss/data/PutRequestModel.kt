package com.pelnemex.common.oss.data

/** One file of an upload, by the name it is stored under. */
data class PutRequestModel(val fileName: String)
