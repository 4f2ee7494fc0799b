package org.wellador.util;

/**
 * 用户信息侦听接口
 * 
 */
public interface PresenceListener 
{
	/**
	 * 用户信息
	 * 
	 * @param userUri 用户标识
	 * @param entity 用户端点某个信息
	 * @param online 上线状态
	 */
    void onPresenceChanged(String userUri, String entity, boolean online);
}
