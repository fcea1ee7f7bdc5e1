package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The onboarding / connect wizard. The app puts its callbacks in {@link #sHandler} (and, when it
 * takes DLNA servers, {@link #dlnaHandler}) before it starts this screen, and picks the pages with
 * a boolean extra: {@link #CONNECT} (how to sign in or which source to use), {@link #SMB} (add a
 * network share) or {@link #JOBS} (the start wizard: the trial page when "paywall" is set, then
 * which photos to show). The paywall variant finishes with RESULT_OK, so the app can show the
 * purchase screen.
 */
public class WizardActivity extends Activity {

    public static final String CONNECT = "connect";
    public static final String SMB = "smb";
    public static final String JOBS = "jobs";
    private static final String PAYWALL = "paywall";

    public static final int START_REQUEST = 900;
    public static final int PAYWALL_FINISH = 901;
    /** The request the app's pickFolder starts its folder chooser with. */
    private static final int PICK_FOLDER = 33;
    private static final int DLNA_SEARCH_MILLIS = 5000;
    private static final int LOADED_POLL_MILLIS = 500;

    /**
     * The ways to connect a source.
     */
    public enum METHOD {
        LOCAL, SMB, DLNA, COMPUTER, GOOGLE
    }

    /**
     * Receives the media server chosen on the DLNA page.
     */
    public interface DLNAHandler {
        void callback(DLNAConnection connection);
    }

    /**
     * The app's side of the wizard. Each page calls only its own methods, so every method has a
     * body that does nothing.
     */
    public static abstract class Handler {
        /** Back was pressed; the wizard closes after this. */
        public void onBack() {
        }

        /** The user chose how to connect. */
        public void connect(METHOD method) {
        }

        public int connectBackground() {
            return 0;
        }

        public String connectDescription() {
            return null;
        }

        /**
         * May show a tip before connecting. Returns true when it did; the tip then calls
         * {@link WizardActivity#doConnect()} itself.
         */
        public boolean showTip(WizardActivity wizard) {
            return false;
        }

        public int trialBackground() {
            return 0;
        }

        public String trialDescription() {
            return null;
        }

        /** -1 when no photos were found, 0 while they are still loading, 1 when there are some. */
        public int limitIsLoaded() {
            return -1;
        }

        public int limitBackground() {
            return 0;
        }

        /** May change the view that holds the photo choices. */
        public void limitChoices(View choices) {
        }

        public void pickEverything() {
        }

        public void pickPhotos() {
        }

        public void pickPictures() {
        }

        /** Starts a folder chooser from the wizard with request 33. */
        public void pickFolder(WizardActivity wizard) {
        }

        /** The folder chooser returned a folder. */
        public void pickCompleted() {
        }

        /** The photos to show were chosen. */
        public void pickNext() {
        }

        /** A page was shown; the name is one of connect, smb, dlna, trial, limit. */
        public void showPage(String name) {
        }
    }

    public static Handler sHandler = null;
    public static DLNAHandler dlnaHandler = null;

    private ImageView mImage;
    private TextView mTitle;
    private TextView mText;
    private View mProgress;
    private LinearLayout mChoices;
    private METHOD mMethod = null;
    private boolean mPaywall = false;
    private final Runnable mPollLoaded = new Runnable() {
        @Override
        public void run() {
            showLimitChoices();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard);
        mImage = findViewById(R.id.wizard_image);
        mTitle = findViewById(R.id.wizard_title);
        mText = findViewById(R.id.wizard_text);
        mProgress = findViewById(R.id.wizard_progress);
        mChoices = findViewById(R.id.wizard_choices);

        Intent intent = getIntent();
        mPaywall = intent.getBooleanExtra(PAYWALL, false);
        if (intent.getBooleanExtra(SMB, false))
            showSMB();
        else if (intent.getBooleanExtra(JOBS, false)) {
            if (mPaywall)
                showTrial();
            else
                showLimit();
        } else
            showConnect();
    }

    @Override
    protected void onDestroy() {
        mChoices.removeCallbacks(mPollLoaded);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (sHandler != null)
            sHandler.onBack();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FOLDER && resultCode == RESULT_OK) {
            sHandler.pickCompleted();
            pickNext();
        }
    }

    private void page(String name, int background, CharSequence title, String text) {
        mChoices.removeCallbacks(mPollLoaded);
        if (background != 0)
            mImage.setImageResource(background);
        mTitle.setText(title);
        mText.setText(text);
        mProgress.setVisibility(View.GONE);
        mChoices.removeAllViews();
        if (sHandler != null)
            sHandler.showPage(name);
    }

    private Button choice(int label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        mChoices.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Sign-in for the service app; an app that takes media servers (it set a dlnaHandler) gets
     * the local sources instead. A network share is asked for and saved on the SMB page before
     * connect(SMB), so the app's network tab has a share to show.
     */
    private void showConnect() {
        String welcome = getResources().getString(R.string.wizard_welcome, getApplicationInfo().loadLabel(getPackageManager()));
        page("connect", sHandler.connectBackground(), welcome, sHandler.connectDescription());
        if (dlnaHandler != null) {
            methodChoice(R.string.wizard_local, METHOD.LOCAL).requestFocus();
            methodChoice(R.string.wizard_smb, METHOD.SMB);
            methodChoice(R.string.wizard_dlna, METHOD.DLNA);
        } else {
            methodChoice(R.string.wizard_google, METHOD.GOOGLE).requestFocus();
            methodChoice(R.string.wizard_computer, METHOD.COMPUTER);
        }
    }

    private Button methodChoice(int label, final METHOD method) {
        return choice(label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMethod = method;
                if (method == METHOD.DLNA)
                    showDLNA();
                else if (method == METHOD.SMB)
                    showSMB();
                else if (!sHandler.showTip(WizardActivity.this))
                    doConnect();
            }
        });
    }

    /**
     * Hands the chosen method to the app and closes the wizard.
     */
    public void doConnect() {
        sHandler.connect(mMethod);
        finish();
    }

    private void showSMB() {
        page("smb", 0, getText(R.string.wizard_smb_title), getResources().getString(R.string.wizard_smb_text));
        final EditText server = field(R.string.wizard_smb_server, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        final EditText share = field(R.string.wizard_smb_share, InputType.TYPE_CLASS_TEXT);
        final EditText user = field(R.string.wizard_smb_user, InputType.TYPE_CLASS_TEXT);
        final EditText password = field(R.string.wizard_smb_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        server.requestFocus();
        choice(R.string.wizard_smb_connect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = server.getText().toString().trim();
                String sh = share.getText().toString().trim();
                if (TextUtils.isEmpty(s) || TextUtils.isEmpty(sh)) {
                    Toast.makeText(WizardActivity.this, R.string.wizard_smb_missing, Toast.LENGTH_LONG).show();
                    return;
                }
                connectSMB(new SMBConnection(s, sh, user.getText().toString().trim(), password.getText().toString()));
            }
        });
    }

    private EditText field(int hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setTextColor(0xFFFFFFFF);
        field.setHintTextColor(0xB3FFFFFF);
        mChoices.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Tries the share off the main thread; a share that answers is saved, made active and handed
     * to the app.
     */
    private void connectSMB(final SMBConnection connection) {
        mProgress.setVisibility(View.VISIBLE);
        mChoices.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;
                try {
                    connected = connection.connect();
                } catch (Throwable t) {
                    Log.w("WizardActivity", "SMB connect failed", t);
                }
                final boolean ok = connected;
                if (ok) {
                    LoadSMBPhotos.addConnection(WizardActivity.this, connection);
                    LoadSMBPhotos.makeActiveConnection(WizardActivity.this, connection);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        mProgress.setVisibility(View.GONE);
                        mChoices.setVisibility(View.VISIBLE);
                        if (ok) {
                            mMethod = METHOD.SMB;
                            doConnect();
                        } else {
                            Toast.makeText(WizardActivity.this, R.string.wizard_smb_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Searches the network for media servers and lists them; a tap hands the server to the
     * app's dlnaHandler.
     */
    private void showDLNA() {
        page("dlna", 0, getText(R.string.wizard_dlna_title), getResources().getString(R.string.wizard_dlna_searching));
        mProgress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DLNAConnection> found = DLNADiscoverConnections.discover(WizardActivity.this, DLNA_SEARCH_MILLIS);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            listDLNA(found);
                    }
                });
            }
        }).start();
    }

    private void listDLNA(List<DLNAConnection> found) {
        mProgress.setVisibility(View.GONE);
        if (found.isEmpty()) {
            mText.setText(R.string.wizard_dlna_none);
            choice(R.string.wizard_dlna_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDLNA();
                }
            }).requestFocus();
            return;
        }
        mText.setText(null);
        for (final DLNAConnection connection : found) {
            Button button = new Button(this);
            button.setText(connection.getTitle());
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlnaHandler.callback(connection);
                    finish();
                }
            });
            mChoices.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        mChoices.getChildAt(0).requestFocus();
    }

    private void showTrial() {
        page("trial", sHandler.trialBackground(), getText(R.string.wizard_trial_title), sHandler.trialDescription());
        choice(R.string.wizard_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLimit();
            }
        }).requestFocus();
    }

    private void showLimit() {
        page("limit", sHandler.limitBackground(), getText(R.string.wizard_limit_title), null);
        showLimitChoices();
    }

    /**
     * Waits while the app still loads its albums, then offers what to show, or says that nothing
     * was found.
     */
    private void showLimitChoices() {
        mChoices.removeAllViews();
        int loaded = sHandler.limitIsLoaded();
        if (loaded == 0) {
            mText.setText(R.string.wizard_limit_loading);
            mProgress.setVisibility(View.VISIBLE);
            mChoices.postDelayed(mPollLoaded, LOADED_POLL_MILLIS);
            return;
        }
        mProgress.setVisibility(View.GONE);
        if (loaded < 0) {
            mText.setText(R.string.wizard_limit_none);
            choice(R.string.wizard_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickNext();
                }
            }).requestFocus();
            return;
        }
        mText.setText(R.string.wizard_limit_text);
        choice(R.string.wizard_pick_everything, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sHandler.pickEverything();
                pickNext();
            }
        }).requestFocus();
        choice(R.string.wizard_pick_photos, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sHandler.pickPhotos();
                pickNext();
            }
        });
        choice(R.string.wizard_pick_pictures, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sHandler.pickPictures();
                pickNext();
            }
        });
        choice(R.string.wizard_pick_folder, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sHandler.pickFolder(WizardActivity.this);
            }
        });
        sHandler.limitChoices(mChoices);
    }

    /**
     * The start wizard is done; the paywall variant reports RESULT_OK.
     */
    private void pickNext() {
        sHandler.pickNext();
        if (mPaywall)
            setResult(RESULT_OK);
        finish();
    }
}
