package com.welvelix.android.user.bean;

/**
 * 聊天记录条目（仅作为类型使用）
 */
public class TcpSayBean {
}
