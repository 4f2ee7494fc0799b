package org.wellador.util;

/**
 * 注册信息侦听器
 * 
 */
public interface RegistrationListener 
{
	
	/**
	 * 注册发布成功
	 */
	void onPublishSuccess();

	/**
	 * 注册/发布失败
	 * 
	 * @param reason 错误原因
	 */
	void onError(String reason);
}
