/*
 * Holds sentinel values and ban-state codes as static constants; both invalid markers equal -1,
 * and ban states run from 0 to 2.
 */
package com.belrevex.ccgames.center.protocol;

public class Constants {

	public final static long INVALID_UID = -1;
	public final static long INVALID_LONG_VALUE = -1L;
	
	/************************************************封禁相关配置 标注*********************************************************/
	
	public static final int BAN_NONE = 0; 	// 未封禁
	public static final int BAN_SPEAK = 1;	// 禁言
	public static final int BAN_HORN = 2;	// 禁止使用小喇叭
	
}
