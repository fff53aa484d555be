package com.minetra.core.interfaces;

import java.util.Map;

/**
 *         MinetraAuthorityIf defines authority and access rights for <code>MinetraNamedItemIf</code>.
 */

public interface MinetraAuthorityIf extends MinetraObjectIf {
	/**
	 * READ_ACCESS
	 */
	public static final short READ_ACCESS = 1 << 2;
	/**
	 * READ_WRITE_ACCESS
	 */
	public static final short READ_WRITE_ACCESS = (1 << 2) | (1 << 1);
	/**
	 * READ_EXECUTE_ACCESS
	 */
	public static final short READ_EXECUTE_ACCESS = 1 << 2 | 1;
	/**
	 * READ_WRITE_EXECUTE_ACCESS
	 */
	public static final short READ_WRITE_EXECUTE_ACCESS = 1 << 2 | 1 << 1 | 1;
	/**
	 * NO_ACCESS
	 */
	public static final short NO_ACCESS = 0;

	/**
	 * Set the owner authority
	 *
	 * @param owner
	 *            should be a bitwise OR of NO_ACCESS, READ_ACCESS,
	 *            READ_WRITE_ACCESS, READ_EXECUTE_ACCESS and
	 *            READ_WRITE_EXECUTE_ACCESS
	 */
	public void setOwnerAuthority(int owner);

	/**
	 * Set the group authority
	 *
	 * @param group
	 *            should be a bitwise OR of NO_ACCESS, READ_ACCESS,
	 *            READ_WRITE_ACCESS, READ_EXECUTE_ACCESS and
	 *            READ_WRITE_EXECUTE_ACCESS
	 */
	public void setGroupAuthority(int group);

	/**
	 * Set the other authority
	 *
	 * @param other
	 *            should be a bitwise OR of NO_ACCESS, READ_ACCESS,
	 *            READ_WRITE_ACCESS, READ_EXECUTE_ACCESS and
	 *            READ_WRITE_EXECUTE_ACCESS
	 */
	public void setOtherAuthority(int other);

	/**
	 * Return a bitwise OR of NO_ACCESS, READ_ACCESS, READ_WRITE_ACCESS,
	 * READ_EXECUTE_ACCESS and READ_WRITE_EXECUTE_ACCESS.
	 *
	 * @return owner authority
	 */
	public int getOwnerAuthority();

	/**
	 * Return a bitwise OR of NO_ACCESS, READ_ACCESS, READ_WRITE_ACCESS,
	 * READ_EXECUTE_ACCESS and READ_WRITE_EXECUTE_ACCESS.
	 *
	 * @return group authority
	 */
	public int getGroupAuthority();

	/**
	 * Returns a bitwise OR of NO_ACCESS, READ_ACCESS, READ_WRITE_ACCESS,
	 * READ_EXECUTE_ACCESS and READ_WRITE_EXECUTE_ACCESS.
	 *
	 * @return other authority
	 */
	public int getOtherAuthority();

	/**
	 * Set group of the object this AuthorityIf belongs to.
	 *
	 * @param group
	 *            new group
	 */
	public void setGroup(final MinetraGroupIf group);

	/**
	 * Set owner of the object this AuthorityIf belongs to.
	 *
	 * @param owner
	 *            new owner
	 */
	public void setOwner(final MinetraUserIf owner);

	/**
	 * Return owner of the object this AuthorityIf belongs to.
	 *
	 * @return owner
	 */
	public MinetraUserIf getOwner();

	/**
	 * Return group of the object this AuthorityIf belongs to.
	 *
	 * @return group
	 */
	public MinetraGroupIf getGroup();

	/**
	 * Return <code>true</code> if the user has execute access .
	 *
	 * @return boolean execute
	 */
	public boolean isExecutable();

	/**
	 * Return <code>true</code> if the user has write access.
	 *
	 * @return boolean write
	 */
	public boolean isWritable();

	/**
	 * Return <code>true</code> if the user has read access.
	 *
	 * @return boolean read.
	 */
	public boolean isReadable();

	/**
	 * Get an information object containing the additional permissions of a
	 * resource permission
	 */
	public Map<Object, Short> getAdditionalPermissions();

}
