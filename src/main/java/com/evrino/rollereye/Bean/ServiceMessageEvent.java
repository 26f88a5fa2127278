package com.evrino.rollereye.Bean;

/**
 * EventBus event posted by the network service about its own life cycle (tag 1 the service has
 * started, tag 2 it is being destroyed).
 */
public class ServiceMessageEvent {

    private Message message;

    public ServiceMessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public static class Message {

        private int tag;

        public Message() {
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }
    }
}
