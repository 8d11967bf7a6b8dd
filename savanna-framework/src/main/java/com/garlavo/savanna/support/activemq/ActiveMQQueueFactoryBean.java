/*
 * Creates an ActiveMQ queue destination named after the configured queue name, prefixed by the
 * instance ID and a colon when the config service supplies a non-empty ID.
 */
package com.garlavo.savanna.support.activemq;

import com.garlavo.savanna.common.bean.BeanFactory;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.config.BasicConfigService;

import org.apache.activemq.command.ActiveMQQueue;

public class ActiveMQQueueFactoryBean implements BeanFactory
{
    private BasicConfigService configService;
    private String queueName;

    public void setConfigService(BasicConfigService configService)
    {
        this.configService = configService;
    }

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    public Object getObject() throws Throwable
    {
        // A missing config service counts as an empty ID; for example, ID "node1" with queue name
        // "orders" gives "node1:orders", and no ID gives "orders".
        String instanceId = configService == null ? null : configService.getInstanceID();
        if (TextUtil.isEmpty(instanceId))
        {
            return new ActiveMQQueue(queueName);
        }
        else
        {
            return new ActiveMQQueue(instanceId + ":" + queueName);
        }
    }
}
