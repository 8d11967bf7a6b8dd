/*
 * Creates an ActiveMQ topic destination named after the configured topic name, prefixed by the
 * instance ID and a colon when the config service supplies a non-empty ID.
 */
package com.garlavo.savanna.support.activemq;

import com.garlavo.savanna.common.bean.BeanFactory;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.config.BasicConfigService;

import org.apache.activemq.command.ActiveMQTopic;

public class ActiveMQTopicFactoryBean implements BeanFactory
{
    private BasicConfigService configService;
    private String topicName;

    public void setConfigService(BasicConfigService configService)
    {
        this.configService = configService;
    }

    public void setTopicName(String topicName)
    {
        this.topicName = topicName;
    }

    public Object getObject() throws Throwable
    {
        // A missing config service counts as an empty ID; for example, ID "node1" with topic name
        // "events" gives "node1:events", and no ID gives "events".
        String instanceId = configService == null ? null : configService.getInstanceID();
        if (TextUtil.isEmpty(instanceId))
        {
            return new ActiveMQTopic(topicName);
        }
        else
        {
            return new ActiveMQTopic(instanceId + ":" + topicName);
        }
    }
}
