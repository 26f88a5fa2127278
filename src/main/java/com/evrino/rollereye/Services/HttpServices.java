/*
 * Hands out two Retrofit-backed service interfaces: one for the remote server and one for the
 * device on the local network. Each comes from a helper that is built on the first request and
 * reused after that. destroy drops both helpers, so the next getter call builds a fresh one.
 */
package com.evrino.rollereye.Services;

import com.evrino.rollereye.Api.RollerEyeServiceApi;
import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.Manager.RollerEyeRetrofitHelper;
import com.evrino.rollereye.Manager.ServerRetrofitHelper;

/**
 * 通信服务层，作为数据总出入口
 */

public class HttpServices {

    private RollerEyeRetrofitHelper retrofitRollerEyeHelper;
    private ServerRetrofitHelper retrofitServerHelper;

    private ServerRetrofitHelper getServerRetrofitHelper() {
        if (null == retrofitServerHelper) {
            retrofitServerHelper = new ServerRetrofitHelper();
        }
        return retrofitServerHelper;
    }

    /**
     * 获取服务器通信连接器
     */
    public ServerServiceApi getServerServiceAPI() {
        // Builds the server helper on first use, so a call after destroy gets a new helper rather
        // than a null.
        return getServerRetrofitHelper().getServiceAPI();
    }

    /**
     * 获取本地网络通信连接器
     */
    public RollerEyeServiceApi getLocalServiceAPI() {
        return getRollerEyeRetrofitHelper().getServiceAPI();
    }

    /**
     * 设备通信连接器，注意:访问地址会有变化，在变化后需要同步更改该连接器的通信地址
     */
    private RollerEyeRetrofitHelper getRollerEyeRetrofitHelper() {
        if (null == retrofitRollerEyeHelper) {
            retrofitRollerEyeHelper = new RollerEyeRetrofitHelper();
        }
        return retrofitRollerEyeHelper;
    }

    /**
     * 销毁通信服务器
     */
    public void destroy() {
        // Only the references are cleared here; the next call to either getter builds a new
        // helper.
        retrofitRollerEyeHelper = null;
        retrofitServerHelper = null;
    }
}
