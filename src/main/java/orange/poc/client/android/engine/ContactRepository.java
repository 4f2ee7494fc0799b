package orange.poc.client.android.engine;

import java.util.List;
import java.util.Vector;

import orange.poc.client.android.domain.GroupModel;

import org.presence.model.PocGroup;

public abstract interface ContactRepository {
	/**
	 * 返回包含group的个数
	 */
	public abstract int addGroupMember(PocGroup group);

	/**
	 * 过滤联系人
	 */
	public abstract List renameContacts(List contacts);

	/**
	 * 增加成员
	 */
	public abstract boolean sendAdhoc(String uri,
			Vector numbers);

	/**
	 * 对联系人列表按名字进行排序
	 */
	public abstract List addContacts(List contacts);

	/**
	 * 重新加载联系人
	 */
	public abstract void start();

	/**
	 * 移除成员列表
	 *
	 */
	public abstract boolean inviteToCall(String groupUri,
			Vector numbers);

	/**
	 * 合并联系人列表
	 *
	 */
	public abstract List deleteContacts(List contacts);

	/**
	 *持久化
	 */
	public abstract void shutdown();

	/**
	 * 加载联系人列表
	 */
	public abstract void logout();

	/**
	 *根据名字找到组
	 */
	public abstract GroupModel createGroup(String name,
			String ownerNumber);

	/**
	 * 查找添加的联系人（group）的位置
	 */
	public abstract int renameGroup(String groupUri,
			String name);

	/**
	 * 删除组
	 *
	 */
	public abstract void callGroup(String groupUri);

	/**
	 * 组中的成员个数
	 */
	public abstract int removeGroupMember(String number,
			String groupUri);

	/**
	 * 判断组是否存在
	 */
	public abstract boolean joinGroup(String groupUri);

	/**
	 * 刷新成员列表
	 */
	public abstract void cancelCall();

	/**
	 * 选择
	 */
	public abstract void leaveGroup(String groupUri);

	/**
	 *重命名组
	 */
	public abstract void sendSpeech(String groupUri);

	/**
	 *移除联系人
	 */
	public abstract void releaseFloor(String groupUri);

	/**
	 * 增加联系人
	 */
	public abstract void subscribeGroupMembers(String groupUri);

	/**
	 * 同步
	 */
	public abstract void refreshContacts();

	/**
	 * 组中成员的个数
	 */
	public abstract int deleteGroup(String groupUri);

	/**
	 * 测试是否是成员
	 */
	public abstract boolean blockContact(String number);

	/**
	 * 测试是否阻塞
	 */
	public abstract boolean unblockContact(String number);

	/**
	 * 测试是否是可见的
	 */
	public abstract boolean hasCall(String groupUri);
}
