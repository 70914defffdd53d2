/*
 * Hosts the app's main screens as fragments in one content frame, switched from a navigation
 * drawer whose header shows the logged-in user. Lifecycle callbacks drive it: onCreate sets up
 * crash reporting, the drawer, GCM and repeating alarms; onStart starts location updates and may
 * warn about disabled GPS; onResume picks which fragment to show. onNewIntent stores a pending
 * fragment in currentFragment, and onResume shows it once. Back handling returns list screens to
 * the dashboard, pops the back stack, or offers to wipe all local data and kill the process.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import java.io.File

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.NavDrawerAdapter
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.classes.abstracts.NavDrawerActivity
import lt.cyvania.mobilesalesman.classes.interfaces.CommonActivityInterface
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.classes.listeners.SelectUserListener
import lt.cyvania.mobilesalesman.components.dialogs.SelectUserDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.components.factories.GcmBuilder
import lt.cyvania.mobilesalesman.components.views.DrawerSyncButtonView
import lt.cyvania.mobilesalesman.components.views.DrawerUserView
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.data.providers.UserDB
import lt.cyvania.mobilesalesman.fragments.ActivityListFragment
import lt.cyvania.mobilesalesman.fragments.CalendarFragment
import lt.cyvania.mobilesalesman.fragments.CustomerListFragment
import lt.cyvania.mobilesalesman.fragments.DashboardFragment
import lt.cyvania.mobilesalesman.fragments.MessageListFragment
import lt.cyvania.mobilesalesman.fragments.OrderListFragment
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.system.OnAlarmReceiver
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerActivityConfig
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig.NavDrawerMenuItemIDs
import lt.cyvania.utils.AppGoogleServices
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * The main activity class, which is used as container of current app
 * fragments.
 * 
 */
class MainActivity : NavDrawerActivity(), FragmentManagerNavigationInterface, CommonActivityInterface, SelectUserListener {

	/**
	 * Set from the base class's drawerLayout in onCreate, so it is null before that.
	 */
	var mLeftDrawer: DrawerLayout? = null
	/**
	 * Fragment built from an incoming intent in onNewIntent; onResume shows it once and then
	 * clears it.
	 */
	private var currentFragment: Fragment? = null
	/**
	 * Only read by toNextFragment, which needs it to be non-null at that point.
	 */
	private var nextFragment: Fragment? = null
	/**
	 * Last fragment passed to switchContent; onBackPressed checks its type, and popping the back
	 * stack does not change it.
	 */
	private var activeFragment: Fragment? = null
	private var mLastKeyPressTime: Long = 0
	private var syncButton: DrawerSyncButtonView? = null
	private var drawerUserView: DrawerUserView? = null
	private var gpsDisabledDialog: Dialog? = null
	/**
	 * Key codes matched in dispatchKeyEvent; a press of either one counts toward mExitCount.
	 */
	private val mWatchKeys = ArrayList(listOf(25, 24)) /* KEYCODE_VOLUME_DOWN KEYCODE_VOLUME_UP */

	override fun getActivity(): Activity = this

	override fun getCompanyContentView(): Int? = R.layout.activity_main

	override val navDrawerConfiguration: NavDrawerActivityConfig get() = getDrawerConfig()

	/**
	 * A fresh config and a fresh DrawerUserView are built on every read of navDrawerConfiguration.
	 * drawerUserView is only assigned here, so updateUserView needs this to have run first. The
	 * menu list is fetched twice, once for navItems and once for the adapter.
	 */
	private fun getDrawerConfig(): NavDrawerActivityConfig {
		AppLog.d("NavDrawerConfig called")
		val config = NavDrawerActivityConfig()
		config.drawerLayoutId = R.id.drawer_layout
		config.leftDrawerId = R.id.left_drawer
		config.leftDrawerMenuId = R.id.drawer_menu
		config.navItems = NavDrawerMenuItemConfig.getNavDrawerMenu(aContext!!)
		config.drawerShadow = R.drawable.drawer_shadow
		config.drawerOpenDesc = R.string.drawer_open
		config.drawerCloseDesc = R.string.drawer_close
		config.baseAdapter = NavDrawerAdapter(this, R.layout.nav_drawer_item, NavDrawerMenuItemConfig.getNavDrawerMenu(aContext!!))
		drawerUserView = DrawerUserView(baseContext, null)
		config.drawerListHeader = drawerUserView
		return config
	}

	/*
	 * Counts rapid presses of the watched volume keys
	 */
	override fun dispatchKeyEvent(event: KeyEvent): Boolean {
		// Presses more than 1000 ms apart restart the count at 0. The check compares the old value
		// before incrementing it: presses 1 to 21 bring the count to 21, and press 22 sees 21 > 20
		// and resets it to 0. The event always goes on to super, so the volume change still
		// happens. mExitCount lives in the companion, so all instances share it.
		if (mWatchKeys.contains(event.getKeyCode())) {
			val thisTime = System.currentTimeMillis()
			if (thisTime - mLastKeyPressTime > 1000) {
				mExitCount = 0
			}
			if (mExitCount++ > 20) {
				mExitCount = 0
			}
			mLastKeyPressTime = thisTime
		}
		return super.dispatchKeyEvent(event)
	}

	override fun onNewIntent(intent: Intent) {
		AppLog.fd(TAG, "onNewIntent+++")
		super.onNewIntent(intent)

		if (intent.hasExtra(Globals.KEY_FRAGMENT_CLASS_NAME)
				&& !AppString.isEmpty(intent.getStringExtra(Globals.KEY_FRAGMENT_CLASS_NAME))) {
			try {
				// Builds the fragment by reflection from the class name in the intent, using its
				// no-argument constructor. If instantiation fails, the exception is logged and
				// currentFragment keeps its earlier value.
				currentFragment = Class.forName(intent.getStringExtra(Globals.KEY_FRAGMENT_CLASS_NAME)).newInstance() as Fragment
				if (intent.hasExtra(Globals.KEY_FRAGMENT_BUNDLE)) {
					currentFragment!!.arguments = intent.getBundleExtra(Globals.KEY_FRAGMENT_BUNDLE)
				}
				// Removes the extras so the same request is not acted on again.
				intent.removeExtra(Globals.KEY_FRAGMENT_CLASS_NAME)
				intent.removeExtra(Globals.KEY_FRAGMENT_BUNDLE)
			} catch (e: InstantiationException) {
				AppLog.e(e)
			} catch (e: IllegalAccessException) {
				AppLog.e(e)
			} catch (e: ClassNotFoundException) {
				AppLog.e(e)
			}

		} else {
			// An intent with no fragment class name cancels any pending fragment, so onResume
			// falls through to its other branches.
			currentFragment = null
			if (intent.getExtras() != null) {
				intent.removeExtra(Globals.KEY_FRAGMENT_CLASS_NAME)
				intent.removeExtra(Globals.KEY_FRAGMENT_BUNDLE)
			}
		}

		AppLog.fd(TAG, "onNewIntent---")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		AppLog.fd(TAG, "onCreate+++")
		super.onCreate(savedInstanceState)


		// Set for crash reporter
		Crashlytics.setUserName(Auth.getInstance(mContext!!).firstName + " " + Auth.getInstance(mContext!!).lastName)
		Crashlytics.setUserIdentifier(Auth.getInstance(mContext!!).userName + " (" + Auth.getInstance(mContext!!).userInfoField + ")")
		Crashlytics.setUserEmail(Auth.getInstance(mContext!!).companyCode)

		Fabric.with(this, Crashlytics())


		// Orientation is only unlocked when the config allows it; otherwise the requested
		// orientation is left as it was.
		if (CRMConfig.getInstance(getActivity().baseContext).canRotateScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
		}

		mLeftDrawer = drawerLayout

		syncButton = findViewById(R.id.drawer_sync) as DrawerSyncButtonView
		syncButton!!.setActivity(this)
		updateUserView()
		// The drawer starts open every time the activity is created.
		mLeftDrawer!!.openDrawer(Gravity.START)

		AppLog.d("Drawer layout: " + mLeftDrawer!!.id)

		// Enables GCM service if enabled in config
		if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.GENERAL_RECEIVE_GCM)) {
			enableGCMService()
		}

		AppLog.fd(TAG, "onCreate---")


		val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
		if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.FORCE_PERIODIC_SYNCDATA)) {
			// First fires one hour after boot-relative now, then repeats every 3,600,000 ms (one
			// hour). The "sync" and "log" intents differ only in action and both use request code
			// 0. Intent equality includes the action, so they produce two separate PendingIntents
			// and neither alarm replaces the other.
			val intent = Intent("sync", Uri.EMPTY, this, OnAlarmReceiver::class.java)
			val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L * 60 * 60, 1000L * 60 * 60, pendingIntent)
		}


		if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.MSA_LOGGING_APPLICATION) == true) {

			// The config value is in hours. For example, 24 gives 24 * 60 * 60 * 1000 = 86,400,000
			// ms. The product is computed as an Int and then widened for setRepeating.
			val intervalTime = CRMConfig.getInstance(aContext!!).getInt(CRMConfig.Params.MSA_LOG_SEND_PERIOD) * 60 * 60 * 1000

			val intent = Intent("log", Uri.EMPTY, this, OnAlarmReceiver::class.java)
			val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L * 60 * 60, intervalTime.toLong(), pendingIntent)

		}


	}

	override fun onStart() {
		AppLog.fd(TAG, "onStart+++")
		super.onStart()
		AppLog.w("onStart() was called")

		// GPS location tracking
		LocationUpdatesHelper.getInstance(aContext!!).requestLocationUpadates()

		// If gps is disabled show dialog to enable it...
		if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DIALOG_SHOW_GPS_PROVIDER_DISABLED)) {
			// The dialog shows only if the config asks for it, GPS is off, and the app-wide flag
			// says it was not shown yet. Its callback sets that flag, so the warning appears at
			// most once while the flag holds.
			if (!LocationUpdatesHelper.getLocationManager(aContext!!).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (!app!!.wasGPSProviderDisabledDialogShown()) {
					gpsDisabledDialog = DialogFactory.getErrorGPSProviderDisabledDialog(this) {
						closeGPSDisabledDialog()
						app!!.setGPSProviderDisabledDialogShown(true)
					}
					gpsDisabledDialog!!.show()
				}
			}
		}

		AppLog.fd(TAG, "onStart---")
	}

	override fun onResume() {
		AppLog.fd(TAG, "onResume+++")
		super.onResume()
		AppLog.w("onResume() was called")
		// Badges are refreshed on every resume, before the content is chosen.
		updateDrawerBadges()

		// Check if messages should be shown
		if (intent.getBooleanExtra(Globals.KEY_SHOW_MESSAGES, false)) {
			AppLog.e("DEBUG3: the message was called?")
			if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.MENU_SHOW_MESSAGES_ITEM) == true) {
				this.selectItemById(NavDrawerMenuItemIDs.NAV_ITEM_MESSAGES.toLong())
			}

			// The flag is removed whether or not the messages item is enabled, so a later resume
			// does not act on it again.
			intent.removeExtra(Globals.KEY_SHOW_MESSAGES)
		} else if (currentFragment != null) {
			// Shown once, so a later resume keeps the screen the user moved on to.
			switchContent(currentFragment!!)
			currentFragment = null
		} else if (fragmentManager.backStackEntryCount == 0) {
			toTopFragment()
		}


		// Restart GPS location tracking if needed
		LocationUpdatesHelper.getInstance(aContext!!).restartLocationUpdatesIfNeeded()

		AppLog.fd(TAG, "onResume---")
	}

	override fun onDestroy() {
		super.onDestroy()
		AppLog.w("onDestroy() was called")
		// Stops the location updates started in onStart.
		LocationUpdatesHelper.getInstance(aContext!!).stopLocationUpdates()
	}

	fun clearApplicationData() {
		// The parent of filesDir is the app's private data directory. Every entry in it is deleted
		// recursively, including folders such as databases.
		val cacheDirectory = filesDir
		val applicationDirectory = File(cacheDirectory.parent)
		if (applicationDirectory.exists()) {
			val fileNames = applicationDirectory.list()
			for (fileName in fileNames) {
				deleteFile(File(applicationDirectory, fileName))
			}
		}

		deleteBackupDB()
	}

	fun deleteBackupDB() {

		// Delete backupDB
		val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

		if (downloadsDirectory.exists()) {
			val fileNames = downloadsDirectory.list()

			// First basic rough clear
			for (fileName in fileNames) {
				// Deletes any Downloads entry whose name contains either fragment, whether it is a
				// file or a directory.
				if (fileName.contains("mobilesalesman") or fileName.contains("debts")) {
					deleteFile(File(downloadsDirectory, fileName))
				}
			}

			// Special clear using DataProvider naming convention
			val database = baseContext.getDatabasePath(DataProvider.DATABASE_NAME)
			val databaseDir = database.parentFile
			val databaseDirPath = databaseDir.path
			// Uses the directory that holds DataProvider's database and deletes each Downloads
			// entry whose name contains the name of any file in that directory. fileNames was
			// listed before the first loop, so an entry already deleted there is tried again;
			// deleteFile then just returns false.
			val databaseFiles = File(databaseDirPath).listFiles()

			for (fileName in databaseFiles) {
				val backedupFileNamePart = fileName.name
				for (name in fileNames) {
					if (name.contains(backedupFileNamePart)) {
						deleteFile(File(downloadsDirectory, name))
					}
				}
			}

		}
	}

	override fun switchContent(fragment: Fragment) {
		AppLog.d("MainActivity->switchContent")

		// Recorded before the transaction so onBackPressed can decide by the type of the last
		// switched-in screen.
		activeFragment = fragment

		// Each switch replaces the content frame and adds a back stack entry, so the stack grows
		// by one per call.
		fragmentManager
				.beginTransaction()
				.replace(R.id.content_frame, fragment)
				.addToBackStack(null)
				.commit()
	}

	// FragmentManagerNavigationInterface method
	/**
	 * Method to close current active fragment and show previous
	 */
	override fun toPreviousFragment() {
		AppLog.d("MainActivity->toPreviousFragment")

		// If there are no more fragments in the backStack,
		// the activity should be finished

		if (!fragmentManager.popBackStackImmediate()) {
			this.finish()
		}

	}

	// FragmentManagerNavigationInterface method
	/**
	 * Method to show next fragment
	 */
	override fun toNextFragment() {
		AppLog.d("MainActivity->toNextFragment")
		switchContent(nextFragment!!)
	}

	// FragmentManagerNavigationInterface method
	/**
	 * Used to navigate to top level fragment of main activity. Top level fragment
	 * might be different for every user.
	 */
	override fun toTopFragment() {
		AppLog.d("MainActivity->toTopFragment")
		// The startup item id comes from config. It is forced non-null, so a missing value throws
		// here.
		val startupFragmentId = CRMConfig.getInstance(aContext!!).getLong(CRMConfig.Params.NAVIGATION_STARTUP_FRAGMENT_ID)
		selectItemById(startupFragmentId!!)
	}

	override fun onNavItemSelected(id: Int) {
		AppLog.fd(TAG, "onNavItemSelected+++ id[" + id.toString() + "]")
		if (id == NavDrawerMenuItemIDs.NAV_ITEM_MESSAGES) {
			switchContent(MessageListFragment())
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_DASHBOARD) {
			switchContent(DashboardFragment())
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_ACTIVITIES) {

			// The activities list opens filtered to today and sorted by date, newest first.
			val activityList = ActivityListFragment()
			val activityListArgs = Bundle()

			activityListArgs.putString(Globals.KEY_ACTIVITIES_SORT_BY, SortingHelper.ActivitiesSortingOptions.sortActivitiesByDate)
			activityListArgs.putString(Globals.KEY_ACTIVITIES_SORT_ORDER, SortingHelper.ORDER_DESC)
			activityListArgs.putInt(ActivityListFragment.FilterTypes.KEY_DATE_FILTER, ActivityListFragment.FilterOptions.FILTER_DATE_TODAY)
			activityList.arguments = activityListArgs

			switchContent(activityList)
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_CALENDAR) {
			switchContent(CalendarFragment())
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_CUSTOMERS) {
			switchContent(CustomerListFragment())
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_ORDERS) {
			switchContent(OrderListFragment())
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_PRODUCTS) {
			// The NEW_TASK and CLEAR_TASK flags start ProductsActivity in a cleared task, which
			// removes this activity from it. Settings, by contrast, is simply opened on top.
			val productsIntent = Intent(this, ProductsActivity::class.java)
			productsIntent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.VIEW)
			productsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			productsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
			productsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			startActivity(productsIntent)
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_QUOTES) {
			// Nothing happens for quotes
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_SETTINGS) {
			val intent = Intent(this, SettingsActivity::class.java)
			startActivity(intent)

		}

		else if (id == NavDrawerMenuItemIDs.NAV_ITEM_SYNC) {
			// Nothing happens for sync
		} else if (id == NavDrawerMenuItemIDs.NAV_ITEM_LOGOUT) {
			// Nothing happens for logout
		}

		AppLog.fd(TAG, "onNavItemSelected--- id[" + id.toString() + "]")
	}

	override fun onBackPressed() {
		AppLog.d("MainActivity->onBackPressed")

		// Each of these list screens goes back to the dashboard and marks drawer position 2 as
		// checked, adding one more back stack entry instead of popping.
		val fr = activeFragment
		if (fr is MessageListFragment
				|| fr is ActivityListFragment
				|| fr is CustomerListFragment
				|| fr is OrderListFragment) {
			switchContent(DashboardFragment())
			setItemChecked(2)
		} else if (fragmentManager.backStackEntryCount > 1) {

			fragmentManager.popBackStack()
		} else {

			// At the root, back offers a full data wipe instead of plain exit.
			val builder = AlertDialog.Builder(this)

			builder.setMessage(R.string.clear_data_question)
			builder.setCancelable(true)

			builder.setPositiveButton(R.string.clear_data_accept) { dialog, which ->

				val startMain = Intent(Intent.ACTION_MAIN)
				startMain.addCategory(Intent.CATEGORY_HOME)
				startMain.putExtra("finish", true)
				startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
				startActivity(startMain)
				finish()

				try {
					clearApplicationData()
				} catch (e: Exception) {
					e.printStackTrace()
				}

				android.os.Process.killProcess(android.os.Process.myPid())

				dialog.cancel()
			}

			builder.setNegativeButton(R.string.clear_data_decline) { dialog, which -> dialog.cancel() }

			val alertDialog = builder.create()

			alertDialog.show()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.main_menu, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// No items are handled here yet; every selection goes to the superclass.
		when (item.itemId) {
		}

		return super.onOptionsItemSelected(item)
	}

	protected fun enableGCMService() {
		// Nothing is set up unless a user is logged in. Registration is only requested when Google
		// Play services check out on this device.
		val auth = app!!.auth!!
		if (!auth.isUserLoggedIn()) {
			return
		}

		if (AppGoogleServices.checkPlayServices(this)) {
			val gcmBuilder = GcmBuilder(applicationContext)

			// Initializes GCM
			gcmBuilder.init(applicationContext)

			// Gets the GCM registration id
			gcmBuilder.getRegistrationId(applicationContext)
			AppLog.d("GCM registration id was requested")

			AppLog.d("GCM services are enabled and initialized")
		} else {
			AppLog.d("GCM services are disabled or not supported")
		}
	}

	fun updateUserView() {
		val auth = Auth.getInstance(baseContext)

		// The header shows the full name, the company and the active user's display name from
		// UserDB.
		drawerUserView!!.setData(auth.firstName + " " + auth.lastName, auth.company, UserDB.getActiveUserDisplayName(baseContext), null)

		// Attempt to show boss mode change button
		if (UserDB.hasWorkers(baseContext)) {
			if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.GENERAL_BOSS_MODE_STATE) == true) {
				drawerUserView!!.setOnClickListener(View.OnClickListener {
					if (UserDB.hasWorkers(baseContext)) {
						SelectUserDialog.showDialog(fragmentManager)
					}
				})

				val bossModeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_social_cc_bcc)
				drawerUserView!!.setUserAvatar(bossModeIcon)

				// Moves the avatar to the right edge, vertically centered, with the normal margin
				// on the left and the small margin on the right.
				val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
				params.setMargins(resources.getDimensionPixelSize(R.dimen.margin), 0, resources.getDimensionPixelSize(R.dimen.margin_small), 0)
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
				params.addRule(RelativeLayout.CENTER_VERTICAL)
				drawerUserView!!.avatarView!!.setLayoutParams(params)
			}
		}
	}

	// SelectUserListener methods START
	// Invoked when user press "select" button
	override fun onSelectUserConfirm() {
		// Recreate dashboard fragment to show the selected user
		updateUserView()
		// Only a dashboard currently in the frame is rebuilt. The replace adds no back stack
		// entry, so back does not return to the old dashboard. Any other screen is left as it is.
		if (fragmentManager.findFragmentById(R.id.content_frame) is DashboardFragment) {
			fragmentManager.beginTransaction().replace(R.id.content_frame, DashboardFragment()).commit()
		}
	}

	// Invoked when user press "close" button
	override fun onSelectUserCancel() {
		// Recreate dashboard fragment to show the selected user
		updateUserView()
		if (fragmentManager.findFragmentById(R.id.content_frame) is DashboardFragment) {
			fragmentManager.beginTransaction().replace(R.id.content_frame, DashboardFragment()).commit()
		}
	}

	// SelectUserListener methods END

	private fun closeGPSDisabledDialog() {
		// Dismisses only a dialog that exists and is still showing.
		if (gpsDisabledDialog != null) {
			if (gpsDisabledDialog!!.isShowing) {
				gpsDisabledDialog!!.dismiss()
			}
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Applies the app's chosen language again after the system configuration changes.
		BaseActivity.resetLanguage(this)
	}

	/**
	 * This will throw NPE on purpose

	 */
	fun causeNPE() {
		// The first null dereference throws inside the try, so the rest of that block is skipped,
		// and the error is logged and printed. The dereference after the try is not caught and
		// escapes to the caller.
		try {
			var tmp: String? = null
			val lenght = tmp!!.length
			var tmpLong: Long? = null
			tmpLong!!.toLong()
		} catch (e: Exception) {
			AppLog.e(e)
			e.printStackTrace()
		}

		var tmpLong: Long? = null

		tmpLong!!.toLong()
	}

	companion object {
		private var mExitCount: Int = 0

		protected val TAG = MainActivity::class.java.simpleName

		fun deleteFile(file: File?): Boolean {

			// Recursive delete that reports whether everything went. A null file counts as
			// success, and a directory that cannot be listed is treated as empty.
			var deletedAll = true
			if (file != null) {
				if (file.isDirectory) {
					val children = file.list() ?: emptyArray<String>()
					for (i in children.indices) {
						// The recursive call comes before && so every child is still tried after
						// one fails. Example: if child A fails, deletedAll becomes false, but
						// child B is still deleted, and the directory itself is then attempted.
						deletedAll = deleteFile(File(file, children[i])) && deletedAll
					}
					deletedAll = file.delete() && deletedAll
				} else {
					deletedAll = file.delete()
				}
			}

			return deletedAll
		}
	}

}
