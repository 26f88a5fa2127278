package com.evrino.rollereye.Bean;

/**
 * EventBus event between screens. The tag carries the news (257 the user is a cloud member,
 * 258 the user is not).
 */
public class NormalMessageEvent {

    private Message message;

    public NormalMessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public static class Message {

        private int tag;

        public Message(int tag) {
            this.tag = tag;
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }
    }
}
