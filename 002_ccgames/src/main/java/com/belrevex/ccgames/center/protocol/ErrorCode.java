/*
 * Defines result codes where zero means success and each failure is a distinct negative value from
 * -1 to -5.
 */
package com.belrevex.ccgames.center.protocol;

public class ErrorCode {

	public final static int CC_OK = 0;						// 成功
	public final static int CC_FAIL = -1;					// 失败
	public final static int CC_USER_NOT_FOUND = -2;			// user不存在
	public final static int CC_TIMEOUT = -3;				// 超时
	public final static int CC_DB_BUSY = -4;				// 数据库繁忙
	public final static int CC_DB_ERR = -5;					// 数据库出错
}
