package com.welvelix.android.user.bean;

/**
 * WebService 返回结果：result 为 "T"/"F"，result_value 为附带的值
 */
public class ResultBean {
	public String result;
	public String result_value;
}
