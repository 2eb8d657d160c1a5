/*
 * Mirrors and drives the shared IPlayback held by the application object: onCreate fetches the
 * playback and playlist, registers the activity as listener, and either starts the current
 * playlist item or shows what is already playing. Playback callbacks only post messages to
 * PlaybackHandler, which updates title, artwork, position, volume and play state on the main
 * thread. Buttons call the playback directly, and held volume buttons run a thread that posts
 * steps through the same handler. On tablets a PlaylistAdapter list shows the queue. Item menus
 * and program skips send OkHttp requests whose JSON replies become dialogs or toasts, and a
 * device-removal broadcast returns to MainActivity.
 */
package com.renridor.primareairable.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renridor.airable.entity.ActionEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.FieldEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.IFavoritesAction;
import com.renridor.airable.entity.IPlaylistAction;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.SkipProperty;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.dlnalib.HsUpnpService;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.ToastUtil;
import com.renridor.okhttplib.OkHttpManager;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaybackListener;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;
import com.renridor.playbacklib.TimeUtil;
import com.renridor.primareairable.R;
import com.renridor.primareairable.activity.ServiceBrowseActivity.PlaybackListenerHandler;
import com.renridor.primareairable.base.BaseActivity;
import com.renridor.primareairable.data.ActionItem;
import com.renridor.primareairable.data.AirableServices;
import com.renridor.primareairable.dialog.ActionsDialogFragment;
import com.renridor.primareairable.dialog.PlaylistCreateDialogFragment;
import com.renridor.primareairable.dialog.StreamQualityDialogFragment;
import com.renridor.primareairable.util.ActivityUtil;
import com.renridor.primareairable.util.HtmlTextUtil;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the IPlaybackListener handed to playback.addListener, so it must be removed
 * again before it goes away; onBackPressed and onDestroy both do this.
 */
public class PlaybackActivity extends BaseActivity implements IPlaybackListener {

    private static final String TAG = "PlaybackActivity";

    /**
     * Bundle key and message code for one volume step posted by the long-press threads. The code
     * shares the handler's switch with the PlaybackListenerHandler codes, so it must differ from
     * all of them; a duplicate case label would not compile.
     */
    private static final String MSG_BUNDLE_IS_VOLUME_DOWN = "key_is_volume_down";
    private static final int MSG_CHANGE_VOLUME = 16;

    /**
     * Created first in onCreate; every listener callback and every long-press volume step goes
     * through it, so view changes happen on the thread that created it.
     */
    private PlaybackHandler handler;
    private ImageButton actionBack;
    private ImageButton actionSetup;
    private ProgressBar loadingBar;
    private TextView txtActionbar;
    private ImageView imgActionbar;
    private ImageView imgAlbumArt;
    private SeekBar seekTrackPosition;
    private TextView txtElapsed;
    private TextView txtDuration;
    private TextView txtMetaTitle;
    private TextView txtMetaSubtitle;
    private TextView txtVolume;
    private ImageButton btnShuffle;
    private ImageButton btnRepeat;
    private ImageButton btnVolumeMinus;
    private ImageButton btnVolumePlus;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private ImageButton btnPlayPause;
    private ImageView imgNotificationShuffle;
    private ImageView imgNotificationRepeat;

    /**
     * Written by the touch listeners on the UI thread and polled by the long-press threads, hence
     * volatile; each loop runs only while its flag is true.
     */
    private volatile boolean isVolumeMinusPressed;
    private volatile boolean isVolumePlusPressed;
    /**
     * True while the user drags the seek bar; OnPositionChanged drops position reports meanwhile
     * so the thumb is not pulled back under the finger.
     */
    private boolean isSeekbarTracking;
    /**
     * Guards onProgramNext against overlapping requests; set before a request is sent and cleared
     * in each of its callbacks.
     */
    private boolean isProgramSkipping;

    private LinearLayout layoutSearch;

    private TextView txtPlayingDeezerProgram;
    private ListView listPlaylist;
    /**
     * Only created in initTabletView, so every use is behind myApp.isTablet().
     */
    private PlaylistAdapter playlistAdapter;

    /**
     * Last volume shown in txtVolume and the base from which changeVolume counts one step up or
     * down.
     */
    private int currentVolume;

    /**
     * Shared objects taken from the application in onCreate; when playback is null onCreate leaves
     * early.
     */
    private IPlayback playback;
    private IPlaylist playlist;

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * screen alive; once the activity is collected, messages are dropped.
     */
    static class PlaybackHandler extends Handler {
        WeakReference<PlaybackActivity> mActivity;

        /**
         * The no-argument Handler constructor binds to the looper of the calling thread; onCreate
         * calls it on the main thread, so handleMessage may touch views.
         */
        PlaybackHandler(PlaybackActivity activity) {
            super();
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final PlaybackActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // message codes sent by the IPlaybackListener callbacks below
            switch (msg.what) {
                // Code 160 is only logged; nothing in this class posts it.
                case 160:
                    Log.d(TAG, "MSG_ON_FAILURE");
                    break;
                case PlaybackListenerHandler.MSG_METAINFO_UPDATED:
                    activity.onSetURI((IPlayable) msg.obj);
                    break;
                // Code 170 is what OnSwitching posts, with the new track as obj.
                case 170:
                    activity.switchingTracks((IPlayable) msg.obj);
                    break;
                case PlaybackListenerHandler.MSG_PLAYING:
                    activity.updatePlaybackState(PlaybackState.PLAYING);
                    break;
                case PlaybackListenerHandler.MSG_PAUSED:
                    activity.updatePlaybackState(PlaybackState.PAUSED);
                    break;
                case PlaybackListenerHandler.MSG_STOPPED:
                    activity.updatePlaybackState(PlaybackState.STOPPED);
                    break;
                case PlaybackListenerHandler.MSG_COMPLETION:
                    activity.onCompletion();
                    break;
                case PlaybackListenerHandler.MSG_VOLUME_CHANGED:
                    activity.updateCurrentVolume(msg.arg1);
                    break;
                // arg1 carries the elapsed value and arg2 the duration, both narrowed to int by
                // OnPositionChanged.
                case PlaybackListenerHandler.MSG_POSITION_CHANGED:
                    activity.updatePlayPosition(msg.arg1, msg.arg2);
                    break;
                case PlaybackListenerHandler.MSG_METADATA_CHANGED:
                    activity.updatePlaybackMeta((IPlayable) msg.obj);
                    break;
                // Posted by the long-press threads; the boolean in the data bundle picks the
                // direction.
                case MSG_CHANGE_VOLUME:
                    Bundle data = msg.getData();
                    boolean isVolumeDown = data.getBoolean(MSG_BUNDLE_IS_VOLUME_DOWN);
                    activity.changeVolume(isVolumeDown);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void OnFailure(String message) {
    }

    /**
     * Each callback below only wraps its arguments in a message; the handler does the work on the
     * main thread. Empty callbacks are events this screen ignores.
     */
    @Override
    public void OnSetURI(IPlayable track) {
        handler.obtainMessage(PlaybackListenerHandler.MSG_METAINFO_UPDATED, track).sendToTarget();
    }

    @Override
    public void OnSetNextURI(IPlayable track) {
    }

    @Override
    public void OnSwitching(IPlayable track) {
        handler.obtainMessage(170, track).sendToTarget();
    }

    @Override
    public void OnPlaying() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_PLAYING);
    }

    @Override
    public void OnPaused() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_PAUSED);
    }

    @Override
    public void OnStopped() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_STOPPED);
    }

    @Override
    public void OnCompletion() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_COMPLETION);
    }

    @Override
    public void OnStuck() {

    }

    @Override
    public void OnVolumeChanged(int volume) {
        handler.obtainMessage(PlaybackListenerHandler.MSG_VOLUME_CHANGED, volume, 0).sendToTarget();
    }

    @Override
    public void OnPositionChanged(long elapsed, long duration) {
        // Skipping here rather than in the handler means no stale position message is queued while
        // the user is dragging.
        if (isSeekbarTracking) return;
        // Elapsed and duration travel as arg1 and arg2, which are ints, so the longs are cast
        // down.
        handler.obtainMessage(PlaybackListenerHandler.MSG_POSITION_CHANGED, (int) elapsed, (int) duration).sendToTarget();
    }

    @Override
    public void OnMetadataChanged(IPlayable track) {
        handler.obtainMessage(PlaybackListenerHandler.MSG_METADATA_CHANGED, track).sendToTarget();
    }

    @Override
    public void OnOverridden() {

    }

    /**
     * A new URI means a new current item: refresh the meta and, on tablets, redraw the list so the
     * highlight moves to the new display index.
     */
    private void onSetURI(IPlayable track) {
        updatePlaybackMeta(track);

        if (myApp.isTablet()) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When a track finishes, the application object decides whether the running program needs
     * reloading.
     */
    private void onCompletion() {
        myApp.checkReloadProgram();
    }

    /**
     * Only shows the spinner, which hides itself after 2 s or when PLAYING or PAUSED arrives; the
     * track's details are drawn when a metadata message comes in.
     */
    private void switchingTracks(IPlayable track) {
        showLoading(true);
    }

    /**
     * Tablet list of the playlist: one row per playable, the current one tinted and carrying the
     * animated wave.
     */
    class PlaylistAdapter extends BaseAdapter {

        /**
         * Caches the four row views in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            SimpleDraweeView draweePlayingWave;
            ImageView imgContent;
            TextView title;
            ImageButton btnMoreAction;

            ViewHolder(View view) {
                draweePlayingWave = view.findViewById(R.id.drawee_playing_wave);
                imgContent = view.findViewById(R.id.img_content);
                title = view.findViewById(R.id.txt_content_title);
                btnMoreAction = view.findViewById(R.id.btn_more_action);
            }
        }

        LayoutInflater inflater;
        Context context;
        /**
         * Assigned by initTabletView after construction and before setAdapter; getCount and
         * getView read it, so it must be set first.
         */
        IPlaylist playlist;

        /**
         * One controller shared by all rows; only the current row gets it, and the start and stop
         * methods act on its animation.
         */
        DraweeController draweeController;

        PlaylistAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            draweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse("res://" + getPackageName() + "/" + R.drawable.playing_wave))
                    .setAutoPlayAnimations(true).build();
        }

        /**
         * getAnimatable is null until the drawable has been decoded, in which case nothing is
         * started here.
         */
        void onStartAnimation() {
            Animatable animatable = draweeController.getAnimatable();
            if (animatable == null) {
                return;
            }
            animatable.start();
        }

        /**
         * Same null check; stopping before the image has loaded does nothing.
         */
        void onStopAnimation() {
            Animatable animatable = draweeController.getAnimatable();
            if (animatable == null) {
                return;
            }
            animatable.stop();
        }

        @Override
        public int getCount() {
            // Row count comes straight from the playlist, so the list follows it after
            // notifyDataSetChanged.
            return playlist.getTotalNo();
        }

        @Override
        public Object getItem(int position) {
            return playlist.getPlayable(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            ViewHolder holder;
            // Inflate a new row and tag it with a holder; a recycled row reuses the holder stored
            // in its tag.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.list_item_content, parent,false);
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }
            final IPlayable playable = playlist.getPlayable(position);
            // A missing playable leaves the row as it was, including any content from a recycled
            // row.
            if (playable == null) {
                return itemView;
            }
            // Title and artist share one label on two lines, e.g. "Song" and "Band" give "Song"
            // newline "Band"; an empty artist leaves only the title, and the result is
            // HTML-decoded.
            StringBuilder itemTitle = new StringBuilder(playable.getTitle());
            if (!TextUtils.isEmpty(playable.getArtist())) {
                itemTitle.append("\n");
                itemTitle.append(playable.getArtist());
            }
            holder.title.setText(HtmlTextUtil.decodeHtml(itemTitle.toString()));

            // Picasso loads the art asynchronously; the album icon shows while loading and on
            // error.
            Picasso.with(context)
                    .load(playable.getAlbumArt())
                    .placeholder(R.mipmap.icon_albums)
                    .error(R.mipmap.icon_albums)
                    .into(holder.imgContent);

            // Compares with the playlist's display index (argument false) to mark the current row
            // in accent colour with the wave; other rows turn gray and hide the wave while keeping
            // its space.
            if (position == playlist.getDisplayIndex(false)) {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                holder.draweePlayingWave.setVisibility(View.VISIBLE);
                holder.draweePlayingWave.setController(draweeController);
            } else {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.gray));
                holder.draweePlayingWave.setVisibility(View.INVISIBLE);
            }

            // Pressed feedback: dim to 0.2 on DOWN and restore 100 ms after UP or MOVE. Returning
            // false leaves the event to the click listener below.
            holder.btnMoreAction.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_DOWN)
                        v.setAlpha(0.2f);
                    else if(event.getAction()==MotionEvent.ACTION_UP
                            || event.getAction()==MotionEvent.ACTION_MOVE)
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setAlpha(1);
                            }
                        }, 100);
                    return false;
                }
            });

            // Opens the action menu for the playable bound to this row at bind time.
            holder.btnMoreAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupActions(playable);
                }
            });

            return itemView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        // Created before any listener is registered, since callbacks post straight to it.
        handler = new PlaybackHandler(this);

        actionBack = findViewById(R.id.action_back);
        actionBack.setImageResource(R.mipmap.icon_down);

        // Pressed feedback: alpha 0.2 on DOWN, back to 1 100 ms after UP; returning false keeps
        // click handling intact.
        actionBack.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                }
                return false;
            }
        });

        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The setup button opens the stream quality dialog.
        actionSetup = findViewById(R.id.action_setup);
        actionSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StreamQualityDialogFragment dialogFragment = new StreamQualityDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "StreamQualityDialogFragment");
            }
        });

        loadingBar = findViewById(R.id.progress_loading);
        txtActionbar = findViewById(R.id.txt_actionbar_title);
        imgActionbar = findViewById(R.id.img_actionbar_title);

        imgAlbumArt = findViewById(R.id.img_albumart);
        // A downward fling faster than 500 px/s on the album art closes the screen like the back
        // button; e.g. velocityY 800 closes, while 300 or an upward -800 does not.
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                final int sesitivity = 500;
                if ((velocityY > sesitivity)) {
                    // swiped down
                    onBackPressed();
                }
                return false;
            }
        });
        // Returning true consumes ACTION_DOWN so the view keeps receiving the rest of the gesture;
        // otherwise the detector would never see the fling.
        imgAlbumArt.setOnTouchListener((v, event) -> {
            gd.onTouchEvent(event);
            return true;
        });

        seekTrackPosition = findViewById(R.id.seek_track_position);
        txtElapsed = findViewById(R.id.txt_track_elapsed);
        txtDuration = findViewById(R.id.txt_track_duration);
        txtMetaTitle = findViewById(R.id.txt_track_title);
        txtMetaSubtitle = findViewById(R.id.txt_track_subtitle);
        txtVolume = findViewById(R.id.txt_volume);
        btnShuffle = findViewById(R.id.btn_shuffle);

        // The shuffle, repeat, previous, next and play buttons all use the same pressed feedback
        // as the back button.
        btnShuffle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.2f);
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                return false;
            }
        });

        btnRepeat = findViewById(R.id.btn_repeat);

        btnRepeat.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.2f);
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                return false;
            }
        });

        btnVolumeMinus = findViewById(R.id.btn_volume_minus);
        btnVolumePlus = findViewById(R.id.btn_volume_plus);
        btnPrevious = findViewById(R.id.btn_previous);

        btnPrevious.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.2f);
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                return false;
            }
        });

        btnNext = findViewById(R.id.btn_next);

        btnNext.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.2f);
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                return false;
            }
        });

        btnPlayPause = findViewById(R.id.btn_play_pause);

        btnPlayPause.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.2f);
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                return false;
            }
        });

        imgNotificationShuffle = findViewById(R.id.img_notification_shuffle);
        imgNotificationRepeat = findViewById(R.id.img_notification_repeat);

        // One PlayShuffle value encodes both shuffle and repeat; getNext with true advances it for
        // the shuffle button, the result is pushed to the playback and both icons are redrawn
        // before the shuffle overlay flashes.
        btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayShuffle shuffle = playback.getPlayShuffle();

                PlayShuffle newShuffle = PlayShuffle.getNext(shuffle, true);
                playback.setPlayShuffle(newShuffle);

                updatePlayShuffle(newShuffle);

                showPlayShuffleNotification(imgNotificationShuffle);
            }
        });

        // Same as shuffle but getNext with false, and the repeat overlay flashes.
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayShuffle shuffle = playback.getPlayShuffle();

                PlayShuffle newShuffle = PlayShuffle.getNext(shuffle,false);
                playback.setPlayShuffle(newShuffle);

                updatePlayShuffle(newShuffle);

                showPlayShuffleNotification(imgNotificationRepeat);
            }
        });

        // The spinner appears only when triggerPlayPause returns true; PLAYING or PAUSED from the
        // playback, or the 2 s timer, hide it.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playback.triggerPlayPause()) {
                    showLoading(true);
                }
            }
        });

        // In a program with a skip property the skip goes through onProgramNext and the server;
        // otherwise the playlist advances through the playback.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myApp.isPlayingProgram() && myApp.getProgramEntry().getSkipProperty() != null) {
                    showLoading(true);
                    onProgramNext(myApp.getProgramEntry().getSkipProperty());
                } else {
                    if (playback.next(true, true)) {
                        showLoading(true);
                    }
                }
            }
        });

        // next(false, ...) moves back; the spinner shows only when the call returns true.
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playback.next(false, true)) {
                    showLoading(true);
                }
            }
        });

        // A tap is one volume step; changeVolume drops steps outside the playback's range.
        btnVolumeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVolume(true);
            }
        });

        btnVolumePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVolume(false);
            }
        });

        // The pressed flag is set on DOWN and cleared on UP or CANCEL; it is the only stop
        // condition for the long-press loop. Returning false lets the click and long-click
        // detection still run.
        btnVolumeMinus.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    isVolumeMinusPressed = true;
                    v.setAlpha(0.2f);
                }
                else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                    isVolumeMinusPressed = false;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                }
                return false;
            }
        });

        // onLongClick returns true, so a hold produces the repeating steps and no extra tap step
        // on release.
        btnVolumeMinus.setLongClickable(true);
        btnVolumeMinus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // While the button stays pressed, this thread posts one volume step every 200 ms;
                // holding for 1 s gives about five steps. The steps run in changeVolume on the
                // handler's thread, so currentVolume is only touched there. The loop ends once
                // ACTION_UP or ACTION_CANCEL clears the flag.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isVolumeMinusPressed) {
                            Message msg = handler.obtainMessage(MSG_CHANGE_VOLUME);

                            Bundle data = new Bundle();
                            data.putBoolean(MSG_BUNDLE_IS_VOLUME_DOWN, true);
                            msg.setData(data);
                            msg.sendToTarget();

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

                return true;
            }
        });

        // Mirror of the volume-down pair: the same flag handling and 200 ms loop, stepping up.
        btnVolumePlus.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    isVolumePlusPressed = true;
                    v.setAlpha(0.2f);
                }
                else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                    isVolumePlusPressed = false;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                }
                return false;
            }
        });

        btnVolumePlus.setLongClickable(true);
        btnVolumePlus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Same loop with isVolumeDown false; it stops once isVolumePlusPressed is cleared.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isVolumePlusPressed) {
                            Message msg = handler.obtainMessage(MSG_CHANGE_VOLUME);

                            Bundle data = new Bundle();
                            data.putBoolean(MSG_BUNDLE_IS_VOLUME_DOWN, false);
                            msg.setData(data);
                            msg.sendToTarget();

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                return true;
            }
        });

        // Starts disabled, so the user cannot drag it; the listener below only acts on user drags.
        seekTrackPosition.setEnabled(false);
        seekTrackPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates from updatePlayPosition return here; a user drag previews the time under
                // the thumb.
                if (!fromUser) {
                    return;
                }
                txtElapsed.setText(TimeUtil.toShortTimeString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses incoming position updates until the drag ends.
                isSeekbarTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clear the flag first so position updates resume, then seek to the dropped
                // position unless the service is TUNEIN.
                isSeekbarTracking = false;
                // TuneIn streams are never seeked
                if (!AirableServices.TUNEIN.equals(myApp.getMyPlayService())) {
                    playback.seek(seekBar.getProgress());
                }
            }
        });

        // Switching on a null enum would throw, hence the check; other services leave the title
        // image unchanged.
        if (myApp.getMyPlayService() != null) {
            switch (myApp.getMyPlayService()) {
                case TUNEIN:
                    imgActionbar.setImageResource(R.mipmap.tunein_title);
                    break;
                case DEEZER:
                    imgActionbar.setImageResource(R.mipmap.deezer_title);
                    break;
                case TIDAL:
                    imgActionbar.setImageResource(R.mipmap.tidal_title);
                    break;
                case QOBUZ:
                    imgActionbar.setImageResource(R.mipmap.qobuz_title);
                    break;
                default:
                    break;
            }
        }

        playback = myApp.getMyPlayback();
        playlist = myApp.getMyPlaylist();

        // UPnP设备监听
        ActivityUtil.registerReceiverCompat(this, upnpUpdateReceiver, HsUpnpService.getDeviceUpdateIntentFilter());

        // With no playback there is nothing to show: go to MainActivity, clearing activities above
        // it, and stop setting up. The receiver is already registered, so onDestroy can still
        // unregister it.
        if (playback == null) {
            // 没有播放，跳转至主页面
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        // Must run before the state updates below, since updatePlaybackState uses playlistAdapter
        // on tablets.
        if (myApp.isTablet()) {
            initTabletView();
        }

        // The action bar title is the player name reported by the playback.
        txtActionbar.setText(playback.getPlayer());

        updatePlayShuffle(playback.getPlayShuffle());

        // In program mode previous, shuffle and repeat are disabled and dimmed to 0.4; next stays
        // on and goes through onProgramNext.
        if (myApp.isPlayingProgram()) {
            // Deezer Program Button
            btnPrevious.setEnabled(false);
            btnPrevious.setAlpha(0.4f);

            btnShuffle.setEnabled(false);
            btnShuffle.setAlpha(0.4f);

            btnRepeat.setEnabled(false);
            btnRepeat.setAlpha(0.4f);
        }

        // Opened to start playback: the playlist is attached first so getPlaylist returns it, the
        // listener is added before setURI so its callbacks arrive, and the screen shows PLAYING
        // until the playback reports otherwise.
        if (getIntent().getBooleanExtra(ServiceBrowseActivity.BUNDLE_KEY_IS_START_PLAYBACK, false)) {
            showLoading(true);

            playback.setPlaylist(playlist);

            playback.addListener(this);

            IPlayable playable = playback.getPlaylist().currentPlayable();
            playback.setURI(playable);

            updatePlaybackMeta(playable);
            updatePlaybackState(PlaybackState.PLAYING);
        } else {
            // Opened on a running session: only attach the listener and copy the playback's
            // current item, state and volume onto the views.
            showLoading(false);

            playback.addListener(this);

            updatePlaybackMeta(playback.getPlayable());
            updatePlaybackState(playback.getPlaybackState());
            updateCurrentVolume(playback.getVolume());
        }
    }

    /**
     * Shows or hides the spinner; on phones the setup button takes its place, on tablets the setup
     * button stays and a hidden spinner keeps its space (INVISIBLE rather than GONE).
     */
    private void showLoading(boolean isShow) {
        int loadingVisibility;
        if (isShow) {
            loadingVisibility = View.VISIBLE;
        } else {
            loadingVisibility = myApp.isTablet() ? View.INVISIBLE : View.GONE;
        }
        loadingBar.setVisibility(loadingVisibility);
        actionSetup.setVisibility(isShow ? View.GONE : View.VISIBLE);

        if (myApp.isTablet()) {
            actionSetup.setVisibility(View.VISIBLE);
        }

        if (isShow) {
            // Each show queues a hide 2 s later; queued hides are not removed, so the spinner goes
            // when the earliest one runs.
            handler.postDelayed(() -> showLoading(false), 2000);
        }
    }

    /**
     * Tablet setup: hide the search bar, bind the playlist list, split the width between the two
     * panes and choose between the list and the program label.
     */
    private void initTabletView() {
        layoutSearch = findViewById(R.id.layout_actionbar_search);
        layoutSearch.setVisibility(View.GONE);

        txtPlayingDeezerProgram = findViewById(R.id.txt_playing_deezer_program);
        listPlaylist = findViewById(R.id.list_playlist);
        // Tapping a row makes it current and starts it; the highlight moves when OnSetURI reports
        // the new item.
        listPlaylist.setOnItemClickListener((parent, view, position, id) -> {
            showLoading(true);
            playback.getPlaylist().setCurrentNo(position);
            IPlayable playable = playback.getPlaylist().currentPlayable();
            playback.setURI(playable);
        });

        playlistAdapter = new PlaylistAdapter(this);
        playlistAdapter.playlist = playlist;
        listPlaylist.setAdapter(playlistAdapter);

        RelativeLayout layoutLeft = findViewById(R.id.layout_playback_left);
        RelativeLayout layoutRight = findViewById(R.id.layout_playback_right);

        // Both panes get width 0 and share the row by weight, e.g. 0.4 gives the left pane 0.4 and
        // the right 0.6 of the width.
        float weight = myApp.getLayoutWeightForPlaybackLeft();
        layoutLeft.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        layoutRight.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f - weight));

        // During a program the list is replaced by the program label.
        if (myApp.isPlayingProgram()) {
            txtPlayingDeezerProgram.setVisibility(View.VISIBLE);
            listPlaylist.setVisibility(View.GONE);
        } else {
            txtPlayingDeezerProgram.setVisibility(View.GONE);
            listPlaylist.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Server-side skip for programs. With available 0 it first fetches the status URL; if that
     * yields a non-zero value it calls itself again, which takes the second branch: advance the
     * playback at once, then call the skip URL and store its new available value for the next
     * press.
     */
    private void onProgramNext(final SkipProperty skipProperty) {
        // A second press while a request is in flight is dropped.
        if (isProgramSkipping) {
            return;
        }
        isProgramSkipping = true;
        if (skipProperty.getAvailable() == 0) {
            // request skip status, then retry once skipping is available
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed status request only clears the flag; no toast is shown.
                    isProgramSkipping = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body; the log keeps at most the first 64
                    // characters.
                    String json = response.body().string();
                    if (json.length() > 64) {
                        LogUtil.d(TAG, "response: " + json.substring(0, 64));
                    } else {
                        LogUtil.d(TAG, "response: " + json);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A reply without an int "available" throws and keeps the old value, which
                        // is 0 here, so the toast below follows.
                        int available = jsonObject.getInt("available");
                        skipProperty.setAvailable(available);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Cleared before the retry, otherwise the recursive call would return at the
                    // guard.
                    isProgramSkipping = false;

                    if (skipProperty.getAvailable() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toast(getApplicationContext(),
                                        R.string.toast_deezer_freemium_skip_unavailable);
                            }
                        });
                    } else {
                        onProgramNext(skipProperty);
                    }
                }
            };

            // getResponse sends the request with the auth headers and reports to the callback.
            String requestURI = skipProperty.getStatus();
            LogUtil.d(TAG, "request skip.status: " + requestURI);
            OkHttpManager.getResponse(requestURI, UrlBuilder.getAuthHeaderMap(), callback);
        } else {
            // skipToNextProgram
            playback.next(true, true);

            // call skip URL
            Callback callback = new Callback() {
                // On failure the playback has already advanced; only the flag is cleared.
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.d(TAG, "request failed: " + skipProperty.getUrl());
                    isProgramSkipping = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = response.body().string();
                    if (json.length() > 64) {
                        LogUtil.d(TAG, "response: " + json.substring(0, 64));
                    } else {
                        LogUtil.d(TAG, "response: " + json);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int available = jsonObject.getInt("available");
                        // The new available count decides the next press: 0 sends it through the
                        // status request again.
                        skipProperty.setAvailable(available);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    isProgramSkipping = false;
                }
            };

            String requestURI = skipProperty.getUrl();
            LogUtil.d(TAG, "request skip.url: " + requestURI);
            OkHttpManager.getResponse(requestURI, UrlBuilder.getAuthHeaderMap(), callback);
        }
    }

    /**
     * Flashes the overlay: fade in, then fade out. setDuration applies to each child, so each half
     * lasts 1 s, about 2 s in all.
     */
    private void showPlayShuffleNotification(ImageView imgNotification) {
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(imgNotification,"alpha", 0.0f,1.0f);
        showAnimator.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(imgNotification,"alpha", 1.0f,0.0f);
        hideAnimator.setInterpolator(new AccelerateInterpolator());

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(hideAnimator).after(showAnimator);
        animSet.setDuration(1000);
        animSet.start();
    }

    /**
     * Maps the combined mode onto both buttons and both overlays: shuffle on for SHUFFLE,
     * SHUFFLE_ALL and SHUFFLE_ONE; repeat all for REPEAT_ALL and SHUFFLE_ALL; repeat one for
     * REPEAT_ONE and SHUFFLE_ONE.
     */
    private void updatePlayShuffle(PlayShuffle playShuffle) {
        switch (playShuffle) {
            case NORMAL:
                btnShuffle.setImageResource(R.mipmap.icon_shuffle_off);
                btnRepeat.setImageResource(R.mipmap.icon_repeat_off);
                imgNotificationShuffle.setImageResource(R.mipmap.notification_shuffle_off);
                imgNotificationRepeat.setImageResource(R.mipmap.notification_repeat_off);
                break;
            case SHUFFLE:
                btnShuffle.setImageResource(R.mipmap.icon_shuffle_on);
                btnRepeat.setImageResource(R.mipmap.icon_repeat_off);
                imgNotificationShuffle.setImageResource(R.mipmap.notification_shuffle_on);
                imgNotificationRepeat.setImageResource(R.mipmap.notification_repeat_off);
                break;
            case REPEAT_ALL:
                btnShuffle.setImageResource(R.mipmap.icon_shuffle_off);
                btnRepeat.setImageResource(R.mipmap.icon_repeat_on_all);
                imgNotificationShuffle.setImageResource(R.mipmap.notification_shuffle_off);
                imgNotificationRepeat.setImageResource(R.mipmap.notification_repeat_all);
                break;
            case REPEAT_ONE:
                btnShuffle.setImageResource(R.mipmap.icon_shuffle_off);
                btnRepeat.setImageResource(R.mipmap.icon_repeat_on_single);
                imgNotificationShuffle.setImageResource(R.mipmap.notification_shuffle_off);
                imgNotificationRepeat.setImageResource(R.mipmap.notification_repeat_one);
                break;
            case SHUFFLE_ALL:
                btnShuffle.setImageResource(R.mipmap.icon_shuffle_on);
                btnRepeat.setImageResource(R.mipmap.icon_repeat_on_all);
                imgNotificationShuffle.setImageResource(R.mipmap.notification_shuffle_on);
                imgNotificationRepeat.setImageResource(R.mipmap.notification_repeat_all);
                break;
            case SHUFFLE_ONE:
                btnShuffle.setImageResource(R.mipmap.icon_shuffle_on);
                btnRepeat.setImageResource(R.mipmap.icon_repeat_on_single);
                imgNotificationShuffle.setImageResource(R.mipmap.notification_shuffle_on);
                imgNotificationRepeat.setImageResource(R.mipmap.notification_repeat_one);
                break;
            default:
                break;
        }
    }

    /**
     * One step from the shown volume, applied only inside the playback's range; with min 0, a down
     * step at 0 gives -1 and is dropped, at 5 it gives 4. The label and currentVolume change
     * before setVolume, so rapid long-press steps build on each other; a later OnVolumeChanged
     * overwrites them with the reported value.
     */
    private void changeVolume(boolean isVolumeDown) {
        int volume = currentVolume;
        if (isVolumeDown) {
            volume--;
        } else {
            volume++;
        }
        if (volume >= playback.getMinVolume() && volume <= playback.getMaxVolume()) {
            updateCurrentVolume(volume);
            playback.setVolume(volume);
        }
    }

    /**
     * Draws a new item: title, artist, volume, reset position, duration and album art; null leaves
     * the views as they are.
     */
    private void updatePlaybackMeta(IPlayable playable) {
        if (playable == null) {
            return;
        }

        txtMetaTitle.setText(HtmlTextUtil.decodeHtml(playable.getTitle()));
        txtMetaSubtitle.setText(HtmlTextUtil.decodeHtml(playable.getArtist()));

        // Also refreshes the volume label and currentVolume from the playback.
        updateCurrentVolume(playback.getVolume());

        // 刷新播放进度
        txtElapsed.setText("00:00");
        seekTrackPosition.setProgress(0);
        // Duration 0 shows the infinite label with max 0; updatePlayPosition raises max when a
        // non-zero duration is reported later.
        if (playable.getDuration() == 0) {
            txtDuration.setText(R.string.txt_infinite);
            seekTrackPosition.setMax(0);
        } else {
            String duration = TimeUtil.toShortTimeString(playable.getDuration());
            txtDuration.setText(duration);
            seekTrackPosition.setMax(playable.getDuration());
        }

        // Art loads asynchronously; the album icon shows meanwhile and on error.
        Picasso.with(this)
                .load(playable.getAlbumArt())
                .placeholder(R.mipmap.icon_albums)
                .error(R.mipmap.icon_albums)
                .into(imgAlbumArt);
    }

    /**
     * Applies a position report: e.g. position 30 and duration 245 with max 0 set max and the
     * duration label to 245, then elapsed and progress to 30.
     */
    private void updatePlayPosition(int position, int duration) {
        // a duration of 0 is ignored
        if (duration != 0 && seekTrackPosition.getMax() != duration) {
            String totalDuration = TimeUtil.toShortTimeString(duration);
            txtDuration.setText(totalDuration);
            seekTrackPosition.setMax(duration);
        }

        String elapsed = TimeUtil.toShortTimeString(position);
        txtElapsed.setText(elapsed);
        seekTrackPosition.setProgress(position);

        // stop once the position reaches the end
        if (position != 0 && position == duration) {
            // When the position reaches a non-zero duration, e.g. 245 of 245, an active playback
            // is stopped; 0 of 0 does not trigger it.
            if (playback.isActive()) {
                playback.stop();
            }
        }
    }

    /**
     * The label has at least two digits: 7 gives "vol 07", 100 gives "vol 100". currentVolume
     * keeps the number for the next step.
     */
    private void updateCurrentVolume(int volume) {
        txtVolume.setText(String.format("vol %02d", volume));
        currentVolume = volume;
    }

    /**
     * PLAYING and PAUSED hide the spinner and start or stop the wave on tablets; STOPPED stops the
     * wave but leaves the spinner to its timer; the remaining states only show the play icon.
     */
    private void updatePlaybackState(PlaybackState playbackState) {
        switch (playbackState) {
            case STOPPED:
                btnPlayPause.setImageResource(R.mipmap.icon_play);
                if (myApp.isTablet()) {
                    playlistAdapter.onStopAnimation();
                }
                break;
            case PLAYING:
                btnPlayPause.setImageResource(R.mipmap.icon_pause);
                showLoading(false);
                if (myApp.isTablet()) {
                    playlistAdapter.onStartAnimation();
                }
                break;
            case PAUSED:
                btnPlayPause.setImageResource(R.mipmap.icon_play);
                showLoading(false);
                if (myApp.isTablet()) {
                    playlistAdapter.onStopAnimation();
                }
                break;
            case TRANSITIONING:
            case INITIAL:
            case CUSTOM:
                btnPlayPause.setImageResource(R.mipmap.icon_play);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Detach from the shared playback, then finish without the default back handling.
        playback.removeListener(this);
        finish();
    }

    /**
     * Pairs with the registration in onCreate, which runs on every path. The playback listener is
     * removed here too, for a screen closed other than by back.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(upnpUpdateReceiver);
        if (playback != null) {
            playback.removeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Builds the row menu from what the playable supports: add and remove for IPlaylistAction,
     * then the favorites entry for IFavoritesAction; absent actions are skipped, and an item with
     * none still opens an empty menu.
     */
    private void popupActions(final IPlayable playable) {

        List<ActionItem> actions = new ArrayList<>();

        if (playable instanceof IPlaylistAction) {
            IPlaylistAction playlistAction = (IPlaylistAction) playable;
            final ActionEntry addToPlaylist = playlistAction.getAddPlaylistAction();
            final ActionEntry removeFromPlaylist = playlistAction.getRemovePlaylistAction();
            if (addToPlaylist != null) {
                actions.add(new ActionItem(addToPlaylist.getTitle(), addToPlaylist.getUrl(), new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String url) {
                        playlistInsertAction(dialog, url);
                    }
                }));
            }
            if (removeFromPlaylist != null) {
                actions.add(new ActionItem(removeFromPlaylist.getTitle(), removeFromPlaylist.getUrl(), new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String url) {
                        playlistRemoveAction(dialog, url);
                    }
                }));
            }
        }

        if (playable instanceof IFavoritesAction) {
            IFavoritesAction favoritesAction = (IFavoritesAction) playable;
            final ActionEntry actionEntry = favoritesAction.getFavoritesAction();
            if (actionEntry != null) {
                actions.add(new ActionItem(actionEntry.getTitle(), actionEntry.getUrl(), new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String url) {
                        // The favorites handler takes a NormalEntry, so the cast relies on
                        // favorites-capable items being one.
                        favoriteAction(dialog, (NormalEntry) playable, url);
                    }
                }));
            }
        }

        ActionsDialogFragment dialogFragment = new ActionsDialogFragment();
        dialogFragment.setActions(actions);
        dialogFragment.show(getSupportFragmentManager(), "ActionsDialogFragment");
    }

    /**
     * First step of adding to a playlist: the add URL returns a form; on FormEntry the first menu
     * is closed and the playlist chooser opened on the UI thread. Failures and other replies leave
     * the menu open.
     */
    private void playlistInsertAction(final DialogFragment dialog, String actionUri) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    LogUtil.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + json);
                }
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (entry instanceof FormEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            playlistChooseAction((FormEntry) entry);
                        }
                    });
                }
            }
        };

        OkHttpManager.getResponse(actionUri, UrlBuilder.getAuthHeaderMap(), callback);
    }

    /**
     * Turns the form's select field into a menu with one URL per option; without a select field
     * nothing is shown.
     */
    private void playlistChooseAction(FormEntry formEntry) {
        FieldEntry fieldEntry = formEntry.getField(FieldEntry.TYPE_SELECT);
        if (fieldEntry == null) {
            return;
        }

        StringBuilder extraData = new StringBuilder();
        List<FieldEntry> fields = formEntry.getFields();
        // Every non-select field becomes an extra query pair, e.g. field track with value "a b"
        // gives &track=a+b; a null value gives an empty pair.
        for (FieldEntry field : fields) {
            if (field.getType().equals(FieldEntry.TYPE_SELECT)) {
                continue;
            }

            extraData.append("&" + field.getEntryID().getID() + "=");
            if (field.getValue() != null) {
                try {
                    extraData.append(URLEncoder.encode(field.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        String extra = extraData.toString();
        List<ActionItem> actions = new ArrayList<>();
        // Each option gets formUrl?selectId=optionKey plus the extras, e.g. U?list=p1&track=a+b;
        // the option key is appended as is, and order follows the options map.
        Iterator<Map.Entry<String, String>> iterator = fieldEntry.getOptions().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            StringBuilder url = new StringBuilder(formEntry.getUrl());
            url.append("?");
            url.append(fieldEntry.getEntryID().getID());
            url.append("=");
            url.append(entry.getKey());
            url.append(extra);

            // The new-playlist option goes first with a " + " prefix and leads to the create form;
            // the rest add to an existing playlist.
            if (entry.getKey().equals(FieldEntry.OPTION_NEW)) {
                actions.add(0, new ActionItem(" + " + entry.getValue(), url.toString(), new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String url) {
                        playlistInsertNewAction(dialog, url);
                    }
                }));
            } else {
                actions.add(new ActionItem(entry.getValue(), url.toString(), new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String url) {
                        playlistInsertExistAction(dialog, url);
                    }
                }));
            }
        }

        ActionsDialogFragment dialogFragment = new ActionsDialogFragment();
        dialogFragment.setActions(actions);
        dialogFragment.show(getSupportFragmentManager(), "ActionsDialogFragment");
    }

    /**
     * Adding to an existing playlist replies with a message, shown as a toast once the chooser is
     * closed.
     */
    private void playlistInsertExistAction(final DialogFragment dialog, String actionUri) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    LogUtil.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + json);
                }
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (entry instanceof MessageEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            ToastUtil.toast(getApplicationContext(),
                                    ((MessageEntry) entry).getDescription());
                        }
                    });
                }
            }
        };

        OkHttpManager.getResponse(actionUri, UrlBuilder.getAuthHeaderMap(), callback);
    }

    /**
     * The new-playlist option returns another form; on FormEntry the chooser closes and the name
     * dialog opens.
     */
    private void playlistInsertNewAction(final DialogFragment dialog, String actionUri) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    LogUtil.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + json);
                }
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (entry instanceof FormEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            playlistInsertCreateAction((FormEntry) entry);
                        }
                    });
                }
            }
        };

        OkHttpManager.getResponse(actionUri, UrlBuilder.getAuthHeaderMap(), callback);
    }

    /**
     * On confirm the typed name fills the form's text field and the other fields follow as extra
     * pairs, e.g. "My List" gives U?name=My+List&track=123, which playlistInsertCreateConfirm
     * sends. A form without a text field just closes the dialog.
     */
    private void playlistInsertCreateAction(FormEntry formEntry) {
        PlaylistCreateDialogFragment dialogFragment = new PlaylistCreateDialogFragment();
        dialogFragment.setFormEntry(formEntry);
        dialogFragment.setListener(new PlaylistCreateDialogFragment.InteractionListener() {
            @Override
            public void onPositive(final DialogFragment dialogFragment, FormEntry formEntry, String value) {
                FieldEntry fieldEntry = formEntry.getField(FieldEntry.TYPE_TEXT);
                if (fieldEntry == null) {
                    dialogFragment.dismiss();
                    return;
                }
                StringBuilder url = new StringBuilder(formEntry.getUrl());
                url.append("?");
                url.append(fieldEntry.getEntryID().getID());
                url.append("=");
                try {
                    // An encoding failure abandons the request and closes the dialog.
                    url.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    dialogFragment.dismiss();
                    return;
                }

                List<FieldEntry> fields = formEntry.getFields();
                for (FieldEntry field : fields) {
                    if (field.getType().equals(FieldEntry.TYPE_TEXT)) {
                        continue;
                    }

                    url.append("&");
                    url.append(field.getEntryID().getID());
                    url.append("=");

                    if (field.getValue() != null) {
                        try {
                            url.append(URLEncoder.encode(field.getValue(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

                playlistInsertCreateConfirm(dialogFragment, url.toString());
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "PlaylistCreateDialogFragment");
    }

    /**
     * The create reply is a message; the name dialog closes and its text is toasted. Other replies
     * leave the dialog open.
     */
    private void playlistInsertCreateConfirm(final DialogFragment dialogFragment, String actionUri) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    LogUtil.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + json);
                }
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (entry instanceof MessageEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogFragment.dismiss();
                            ToastUtil.toast(getApplicationContext(),
                                    ((MessageEntry) entry).getDescription());
                        }
                    });
                }
            }
        };

        OkHttpManager.getResponse(actionUri, UrlBuilder.getAuthHeaderMap(), callback);
    }

    /**
     * Remove follows the same pattern: a message reply closes the menu and is toasted.
     */
    private void playlistRemoveAction(final DialogFragment dialog, String actionUri) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    LogUtil.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + json);
                }
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (entry instanceof MessageEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            ToastUtil.toast(getApplicationContext(),
                                    ((MessageEntry) entry).getDescription());
                        }
                    });
                }
            }
        };

        OkHttpManager.getResponse(actionUri, UrlBuilder.getAuthHeaderMap(), callback);
    }

    /**
     * A message reply goes on to updateFavoriteAction, which keeps the menu open until the entry
     * is refreshed; any other parsed reply just closes it. Network and JSON failures leave it
     * open.
     */
    private void favoriteAction(final DialogFragment dialog, final NormalEntry normalEntry, String actionUri) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    LogUtil.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + json);
                }
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (entry instanceof MessageEntry) {
                    updateFavoriteAction(dialog, normalEntry, (MessageEntry) entry);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            }
        };

        OkHttpManager.getResponse(actionUri, UrlBuilder.getAuthHeaderMap(), callback);
    }

    /**
     * Re-fetches the entry's own URL to learn its new favorites action and copies that into the
     * local entry, so the next menu shows the current action. The message from the first reply is
     * toasted once this finishes.
     */
    private void updateFavoriteAction(final DialogFragment dialog, final NormalEntry normalEntry, final MessageEntry messageEntry) {

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    LogUtil.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + json);
                }
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // Only a refreshed entry that carries a favorites action updates the local one;
                // otherwise the menu just closes.
                if (entry instanceof IFavoritesAction) {
                    IFavoritesAction favoritesEntry = (IFavoritesAction) normalEntry;
                    favoritesEntry.getFavoritesAction().isActionAdd();
                    favoritesEntry.updateFavoritesAction(((IFavoritesAction) entry).getFavoritesAction());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            ToastUtil.toast(getApplicationContext(),
                                    messageEntry.getDescription());
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            }
        };

        OkHttpManager.getResponse(normalEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), callback);
    }

    private void onUpnpDeviceAdded(String key) {

    }

    /**
     * The application object drops the device; if it was the one behind this playback, the
     * playback is reset and the app returns to MainActivity.
     */
    private void onUpnpDeviceRemoved(String key) {
        LogUtil.d(TAG, "device removed: " + key);
        myApp.onUpnpDeviceRemoved(key);

        if (playback.getKey().equals(key)) {
            myApp.resetMyPlayback();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; dispatches device add and remove
     * broadcasts by action, passing the device key extra.
     */
    private final BroadcastReceiver upnpUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (HsUpnpService.ACTION_UPNP_DEVICE_ADD.equals(action)) {
                String deviceKey = intent.getStringExtra(HsUpnpService.BUNDLE_UPNP_DEVICE_KEY);
                onUpnpDeviceAdded(deviceKey);
            } else if (HsUpnpService.ACTION_UPNP_DEVICE_REMOVE.equals(action)) {
                String deviceKey = intent.getStringExtra(HsUpnpService.BUNDLE_UPNP_DEVICE_KEY);
                onUpnpDeviceRemoved(deviceKey);
            } else if (HsUpnpService.ACTION_NETWORK_CHANGE.equals(action)) {
            }
        }
    };
}
