/*
 * Holds what the Hibernate tests store and read back: an id, a name, a code, a single-character
 * flag and a byte array, each with a getter and setter.
 */
package com.garlavo.savanna.support.hibernate;

/**
 * A test entity (hibernate-test/Item.hbm.xml).
 */
public class Item
{
    /**
     * Neither constructor sets it; the tests read it after create and use it for find and delete.
     */
    private long id;
    private String name;
    private String code;
    private Character flag;
    private byte[] data;

    /**
     * Hibernate needs a no-argument constructor to build instances it loads.
     */
    public Item()
    {
    }

    /**
     * Keeps the given array itself, not a copy; any of the four values may be null.
     */
    public Item(String name, String code, Character flag, byte[] data)
    {
        this.name = name;
        this.code = code;
        this.flag = flag;
        this.data = data;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public Character getFlag() { return flag; }
    public void setFlag(Character flag) { this.flag = flag; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
