package com.minetra.anttasks.types;

/**
 * A data type that carries a name attribute, such as a database, a user or a group.
 */
public abstract class NamedDataType extends BasicDataType {

    /**
     * Name given by the name attribute; null until set.
     */
    private String name;

    /**
     * Called from Ant-task; get the name
     */
    public String getName() {
        return name;
    }

    /**
     * Called from ant-Task; set the name
     */
    public void setName(String name) {
        this.name = name;
    }
}
