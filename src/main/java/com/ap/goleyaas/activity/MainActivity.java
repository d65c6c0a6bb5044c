/*
 * Hosts the app's main screen: one fragment container, R.id.your_placeholder, in which click swaps
 * home, media lists, video categories, channel, profile, admin messages and about, driven by a
 * drawer, a bottom bar, a search box and three media filter radios. onCreate binds the views,
 * pushes the first home screen under the back-stack name "push_main", fills the drawer header from
 * the GOLEYAS preferences and wires the search handlers. Those handlers either add a list screen
 * or refill the open MediaListFragment through AppPrefs.searchMedia. Back presses first go through
 * releasePlayer, then a switch on the shared AppState.backAction picks what to pop, and
 * exitPending decides when the activity finishes. Missing permissions are requested on each resume
 * with request code 10 and answered in onRequestPermissionsResult.
 */
package com.ap.goleyaas.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ap.goleyaas.R;
import com.ap.goleyaas.fragment.MainFragment;
import com.google.android.material.navigation.NavigationView;

import app.ui.LogoutDialog;
import app.messages.db.MessageDao;
import app.base.core.list.AbstractListFragment;
import app.screens.AboutFragment;
import app.screens.AdminMessageFragment;
import app.screens.ChannelFragment;
import app.screens.MediaItemFragment;
import app.screens.MediaListFragment;
import app.screens.MediaTypeFragment;
import app.screens.ProfileFragment;
import app.screens.VideoCategoriesFragment;
import app.screens.YearListFragment;
import app.cache.AppState;
import common.prefs.AppPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Covers the deprecated calls used below, such as Resources.getColor(int), the no-argument Handler
 * constructor and the onBackPressed override.
 */
@SuppressWarnings( "deprecation" )
public class MainActivity extends AppCompatActivity
{
	/**
	 * Read from the IS_REGISTARED preference in onCreate, where it only chooses what the drawer
	 * header's phone line shows.
	 */
	public boolean registered;
	public LinearLayout toolbar;
	public LinearLayout mediaContent;
	public TextView loginOrProfileText;
	public TextView phoneNumberText;
	public RadioButton allMediaRadio;
	public RadioButton freeMediaRadio;
	public RadioButton paidMediaRadio;
	/**
	 * Static reference set in onCreate and again in onResume, so it points at the most recently
	 * created or resumed MainActivity; this class uses it as the context for preferences,
	 * permission requests and the logout dialog.
	 */
	public static MainActivity instance;
	public LinearLayout channelNav;
	public FrameLayout bottomFrame;
	public FrameLayout bottomNavFrame;
	public LinearLayout adminMessageNav;
	/**
	 * Permissions still missing, as last reported by AppState.getMissingPermissions; recomputed
	 * before each request with code 10.
	 */
	public List<String> permissionList;
	public DrawerLayout drawerLayout;
	public NavigationView navView;
	public ImageView searchButton;
	/**
	 * searchBox and searchEditText are both looked up by R.id.search_et, so they refer to one
	 * view: text checked through one is the text read through the other.
	 */
	public EditText searchBox;
	public FrameLayout drawerButton;
	public LinearLayout aboutNav;
	public EditText searchEditText;
	public ImageView badgeImage;
	/**
	 * Shared slot for the transaction being built; every handler begins a new one from the support
	 * FragmentManager before using it, because a committed transaction cannot be committed again.
	 */
	public FragmentTransaction fragmentTransaction;
	/**
	 * Set by onBackPressed when the press should end on the main screen, and checked right after
	 * the switch there.
	 */
	public boolean exitPending;
	public LinearLayout mainThemeLayout;
	public LinearLayout topNavLayout;
	/**
	 * Shows the license end date when one is stored, otherwise stays blank.
	 */
	public TextView daysText;
	public TextView nameText;
	public TextView subscriptionText;
	public LinearLayout homeNav;
	public LinearLayout blogNav;
	public LinearLayout profileNav;
	public LinearLayout videoCategoriesNav;
	/**
	 * Hidden in onCreate whenever a license end date is shown.
	 */
	public TextView subscriptionTitleText;
	
	public MainActivity()
	{
		// Stays false until onCreate reads the stored registration flag.
		registered = false;
	}
	
	/**
	 * Opens a media list for mediaType through AppPrefs.loadMainData, passing the last stored message
	 * id. Exceptions are only printed, so a failed open leaves the current screen as it is.
	 */
	public void openMediaPage (int mediaType) {
		try {
			String messageId = null;
			SQLiteOpenHelper messageDatabaseHelper;
			messageDatabaseHelper = new MessageDao.MessageDbHelper(this.getApplicationContext());
			messageId  = AppPrefs.getString( MainActivity.instance, "GOLEYAS", "LAST_ID_MESSAGE");
			// Only the first call finds no stored id; it stores "0" below, so later calls reuse
			// that value and skip this database branch.
			if (messageId == null) {
				try {
					// A missing table or any other database error here is printed and does not
					// stop the fallback to "0" below.
					SQLiteDatabase db = messageDatabaseHelper.getWritableDatabase();
					Cursor cursor = db.query("messageTable", new String[]{"_id", "m_id"}, null, null, null,
							null, null);
					cursor.moveToLast();
					cursor.close();
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				messageId = "0";
				AppPrefs.putString(MainActivity.instance,"GOLEYAS","LAST_ID_MESSAGE",messageId);
			}
			// mediaType is passed as text: click passes -1, 2 or 1, so loadMainData receives "-1",
			// "2" or "1"; the first argument is this activity and the second is null.
			AppPrefs.loadMainData(this,null,messageId,String.valueOf(mediaType),true);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* Leaves fullscreen if it is active; otherwise highlights Home again and releases the
	 * player and video view of the most recently created media item. */
	 public final void releasePlayer() {
	 	  // isFullscreen is a shared AppState flag; it is cleared first, so a second call in a row
	 	  // takes the other branch.
	 	  if (AppState.isFullscreen) {
	 	  	  AppState.isFullscreen = false;
	 	  	  if (MediaItemFragment.activeInstance != null) {
	 	  	  	  MediaItemFragment activeItem = MediaItemFragment.activeInstance;
	 	  	  	  // Through the video view, as the controller's button does, so that the view and
	 	  	  	  // the button leave fullscreen too.
	 	  	  	  activeItem.videoView.setFullscreen(false);
	 	  	  }
	 	  	  // Back to the portrait orientation fixed in onCreate.
	 	  	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 	  } else {
	 	  	  resetNavHighlights();
	 	  	  homeNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light ) );
	 	  	  // Uses lastCreatedInstance, not activeInstance: the player released belongs to the
	 	  	  // media item screen created most recently.
	 	  	  MediaItemFragment recentFragment = MediaItemFragment.lastCreatedInstance;
	 	  	  if (recentFragment != null) {
	 	  	  	  if (recentFragment.mediaPlayer != null) {
	 	  	  	  	  recentFragment.mediaPlayer.release();
	 	  	  	  	  // Nulled after release so a later call, such as the next back press, skips
	 	  	  	  	  // this block instead of releasing the same player twice.
	 	  	  	  	  recentFragment.mediaPlayer = null;
	 	  	  	  }
	 	  	  	  if (recentFragment.videoView != null) {
	 	  	  	  	  // Fullscreen is turned off on the view before playback stops, and the field
	 	  	  	  	  // is then cleared so later calls skip this block.
	 	  	  	  	  recentFragment.videoView.setFullscreen(false);
	 	  	  	  	  recentFragment.videoView.stopPlayback();
	 	  	  	  	  recentFragment.videoView = null;
	 	  	  	  }
	 	  	  }
	 	  }
	 }
	@SuppressLint( { "ClickableViewAccessibility", "ResourceAsColor" } )
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Set before the rest of the setup, because openMediaPage and the permission code read the
		// static reference.
		instance = this;
		// Marks the app as running in the GOLEYAS preferences; onResume sets it again and
		// onDestroy sets it to false.
		AppPrefs.putBoolean(this.getApplicationContext(),"GOLEYAS","APP_IS_RUNNING",true);
		setStatusBarColor( R.color.status_bar_back);
		LinearLayout allVideoLayout = findViewById(R.id.nav_all_video);
		profileNav = findViewById(R.id.nav_profile);
		LinearLayout profileBottomLayout = findViewById(R.id.nav_bottom_profile);
		videoCategoriesNav = findViewById(R.id.nav_video_categorise);
		LinearLayout logoutNav = findViewById(R.id.nav_logout);
		homeNav = findViewById(R.id.nav_home);
		LinearLayout homeBottomLayout = findViewById(R.id.nav_bottom_home);
		adminMessageNav = findViewById(R.id.nav_adminMesage);
		loginOrProfileText = findViewById(R.id.loginOrProfile_textView);
		phoneNumberText = findViewById(R.id.phoneNumber_textView);
		blogNav = findViewById(R.id.nav_blog);
		toolbar = findViewById(R.id.main_toolbar);
		mediaContent = findViewById(R.id.show_media_content);
		allMediaRadio = findViewById(R.id.allMedia);
		// The all-media filter starts selected; click maps the three radios to openMediaPage(-1),
		// (2) and (1).
		allMediaRadio.setChecked(true);
		freeMediaRadio = findViewById(R.id.freeMedia);
		paidMediaRadio = findViewById(R.id.paidMedia);
		channelNav = findViewById(R.id.nav_channel);
		 this.bottomFrame = findViewById(R.id.nav_bottom_f);
		this.bottomNavFrame = findViewById(R.id.navBottom_frameLayout);
		drawerLayout = findViewById( R.id.drawer_layout );
		navView = findViewById( R.id.nav_view );
		aboutNav = findViewById( R.id.nav_about );
		drawerButton = findViewById( R.id.drawer_menu_fr_btn );
		searchEditText = findViewById( R.id.search_et );
		searchButton = findViewById( R.id.search_iv_btn );
		badgeImage = findViewById(R.id.baj);
		searchBox = findViewById( R.id.search_et );
		daysText = findViewById(R.id.days_tv);
		nameText = findViewById( R.id.name_tv );
		subscriptionText = findViewById( R.id.subscription_tv );
		subscriptionTitleText = findViewById( R.id.subscription_title_tv );



		homeNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light ) );
		exitPending = false;
		// Same lookup as a few lines above; the badge is hidden here and again after the home
		// transaction.
		badgeImage = findViewById(R.id.baj);
		badgeImage.setVisibility(View.GONE);
		mainThemeLayout = findViewById(R.id.mainTheme_linearLayout);
		topNavLayout = findViewById(R.id.topNav_linearLaayout);
		 // The first home screen: a MainFragment tagged "main" with loading and caching flags,
		 // pushed on the back stack under the name "push_main", which back case 6 pops back to.
		 this.fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle homeBundle = new Bundle();
		homeBundle.putBoolean("loading", true);
		homeBundle.putBoolean("caching", true);
		 fragmentTransaction.replace(R.id.your_placeholder, MainFragment.class, homeBundle, "main");
		fragmentTransaction.setReorderingAllowed(true);
		 fragmentTransaction.addToBackStack("push_main");
		 fragmentTransaction.commit();
		
		badgeImage.setVisibility(View.GONE);
		daysText.setText(" ");
		// Full name is the stored name and family joined by one space.
		String userFullName = AppPrefs.getString(this,"GOLEYAS","name")+ " " + AppPrefs.getString(this,"GOLEYAS","family");
		nameText.setText(userFullName);
		phoneNumberText.setText(AppPrefs.getString(this,"GOLEYAS","phone"));
		// Default subscription label, replaced below depending on the stored license values.
		subscriptionText.setText("رایگان");
		applyThemeColors();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String hasLicense = AppPrefs
			.getString(this,"GOLEYAS","HAS_LICENSE");
		String licenseEndDate = AppPrefs
			.getString(this,"GOLEYAS","LICENSE_END_DATE");
		// With no HAS_LICENSE the no-subscription label shows with empty days; otherwise a
		// non-null LICENSE_END_DATE hides the title and shows the date, and the exact string
		// compared below switches the label back to no subscription while the date stays shown.
		if (hasLicense != null ) {
			if (licenseEndDate != null) {
				subscriptionTitleText.setVisibility(View.GONE);
				daysText.setText(licenseEndDate);
				daysText.setTextColor(getResources().getColor(R.color.colorAccent));
				subscriptionText.setText("تاریخ پایان اشتراک: ");
				subscriptionText.setTextColor(getResources().getColor(R.color.title));
			}
			if (hasLicense.equals("به اتمام رسیده است") ) {
				subscriptionText.setText("بدون اشتراک");
				subscriptionText.setTextColor(getResources().getColor(R.color.colorAccent));
			}
		}else {
			subscriptionText.setText("بدون اشتراک");
			daysText.setText("");
		}
		// LICENSE_END_DATE becomes an empty string after being shown, so on the next onCreate it
		// reads as non-null and empty unless a date is stored again; the date branch then still
		// runs and daysText shows nothing.
		AppPrefs.putString(this,"GOLEYAS","LICENSE_END_DATE","");
		// Sets the label for the Done action, which the editor listener below accepts along with
		// the Enter key.
		searchBox.setImeActionLabel("Custom text", EditorInfo.IME_ACTION_DONE);
		registered = AppPrefs.getBoolean(MainActivity.this.getApplicationContext(), "GOLEYAS", "IS_REGISTARED");
		// Both branches show the same profile label; only the phone line differs, and after the
		// drawer listener is set that line is overwritten with the stored phone whichever branch
		// ran.
		if (!registered) {
			loginOrProfileText.setText(getResources().getString(R.string.menu_profile));
			phoneNumberText.setText(getResources().getString(R.string.nav_header_subtitle));
		}
		else
		{
			loginOrProfileText.setText(getResources().getString(R.string.menu_profile));
			phoneNumberText.setText(AppPrefs.getString(getApplicationContext(), "GOLEYAS", "phone"));
		}
		//Drawer Button Event ****************************************************************************************
		drawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 DrawerLayout drawer = drawerLayout;
				 
				 int gravity = Gravity.RIGHT; // drawer opens from the right
				 
				 drawer.openDrawer(gravity, true);
			}
		});
		//End Drawer Button ***************************************************************************************** 
		phoneNumberText.setText(AppPrefs.getString(this,"GOLEYAS","phone"));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text stops here with a toast, so the rest of this handler always has a
				// search word.
				if (searchBox.getText().toString().length() == 0) {
					 Toast.makeText( MainActivity.this.getApplicationContext(),"لطفا مورد جستجو را وارد نمایید", Toast.LENGTH_LONG).show();
					 return;
				} else {
					MediaListFragment openedMediaList = MediaListFragment.instance;
					// No list screen is open: show the existing "video" list or add a new one that
					// gets pageType 2 and the search word; a list that is already added is only
					// shown and does not receive this bundle.
					if (openedMediaList == null) {
					
						  Bundle bundle = new Bundle();
						  bundle.putInt("pageType", 2);
						  bundle.putString("searchWord", searchBox.getText().toString());
						  // The shared filter is cleared before the list starts, here and in every
						  // other search path.
						  AppState.filterType = null;
						  AppState.filterValue = null;
                            fragmentTransaction = getSupportFragmentManager().beginTransaction();
						 if (getSupportFragmentManager().findFragmentByTag("video")!=null) {
							 if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video")).isAdded()) {
								 fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video")));
							 }else {
								 fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, bundle, "video");
							 }
						 }else {
							 fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, bundle, "video");
						 }
                            fragmentTransaction.addToBackStack( null );
						 fragmentTransaction.setReorderingAllowed(true);
						 fragmentTransaction.commit();
						 // Search results leave no navigation item highlighted.
						 resetNavHighlights();
						 setStatusBarColor( R.color.status_bar_back);
						 toolbar.setVisibility(View.VISIBLE);
					}else {
						// A list is already open: its items are emptied and it is refilled in
						// place by searchMedia instead of another fragment being added.
						openedMediaList.items.clear();
						AppState.filterType = null;
						AppState.filterValue = null;
						// searchBox and searchEditText are one view and empty text returned above,
						// so on this path searchTerm is non-null and the mode becomes "search".
						String searchTerm = searchEditText.getText().toString().equals("") ? null: searchEditText.getText().toString() ;
						// Later pages of the open list carry the word too.
						openedMediaList.listMode = searchTerm == null ? "normal" : "search";
						MainFragment mainFragment = MainFragment.instance;
						// Target list in order of preference: the open list, the main screen, the
						// active media item, then mainFragment; on this path the open list was
						// found non-null just above.
						AbstractListFragment activeList = MediaListFragment.instance != null ? MediaListFragment.instance :(MainFragment.instance != null ? MainFragment.instance : MediaItemFragment.activeInstance != null ? MediaItemFragment.activeInstance : mainFragment) ;
						// Starts again from page 0 with the term and no filter type or value.
						AppPrefs.searchMedia(MainActivity.this,activeList , 0 , searchTerm,null,null, true);
					}
				}
			}
		});
		// Same flow as the search button, run on Enter or the Done action, but without the
		// empty-text check; when no list is open the list is added with no arguments, so the typed
		// word is not passed to it.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try{
					if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
						MediaListFragment openedMediaList = MediaListFragment.instance;
						if (openedMediaList == null) {
							AppState.filterType = null;
							AppState.filterValue = null;
							fragmentTransaction = getSupportFragmentManager().beginTransaction();
							if (getSupportFragmentManager().findFragmentByTag("video")!=null) {
								if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video")).isAdded()) {
									fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video")));
								}else {
									fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, null, "video");
								}
							}else {
								fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, null, "video");
							}
							fragmentTransaction.addToBackStack( null );
							fragmentTransaction.setReorderingAllowed(true);
							fragmentTransaction.commit();
							resetNavHighlights();
							setStatusBarColor( R.color.status_bar_back);
							toolbar.setVisibility(View.VISIBLE);
						}else {
							openedMediaList.items.clear();
							AppState.filterType = null;
							AppState.filterValue = null;
							// Here empty text is possible, giving a null term and "normal" mode,
							// and searchMedia then gets null as the term.
							String searchTerm = searchEditText.getText().toString().equals("") ? null: searchEditText.getText().toString() ;
							openedMediaList.listMode = searchTerm == null ? "normal" : "search";
							MainFragment mainFragment = MainFragment.instance;
							AbstractListFragment activeList = MediaListFragment.instance != null ? MediaListFragment.instance :(MainFragment.instance != null ? MainFragment.instance : MediaItemFragment.activeInstance != null ? MediaItemFragment.activeInstance : mainFragment) ;
							AppPrefs.searchMedia(MainActivity.this,activeList , 0 , searchTerm,null,null, true);
						}
					}
				}catch(Exception ex){
				
					ex.printStackTrace();
				}
				// Returning false leaves the action unconsumed, so the system still applies its
				// default handling of the key or action.
				return false;
			}
		});
		
	}

	/**
	 * Picks one of two fixed looks from the IS_DARK_THEME_SERVER preference; it sets backgrounds
	 * on the bound views directly, so onCreate calls it only after findViewById has run.
	 */
	public void applyThemeColors(){
		try {
			boolean isDarkThemeServer = AppPrefs
					.getBoolean(MainActivity.this.getApplicationContext(), "GOLEYAS",
							"IS_DARK_THEME_SERVER");
			if (isDarkThemeServer) {
				Drawable mainThemeDrawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_bg_all2);
				mainThemeLayout.setBackground(mainThemeDrawable);
				bottomNavFrame.setBackgroundResource(R.drawable.back_nav_bottom_dark);
                navView.setBackgroundResource(R.color.dark_red);
				topNavLayout.setBackgroundResource(R.drawable.ic_bg_all);
				phoneNumberText.setTextColor(getResources().getColor(R.color.white));
			}else {
				mainThemeLayout.setBackgroundResource(R.color.background_app_main);
				bottomNavFrame.setBackgroundResource(R.drawable.back_nav_bottom);
				navView.setBackgroundResource(R.color.white);
				topNavLayout.setBackgroundResource(R.drawable.side_nav_bar);
				phoneNumberText.setTextColor(getResources().getColor(R.color.text_h1_color));
			}
		}catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Pops the top screen unless the main screen is in the placeholder; click calls it before
	 * showing the list, categories or channel screen, and in a loop for Home.
	 */
	public void popTopFragment() {
		if (!(getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MainFragment)) {
			// popBackStack only queues the pop, so the lookup below still returns the fragment now
			// on top, and a second queued transaction removes it as well.
			getSupportFragmentManager().popBackStack();
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.your_placeholder);
			if (currentFragment != null) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(currentFragment);
				transaction.setReorderingAllowed(true);
				transaction.commit();
			}
			// The caller looks the screens up by tag next, so the pop must have happened by then.
			getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	/* Click handler of the navigation items and the media filter buttons: shows the matching
	 * screen in R.id.your_placeholder, updates the nav highlight and closes the drawer. */
	public void click (View clickedView){
		// Carries the loading and caching flags for a new MainFragment; only the Home cases fill
		// it.
		Bundle helperBundle = new Bundle();
		int clickedViewId = clickedView.getId();
		switch (clickedViewId) {
			case R.id.allMedia:
				openMediaPage(-1);
				drawerLayout.closeDrawers();
				break;
			case R.id.freeMedia:
				openMediaPage(2);
				drawerLayout.closeDrawers();
				break;
			case R.id.paidMedia:
				openMediaPage(1);
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_back:
			case R.id.nav_home:
			case R.id.nav_bottom_home:
				// Leaves fullscreen or releases the last player first; unlike onBackPressed, the
				// rest of the Home handling still runs when fullscreen was on.
				releasePlayer();
				// Home: replace the placeholder with a fresh MainFragment, except when a screen
				// other than the media screens is open above it, which is simply popped.
				boolean showMain = true;
				// Home already in the placeholder: it is replaced by a new MainFragment with the
				// same tag.
				if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MainFragment) {
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
				}else {
					if (getSupportFragmentManager().findFragmentByTag("main") != null) {
						// A screen other than the four media screens, for example profile or
						// about, is covering home: one pop reveals the existing home and no new
						// MainFragment is built.
						if (!(getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof YearListFragment)
								&& !(getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaTypeFragment)
								&& !(getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaItemFragment)
								&& !(getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaListFragment)) {
							getSupportFragmentManager().popBackStack();
							showMain = false;
						} else {
							FragmentManager fragmentManager = getSupportFragmentManager();
							// getBackStackEntryCount is read each turn while popTopFragment
							// shrinks it: with 4 entries, i=0 leaves 3, i=1 leaves 2, and i=2
							// stops; popTopFragment also does nothing once home is on top.
							for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
								popTopFragment();
							}
							fragmentTransaction = fragmentManager.beginTransaction();
						}
					}else {
						// No fragment tagged "main" exists, so a fresh home is built below.
						fragmentTransaction = getSupportFragmentManager().beginTransaction();
					}
				}
				if (showMain) {
					helperBundle.putBoolean("loading", true);
					helperBundle.putBoolean("caching", true);
					// replace removes every fragment in the placeholder, including screens added
					// over home with add, and the change goes on the back stack without a name.
					fragmentTransaction.replace(R.id.your_placeholder, MainFragment.class, helperBundle, "main");
					fragmentTransaction.setReorderingAllowed(true);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
				resetNavHighlights();
				mediaContent.setVisibility(View.VISIBLE);
				homeNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light ) );
				setStatusBarColor( R.color.status_bar_back);
				toolbar.setVisibility(View.VISIBLE);
				bottomFrame.setVisibility(View.VISIBLE);
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_all_video:
				// Unfiltered list: the shared filter is cleared before the list screen is shown or
				// added.
				AppState.filterType = null;
				AppState.filterValue = null;
				// Pops any non-home screen first; popTopFragment runs pending transactions, so the
				// tag lookups below see the state after the pop.
				popTopFragment();
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				// Show-or-add pattern used by every screen below: a fragment still attached under
				// its tag is shown, otherwise a new one is added over the placeholder's current
				// content with that tag; either way the change goes on the back stack so back can
				// undo it.
				if (getSupportFragmentManager().findFragmentByTag("video") != null) {
					if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video")).isAdded()) {
						fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video")));
					}else {
						fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, null, "video");
					}
				}else {
					fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, null, "video");
				}
				
				fragmentTransaction.addToBackStack( null );
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.commit();
				resetNavHighlights();
				setStatusBarColor( R.color.status_bar_back);
				toolbar.setVisibility(View.VISIBLE);
				bottomFrame.setVisibility(View.VISIBLE);
				// The media filter bar is hidden on list screens and shown again by Home.
				mediaContent.setVisibility(View.GONE);
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_video_categorise:
				popTopFragment();
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				if (getSupportFragmentManager().findFragmentByTag("video_categories") != null) {
					if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video_categories")).isAdded()) {
						fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("video_categories")));
					}else {
						fragmentTransaction.add(R.id.your_placeholder, VideoCategoriesFragment.class, null, "video_categories");
					}
				}else {
					fragmentTransaction.add(R.id.your_placeholder, VideoCategoriesFragment.class, null, "video_categories");
				}
				
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.addToBackStack( null );
				fragmentTransaction.commit();
				resetNavHighlights();
				videoCategoriesNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light) );
				toolbar.setVisibility(View.VISIBLE);
				mediaContent.setVisibility(View.GONE);
				bottomFrame.setVisibility(View.VISIBLE);
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_logout:
				// The dialog gets the static instance as its context; this case only shows it and
				// closes the drawer.
				LogoutDialog logoutDialog  = new LogoutDialog(MainActivity.instance);
				logoutDialog.show();
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_profile:
			case R.id.nav_bottom_profile:
				// Profile is not preceded by popTopFragment, so it is added over whatever screen
				// is open and back pops only this transaction.
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				if (getSupportFragmentManager().findFragmentByTag("profile") != null ) {
					if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("profile")).isAdded()) {
						fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("profile")));
					}else {
						fragmentTransaction.add(R.id.your_placeholder, ProfileFragment.class, null, "profile");
					}
				}else {
					fragmentTransaction.add(R.id.your_placeholder, ProfileFragment.class, null, "profile");
					
				}
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.addToBackStack( null );
				fragmentTransaction.commit();
				resetNavHighlights();
				mediaContent.setVisibility(View.GONE);
				profileNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light ) );
				setStatusBarColor( R.color.status_bar_back);
				// Profile, admin messages and about hide both the toolbar and the bottom bar; Home
				// and any non-exit back press turn them on again.
				toolbar.setVisibility(View.GONE);
				bottomFrame.setVisibility(View.GONE);
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_adminMesage:
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				if (getSupportFragmentManager().findFragmentByTag("admin_message") != null ) {
					if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("admin_message")).isAdded()) {
						fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("admin_message")));
					}else {
						fragmentTransaction.add(R.id.your_placeholder, AdminMessageFragment.class, null, "admin_message");
					}
				}else {
					fragmentTransaction.add(R.id.your_placeholder, AdminMessageFragment.class, null, "admin_message");
					
				}
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.addToBackStack( null );
				fragmentTransaction.commit();
				resetNavHighlights();
				mediaContent.setVisibility(View.GONE);
				adminMessageNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light ) );
				setStatusBarColor( R.color.status_bar_back);
				toolbar.setVisibility(View.GONE);
				bottomFrame.setVisibility(View.GONE);
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_channel:
				// Channel pops any non-home screen first and then shows with the bottom bar but
				// without the toolbar.
				popTopFragment();
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				if (getSupportFragmentManager().findFragmentByTag("channel") != null ) {
					if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("channel")).isAdded()) {
						fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("channel")));
					}else {
						fragmentTransaction.add(R.id.your_placeholder, ChannelFragment.class, null, "channel");
					}
				}else {
					fragmentTransaction.add(R.id.your_placeholder, ChannelFragment.class, null, "channel");
				}
				
				fragmentTransaction.addToBackStack( null );
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.commit();
				resetNavHighlights();
				channelNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light ) );
				toolbar.setVisibility(View.GONE);
				mediaContent.setVisibility(View.GONE);
				bottomFrame.setVisibility(View.VISIBLE);
				drawerLayout.closeDrawers();
				break;
			case R.id.nav_about:
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				if (getSupportFragmentManager().findFragmentByTag("about_us") != null ) {
					if (Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("about_us")).isAdded()) {
						fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("about_us")));
					}else {
						fragmentTransaction.add(R.id.your_placeholder, AboutFragment.class, null, "about_us");
					}
				}else {
					fragmentTransaction.add(R.id.your_placeholder, AboutFragment.class, null, "about_us");
					
				}
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.addToBackStack( null );
				fragmentTransaction.commit();
				mediaContent.setVisibility(View.GONE);
				resetNavHighlights();
				aboutNav.setBackgroundColor( getResources().getColor( R.color.colorAccent_light ) );
				setStatusBarColor( R.color.status_bar_back);
				toolbar.setVisibility(View.GONE);
				bottomFrame.setVisibility(View.GONE);
				drawerLayout.closeDrawers();
				break;
			// Any other view id only closes the drawer.
			default:
				drawerLayout.closeDrawers();
				break;
		}
	}

	
	// Back navigation depends on the screen recorded in AppState.backAction.
	@Override
	public void onBackPressed() {
		
		try {
			Fragment currentFragment = null;
			// Runs before the switch, so every back press first leaves fullscreen or releases the
			// last created player. A press that leaves fullscreen does only that.
			boolean leavingFullscreen = AppState.isFullscreen;
			releasePlayer();
			if (leavingFullscreen) return;
			// Arguments for the search list that case 6 builds.
			Bundle fragmentBundle = new Bundle();
			// backAction is a shared AppState value; each case pops only when the placeholder
			// holds one of the screens it lists, so with another screen on top the stack is left
			// as is and only the common steps after the switch run.
			switch (AppState.backAction) {
				case 0:
					// Home on top: it is shown again and the press is marked as an exit, which is
					// handled after the switch.
					if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MainFragment) {
						fragmentTransaction = getSupportFragmentManager().beginTransaction();
						fragmentTransaction.show(Objects.requireNonNull(getSupportFragmentManager().findFragmentById(R.id.your_placeholder)));
						fragmentTransaction.commit();
						exitPending = true;
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof AboutFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof ProfileFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaListFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof AdminMessageFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof ChannelFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof VideoCategoriesFragment) {
						// Before leaving categories or a media item, the home screen found by tag
						// reloads its saved data, ahead of the pop that reveals it.
						currentFragment = getSupportFragmentManager().findFragmentByTag("main");
						if (currentFragment instanceof MainFragment) {
							MainFragment f = (MainFragment)currentFragment;
							f.reloadSavedData();
						}
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaItemFragment) {
						currentFragment = getSupportFragmentManager().findFragmentByTag("main");
						if (currentFragment instanceof MainFragment) {
							MainFragment f = (MainFragment)currentFragment;
							f.reloadSavedData();
						}
						getSupportFragmentManager().popBackStack();
					}
					break;
				case 1:
					if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaListFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaItemFragment) {
						currentFragment = getSupportFragmentManager().findFragmentByTag("main");
						if (currentFragment instanceof MainFragment) {
							MainFragment f = (MainFragment)currentFragment;
							f.reloadSavedData();
						}
						getSupportFragmentManager().popBackStack();
					}
					break;
				case 2:
					// Case 2 swaps in a new categories screen, and this swap is not recorded on
					// the back stack.
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.your_placeholder, new VideoCategoriesFragment());
					fragmentTransaction.commit();
					break;
				case 3:
					if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof YearListFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaTypeFragment) {
						getSupportFragmentManager().popBackStack();
					}
					break;
				case 4:
					if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof YearListFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof VideoCategoriesFragment) {
						currentFragment = getSupportFragmentManager().findFragmentByTag("main");
						if (currentFragment instanceof MainFragment) {
							MainFragment f = (MainFragment)currentFragment;
							f.reloadSavedData();
						}
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaTypeFragment) {
						getSupportFragmentManager().popBackStack();
					}
					break;
				case 5:
					if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaTypeFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaListFragment) {
						getSupportFragmentManager().popBackStack();
					}else if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MediaItemFragment) {
						currentFragment = getSupportFragmentManager().findFragmentByTag("main");
						if (currentFragment instanceof MainFragment) {
							MainFragment f = (MainFragment)currentFragment;
							f.reloadSavedData();
						}
						getSupportFragmentManager().popBackStack();
					}
					break;
				case 6:
					// The word is read before the search box is cleared below, so the new list
					// receives the current text.
					fragmentBundle.putString("searchWord", searchBox.getText().toString());
					MediaListFragment mediaList = new MediaListFragment();
					mediaList.setArguments(fragmentBundle);
					// Back to the first home before the list replaces it, so that back from the
					// new list pops the replace and shows home again.
					getSupportFragmentManager().popBackStack("push_main", 0);
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.your_placeholder, mediaList);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					break;
				case 7:
					if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof VideoCategoriesFragment) {
						currentFragment = getSupportFragmentManager().findFragmentByTag("main");
						if (currentFragment instanceof MainFragment) {
							MainFragment f = (MainFragment)currentFragment;
							f.reloadSavedData();
						}
						getSupportFragmentManager().popBackStack();
					}
					break;
				// Any backAction outside 0 to 7 is treated as an exit request.
				default:
					exitPending = true;
					break;
			}
			// The search text is cleared on every back press past fullscreen, including the exit path.
			searchBox.getText().clear();
			// exitPending is set by case 0 while a MainFragment is shown and by any unlisted
			// backAction value. Then the activity is finished if the main screen is in the
			// placeholder; another screen first gets the dispatcher's default back handling (the
			// first home is on the back stack as "push_main", so that handling would pop it).
			if (exitPending) {
				if (!(getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MainFragment))
					getOnBackPressedDispatcher().onBackPressed();
				if (getSupportFragmentManager().findFragmentById(R.id.your_placeholder) instanceof MainFragment) {
					finish();
				}
				return;
			}
			// Non-exit presses hide the media filter bar and show the toolbar and bottom bar,
			// whatever screen the pop reveals.
			mediaContent.setVisibility(View.INVISIBLE);
			toolbar.setVisibility(View.VISIBLE);
			bottomFrame.setVisibility(View.VISIBLE);
			// Handler() binds to the current thread's looper, the main one for a back press, and
			// 2000 ms later sets exitPending back to false.
			Handler exitGuardHandler = new Handler();
			exitGuardHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 2000L);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 // Zero, so the check below only asks that some result came back; an empty result, as for
		 // an interrupted request, skips everything.
		 int requestedPermissions = 0;
		 // 10 is the request code every requestPermissions call in this class uses.
		 if (requestCode == 10) {
			 try {
				 HashMap<String, Integer> permissionResults = new HashMap<String, Integer>();
				 permissionResults.put(Manifest.permission.READ_EXTERNAL_STORAGE,PackageManager.PERMISSION_GRANTED);
				 permissionResults.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,PackageManager.PERMISSION_GRANTED);
				 if (grantResults.length > requestedPermissions) {
					 // grantResults is indexed by each name's position in permissions; the
					 // platform returns both arrays with the same length.
					 for (int i = 0; i < permissions.length; i++)
					 {
						 permissionResults.put(permissions[i], grantResults[i]);
					 }

					 // Both storage keys start as PackageManager.PERMISSION_GRANTED, so a storage
					 // permission missing from this result counts as granted. It also
					 // means get() never returns null for these two keys when the value is
					 // unboxed.
					 if ( (permissionResults.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
							 (permissionResults.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) )  {
						 // All Permissions Granted
						 permissionList = AppState.getMissingPermissions(MainActivity.this.getApplicationContext());
						 // Storage granted: any other permission still missing is asked for again,
						 // and onResume, called directly, recomputes the list and may issue
						 // another request with code 10.
						 if(permissionList != null) {
							 ActivityCompat.requestPermissions(MainActivity.instance, permissionList.toArray(new String[permissionList.size()]), 10);
						 }
						this.onResume();
					 }
					 else {
						 // Permission Denied
						 permissionList = AppState.getMissingPermissions(this.getApplicationContext());
						 // Denied: the missing list is requested again without a null check; a
						 // null list throws, the catch below prints it and the settings screen is
						 // not opened.
						 ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 10);

						 // The app's details page in system settings opens only when none of the
						 // four permissions gets a rationale, which Android reports for a
						 // permission refused with "don't ask again" as well as for one already
						 // granted.
						 if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
								 && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
								 && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
								 && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							 Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_permissions), Toast.LENGTH_LONG).show();
							 Intent intent = new Intent();
							 intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							 Uri uri = Uri.fromParts("package", getPackageName(), null);
							 intent.setData(uri);
							 startActivity(intent);
						 }
					 }
				 }
			 }catch (Exception e ) {e.printStackTrace();}
		 }
	}

	@Override
    public void onResume() {
		 super.onResume();
		 try{
			 // Refreshes the static reference and the running flag on each resume, then requests
			 // any missing permissions with code 10; the answer comes back to
			 // onRequestPermissionsResult.
			 instance = this;
			 AppPrefs.putBoolean(this.getApplicationContext(),"GOLEYAS","APP_IS_RUNNING",true);
			 permissionList = AppState.getMissingPermissions(this.getApplicationContext());
			 if(permissionList != null) {
				 ActivityCompat.requestPermissions(MainActivity.instance, permissionList.toArray(new String[permissionList.size()]), 10);
			 }
		 }catch (Exception ex) {ex.printStackTrace();}
    }
	/**
	 * Clears the highlight on the seven drawer items; each navigation path calls it before
	 * highlighting at most one item.
	 */
	public void resetNavHighlights(){
		channelNav.setBackgroundColor( getResources().getColor( R.color.no_color ) );
		blogNav.setBackgroundColor( getResources().getColor( R.color.no_color ) );
		homeNav.setBackgroundColor( getResources().getColor( R.color.no_color ) );
		profileNav.setBackgroundColor( getResources().getColor( R.color.no_color ) );
		aboutNav.setBackgroundColor( getResources().getColor( R.color.no_color ) );
		videoCategoriesNav.setBackgroundColor( getResources().getColor( R.color.no_color ) );
		adminMessageNav.setBackgroundColor( getResources().getColor( R.color.no_color ) );
	}
	@Override
	public void onDestroy() {
		Intent broadcastIntent = new Intent();
		 // Sent before APP_IS_RUNNING is set to false; this app's receiver for the
		 // "restartservice" action gets it.
		 broadcastIntent.setAction("restartservice").setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
		// onCreate and onResume set this flag back to true.
		AppPrefs.putBoolean(this.getApplicationContext(),"GOLEYAS","APP_IS_RUNNING",false);
		super.onDestroy();
	}
	@Override
	public void onPause() {
		
		super.onPause();
	}
	/**
	 * color is a resource id such as R.color.status_bar_back, resolved against the application
	 * context here.
	 */
	public void setStatusBarColor(int color) {
		Window window = getWindow();
		
		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		
		// finally change the color
		window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), color));
	}
	
}
