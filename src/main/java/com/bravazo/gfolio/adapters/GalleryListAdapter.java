/*
 * Supplies the pages of a fullscreen photo and video gallery owned by a GalleryActivity, building
 * on SharedImageAdapter, and handles taps on a video's play button. onClick reads the gallery's
 * currently selected item and either returns control to the activity's slideshow, plays a local or
 * already-downloaded file, plays a preloaded URL, or hands off to PlayVideoTask with this adapter
 * and the button. playVideo then chooses one of three paths: cast to a remote device through a
 * MediaController backed by CastMediaPlayer, open the in-app VideoActivity, or launch an external
 * player with an explicit intent. useVideoCache is a standalone policy check built from
 * preferences, remote config and purchase tier. Both click handling and playback look up the
 * selected view and item at call time, so they act on whatever page is selected when they run.
 */
package com.bravazo.gfolio.adapters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.Application;
import com.bravazo.gfolio.CastActivity;
import com.bravazo.gfolio.CastMediaPlayer;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SnapFileProvider;
import com.bravazo.gfolio.VideoActivity;
import com.bravazo.gfolio.VideoWebServer;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.DLNAItem;
import com.bravazo.sharedlibrary.DLNALoadMedia;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;

import java.io.File;
import java.util.List;

/**
 * Acts as the touch listener for every page view and the click listener for every play button it
 * creates.
 */
public class GalleryListAdapter extends SharedImageAdapter implements View.OnTouchListener, View.OnClickListener {
	/**
	 * View id given to the cast icon added during casting; it is public so other code can locate
	 * that icon, whose tag holds the MediaController.
	 */
	public static final int CAST_ICON = 0x6cbd;
    /**
     * Screen size in pixels, filled lazily by getLayoutParams the first time either value is zero.
     */
    private int m_width = 0;
    private int m_height = 0;

    
	/**
	 * Resource id read from the first attribute of the mygallery styleable, or 0 if the theme does
	 * not set it; buildImageView applies it as the page background.
	 */
	int m_galleryItemBackground = 0;
	
	/**
	 * Binds to the activity's current album; TypedArray must be recycled after
	 * obtainStyledAttributes, hence the recycle call.
	 */
	public GalleryListAdapter(GalleryActivity parent, List<SnapImage> list) {
		super(parent, parent.getBravazo(), parent.getAlbum(), list, "image");
		m_parent = parent;
		TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}
	/**
	 * Same setup as the other constructor except that no album is passed to the superclass.
	 */
	public GalleryListAdapter(GalleryActivity parent, List<SnapImage> list, boolean stub) {
		super(parent, parent.getBravazo(), null, list, "image");
		m_parent = parent;
		TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}
	/**
	 * m_parent is inherited and typed more generally, so this cast throws ClassCastException if it
	 * holds some other activity.
	 */
	public GalleryActivity getParent() {
		return (GalleryActivity)m_parent;
	}
	/**
	 * Rebinds the adapter to a new activity instance; GalleryPagerAdapter.setParent forwards here.
	 */
	public void setParent(GalleryActivity parent) {
		m_parent = parent; 
	}
	/**
	 * Measures the display only once and caches it, but always returns match-parent Gallery params
	 * so each page fills the gallery.
	 */
	public android.view.ViewGroup.LayoutParams getLayoutParams() {
		if (m_width == 0 || m_height == 0) {
			WindowManager wm = (WindowManager)m_parent.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			m_width = dm.widthPixels;
			m_height = dm.heightPixels;
		}
		return new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Builds a square play button sized from a density-independent 92 units.
	 */
	public View addVideoControl(SnapImage snapimage) {
		ImageButton play = new ImageButton(m_parent);
		play.setId(R.id.button);
        WindowManager wm = (WindowManager)m_parent.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int displayDPI = dm.densityDpi;
        // Scales by densityDpi over the 160 dpi baseline, e.g. a 320 dpi screen gives 92 * 2 = 184
        // px.
        int size = (int)(92 * (((float)dm.densityDpi) / DisplayMetrics.DENSITY_DEFAULT));
        GalleryActivity gallery = (GalleryActivity)m_parent;
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
		play.setLayoutParams(params);
		// In a slideshow the button gets no background or icon, so it is effectively invisible but
		// still clickable.
		if (gallery.isSlideshow())
			play.setBackgroundDrawable(null);
		else {
			play.setPadding(1, 1, 1, 1);
	        play.setBackgroundResource(R.drawable.rounded_video_play);
	        play.setImageResource(R.drawable.ic_play_circle_120);
		}
		play.setScaleType(ImageView.ScaleType.FIT_CENTER);
		play.setOnClickListener(this);
		// The item id in the tag identifies which item the button belongs to.
		play.setTag((String)snapimage.get("id"));
		return play;
	}
	/**
	 * Styles a page view; when the background preference is not "black", the view's tag must be a
	 * ViewHolder and its parent a FrameLayout, or the casts below fail.
	 */
	public void buildImageView(View view) {
    	view.setOnTouchListener(this);
        // A bad or zero resource id must not stop page setup, so any failure here is swallowed.
        try {        
        	view.setBackgroundResource(m_galleryItemBackground);
        } catch (Throwable e) {
        }

        if(SDKHelper.isLightGallery((GalleryActivity)m_parent)) {
        	view.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
		} else {
			view.setBackgroundColor(m_parent.getResources().getColor(R.color.black));
		}
        
        view.setFadingEdgeLength(0);
    	view.setPadding(0, 0, 0, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String background = "black";
        if (((GalleryActivity)m_parent).isSlideshow())
        	background = prefs.getString("slideshowBackground", "black");
        else
        	background = prefs.getString("slideBackground", "black");
        
        // With the newer overscan settings the slide background preference applies to slideshows
        // too.
        if (prefs.getBoolean("new_overscan_settings", false)) {
        	background = prefs.getString("slideBackground", "black");
        }
		view.setBackgroundColor(m_parent.getResources().getColor(R.color.transparent));

		// Adds a centre-cropped background ImageView at index 0 so it sits beneath the photo, and
		// only once per holder because the holder keeps it.
		if (!background.equals("black")) {
	    	ViewHolder holder = (ViewHolder)view.getTag();
	    	if (holder.mImageBackground == null) {
	    		ImageView iv = new ImageView(m_parent);
	    		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		holder.mImageBackground = iv;
		        ((FrameLayout)view.getParent()).addView(iv, 0);
	    	}
		}
	}

	public boolean isFavorite(String id) {
		return getParent().isFavorite(id);
	}

	
	/**
	 * Ignores v and works from the gallery's selected item, so a click always acts on the current
	 * page.
	 */
	public void onClick(View v) {
		
		GalleryActivity gallery = (GalleryActivity)m_parent;
		SnapImage item = (SnapImage)gallery.getGallery().getSelectedItem();
		
		// Any non-video item advances the slideshow instead; on TV a synthetic DPAD_CENTER
		// key-down is also sent to the activity.
		if (!"video".equals((String)item.get("type"))) {
			gallery.videoSlideShow();
			if (SDKHelper.isTV(gallery)) {
			    gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
            }
			return;
		}
		
        // The play button may be absent from the selected view, in which case null is passed on to
        // playVideo.
        View fl = gallery.getGallery().getSelectedView();
        View play = fl.findViewById(R.id.button);
		// Shows the progress overlay above the page outside slideshows; playVideo hides it again.
		if (!gallery.isSlideshow()) {
			gallery.findViewById(R.id.progresslayout).bringToFront();
			gallery.findViewById(R.id.progresslayout).setVisibility(View.VISIBLE);
		}
        
        String id = (String)item.get("id");
        
        if (id == null) {
			gallery.videoSlideShow();
        	return;
        }

        if (gallery.isTestSlideshow()) {
			gallery.videoSlideShow();
        	return;
        }
        
        // Local items pass the literal "local" as the URL.
        if (PhotoUtils.isLocal(item.m_data)) {
            playVideo(play, "local");
        	return;
        }
        
        // Replaces everything from the last '.' of the image path with the video name, e.g.
        // ".../abc.jpg" with name "clip.mp4" becomes ".../abcclip.mp4"; the path must contain a
        // '.'.
        String path = gallery.getBravazo().getImageFileURL(gallery, (String)gallery.getAlbum().get("id"), item, id, false);
        path = path.substring(0, path.lastIndexOf('.')) + item.get("name");
        File file = new File(path);
        // A downloaded copy is used only when not casting; casting always goes through the paths
        // below.
        if (!CastActivity.isCasting() && file.exists()) {
            playVideo(play, path);
        	return;
        }
        // is this a preload?       
        if (RemoteConfig.bool("video_preload") && item.get("id").equals(ExoUtils.getPRELOAD_IMAGE())) {
            playVideo(play, ExoUtils.getPRELOAD_URL());
        	return;
        }
        // Falls back to PlayVideoTask for everything else.
        new PlayVideoTask(gallery, this, play, id, gallery.getAlbum(), item).execute();
	}
        
    public static String getExternalVideoURL(CastActivity activity, String url, boolean internal) {
        VideoWebServer wserver = GalleryActivity.getVideoWebServer(activity, internal);
        String result = "http://" + wserver.mHostname + ":" + wserver.mPort + "/?url=" + Uri.encode(url);
        return(result);
    }
    /**
     * Starts playback of the selected item from videoURL; a null URL, missing selected view or
     * missing image view sends the activity back to its slideshow instead.
     */
    public void playVideo(final View play, String videoURL) {
    	
        ((GalleryActivity)m_parent).findViewById(R.id.progresslayout).setVisibility(View.GONE);
        
        if (videoURL != null) {
	        FrameLayout fl = (FrameLayout)getParent().getGallery().getSelectedView();
	        if (fl == null) {
				((GalleryActivity)m_parent).videoSlideShow();
	        	return;
	        }
	        // The page's image view is looked up by an id equal to the selected position.
	        View iv = fl.findViewById(getParent().getGallery().getSelectedItemPosition());
	        if (iv == null) {
				Bravazo.log("playVideo exiting because imageview is null");
				((GalleryActivity)m_parent).videoSlideShow();
	        	return;
	        }
	        
	        // Stops quietly if the activity has already been destroyed.
	        if (((GalleryActivity)m_parent).isDestroyed())
	        	return;
	        
	    	ViewHolder holder = (ViewHolder)iv.getTag();
            final SnapImage item = (SnapImage)((GalleryActivity)m_parent).getGallery().getSelectedItem();
        	// Casting branch: hides the local play button and image and shows a cast icon with a
        	// controller for the remote player.
        	if (CastActivity.isCasting()) {
        		if (play != null) 
        			play.setVisibility(View.GONE);
        		iv.setVisibility(View.GONE);
        		int pos = 0;
        		
                // If a VideoView with id 844 is on the page, its current position is kept so the
                // cast resumes there, and it is stopped and removed.
                View vv = fl.findViewById(844);
                if (vv != null) {
                	
                	if (vv instanceof VideoView) {
                		VideoView videoView = (VideoView)vv;
                		pos = videoView.getCurrentPosition();
	                	videoView.stopPlayback();
	                	videoView.setMediaController(null);
	                	fl.removeView(vv);
                	}
                }
                // The controller drives the remote player through CastMediaPlayer and is anchored
                // to the page.
                MediaController controller = new MediaController(m_parent);
                controller.setClickable(false);
                controller.setMediaPlayer(new CastMediaPlayer((GalleryActivity)m_parent));
                controller.setAnchorView(fl);
                // Forwards volume keys to the activity so volume still works while the controller
                // has focus; other keys return false and are not consumed.
                controller.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
			            switch (keyCode) {
				        	case KeyEvent.KEYCODE_VOLUME_UP:
				        	case KeyEvent.KEYCODE_VOLUME_DOWN:
				    		case KeyEvent.KEYCODE_VOLUME_MUTE:
				    			return m_parent.onKeyDown(keyCode, event);
			            }
						return false;
					}
                });
                ImageView castimage = new ImageView(m_parent);
                castimage.setId(CAST_ICON);
                castimage.setImageResource(R.drawable.casticon);
                ((ViewGroup)iv.getParent()).addView(castimage);
                if(SDKHelper.isLightGallery((GalleryActivity)m_parent)) {
                	((ViewGroup)iv.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
				} else {
					((ViewGroup)iv.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.black));
				}
                // Storing the controller in the icon's tag links it to the view found by
                // CAST_ICON.
                castimage.setTag(controller);

                if (holder.mImageBackground != null) {
	                holder.mImageBackground.setImageBitmap(null);
                }
		        
		        try {
	                // Integer.MAX_VALUE as the timeout keeps the controller on screen; the video
	                // is sent through the internal proxy URL and any failure is only logged.
	                controller.show(Integer.MAX_VALUE);
		        	((GalleryActivity)m_parent).castVideo(controller, getExternalVideoURL(((GalleryActivity)m_parent), CastActivity.cleanURL(videoURL), true), ((GalleryActivity)m_parent).getAlbum(), item, pos);
		        }
		        catch(Throwable t) {
		            Bravazo.log("", t);
		        }
        	}
        	else {
                // Non-casting branch: in-app player unless VideoUtils.isVLC accepts the file name.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
            	String videoFile = (String)item.get("name");
            	// DLNA items use an extension derived from their MIME type so the player choice
            	// follows the real media type.
            	if (PhotoUtils.isDLNA(item.m_data)) {
    	            String mimeType = (String)item.m_data.get(PhotoUtils.getPROP_MIMETYPE());
            		if (mimeType != null) {
            			videoFile = PhotoUtils.extForMimeType(mimeType); 
            		}
            	}
            	// Picks the source per origin: the marker "network", a transcoded DLNA URL, the
            	// local item's URI, or for a plain file path a content URI from the file provider.
            	if (!VideoUtils.isVLC(m_parent, videoFile)) {
            		if (PhotoUtils.isNetwork(item.m_data)) {
            			videoURL = "network";
            		}
            		else if (PhotoUtils.isDLNA(item.m_data)) {
	    	            videoURL = (String)item.get(PhotoUtils.getPROP_URL());
	    	            if (videoURL != null) {
	    	            	DLNAItem dlnaItem = DLNAItem.fromMap(item.m_data);
	    	            	videoURL = DLNALoadMedia.transcodedVideoUrl(m_parent, dlnaItem);
	    	            }
            		}
            		else if (PhotoUtils.isLocal(item.m_data)) {
            			videoURL = PhotoUtils.uri(item.m_data);
            		}
            		else {
            			if (!videoURL.startsWith("http")) {
	            			videoURL = SnapFileProvider.getUriForFile(m_parent, "com.bravazo.gfolio.fileprovider", new File(videoURL)).toString();
            			}
            		}

                	// On TV the surface preference is overridden: a surface is used only for a
                	// landscape image view or when video acceleration is on.
                	boolean useSurface = prefs.getBoolean("videoSurfaceView", true);
            		if (useSurface && SDKHelper.isTV(m_parent)) {
            			try {
            				useSurface = (((ZoomImageView)iv).m_width > ((ZoomImageView)iv).m_height || SDKHelper.accelerateVideos(m_parent));
                        	Bravazo.log("Morgan - using surface view for video: " + useSurface);
            			} catch (Throwable th) {Bravazo.log("", th);}
            		}
                	((GalleryActivity)m_parent).onVideoActivity();
            		// Mutes when music is playing and is not set to pause, or in a slideshow with
            		// video muting on.
            		boolean mute = (((GalleryActivity)m_parent).isPlayingMusic() && !prefs.getBoolean("slideshowMusicPause", false)) || (prefs.getBoolean("slideshowMuteVideos", false) && ((GalleryActivity)m_parent).isSlideshow());
            		// With duck_music set, only the slideshow mute preference can mute, e.g.
            		// playing music alone no longer mutes.
            		if (prefs.getBoolean("duck_music", false))
            			mute = (!prefs.getBoolean("slideshowMuteVideos", false) || !((GalleryActivity)m_parent).isSlideshow()) ? false : true;
            		VideoActivity.startActivity(m_parent, ((GalleryActivity)m_parent).getBravazo().getAccount(), videoURL, ((GalleryActivity)m_parent).isSlideshow(), useSurface, mute, item);
            	}
            	else {
	                // External player branch, reached when VideoUtils.isVLC accepts the file name.
	                try {
	                    Intent playVideoIntent = new Intent("android.intent.action.VIEW");
	                    // Local items are served over the web server, which is started here first
	                    // if needed.
	                    if (PhotoUtils.isLocal(item.m_data)) {
	                        if (CastActivity.mSimpleWebServer == null) {
	                            CastActivity.startWebServer(m_parent);
	                        }
	                        videoURL = ((GalleryActivity)m_parent).getVideoURL(item, videoURL);
	                        playVideoIntent.setDataAndType(Uri.parse(videoURL), "video/*");
	                    }
	                    else {
	                        if (!videoURL.startsWith("http") && !videoURL.startsWith("file://")) {
	                            playVideoIntent.setDataAndType(SnapFileProvider.getUriForFile(m_parent, "com.bravazo.gfolio.fileprovider", new File(videoURL)), "video/*");
	                        }
	                        else if (videoURL.startsWith("file://")) {
	                        	Uri nUri = SnapFileProvider.getUriForFile(m_parent, "com.bravazo.gfolio.fileprovider", new File(videoURL.replace("file://", "")));
	                        	Bravazo.log("Morgan - using content resolver... " + nUri.toString());
	                            playVideoIntent.setDataAndType(nUri, "video/*");
	                        }
		                    else {
	                            GalleryActivity.getVideoWebServer((CastActivity)m_parent, false);
	                            videoURL = getExternalVideoURL((CastActivity)m_parent, videoURL, false);
	                            playVideoIntent.setDataAndType(Uri.parse(videoURL), "video/*");
							}
	                    }
	                    // Without the read grant the external player could not open content URIs
	                    // from the file provider.
	                    playVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                    Bravazo.log("Morgan - launching vlc on " + playVideoIntent.getData());
	                    // On Android 13 and later the intent targets the package; earlier versions
	                    // name the player activity directly.
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    		playVideoIntent.setPackage("org.videolan.vlc");
	                    } else {
	                    	playVideoIntent.setComponent(new ComponentName("org.videolan.vlc",
	                    			"org.videolan.vlc.gui.video.VideoPlayerActivity"));
	                    }
	                    m_parent.startActivity(playVideoIntent);
	                }
	                catch (ActivityNotFoundException anfe) {
	                	String storeLink;
						if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE)
							storeLink = "amzn://apps/android?p=org.videolan.vlc";
						else
							storeLink = "market://details?id=org.videolan.vlc";
	            		if (((GalleryActivity)m_parent).isSlideshow()) {
		        			((GalleryActivity)m_parent).videoCompleted();
		        			return;
	            		}
	            		SharedPreferences.Editor edit = prefs.edit();
	            		edit.putBoolean("promptedVLC", true);
	            		edit.apply();
						MaterialDialog dialog = new MaterialDialog.Builder(getParent())
		            	.title(R.string.app_name)
		            	.content(R.string.vlc_required)
		            	.positiveText(R.string.vlc_get)
		            	.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
				                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                m_parent.startActivity(intent);
							}
						})
		            	.negativeText(R.string.dialog_no)
		            	.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
							}
						})
		            	.positiveFocus(true)
		            	.build();
						// The rounded background is set on the dialog window before it is shown.
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		            	dialog.show();
	                }
            	}
            }
        }
        else {
			// A null URL cannot be played, so control returns to the slideshow.
			Bravazo.log("playVideo exiting because url is null");
			((GalleryActivity)m_parent).videoSlideShow();
        }
    }
	/**
	 * Decides whether a video may be cached; the global checks run first, and a null activity is
	 * allowed once they pass.
	 */
	public static boolean useVideoCache(GalleryActivity ga, SnapImage item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.sInstance);
        if (prefs.getBoolean("disable_cache", false))
        	return(false);
        if (!RemoteConfig.bool("video_cache_enabled"))
        	return(false);
        if (Constants.NFOLIO)
        	return(false);
        if (ga == null)
        	return(true);
        // Business accounts double the item limit, e.g. a remote max of 50 becomes 100, so a
        // slideshow of 120 items is refused.
        long count = RemoteConfig.number("video_cache_max_count");
        if (IAP.isBusiness(ga))
        	count *= 2;
        if (ga.isSlideshow() && ga.getGallery() != null && ga.getGallery().getAdapter() != null && ga.getGallery().getCount() > count)
        	return(false);
        if (ga.isSlideshow() && !RemoteConfig.bool("video_cache_allow_slideshow"))
        	return(false);
        if (!ga.isSlideshow() && !RemoteConfig.bool("video_cache_allow_manual"))
        	return(false);
        // Items without a size pass; business accounts get four times the MB limit, e.g. 200
        // becomes 800 MB, or 838860800 bytes. A size that is not a Long is logged and allowed.
        try {
        	Long size = (Long)item.get("size");
        	if (size != null) {
        		long mbsize = RemoteConfig.number("video_cache_allow_size");
                if (IAP.isBusiness(ga))
                	mbsize *= 4;
        		long sizelimit = mbsize * 1024 * 1024;
	        	Bravazo.log("Video size: " + size + " allow: " + sizelimit);
        		if (size > sizelimit) {
		        	Bravazo.log("Video too large for allow " + size + " > " + sizelimit);
        			return(false);
        		}
        	}
        } catch (Throwable th) {Bravazo.log("", th);}
        return(true);
	}
	
	/**
	 * Returns false so touches are never consumed and the view's normal handling continues.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return(false);
	}
	
}
