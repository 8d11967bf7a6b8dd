package com.garlavo.savanna.common.event;

import java.util.EventListener;

/**
 * Receives the {@link ApplicationEvent}s published through the
 * {@link EventManager}.
 */
public interface ApplicationEventListener extends EventListener
{
    /**
     * Runs in the publishing thread, or in a new one for asynchronous publishing.
     */
    public void onApplicationEvent(ApplicationEvent event);
}
