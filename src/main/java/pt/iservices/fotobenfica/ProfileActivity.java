/*
 * Shows the user's profile screen: the remaining photo count, a greeting and picture from the
 * stored login name and photo, a sound switch, and buttons to log out, open app settings, rate the
 * app, share a link and open the store. Every value shown or changed is kept in the default
 * SharedPreferences, which also carry the state to other screens. onCreate binds all views and
 * listeners once, and onResume re-reads the preferences each time the screen returns. The
 * soundEnabled field decides whether each button press plays a short click. Share results come
 * back through onActivityResult into callbackManager.
 */
package pt.iservices.fotobenfica;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;

public class ProfileActivity extends Activity {

    private ToggleButton soundSwitch;
    private TextView photoCount,soundTV;
    private TextView userFbNameTV;
    private ImageView profileImg;
    private Button reviewBt;
    private Button shareAppBt;
    private Button logoutBt;
    private Button pushEnableBt;

    /**
     * Mirror of the "sound_enabled" preference that every click handler checks. It starts true and
     * is set to false by onResume when the preference says so. After that, only the switch
     * listener changes it.
     */
    private boolean soundEnabled=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setUpLayout must run here, before onResume, because onResume uses photoCount,
        // soundSwitch, userFbNameTV and profileImg without null checks.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        setUpLayout();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, such as after StoreActivity, so a changed count or
        // login shows without recreating the activity.
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String amount=String.valueOf(prefs.getInt("available_photos",0));

        // A missing "available_photos" key reads as 0. That shows "0" and starts the pulse, while
        // a count of 3 shows "3" and stops any running pulse.
        photoCount.setText(amount);
        //animate the photo count
        if(prefs.getInt("available_photos",0)==0)
            animatePhotoCount();
        else
            photoCount.clearAnimation();

        // setChecked fires the listener registered in setUpLayout only when the state actually
        // changes. soundEnabled is cleared first, so the listener plays no sound and rewrites
        // "sound_enabled" as false.
        if(!prefs.getBoolean("sound_enabled",true)){
            soundEnabled=false;
            soundSwitch.setChecked(false);
        }

        // "." is the value meaning no login data. Logout removes both keys, so the next read falls
        // back to it and the old greeting and picture are not reloaded.
        String userName = prefs.getString("fb_name",".");
        String userPhotoURL = prefs.getString("fb_photo",".");

        if(!userName.equals(".")){
            userFbNameTV.setText("Olá "+userName+"!");
        }
        if(!userPhotoURL.equals(".")) {
            // Picasso loads the picture in the background and sets it on profileImg when it
            // arrives.
            Picasso.with(this).load(userPhotoURL).into(profileImg);
        }

    }

    /**
     * Plays scale_up and then scale_down on photoCount, then calls itself again. Each call loads
     * fresh Animation objects from the resources.
     */
    private void animatePhotoCount(){

        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        final Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.scale_down);

        photoCount.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {

                // The scale_up/scale_down pair restarts itself, so the count keeps pulsing until
                // onResume finds a count other than 0 and clears it.
                photoCount.startAnimation(anim2);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatePhotoCount();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    private void setUpLayout(){
        Typeface helvetica = Typeface.createFromAsset(getAssets(), "fonts/helvetica-rounded-lt-bold-condensed.ttf");


        userFbNameTV = findViewById(R.id.userFbNameTV);
        // The rounded font is loaded once here and shared by the text views and most buttons.
        // profileImg, soundSwitch and pushEnableBt do not get it.
        userFbNameTV.setTypeface(helvetica);


        photoCount = findViewById(R.id.numberPhotoCount);
        photoCount.setTypeface(helvetica);
        soundTV=findViewById(R.id.soundTV);
        soundTV.setTypeface(helvetica);

        reviewBt = findViewById(R.id.reviewBt);
        reviewBt.setTypeface(helvetica);
        reviewBt.setOnClickListener(reviewApp);

        shareAppBt = findViewById(R.id.shareAppBt);
        shareAppBt.setTypeface(helvetica);
        shareAppBt.setOnClickListener(shareOnFacebook);

        profileImg = findViewById(R.id.profileImg);




        soundSwitch = findViewById(R.id.soundSwitch);

        // Saves the switch state to the preference and updates soundEnabled, in that order.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                //play sound button press
                if(soundEnabled) {
                    MediaPlayer mp;
                    // Each press creates its own MediaPlayer, which releases itself in the
                    // completion listener once the click finishes.
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.button);
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                }

                // commit() writes synchronously, so the stored value matches the switch before
                // soundEnabled changes.
                PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this).edit().putBoolean("sound_enabled",isChecked).commit();

                // The switch already holds isChecked here, so this does not change its state and does
                // not fire the listener again.
                soundSwitch.setChecked(isChecked);

                soundEnabled = isChecked;
            }
        });


        logoutBt=findViewById(R.id.logoutBt);
        logoutBt.setTypeface(helvetica);
        logoutBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //play sound button press
                if(soundEnabled) {
                    MediaPlayer mp;
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.button);
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                // Clears both login flags and the stored name and picture. "available_photos" and
                // "sound_enabled" are kept for the next session.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("skiped_login",false);
                editor.putBoolean("facebook_login",false);
                editor.remove("fb_name");
                editor.remove("fb_photo");
                editor.commit();

                Intent logginActivity = new Intent(getApplicationContext(), LogInActivity.class);
                // If LogInActivity is already in the task, the activities above it are removed and
                // that instance is brought to the front.
                logginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(logginActivity);


                // Finishing here means Back from the login screen cannot return to this profile.
                ProfileActivity.this.finish();
            }
        });



        pushEnableBt=findViewById(R.id.pushEnableBt);
        pushEnableBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                //play sound button press
                if(soundEnabled) {
                    MediaPlayer mp;
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.button);
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                }


                try {
                    // Opens the system details page for this app's package. If no activity handles
                    // that action, the catch opens the list of all installed apps instead.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:pt.iservices.fotobenfica"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //all apps
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

                    startActivity(intent);
                }
            }
        });


    }



    /**
     * Has the View-argument signature of a click handler. setUpLayout does not register it, so it
     * runs only where it is bound outside that method.
     */
    public void openStore(View view){


        //play sound button press
        if(soundEnabled) {
            MediaPlayer mp;
            mp = MediaPlayer.create(getApplicationContext(), R.raw.button);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }


        Intent i = new Intent(this,StoreActivity.class);
        startActivity(i);

    }

    /**
     * Receives the share dialog's result, which onActivityResult hands on.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * A field initializer, created when the activity is constructed. Its onClick is what reads
     * callbackManager and soundEnabled.
     */
    View.OnClickListener shareOnFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //play sound button press
            if(soundEnabled) {
                MediaPlayer mp;
                mp = MediaPlayer.create(getApplicationContext(), R.raw.button);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }

            ShareDialog shareDialog = new ShareDialog(ProfileActivity.this);

            // Each click builds a new ShareDialog and registers its own callback. The outcome is
            // only written to the debug log.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // shared
                    Log.d("teste","shared with success!");
                }

                @Override
                public void onCancel() {
                    // canceled
                    Log.d("teste","canceled share!");

                }

                @Override
                public void onError(FacebookException error) {
                    // error
                    Log.d("teste","Error on share: "+error.getMessage());

                }
            });

            // canShow reports whether the share dialog can present link content on this device. If
            // it cannot, a toast is shown and nothing is shared.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle("Foto Benfica")
                        .setContentDescription(
                                "")
                        .setImageUrl(Uri.parse("https://lh3.googleusercontent.com/HcqLxB1RlQJX7a1u8Bt3nSZyW5csavKQUrhQfK08yhQpTE5D8Z5Qlf5U2gqFqQM-8PQ=h80-rw"))
                        .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?id=pt.iservices.fotobenfica"))
                        .build();

                shareDialog.show(linkContent);
            } else {
                Toast.makeText(ProfileActivity.this,"Não foi possível abrir a janela de partilha do facebook.",Toast.LENGTH_LONG).show();
            }
        }
    };

    View.OnClickListener reviewApp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            //play sound button press
            if(soundEnabled) {
                MediaPlayer mp;
                mp = MediaPlayer.create(getApplicationContext(), R.raw.button);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }


            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market: scheme needs an installed app that handles it. With none, startActivity
            // throws ActivityNotFoundException and the catch shows a toast instead of crashing.
            intent.setData(Uri.parse("market://details?id=pt.iservices.fotobenfica"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ProfileActivity.this,"Não foi possível abrir a loja de aplicações.",Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the share dialog's result never reaches the callback registered
        // in shareOnFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){


        //play sound button press
        if(soundEnabled) {
            MediaPlayer mp;
            mp = MediaPlayer.create(getApplicationContext(), R.raw.button);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }

        // The click sound is started before the default Back handling finishes the activity. The
        // player is created with the application context, so the sound does not depend on this
        // activity.
        super.onBackPressed();
    }
}
