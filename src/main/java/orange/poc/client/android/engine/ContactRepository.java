package orange.poc.client.android.engine;

import java.util.List;
import java.util.Vector;

import orange.poc.client.android.domain.GroupModel;

import org.wellador.presence.PocGroup;

public abstract interface ContactRepository {
	/**
	 * 返回包含group的个数
	 */
	public abstract int countByFilter(PocGroup paramPocGroup);

	/**
	 * 过滤联系人
	 */
	public abstract List filterContacts(List paramList);

	/**
	 * 增加成员
	 */
	public abstract boolean addMembers(String paramString,
			Vector paramVector);

	/**
	 * 对联系人列表按名字进行排序
	 */
	public abstract List sortContacts(List paramList);

	/**
	 * 重新加载联系人
	 */
	public abstract void reload();

	/**
	 * 移除成员列表
	 *
	 */
	public abstract boolean removeMembers(String paramString,
			Vector paramVector);

	/**
	 * 合并联系人列表
	 *
	 */
	public abstract List mergeContacts(List paramList);

	/**
	 *持久化
	 */
	public abstract void save();

	/**
	 * 加载联系人列表
	 */
	public abstract void load();

	/**
	 *根据名字找到组
	 */
	public abstract GroupModel findGroup(String paramString1,
			String paramString2);

	/**
	 * 查找添加的联系人（group）的位置
	 */
	public abstract int indexOfMember(String paramString1,
			String paramString2);

	/**
	 * 删除组
	 *
	 */
	public abstract void deleteGroup(String paramString);

	/**
	 * 组中的成员个数
	 */
	public abstract int countMembers(String paramString1,
			String paramString2);

	/**
	 * 判断组是否存在
	 */
	public abstract boolean containsGroup(String paramString);

	/**
	 * 刷新成员列表
	 */
	public abstract void refresh();

	/**
	 * 选择
	 */
	public abstract void selectGroup(String paramString);

	/**
	 *重命名组
	 */
	public abstract void renameGroup(String paramString);

	/**
	 *移除联系人
	 */
	public abstract void removeContact(String paramString);

	/**
	 * 增加联系人
	 */
	public abstract void addContact(String paramString);

	/**
	 * 同步
	 */
	public abstract void sync();

	/**
	 * 组中成员的个数
	 */
	public abstract int getMemberCount(String paramString);

	/**
	 * 测试是否是成员
	 */
	public abstract boolean isMember(String paramString);

	/**
	 * 测试是否阻塞
	 */
	public abstract boolean isBlocked(String paramString);

	/**
	 * 测试是否是可见的
	 */
	public abstract boolean isVisible(String paramString);
}
