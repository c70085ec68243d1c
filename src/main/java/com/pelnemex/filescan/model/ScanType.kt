/*
 * Kinds of file a scan can be set to, with IMAGE alongside JPG and PNG.
 */
package com.pelnemex.filescan.model

/**
 * 扫描文件需要正确设置类型
 */
enum class ScanType {
    PDF, WORLD, JPG, PNG, PPT, EXCEL, IMAGE
}
