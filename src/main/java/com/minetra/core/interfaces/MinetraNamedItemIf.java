package com.minetra.core.interfaces;

import java.util.Date;

/**
 * MinetraNamedItemIf represents an item with a name and a description.
 */
public interface MinetraNamedItemIf extends MinetraObjectIf {

    /**
     * get authority
     * @return the authority
     */
    public MinetraAuthorityIf getAuthority();

    /**
     * get date of creation
     * @return when the item was created
     */
    public Date getCreated();

    /**
     * get description
     * @return description
     */
    public String getDescription();

    /**
     * the date of the last time that this was modified
     * @return the date when this item was last modified.
     */
    public Date getLastModified();

    /**
     * get name
     * @return the name
     */
    public String getName();

    /**
     * get owner
     * @return owner
     */
    public MinetraUserIf getOwner();

    /**
     * set description
     * @param description
     */
    public void setDescription(String description);

    /**
     * set name
     * @param name
     */
    public void setName(String name);

}
