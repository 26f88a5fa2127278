/*
 * Status bar view that inflates its own layout and shows whether the device link is up, with Wi-Fi
 * signal, Wi-Fi mode and battery icons. Connect and DisConnect switch between the two looks by
 * swapping backgrounds, icons and visibility together and recording the state in isConnect. On
 * connecting, it fills the icons from the last battery, charge and signal values held by Global,
 * and the public setters update them afterwards.
 */
package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;

public class ConnectView extends RelativeLayout {
    //单片机连接状态
    private LinearLayout customer_connectview_connect_mode_ly;
    private TextView customer_connectview_wifi_status_tv;
    private ImageView customer_connectview_wifi_status_img;

    //电池电量
    private ImageView customer_connectview_battery_img;

    //wifi模式
    private ImageView customer_connectview_wifi_mode;

    private LinearLayout customer_connectview_connect_battery_ly, customer_connectview_connect_wifi_ly;

    /**
     * Read through isConnect(); only Connect and DisConnect change it, and it stays false until
     * one of them runs.
     */
    private boolean isConnect = false;

    public ConnectView(Context context) {
        super(context);
        initView(context);
    }

    public ConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every constructor calls this, so the child views exist before any setter can touch them;
     * without it those fields would be null.
     */
    private void initView(Context context){
        View.inflate(context, R.layout.customer_connectview, this);

        customer_connectview_connect_mode_ly = findViewById(R.id.customer_connectview_connect_mode_ly);
        customer_connectview_wifi_status_tv = findViewById(R.id.customer_connectview_wifi_status_tv);
        customer_connectview_wifi_status_img = findViewById(R.id.customer_connectview_wifi_status_img);
        customer_connectview_battery_img = findViewById(R.id.customer_connectview_battery_img);
        customer_connectview_wifi_mode = findViewById(R.id.customer_connectview_wifi_mode);
        customer_connectview_connect_battery_ly = findViewById(R.id.customer_connectview_connect_battery_ly);
        customer_connectview_connect_wifi_ly = findViewById(R.id.customer_connectview_connect_wifi_ly);
    }

    public boolean isConnect(){
        return  isConnect;
    }

    /**
     * Shows the connected look: blue backgrounds, battery group and mode icon visible, status text
     * hidden, and the Wi-Fi icon preset to full strength until a stored signal replaces it.
     */
    public void Connect(){
        isConnect = true;
        customer_connectview_connect_mode_ly.setBackgroundResource(R.drawable.ic_img_bg_status_left_blue_groud);
        customer_connectview_connect_wifi_ly.setBackgroundResource(R.drawable.ic_img_bg_status_mid_blue_groud);
        customer_connectview_connect_battery_ly.setVisibility(VISIBLE);

        customer_connectview_wifi_status_img.setImageResource(R.drawable.ic_img_wifi_connect_4_white);
        customer_connectview_wifi_status_tv.setText(R.string.Connected);
        customer_connectview_wifi_status_tv.setVisibility(GONE);
        customer_connectview_wifi_mode.setVisibility(VISIBLE);
        customer_connectview_battery_img.setVisibility(VISIBLE);

        // A Global value of -1 is skipped, so that icon keeps its preset or previous image.
        if(Global.getInstance().getBattery() != -1){
           setBattery(Global.getInstance().getBattery());
        }

        // Runs after setBattery so that a charge state of 1 overwrites the level icon with the
        // charging icon.
        if(Global.getInstance().getBatteryCharge() != -1){
            setBatteryCharge(Global.getInstance().getBatteryCharge());
        }
        if(Global.getInstance().getWifiSignal() != -1){
            setWiFi(Global.getInstance().getWifiSignal());
        }

    }

    /**
     * Reverses Connect with red backgrounds, the disconnect Wi-Fi icon and visible status text;
     * the battery and mode icons are hidden, but their images are left as they were.
     */
    public void DisConnect(){
        isConnect = false;
        customer_connectview_connect_mode_ly.setBackgroundResource(R.drawable.ic_img_bg_status_left_red_groud);
        customer_connectview_connect_wifi_ly.setBackgroundResource(R.drawable.ic_img_bg_status_right_red_groud);
        customer_connectview_connect_battery_ly.setVisibility(GONE);

        customer_connectview_wifi_status_img.setImageResource(R.drawable.ic_img_wifi_disconnect_white);
        customer_connectview_wifi_status_tv.setText(R.string.DisConnect);
        customer_connectview_wifi_status_tv.setVisibility(VISIBLE);

        customer_connectview_wifi_mode.setVisibility(GONE);
        customer_connectview_battery_img.setVisibility(GONE);
    }

    /**
     * Picks one of four icons by strict thresholds: 80 gives level 4, 75 gives level 3, 50 gives
     * level 2, and 25 or lower, negatives included, gives level 1.
     */
    public void setBattery(int battery){
        if(battery > 75){
            customer_connectview_battery_img.setImageResource(R.drawable.ic_img_batter_4);
        }else if(battery > 50){
            customer_connectview_battery_img.setImageResource(R.drawable.ic_img_batter_3);
        }else if(battery > 25){
            customer_connectview_battery_img.setImageResource(R.drawable.ic_img_batter_2);
        }else if(battery <= 25){
            customer_connectview_battery_img.setImageResource(R.drawable.ic_img_batter_1);
        }
    }

    /**
     * calculateSignalLevel turns the RSSI in dBm into a bucket from 0 to 3; adding 1 matches the 1
     * to 4 icon names, so bucket 3 becomes 4 and falls to the else branch.
     */
    public void setWiFi(int rssi){
        int level = WifiManager.calculateSignalLevel(rssi, 4);

        level += 1;
        if(level == 1){
            customer_connectview_wifi_status_img.setImageResource(R.drawable.ic_img_wifi_connect_1_white);
        }else if(level == 2){
            customer_connectview_wifi_status_img.setImageResource(R.drawable.ic_img_wifi_connect_2_white);
        }else if(level == 3){
            customer_connectview_wifi_status_img.setImageResource(R.drawable.ic_img_wifi_connect_3_white);
        }else{
            customer_connectview_wifi_status_img.setImageResource(R.drawable.ic_img_wifi_connect_4_white);
        }
    }

    /**
     * Any value other than P2P, null included, shows the direct icon.
     */
    public void setWiFiMode(ConnectMode mode){
        if(mode == ConnectMode.P2P){
            customer_connectview_wifi_mode.setImageResource(R.drawable.ic_img_wifi_p2p);
        }else{
            customer_connectview_wifi_mode.setImageResource(R.drawable.ic_img_wifi_direct);
        }
    }

    /**
     * Only 1 changes the icon; other values leave the charging icon in place until a later
     * setBattery call replaces it.
     */
    public void setBatteryCharge(int pos){
        if(pos == 1){
            //充电中
            customer_connectview_battery_img.setImageResource(R.drawable.ic_img_batter_charge);
        }
    }

}
