package com.fenmera.elocker.console.core;

import com.amazonaws.services.iot.client.AWSIotException;
import com.amazonaws.services.iot.client.AWSIotMessage;
import com.amazonaws.services.iot.client.AWSIotQos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IoT message that calls onRetry() after a failed publish or subscribe, or after a timeout.
 */
public abstract class LockerIotMessage extends AWSIotMessage {
    private static final Logger LOGGER = LoggerFactory.getLogger(LockerIotMessage.class);

    /**
     * One counter covers both failures and timeouts of this instance. onRetry() runs at most 5
     * times in total; after that each call only logs.
     */
    private int retry = 0;

    /**
     * Create a IotMessage with no payload in message body.
     *
     * @param topic the topic of the message
     * @param myTopicQos the requested Quality of Service guarantees for this message
     */
    public LockerIotMessage(String topic, AWSIotQos myTopicQos) {
        super(topic, myTopicQos);
    }

    /**
     * Create a IotMessage with raw bytes in message body.
     *
     * @param topic the topic of the message
     * @param myTopicQos the requested Quality of Service guarantees for this message
     * @param payload message payload in bytes
     */
    public LockerIotMessage(String topic, AWSIotQos myTopicQos, byte[] payload) {
        super(topic, myTopicQos, payload);
    }

    /**
     * Create a IotMessage with string in message body.
     *
     * @param topic the topic of the message
     * @param myTopicQos the requested Quality of Service guarantees for this message
     * @param payload message payload in string
     */
    public LockerIotMessage(String topic, AWSIotQos myTopicQos, String payload) {
        super(topic, myTopicQos, payload);
    }

    /**
     * Callback when the message fails to publish or subscribe.
     *
     */
    @Override
    public void onFailure() {
        LOGGER.warn("topic:{} failure", this.getTopic());
        super.onFailure();
        this.retry();
    }

    /**
     * Callback when the message times out.
     *
     */
    @Override
    public void onTimeout() {
        LOGGER.warn("topic:{} timeout", this.getTopic());
        super.onTimeout();
        this.retry();
    }

    /**
     * Subclasses resend here. It is called from onFailure() and onTimeout().
     */
    public abstract void onRetry() throws AWSIotException;

    private void retry() {
        if (this.retry > 4) {
            LOGGER.warn("Retry {} times to get device shadow!", this.retry);
            return;
        }
        this.retry++;
        LOGGER.warn("Retry topic");
        try {
            // An AWSIotException is logged and still counts as an attempt.
            this.onRetry();
        } catch (AWSIotException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
