package com.melvovan.odbc.model;

/**
 * 通话记录
 */
public class CallModel {
}
