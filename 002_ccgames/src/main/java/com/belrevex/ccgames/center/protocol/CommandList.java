/*
 * Defines the integer codes that name each request type in the center-server protocol, as
 * compile-time int constants with no methods or state. Negative codes cover session control such
 * as error, heartbeat, login and logout. Positive codes name data operations grouped in blocks by
 * resource, with gaps between the blocks. Every value is distinct, so each code maps back to a
 * single name.
 */
package com.belrevex.ccgames.center.protocol;

public class CommandList {

	/**
	 * ERROR has the same value, -1, as ErrorCode.CC_FAIL, so a command code cannot be told apart
	 * from a result code by its value alone.
	 */
	public static final int ERROR						= -1;	// 错误
	public static final int IGNORE						= -2;	// 啊，什么都没发生
	public static final int HEART_BEAT					= -3;
	public static final int LOGIN_FROM_GAME_SERVER		= -11;
	public static final int LOGIN_FROM_CENTER_SERVER	= -12;
	public static final int LOGIN_FROM_GM				= -13;
	public static final int LOGOUT_FROM_CENTER_SERVER	= -14;
	
	public static final int ERROR_FROM_CENTER			= 1;
	
	/**
	 * The UUID commands take 4 to 7, and 2 and 3 stay unused.
	 */
	public static final int SET_UUID_RANGE0				= 4;	// 设置UUID起点
	public static final int GET_UUID_RANGE0				= 5;	// 获取UUID起点
	public static final int GET_PLAT_INFO				= 6;	// 获取统计平台发号起点
	public static final int GET_UUID_RANGE				= 7;	// 获取待分配的UUID范围（起点，终点）
	
	public static final int GET_USER_ID					= 8;
	public static final int NEW_USER					= 9;	// 创建新用户
	
	/**
	 * Each currency block lists get, change and replace on consecutive values, e.g. gold 10, 11,
	 * 12 and new gold 13, 14, 15, then master points 20 to 22 after a gap.
	 */
	public static final int GET_USER_GOLD				= 10;	// 获取金币
	public static final int CHANGE_USER_GOLD			= 11;	// 增加或者减少金币
	public static final int REPLACE_USER_GOLD			= 12;	// 替换用户当前金币数量
	
	public static final int GET_USER_NEW_GOLD			= 13;	// 获取新金币
	public static final int CHANGE_USER_NEW_GOLD		= 14;	// 增加或者减少新金币
	public static final int REPLACE_USER_NEW_GOLD		= 15;	// 替换用户当前新金币数量
	
	public static final int GET_USER_MASTER_POINT		= 20;	// 获取大师分
	public static final int CHANGE_USER_MASTER_POINT	= 21;	// 增加或者减少大师分
	public static final int REPLACE_USER_MASTER_POINT	= 22;	// 替换用户当前大师分
	
	public static final int GET_USER_GEM				= 23;	// 获取宝石
	public static final int CHANGE_USER_GEM				= 24;	// 增加或者减少宝石
	public static final int REPLACE_USER_GEM			= 25;	// 替换用户当前宝石数量
	
	/**
	 * Item codes start at 50, leaving 26 to 49 free, and 54 is skipped between the all-items query
	 * and the item-used block.
	 */
	public static final int GET_USER_ITEM				= 50;	// 获取道具
	public static final int CHANGE_USER_ITEM			= 51;	// 增减道具
	public static final int CLEAR_USER_ITEM				= 52;	// 清空道具
	
	public static final int GET_USER_ALL_ITEM			= 53;	// 获取所有的道具
	
	public static final int GET_USER_ITEM_USED			= 55;
	public static final int ADD_USER_ITEM_USED			= 56;
	public static final int CLEAR_USER_ITEM_USED		= 57;
	
	public static final int GET_USER_ITEM_GIVE			= 60;
	public static final int ADD_USER_ITEM_GIVE			= 61;
	
	/**
	 * The new_ experience and level codes 63 to 70 mirror the plain ones at 73 to 79, ten apart,
	 * e.g. 64 and 74 both add experience, and the plain block has no counterpart to the VIP level
	 * query at 70.
	 */
	public static final int GET_USER_NEW_EXP			= 63;	// 得到 new_exp 经验值
	public static final int ADD_USER_NEW_EXP			= 64;	// 添加或者减少 new_exp 经验值
	public static final int REPLACE_USER_NEW_EXP		= 65;	// 设置 new_exp 经验值
	public static final int GET_USER_NEW_LEVEL			= 66;	// 得到 new_level 等级
	public static final int SET_USER_NEW_LEVEL			= 67;	// 设置 new_level 等级
	public static final int GET_USER_NEW_VIP_EXP		= 68;	// 得到 new_vip_exp VIP经验值
	public static final int ADD_USER_NEW_VIP_EXP		= 69;	// 添加或者减少 new_vip_exp VIP经验值
	public static final int GET_USER_NEW_VIP_LEVEL		= 70;	// 得到 VIP等级
	
	public static final int GET_USER_EXP				= 73;	// 得到 经验值
	public static final int ADD_USER_EXP				= 74;	// 添加或者减少 经验值
	public static final int REPLACE_USER_EXP			= 75;	// 设置 经验值
	public static final int GET_USER_LEVEL				= 76;	// 得到 等级
	public static final int SET_USER_LEVEL				= 77;	// 设置 等级
	public static final int GET_USER_VIP_EXP			= 78;	// 得到 VIP经验值
	public static final int ADD_USER_VIP_EXP			= 79;	// 添加或者减少 VIP经验值
	
	public static final int GET_USER_BASIC_INFO			= 80;	// 获取用户数据基础信息
	public static final int SET_USER_BASIC_INFO			= 81;	// 设置用户数据基础信息
	public static final int GET_USER_REG_TIME			= 82;	// 获取用户注册时间
	
	public static final int GET_USER_MOBILE_NO			= 83;	// 获取已经绑定的手机号
	public static final int SET_USER_MOBILE_NO			= 84;	// 新绑定手机号
	public static final int GET_MOBILE_NO_USER			= 85;	// 查询某个手机号是否已经绑定了用户ID
	public static final int DELETE_USER_MOBILE_NO		= 86;	// 解绑用户的手机号
	
	public static final int GET_USER_DIAMOND			= 90;	// 获取钻石
	public static final int CHANGE_USER_DIAMOND			= 91;	// 增加或者减少钻石
	public static final int REPLACE_USER_DIAMOND		= 92;	// 替换用户当前钻石数量
	
	public static final int GET_USER_HP					= 100;	// 获取HP
	public static final int CHANGE_USER_HP				= 101;	// 增加或者减少HP
	public static final int REPLACE_USER_HP				= 102;	// 替换用户当前HP
	
	/**
	 * Game state runs set, delete, get at 110 to 112, unlike the get-first order of the user
	 * blocks.
	 */
	public static final int SET_GAME_STATE				= 110;
	public static final int DELETE_GAME_STATE			= 111;
	public static final int GET_GAME_STATE				= 112;
	
	public static final int GET_WIN_HISTORY				= 120;
	public static final int UPDATE_WIN_HISTORY			= 121;
	
	public static final int GET_NEW_WIN_HISTORY			= 124;
	public static final int UPDATE_NEW_WIN_HISTORY		= 125;
	
	/**
	 * App top players put set before get (130, 131), while game top players put get before set
	 * (132, 133), so the two pairs do not share an order.
	 */
	public static final int SET_APP_TOP_PLAYERS			= 130;
	public static final int GET_APP_TOP_PLAYERS			= 131;
	
	public static final int GET_GAME_TOP_PLAYERS		= 132;
	public static final int SET_GAME_TOP_PLAYERS		= 133;
	
	/*************************************************** 封禁有关指令 **************************************************/

	public static final int GET_BAN_STATE				= 140;	// 获取封禁信息
	/**
	 * Ban state is read with 140 and written with 141, the highest codes in the table.
	 */
	public static final int SET_BAN_STATE				= 141;	// 设置封禁信息
}
