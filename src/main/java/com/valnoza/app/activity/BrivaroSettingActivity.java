/*
 * Settings screen for the device whose id arrives as the "uid" extra. The PIR row and the doorbell
 * row each open a RollChooseDialogView filled by toLists and tagged BODY_MOVE or DOOR_BELL. The
 * dialog reports the pick through back, which updates the matching label and sends the setting
 * through the ICVSS instance. The reboot button calls the restart directly.
 */
package com.valnoza.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.valnoza.app.ICVSSUserModule;
import com.valnoza.app.R;
import com.valnoza.app.views.RollChooseDialogView;

import java.util.ArrayList;
import java.util.List;

public class BrivaroSettingActivity extends BrivaroBaseActivity implements View.OnClickListener, RollChooseDialogView.BackRollChoiceData {

    private TextView startTv, bellTv;
    private LinearLayout mBodyMoveLayout, mDoorBellLayout;
    private Button rebootBtn;

    /**
     * Passed to the dialog as its tag and handed back as back's index, so back can tell which row
     * the choice belongs to.
     */
    private final static Integer DOOR_BELL = 0;
    private final static Integer BODY_MOVE = 1;

    private ICVSSUserInstance icvss;
    private RollChooseDialogView mRollDialog;
    private String close = "关闭";
    private String open = "开启";
    /**
     * Refilled by toLists each time a dialog opens, so it holds the options of the last dialog
     * shown. back uses it to turn a ringtone label into a number.
     */
    private List<String> dataList = new ArrayList<>();

    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brivaro_setting);

        init();
    }

    private void init() {
        uid = getIntent().getStringExtra("uid");
        // finish() does not return from init, so the rest of the setup still runs with the empty
        // uid.
        if (TextUtils.isEmpty(uid)) {
            finish();
        }

        icvss = ICVSSUserModule.getInstance(null).getIcvss();


        mBodyMoveLayout = (LinearLayout) findViewById(R.id.body_move_layout);
        mBodyMoveLayout.setOnClickListener(this);

        mDoorBellLayout = (LinearLayout) findViewById(R.id.door_bell_layout);
        mDoorBellLayout.setOnClickListener(this);

        rebootBtn = (Button) findViewById(R.id.reboot_btn);
        rebootBtn.setOnClickListener(this);

        startTv = (TextView) findViewById(R.id.start_tv);

        bellTv = (TextView) findViewById(R.id.bell_tv);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.body_move_layout:

                mRollDialog = new RollChooseDialogView(this, toLists(new String[]{open, close}), BODY_MOVE);
                mRollDialog.setBackRollChoiceData(this);
                mRollDialog.show();

                break;
            case R.id.door_bell_layout:
                mRollDialog = new RollChooseDialogView(this, toLists(new String[]{"铃声一", "铃声二", "铃声三"}), DOOR_BELL);
                mRollDialog.setBackRollChoiceData(this);
                mRollDialog.show();
                break;
            case R.id.reboot_btn:
                icvss.brivaroRestartDevice(uid);
                break;
        }
    }

    @Override
    public void back(String choice, int index) {
        if (index == DOOR_BELL) {
            bellTv.setText(choice);
            if (dataList != null && dataList.size() > 0) {
                // The ringtone number is the label's position in the list, for example "铃声二" gives
                // 1.
                icvss.brivaroSetDoorbellRingtone(uid, dataList.indexOf(choice));
            }

        } else if (index == BODY_MOVE) {

            startTv.setText(choice);
            // Sends 1 when the choice equals the open label and 0 for anything else.
            icvss.brivaroSetPirEnable(uid, (choice.equals(open)) ? 1 : 0);
        }
    }


    /**
     * Always returns the same dataList instance. A null or empty array leaves its previous
     * contents in place.
     */
    private List<String> toLists(String[] strings) {
        if (strings != null && strings.length > 0) {
            dataList.clear();
            for (String str : strings) {
                dataList.add(str);
            }
        }
        return dataList;
    }
}
