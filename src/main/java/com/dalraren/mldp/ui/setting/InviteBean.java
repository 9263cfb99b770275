/*
 * Address-book contact with its follow state and user id.
 */
package com.dalraren.mldp.ui.setting;

/**
 * 通讯录联系人；手机号相同即为同一个人
 */
public class InviteBean {
	public String name;
	public String phone;
	public boolean attened;
	public String userId;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof InviteBean)) {
			return false;
		}
		String other = ((InviteBean) o).phone;
		// Only phone decides equality, with null matching null, so two entries with the same
		// number count once in hash-based sets; hashCode follows the same rule.
		return phone == null ? other == null : phone.equals(other);
	}

	@Override
	public int hashCode() {
		return phone == null ? 0 : phone.hashCode();
	}
}
