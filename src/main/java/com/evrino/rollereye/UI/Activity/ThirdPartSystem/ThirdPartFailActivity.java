package com.evrino.rollereye.UI.Activity.ThirdPartSystem;

import com.evrino.rollereye.R;

/**
 * Result screen telling the user that the voice service named by the "param_type" extra could not
 * be linked. ThirdPartLoginActivity opens it when the Alexa sign-in fails and stays below it, so
 * the button and the back arrow, which just close this screen, lead back to the sign-in screen
 * for another try.
 */
public class ThirdPartFailActivity extends ThirdPartDoneActivity {

    @Override
    protected void showResult(String name) {
        activity_third_part_done_icon.setImageResource(R.drawable.ic_img_config_fail);
        activity_third_part_done_tips.setText(String.format(getString(R.string.acts_third_part_not_linked), name));
        activity_third_part_done_btn.setText(R.string.acts_third_part_fail_btn);
    }
}
