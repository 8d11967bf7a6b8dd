/*
 * Abstract base for schedulable work. It holds identity (group and name), timing dates, status,
 * owner and an attribute map, and subclasses supply run. Subclasses keep their own settings in
 * attributs, which is copied into attributesContent as serialized bytes for storage and restored
 * from those bytes on load. Equality and hashing use only the group and the name.
 */
package com.garlavo.savanna.scheduler;

import com.garlavo.savanna.common.util.BeanUtil;
import com.garlavo.savanna.common.util.ClassUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public abstract class Job implements Runnable, Serializable {

    private int id;

    private String group = Scheduler.DEFAULT_GROUP;

    private String name;

    private Date created;

    private Date modified;

    private Date startTime;

    private Date endTime;

    private Date lastFireTime;

    private Date nextFireTime;

    private int status;

    private int ownerUserId;

    private String calendarName;

    private String repeatExpr;

    protected HashMap attributs;

    private byte[] attributesContent;

    public Job() {
        // A new job is active, is owned by user 0 and starts at its creation time; created,
        // modified and startTime all share one Date object.
        status = Scheduler.STATUS_ACTIVE;
        ownerUserId = 0;
        created = new Date();
        modified = created;
        startTime = created;

        // Both forms of the attributes start empty rather than null, so callers can add entries or
        // check the length without null checks.
        attributs = new HashMap();
        attributesContent = new byte[0];
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        // With no name set, the name comes from the class through ClassUtil.getShortName, so two
        // unnamed jobs of the same class in the same group are equal.
        if (name == null) {
            return ClassUtil.getShortName(getClass());
        } else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String name) {
        calendarName = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date time) {
        startTime = time;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date time) {
        endTime = time;
    }

    public Date getLastFireTime() {
        return lastFireTime;
    }

    public void setLastFireTime(Date time) {
        lastFireTime = time;
    }

    public Date getNextFireTime() {
        return nextFireTime;
    }

    public void setNextFireTime(Date time) {
        nextFireTime = time;
    }

    public String getRepeatExpr() {
        return repeatExpr;
    }

    public void setRepeatExpr(String expr) {
        repeatExpr = expr;
    }

    public int getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(int userId) {
        ownerUserId = userId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date time) {
        created = time;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date time) {
        modified = time;
    }

    // Abstract methods ----------------------------------------------
    public abstract void run();

    // Overrides -----------------------------------------------------
    public boolean equals(Object obj) {
        // Any Job subclass can equal another: a CmdJob and a ServiceJob with the same group and
        // name compare equal.
        if (!(obj instanceof Job)) {
            return false;
        }

        Job aj = (Job) obj;
        return ClassUtil.equals(this.getGroup(), aj.getGroup())
                && ClassUtil.equals(this.getName(), aj.getName());
    }

    public int hashCode() {
        // The hash is built from the same two fields as equals, which keeps the two methods
        // consistent.
        return ClassUtil.hashCode(this.getGroup())
                ^ ClassUtil.hashCode(this.getName());
    }

    public String toString() {
        return BeanUtil.toString(this);
    }

    public byte[] getAttributesContent() {
        return attributesContent;
    }

    /**
     * The bytes are not decoded here; DaoJob turns them back into the map.
     */
    public void setAttributesContent(byte[] attributesContent) {
        this.attributesContent = attributesContent;
    }

    public HashMap getAttributs() {
        return attributs;
    }

    /**
     * This replaces the map itself, so subclass accessors read the new entries from then on.
     */
    public void setAttributs(HashMap attributs) {
        this.attributs = attributs;
    }
}
