package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to sendEmailCode: {code, msg, data:{msgNo}}. msgNo is sent back with the code the user
 * types in.
 */
public class EmailCodeBean extends NormalBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String msgNo;

        public String getMsgNo() {
            return msgNo;
        }

        public void setMsgNo(String msgNo) {
            this.msgNo = msgNo;
        }
    }
}
