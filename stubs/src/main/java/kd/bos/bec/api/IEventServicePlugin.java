package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in for the platform's event centre plug-in, which the event centre makes and calls.
 */
public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent evt);
}
