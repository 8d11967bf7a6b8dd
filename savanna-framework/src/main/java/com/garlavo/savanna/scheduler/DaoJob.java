/*
 * Stores jobs through a BasicDao. On create and update it turns each job's attribute map into a
 * serialized byte array, and when jobs are loaded by status it turns the bytes back into a map.
 * setDao must be called before any other method, because every method uses m_dao.
 */
package com.garlavo.savanna.scheduler;

import com.garlavo.savanna.common.io.BasicDao;
import com.garlavo.savanna.common.io.RecordSet;

import java.util.HashMap;

import org.apache.commons.lang.SerializationUtils;

public class DaoJob {

    private BasicDao m_dao;

    public void setDao(BasicDao dao) {
        m_dao = dao;
    }

    public void delete(Job job) {
        m_dao.delete(job);
    }

    public void create(Job job) {
        // An empty map is not serialized, so the job keeps the bytes it already has, which is an
        // empty array for a new job.
        if (job.getAttributs().size() > 0) {
            job.setAttributesContent(SerializationUtils.serialize(job
                    .getAttributs()));
        }
        m_dao.create(job);
    }

    public void update(Job job) {
        if (job.getAttributs().size() > 0) {
            job.setAttributesContent(SerializationUtils.serialize(job
                    .getAttributs()));
        }
        m_dao.update(job);
    }

    public Job[] findJobsByStatus(int status) {
        RecordSet results = m_dao.query(
                Job.class, "ByStatus",
                new Object[] { new Integer(status) });

        Job[] jobs = (Job[]) results.getValues();
        for (int i = 0; i < jobs.length; i++) {
            Job job = jobs[i];
            // Jobs with null or empty content keep the map they were built with.
            if ((job.getAttributesContent() != null)
                    && (job.getAttributesContent().length > 0)) {
                HashMap attributes = (HashMap) SerializationUtils
                        .deserialize(job.getAttributesContent());
                if (attributes != null) {
                    job.setAttributs(attributes);
                }
            }
        }

        return jobs;
    }
}
