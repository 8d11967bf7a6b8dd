/*
 * After Hibernate inserts an entity whose id comes from a post-insert generator, such as a
 * database identity column, this listener reports the new id. It passes that id, the persister's
 * table name and its identifier column names to the SqlStore's setGeneratedId. It does nothing
 * while SqlStoreUtil reports the store disabled.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.support.j2ee.sqlexport.SqlStoreUtil;

import java.io.Serializable;

import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.PostInsertIdentifierGenerator;
import org.hibernate.persister.entity.AbstractEntityPersister;

public class PostIdentityInsertEventListener implements PostInsertEventListener {
    private static final long serialVersionUID = -4509075105998045945L;

    private static Logger log = Logger.getInstance(PostIdentityInsertEventListener.class);

    @Override
    public void onPostInsert(PostInsertEvent event) {
        if (!SqlStoreUtil.isSqlStoreEnabled()) {
            return;
        }
        IdentifierGenerator generator = event.getPersister().getIdentifierGenerator();
        // Other generators produce the id before the insert, so only generators that obtain it
        // after the insert are reported.
        if (generator instanceof PostInsertIdentifierGenerator) {
            // The cast expects an AbstractEntityPersister, which supplies the table and identifier
            // column names.
            AbstractEntityPersister persister = (AbstractEntityPersister) event.getPersister();
            Serializable id = event.getId();
            SqlStoreUtil.getSqlStore().setGeneratedId(id, persister.getTableName(), persister.getIdentifierColumnNames());
            if (log.isDebugEnabled()) {
                log.debug("Generated id for " + event.getPersister().getEntityName() + ": " + id);
            }
        }
    }
}
