/*
 * Runs a motion test screen. Buttons 1 to 6 each start a timed sequence of "V" text commands built
 * from two slider values, button 7 runs one step of a fourteen-step cycle per press, and a third
 * slider sets the timing. setUpView binds the views, sends every click to onClick, creates an
 * ExoPlayer for the player view and fetches the shared SocketServices from Global. Sequences for
 * buttons 1 to 4 and 6 go out through p2PClient as IoMessage objects, while 5 and 7 write to
 * socketServices. A separate MediaPlayer and Visualizer path captures FFT data for a path passed
 * to initPlayer, and onDestroy disposes every sequence and releases the player.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Services.SocketServices;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the back area and all seven buttons, so each tap on them lands in
 * onClick and is routed by view id.
 */
public class TestVisualizerActivity extends BaseStateActivity implements View.OnClickListener {
    private LinearLayout layout_left;
    private PlayerView exo_player_view;
    private Button activity_test_btn1;
    private Button activity_test_btn2;
    private Button activity_test_btn3;
    private Button activity_test_btn4;
    private SeekBar activity_test_sb1;
    private SeekBar activity_test_sb2;
    private SeekBar activity_test_sb3;
    private Button activity_test_btn5;
    private Button activity_test_btn6;
    private Button activity_test_btn7;
    /**
     * Built in initPlayer2 and attached to exo_player_view; onDestroy stops and releases it, so it
     * cannot be used after destroy.
     */
    private SimpleExoPlayer player;

    /**
     * Written by the MediaPlayer prepared callback and read by initVisualize, which attaches its
     * Visualizer to this session, so it must be set before initVisualize runs.
     */
    int audioSessionId;
    String filePath = "";
    private String TAG = "TestVisualizerActivity";
    private Disposable myControlCommandDispose;
    private Disposable myDisposable;
    /**
     * Holds every interval subscription started by initControlCommand; once onDestroy disposes it,
     * CompositeDisposable disposes any subscription added later at once.
     */
    private final CompositeDisposable controlCommandDisposables = new CompositeDisposable();
    /**
     * Step counter for motion7: it starts at 1 so the first press runs step 1, and it grows by one
     * only after a step finishes; it is never reset, so presses keep cycling through the 14 steps.
     */
    long count = 1;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_test_visualizer);
    }

    @Override
    protected void setUpView() {
        // initView must run first: initEvent sets listeners on the views it finds, and initPlayer2
        // hands the player to exo_player_view, so in another order those fields would still be
        // null.
        initView();
        initEvent();
        initPlayer2();
    }

    private void initPlayer2() {
        // socketServices is taken from the Global singleton here and can be null; motion7 checks
        // for that before sending.
        socketServices = Global.getInstance().getSocketServices();
        player = new SimpleExoPlayer.Builder(this).build();
        exo_player_view.setPlayer(player);
    }

    /**
     * Starts one timed command sequence for the given button type. The period is read from slider
     * 3 once, when the button is pressed, but the motion methods read sliders 1 and 2 at every
     * tick, so moving them mid-run changes later commands. Tick 0 matches no branch in any motion
     * method, so the first command leaves two periods after the press.
     */
    private void initControlCommand(int type) {
        // The period is slider 3 progress times 20 ms, so progress 25 gives a tick every 500 ms,
        // and the first tick also comes after one period. Ticks count up from 0. takeUntil passes
        // the first value above 9 and then completes, so each run delivers 0 through 10, eleven
        // ticks in all.
        Observable.interval(activity_test_sb3.getProgress() * 20, TimeUnit.MILLISECONDS)
                .takeUntil(new Predicate<Long>() {
                    @Override
                    public boolean test(Long integer) throws Exception {
                        return integer > 9;
                    }
                }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The newest subscription is kept here, and every one is tracked so it
                        // ends at destroy. Pressing a button again starts another sequence
                        // alongside any that is still running.
                        myControlCommandDispose = d;
                        controlCommandDisposables.add(d);
                    }

                    @Override
                    public void onNext(Long along) {
                        Log.i("test", "along:" + along);
                        // Every type, including 5, which sends through socketServices, is skipped
                        // while p2PClient is null. The tick is still used up, so a run that starts
                        // before p2PClient exists loses those steps.
                        if (p2PClient != null) {
                            // Types outside 1 to 6 match no branch, and such a run only logs its
                            // ticks.
                            if (type == 1) {
                                motion1(along);
                            } else if (type == 2) {
                                motion2(along);
                            } else if (type == 3) {
                                motion3(along);
                            } else if (type == 4) {
                                motion4(along);
                            } else if (type == 5) {
                                motion5(along);
                            } else if (type == 6) {
                                motion6(along);
                            }
                        }
                    }

                    // Nothing is done when the run fails or when it completes after tick 10; its
                    // disposable stays in controlCommandDisposables until onDestroy.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Public; assigned in initPlayer2 and used directly by motion5 and motion7.
     */
    public SocketServices socketServices;

    // Each call runs one of 14 movement steps, then stops the robot after the sb3 delay
    private void motion7(Long along) {
        // Returning here also skips count++, so the same step is tried again on the next press
        // once socketServices is set.
        if (socketServices == null) return;
        try {
            // The step is count modulo 14: counts 1 to 13 pick steps 1 to 13, count 14 falls to
            // the final branch for 0, and count 15 starts over at step 1.
            if (along % 14 == 1) {
                Log.i(TAG, "1");
                // Progress is divided by 10f in float arithmetic, so progress 15 on slider 1 and 8
                // on slider 2 gives "V 0.0 1.5 0.8". The sleep holds this command for slider 3
                // progress times 20 ms (progress 10 holds it 200 ms) before the zero command
                // follows, and the caller waits for the whole step.
                socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 2) {
                Log.i(TAG, "2");
                // Dividing by -10f negates the value. Progress 0 gives -0.0f, which Java prints as
                // "-0.0", so a zero slider sends "V 0.0 -0.0 -0.0" here.
                socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 3) {
                Log.i(TAG, "3");
                // Steps 3 and 4 send the two sliders with opposite signs: step 3 negates slider 2
                // and step 4 negates slider 1.
                socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 4) {
                Log.i(TAG, "4");
                socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 5) {
                Log.i(TAG, "4");
                // Division happens before multiplication, so progress 15 gives 1.5 times 2 = 3.0.
                // The third field is 0f, printed as "0.0", giving "V 0.0 3.0 0.0", and step 6
                // sends the same value negated.
                socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / 10f * 2 + " " + 0f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 6) {
                Log.i(TAG, "4");
                socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / -10f * 2 + " " + 0f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 7) {

                // Steps 7 to 10 put slider 1's doubled value in the first field instead: negative
                // for 7 and 10, positive for 8 and 9, so progress 15 yields "V -3.0 0.0 0.0" at
                // step 7.
                socketServices.send("V " + activity_test_sb1.getProgress() / -10f * 2 + " " + 0f + " " + 0f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
                Log.i(TAG, "4");
            } else if (along % 14 == 8) {
                Log.i(TAG, "4");
                socketServices.send("V " + activity_test_sb1.getProgress() / 10f * 2 + " " + 0f + " " + 0f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 9) {
                Log.i(TAG, "4");
                socketServices.send("V " + activity_test_sb1.getProgress() / 10f * 2 + " " + 0f + " " + 0f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 10) {
                Log.i(TAG, "4");
                socketServices.send("V " + activity_test_sb1.getProgress() / -10f * 2 + " " + 0f + " " + 0f);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 11) {
                Log.i(TAG, "4");
                // Steps 11 to 14 use only slider 2, tripled, in the third field: progress 20 gives
                // 20/10f*3 = 6.0, so "V 0.0 0.0 6.0". Steps 12 and 13 send it negated, and step
                // 14, reached when count is a multiple of 14, sends it positive again.
                socketServices.send("V 0.0 0.0 " + activity_test_sb2.getProgress() / 10f * 3);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 12) {
                Log.i(TAG, "4");
                socketServices.send("V 0.0 0.0 " + activity_test_sb2.getProgress() / -10f * 3);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 13) {
                Log.i(TAG, "4");
                socketServices.send("V 0.0 0.0 " + activity_test_sb2.getProgress() / -10f * 3);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            } else if (along % 14 == 0) {
                Log.i(TAG, "4");
                socketServices.send("V 0.0 0.0 " + activity_test_sb2.getProgress() / 10f * 3);
                Thread.sleep(activity_test_sb3.getProgress() * 20);
                socketServices.send("V 0.0 0.0 0.0");
            }
            // Reached only after the step and its sleep finish. An InterruptedException from the
            // sleep jumps past this line and the zero command, so the same step runs again on the
            // next press.
            count++;


        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * This sends through socketServices, not p2PClient. Tick 1 sends both slider values and tick 2
     * stops. Ticks 3 and 4 send both values reversed at half size: /-20f turns progress 15 into
     * -0.75. Tick 5 stops, and ticks 0 and 6 to 10 send nothing.
     */
    private void motion5(Long along) {
        if (along == 1) {
            socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f);
        } else if (along == 2) {
            socketServices.send("V 0.0 0.0 0.0");
        } else if (along == 3) {
            socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / -20f + " " + activity_test_sb2.getProgress() / -20f);
        } else if (along == 4) {
            socketServices.send("V 0.0 " + activity_test_sb1.getProgress() / -20f + " " + activity_test_sb2.getProgress() / -20f);
        } else if (along == 5) {
            socketServices.send("V 0.0 0.0 0.0");
        }
    }

    /**
     * Only ticks 1 and 2 send: slider 1 negated in the second field with 0f in the third, so
     * progress 15 gives "V 0.0 -1.5 0.0" twice. Tick 3 sends the zero command and ticks 4 to 10
     * send nothing. Each message is an IoMessage of P2P_TYPE with false as its last argument, like
     * every p2PClient send in this class.
     */
    private void motion6(Long along) {
        if (along == 1) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + 0f, false));
        } else if (along == 2) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + 0f, false));
        } else if (along == 3) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        }
    }

    /**
     * Ticks 1 to 4 send slider 1 negated and slider 2 positive, tick 5 sends the zero command,
     * ticks 6 to 9 flip both signs and tick 10 sends zero again. With progress 15 and 8 that is "V
     * 0.0 -1.5 0.8" four times, then "V 0.0 1.5 -0.8" four times.
     */
    private void motion4(Long along) {
        if (along == 1) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 2) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 3) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 4) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 5) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        } else if (along == 6) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 7) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 8) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 9) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 10) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        }
    }

    /**
     * Uses the same five-tick halves as motion1 with both signs reversed: ticks 1 to 4 send both
     * sliders negated, tick 5 sends zero, ticks 6 to 9 send both positive and tick 10 sends zero.
     * The same command is resent on each tick of a half rather than sent once.
     */
    private void motion3(Long along) {
        if (along == 1) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 2) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 3) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 4) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 5) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        } else if (along == 6) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 7) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 8) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 9) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 10) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        }
    }

    /**
     * Ticks 1 to 4 send slider 1 positive and slider 2 negated, tick 5 the zero command, ticks 6
     * to 9 the opposite signs and tick 10 zero again; progress 15 and 8 give "V 0.0 1.5 -0.8",
     * then "V 0.0 -1.5 0.8".
     */
    private void motion2(Long along) {
        if (along == 1) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 2) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 3) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 4) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 5) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        } else if (along == 6) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 7) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 8) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 9) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 10) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        }
    }

    /**
     * Ticks 1 to 4 send both slider values positive, tick 5 the zero command, ticks 6 to 9 both
     * negated and tick 10 zero, so each run ends on a zero command. With a 200 ms period, each
     * half spans four ticks, about 800 ms, before its stop.
     */
    private void motion1(Long along) {
        if (along == 1) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 2) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 3) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 4) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / 10f + " " + activity_test_sb2.getProgress() / 10f, false));
        } else if (along == 5) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        } else if (along == 6) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 7) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 8) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 9) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 " + activity_test_sb1.getProgress() / -10f + " " + activity_test_sb2.getProgress() / -10f, false));
        } else if (along == 10) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V 0.0 0.0 0.0", false));
        }
    }


    /**
     * MediaPlayer.create returns null when the source at path cannot be opened, and this method
     * then returns with no player and no visualizer.
     */
    private void initPlayer(String path) {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.parse(path));
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnErrorListener(null);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The session id is stored before initVisualize runs, because initVisualize builds
                // its Visualizer from audioSessionId.
                audioSessionId = mp.getAudioSessionId();
                mp.start();
                initVisualize();
            }
        });
    }

    private void initVisualize() {
        Visualizer visualizer = new Visualizer(audioSessionId);
        // getCaptureSizeRange returns the minimum and maximum sizes, so index 1 picks the largest.
        // It is set before setEnabled(true) because Visualizer only accepts a size change while
        // disabled.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int i) {
                // 捕获傅里叶变换数据
                int n = fft.length;
                // k walks the byte pairs from index 2 in steps of two while j walks the output
                // slots. For a 1024-byte capture, half is 513, so k takes 2, 4, ..., 512, giving
                // 256 passes and leaving j at 257.
                int k = 2;
                int half = n / 2 + 1;
                float mag[] = new float[half];
                mag[0] = (byte) Math.abs(fft[1]);
                int j = 1;
                while (k < half) {
                    // Each pass writes the length of the vector (fft[k], fft[k+1]) to slot j, then
                    // advances j and writes the absolute raw byte fft[j] there, which the
                    // following pass overwrites.
                    mag[j] = (float) Math.hypot(fft[k], fft[k + 1]);
                    k += 2;
                    j++;
                    mag[j] = Math.abs(fft[j]);
                }
            }

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes ,int i) {
                // 捕获波形数据
            }
        };
        // The rate is half the maximum, in the Visualizer's milliHertz units, and the two true
        // flags request both waveform and FFT callbacks.
        visualizer.setDataCaptureListener(
                captureListener, Visualizer.getMaxCaptureRate() / 2, true, true);
        visualizer.setEnabled(true);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);

        activity_test_btn1.setOnClickListener(this);
        activity_test_btn2.setOnClickListener(this);
        activity_test_btn3.setOnClickListener(this);
        activity_test_btn4.setOnClickListener(this);
        activity_test_btn5.setOnClickListener(this);
        activity_test_btn6.setOnClickListener(this);
        activity_test_btn7.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        exo_player_view = findViewById(R.id.activity_test_player_view);
        activity_test_btn1 = findViewById(R.id.activity_test_btn1);
        activity_test_btn2 = findViewById(R.id.activity_test_btn2);
        activity_test_btn3 = findViewById(R.id.activity_test_btn3);
        activity_test_btn4 = findViewById(R.id.activity_test_btn4);
        activity_test_sb1 = findViewById(R.id.activity_test_sb1);
        activity_test_sb2 = findViewById(R.id.activity_test_sb2);
        activity_test_sb3 = findViewById(R.id.activity_test_sb3);
        activity_test_btn5 = findViewById(R.id.activity_test_btn5);
        activity_test_btn6 = findViewById(R.id.activity_test_btn6);
        activity_test_btn7 = findViewById(R.id.activity_test_btn7);
    }

    private void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // fullScreen runs on resume and again on every focus change, whether focus is gained or
        // lost, since hasFocus is not checked.
        fullScreen();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myDisposable != null) {
            myDisposable.dispose();
        }
        // Disposing the composite stops every sequence still ticking, so no motion method runs
        // after the activity is gone. No null check is needed because the composite is created
        // with the activity.
        controlCommandDisposables.dispose();
        if (player != null) {
            // The null check covers a destroy that comes before initPlayer2 has built the player;
            // stop comes before release.
            player.stop();
            player.release();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                // finish ends the screen, and onDestroy then disposes any running sequences.
                finish();
                break;
            case R.id.activity_test_btn1:
                initControlCommand(1);
                break;
            case R.id.activity_test_btn2:
                initControlCommand(2);
                break;
            case R.id.activity_test_btn3:
                initControlCommand(3);
                break;
            case R.id.activity_test_btn4:
                initControlCommand(4);
                break;
            case R.id.activity_test_btn5:
                initControlCommand(5);
                break;
            case R.id.activity_test_btn6:
                initControlCommand(6);
                break;
            case R.id.activity_test_btn7:
                // Button 7 skips the interval and runs a single motion7 step right in the click,
                // using and advancing count.
                motion7(count);
                break;
        }
    }
}
