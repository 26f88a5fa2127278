package com.evrino.rollereye.Bean;

/**
 * EventBus event about the robot connection. The tag says what happened (32 P2P mode, 33 Wi-Fi
 * direct mode, 34 disconnected or no network, 35 a client connected, 36 the chosen robot changed)
 * and the body carries the robot's serial number when one is concerned, otherwise null.
 */
public class ConnectMessageEvent {

    private Message message;

    public ConnectMessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public static class Message {

        private int tag;
        private String body;

        public Message() {
        }

        public Message(int tag, String body) {
            this.tag = tag;
            this.body = body;
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }
}
