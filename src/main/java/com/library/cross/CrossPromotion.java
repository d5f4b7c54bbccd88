/*
 * Shows a full-screen promotion dialog for another app that is not installed on the device,
 * choosing apps in turn from a list that APIServer requests during construction. The reply reaches
 * appsLoaded, which keeps only the apps missing from the device. showAd builds the dialog views
 * and starts the background image download, and the image callback then displays the dialog
 * through showAlertAd. A showAd call made before a usable list exists sets showAfterLoad, so the
 * next reply makes the attempt. An optional countdown timer calls showAd each time it runs out and
 * then starts again.
 */
package com.library.cross;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CrossPromotion implements AppsLoadedInterface {

    Context appContext;

    /**
     * These hold the app chosen by the latest showAd. If reading an entry fails, the fields read
     * after the failing key keep the earlier choice.
     */
    String background_url = "";
    String package_name = "";
    /**
     * Set true by the first reply that parses and never reset to false. Later replies only replace
     * appsArray.
     */
    boolean loaded;
    /**
     * Holds the promotable apps after filtering. It starts empty, so showAd defers until a reply
     * arrives.
     */
    JSONArray appsArray = new JSONArray();
    int selected_promotion_id;

    /**
     * The dialog is shown on this activity. The deferred showAd in appsLoaded reuses it, so it
     * must be set through showAd or setActivityContext before that reply arrives.
     */
    Activity activityContext;
    CountDownTimer activityCDT;

    APIServer apiServer;
    ImageView openImageView;
    ImageView closeImageView;
    Button installButton;
    RelativeLayout parentLayout;
    /**
     * Held here while the image loads, because Picasso keeps its targets only weakly.
     */
    Target target;
    int nextAppIndex = 0;

    /**
     * Set when showAd could not show anything. The next successful appsLoaded consumes it and
     * retries.
     */
    boolean showAfterLoad = false;

    /**
     * Milliseconds left on the timer, so 90000 is 90 s. It keeps the time left, so startTimer
     * after pauseTimer resumes instead of restarting.
     */
    long activityMillis = 90000;
    /**
     * True from startTimer until pauseTimer. The automatic restart in onFinish keeps it true.
     */
    boolean cdtPlaying = false;

    /**
     * The request is sent from here, so the list may arrive before any activity is known. A later
     * showAd then shows the dialog at once.
     */
    public CrossPromotion(Context appContext, String server_url) {
        loaded = false;
        this.appContext = appContext;
        // Registers this library's fontPath attribute as Calligraphy's default font attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());
        apiServer = new APIServer(this.appContext.getPackageName(), server_url, this);
        loadAd();
    }

    public void setActivityContext(Activity activityContext) {
        this.activityContext = activityContext;
    }

    public void loadAd() {
        apiServer.getAppsToPromoteRequest();
    }

    /**
     * activityContext must not be null, because it is read at once. When the activity is finishing
     * or no promotable app is known, the call is only remembered through showAfterLoad.
     */
    public void showAd(final Activity activityContext) {
        this.activityContext = activityContext;
        if ((!this.activityContext.isFinishing()) && (appsArray.length() > 0)) {
            if (loaded) {
                {
                    try {
                        // Wraps the rotation: with 3 apps nextAppIndex goes 0, 1, 2, then 3 resets to 0.
                        // It also covers a list that shrank after a reload.
                        if (nextAppIndex >= appsArray.length()) {
                            nextAppIndex = 0;
                        }
                        background_url = appsArray.getJSONObject(nextAppIndex).getString("path_background_portrait");
                        package_name = appsArray.getJSONObject(nextAppIndex).getString("packageName");
                        selected_promotion_id = appsArray.getJSONObject(nextAppIndex).getInt("id");
                    } catch (JSONException e) {
                        // After a missing key, the dialog is still built, using whatever values
                        // the fields already hold.
                        e.printStackTrace();
                    }
                }
                // Not cancelable, so the back key does not close it. The close icon and the store
                // clicks dismiss it.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext, R.style.Theme_Dialog);
                alertDialogBuilder.setCancelable(false);
                // Converts dp to pixels. At density 2.0, the 25 dp icons become 50 px and the 10
                // dp padding becomes 20 px.
                int pixelsIcon = (int) (25 * appContext.getResources().getDisplayMetrics().density);
                int paddingGlobal = (int) (10 * appContext.getResources().getDisplayMetrics().density);

                // Crédation layout de fond
                parentLayout = new RelativeLayout(appContext);
                RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                parentParams.setMargins(0, 0, 0, 0);
                parentLayout.setLayoutParams(parentParams);
                parentLayout.setPadding(paddingGlobal, paddingGlobal, paddingGlobal, paddingGlobal);

                // The dialog appears only once the background image has loaded. If the load fails
                // or the activity is finishing by then, nothing is shown and nextAppIndex stays put.
                target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
                        // The image becomes the background of the custom view before the builder
                        // creates the dialog.
                        parentLayout.setBackgroundDrawable(drawable);
                        // Montrer l'alert une fois l'image overlay téléchargée au lieu de la montrer après crédation l'alertDialog

                        if (!activityContext.isFinishing()) {
                            showAlertAd(alertDialogBuilder);
                        }

                    }
                };
                // Crédation bouton custom d'annulation (BAS GAUCHE) (sur parentLayout)
                closeImageView = new ImageView(appContext);
                closeImageView.setImageDrawable(appContext.getResources().getDrawable(R.drawable.cancel));
                RelativeLayout.LayoutParams negativeParams = new RelativeLayout.LayoutParams(pixelsIcon, pixelsIcon);
                negativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                negativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                closeImageView.setLayoutParams(negativeParams);
                // The install button's ABOVE rule refers to this id to sit over the close icon.
                closeImageView.setId(R.id.close_id);

                // Crédation bouton custom d'ouverture (BAS DROITE) (sur parentLayout)
                openImageView = new ImageView(appContext);
                openImageView.setImageDrawable(appContext.getResources().getDrawable(R.drawable.checked));
                RelativeLayout.LayoutParams okParams = new RelativeLayout.LayoutParams(pixelsIcon, pixelsIcon);
                okParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                okParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                openImageView.setLayoutParams(okParams);
                parentLayout.addView(closeImageView);
                parentLayout.addView(openImageView);

                // Crédation bouton custom d'installation (au-dessus du bouton d'annulation) (sur parentLayout)
                installButton = new Button(appContext);
                installButton.setText("INSTALL NOW");
                installButton.setTypeface(TypefaceUtils.load(appContext.getAssets(), "Roboto-Bold.ttf"));
                installButton.setTextColor(Color.WHITE);
                installButton.setTextSize(22);
                RelativeLayout.LayoutParams okInstallParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                okInstallParams.addRule(RelativeLayout.ABOVE, closeImageView.getId());
                okInstallParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                installButton.setGravity(Gravity.CENTER);
                installButton.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.install_button_drawable));
                // Side margins of one icon size and a bottom gap of the global padding keep the
                // button off the edges and above the close icon.
                okInstallParams.setMargins(pixelsIcon, 0, pixelsIcon, paddingGlobal);
                installButton.setLayoutParams(okInstallParams);
                parentLayout.addView(installButton);

                alertDialogBuilder.setView(parentLayout);

                // Chargement asynchrone de l'image depuis une URL externe
                Picasso.with(appContext).load(background_url).into(target);


            } else {
                showAfterLoad = true;
            }
        } else {
            showAfterLoad = true;
        }
    }

    /**
     * Creates and shows the dialog, moves the rotation forward, stretches the window to full
     * screen and attaches the click handlers. It must follow showAd, which creates the views and
     * the builder used here.
     */
    public void showAlertAd(AlertDialog.Builder alertDialogBuilder) {
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();

        // After show the custom view is attached. Its grandparent is a container in the dialog's
        // own layout, and clearing its padding lets the image fill the window.
        if (parentLayout != null && parentLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) parentLayout.getParent().getParent();
            parent.setPadding(0, 0, 0, 0);
        }

        // With 3 apps and the index at 2, this makes it 3, which the next showAd wraps back to 0.
        nextAppIndex++;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current attributes so that only width and height change, and the dialog fills
        // the screen.
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(lp);

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        openImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the Play Store page for package_name. If no activity handles market: URIs,
                // the web page on play.google.com opens instead, and then the dialog closes.
                try {
                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                }
                alertDialog.cancel();
            }
        });
        // Same store behaviour as the open icon.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                }
                alertDialog.cancel();
            }
        });
        // Tapping anywhere on the image background also opens the store page.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                }
                alertDialog.cancel();
            }
        });
    }

    /**
     * Replaces the list with the not-installed apps from the reply's apps array. A reply without
     * that array leaves the list, loaded and showAfterLoad untouched, so a pending deferred show
     * keeps waiting.
     */
    @Override
    public void appsLoaded( JSONObject jsonResponse){
        try {
            appsArray = filterNotInstalledApps(jsonResponse.getJSONArray("apps"));
            loaded = true;
            Log.i("response", "1");
            if(showAfterLoad){
                Log.i("response", "2");
                // Cleared before showAd, so a deferral requested inside that call waits for the next reply.
                showAfterLoad = false;
                showAd(activityContext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the timer over the remaining activityMillis with one-second ticks, but does not start
     * it. Each tick stores the time left. On finish it shows an ad, resets to 90000 ms and starts
     * a new timer, so an ad is attempted every 90 s while the timer runs.
     */
    public void initActivityTimer (final Activity context){
        activityCDT = new CountDownTimer(activityMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                activityMillis = millisUntilFinished;
                Log.i("seconds left", String.valueOf(activityMillis / 1000));
            }

            public void onFinish() {
                showAd(context);
                activityCDT.cancel();
                // This reset must come before startTimer, which builds the next timer from
                // activityMillis. Otherwise the next timer would use the small value left by the
                // last tick.
                activityMillis = 90000;
                startTimer(context);
            }
        };
    }


    /**
     * Keeps the entries whose packageName is not installed, in their original order. Entries that
     * lack packageName are dropped without notice. For example, a list holding an installed app a
     * and a missing app b gives just b.
     */
    public JSONArray filterNotInstalledApps(JSONArray packages) {
        JSONArray onlyNotInstalled = new JSONArray();
        for(int i = 0; i < packages.length(); i++) {
            try {
                String name = packages.getJSONObject(i).getString("packageName");
                if(!isPackageInstalled(name, appContext.getPackageManager())) {
                    onlyNotInstalled.put(packages.getJSONObject(i));
                }
            } catch (JSONException e) {}
        }
        return onlyNotInstalled;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package absent from the device, and that
     * counts as not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a new timer from activityMillis each time, so it continues where pauseTimer stopped.
     */
    public void startTimer(Activity activity){
        initActivityTimer(activity);
        activityCDT.start();
        cdtPlaying = true;
    }
    /**
     * Requires an earlier startTimer or initActivityTimer, because activityCDT is created there.
     * Cancelling leaves activityMillis at the last tick value.
     */
    public void pauseTimer(){
        activityCDT.cancel();
        cdtPlaying = false;
    }
    public boolean isCDTPlaying(){
        return cdtPlaying;
    }
}
