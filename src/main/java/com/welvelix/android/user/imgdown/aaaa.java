package com.welvelix.android.user.imgdown;

/**
 * 保存客户名称或在线状态
 * 
 * LoadName.getInstance().setName( "userName" , "NickName");
 * LoadOffonLine.getInstance().setOffonline("userName", 1);
 * 
 */
public class aaaa {

}
