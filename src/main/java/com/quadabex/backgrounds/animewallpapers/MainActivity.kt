/*
 * Main screen of the app: it hosts the navigation graph, a drawer that lists wallpaper categories,
 * a custom toolbar title, Google sign-in buttons and the ads. onCreate finds the views, asks the
 * consent manager whether ads may be requested, fills the drawer from the category view model's
 * live data, and keeps the toolbar and checked drawer item in step with each navigation
 * destination. A picked video passes through a storage permission check and is copied to a temp
 * file. The system live wallpaper screen then opens, and on success the temp file becomes the
 * current live wallpaper. Interstitial and rewarded ads are kept in nullable fields, reloaded
 * after each use, and retried after failed loads.
 */
package com.quadabex.backgrounds.animewallpapers

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import app.wallpaper.favorites.FavoritesStore
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.quadabex.backgrounds.animewallpapers.service.GIFWallpaperService
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import app.wallpaper.model.Category
import viewmodel.UserViewModel
import app.wallpaper.storage.WallpaperViewModel

class MainActivity : AppCompatActivity() {

    companion object {
        private val TAG: String = MainActivity::class.java.simpleName
        /**
         * Lives in the companion, so its value outlives a single activity instance; onCreate reads
         * it to pick the loading screen's visibility and to decide on the startup load, and
         * onDestroy sets it.
         */
        private var sLoadingDone = AtomicBoolean(true)
        val adCounter = AtomicInteger(0)
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var mGoogleSignInClient: GoogleSignInClient

    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerAdapter: DrawerAdapter
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    private lateinit var expandableListView: ExpandableListView
    private lateinit var logInBtn: View
    private lateinit var logOutBtn: View
    private lateinit var toolbar: Toolbar

    private lateinit var loadingScreen: View
    /**
     * Kept in a field so onRequestPermissionsResult can apply the wallpaper once storage
     * permission is granted, after the original pick result has been handled.
     */
    private var selectedVideoUri: Uri? = null

    private lateinit var adLoader: AdLoader

    /**
     * Null means no ad is loaded or the last one was used; the load functions return early while
     * this holds an ad, so at most one is kept.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager

    private val categoryViewModel: WallpaperViewModel by viewModels()
    private val userViewModel: UserViewModel by viewModels()

    /**
     * Guards initializeMobileAds, which onCreate can call both directly and from the consent
     * callback.
     */
    private val adsInitialized = AtomicBoolean(false)

    private fun initializeMobileAds() {
        // getAndSet returns the previous value, so only the first caller sees false and goes on;
        // every later call returns here.
        if (adsInitialized.getAndSet(true)) return
        MobileAds.initialize(this)

        // Native ads are requested only when Category reports a reload is needed, and only after
        // its current content is cleared.
        if (Category.needsReload()) {
            Category.clear()
            loadNativeAd()
        }

        val adManager = (application as MyApplication).adManager
        // Both callbacks hide the loading screen, so whichever outcome adManager reports, the
        // screen does not stay up.
        adManager.initialize(
            this,
            { loadingScreen.visibility = View.GONE },
            { loadingScreen.visibility = View.GONE },
            lifecycleScope
        )

        // Preloads both full-screen ads so showInterstitialAd and showRewardedAd can show one
        // without waiting for a request.
        loadInterstitialAd()
        loadRewardedAd()
    }

    /**
     * Shows the loaded rewarded ad and runs onUserEarned when the ad grants its reward. Whether
     * the ad is dismissed or fails to show, the field is cleared and a new ad is loaded. With no
     * ad loaded, the user sees only a toast.
     */
    fun showRewardedAd(onUserEarned: () -> Unit) {
        rewardedAd?.let {
            it.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    rewardedAd = null
                    loadRewardedAd()
                }

                override fun onAdDismissedFullScreenContent() {
                    rewardedAd = null
                    loadRewardedAd()
                }
            })
            // The show waits until the activity is resumed, and the field is read again inside
            // because the ad may have been cleared in the meantime.
            lifecycleScope.launchWhenResumed {
                rewardedAd?.show(this@MainActivity) {
                    onUserEarned()
                }
            }
        } ?: Toast.makeText(
            applicationContext,
            getString(R.string.reward_ups_ad_failed),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Only logs the failure; the listener itself starts no new request.
     */
    class NativeAdFailureListener : AdListener() {
        override fun onAdFailedToLoad(errorCode: LoadAdError) {
            Log.e(TAG, "The previous native ad failed to load. Attempting to load another.")
        }
    }

    private fun loadNativeAd() {
        // Each native ad that arrives is handed to Category; if the activity was destroyed in the
        // meantime, the ad is destroyed instead so it is not kept.
        adLoader = AdLoader.Builder(this, getString(R.string.testNativeAdId))
            .forNativeAd { nativeAd ->
                if (isDestroyed) {
                    nativeAd.destroy()
                } else {
                    Category.setNativeAd(nativeAd)
                }
            }
            .withAdListener(NativeAdFailureListener())
            .build()
        // Requests up to five native ads in one call.
        adLoader.loadAds(buildAdRequest(), 5)
    }

    /**
     * ExpandableListView checks items by flat list position, so the child index in group 0 is
     * turned into a packed position and then a flat one. For example, child 2 in the expanded
     * group is flat position 3, because the group header is at 0. The group is expanded before the
     * lookup when checking, and collapsed only after unchecking, so the child has a flat position
     * when it is used. The drawer is closed in both cases.
     */
    private fun setDrawerItemChecked(position: Int, isChecked: Boolean = true) {
        if (isChecked) expandableListView.expandGroup(0)
        val pos = expandableListView.getFlatListPosition(
            ExpandableListView.getPackedPositionForChild(
                0,
                position
            )
        )
        expandableListView.setItemChecked(pos, isChecked)
        if (!isChecked) {
            expandableListView.collapseGroup(0)
        }
        mDrawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Replaces rather than appends, so a new list from the live data never duplicates categories;
     * notifyDataSetChanged makes the list redraw its children.
     */
    private fun setDrawerItems(cat: List<Category>) {
        mDrawerAdapter.clearCategories()
        mDrawerAdapter.addCategories(cat)
        mDrawerAdapter.notifyDataSetChanged()
    }

    /**
     * Builds a single "explore" group whose children are the categories, adds the footer with its
     * rate and privacy links, and wires the drawer toggle and the login and logout buttons.
     */
    private fun setupNavigationDrawer(navController: NavController) {
        val groupItems = ArrayList<String>()

        val footerView = layoutInflater.inflate(R.layout.expandable_list_footer_layout, null, true)

        expandableListView.addFooterView(footerView)

        groupItems.add(getString(R.string.explore))
        mDrawerLayout.setDrawerShadow(R.drawable.ic_launcher_background, GravityCompat.START)
        mDrawerAdapter = DrawerAdapter(groupItems)
        expandableListView.setDividerHeight(0)
        expandableListView.setGroupIndicator(null)
        expandableListView.setAdapter(mDrawerAdapter)
        // The fourth lambda parameter is the child position, which is also the category's index in
        // the view model. Video pickers are checked first, then store links, then ordinary
        // categories; returning true marks every click as handled.
        expandableListView.setOnChildClickListener { _, _, _, position, _ ->
            val category = categoryViewModel.getCategory(position)
            when {
                category?.isVideoPicker() == true -> {
                    pickVideo()
                }

                category?.isStoreLink() == true -> {
                    // A store link opens the store without navigating, so its item is unchecked
                    // again and the selection highlight does not stay on it.
                    expandableListView.setItemChecked(
                        expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, position)),
                        false
                    )
                    FavoritesStore.openStore(applicationContext)
                }

                category != null -> {
                    setDrawerItemChecked(position)
                    categoryViewModel.setSelectedCategory(category)
                    // The gallery receives the same child index used for the lookup above.
                    val extras = bundleOf("categoryIndex" to position)
                    navController.navigate(R.id.galleryFragment, extras)
                }
            }
            true
        }

        // The toggle only rebuilds the options menu each time the drawer opens or closes.
        mDrawerToggle = object : ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                invalidateOptionsMenu()
            }

            override fun onDrawerClosed(view: View) {
                invalidateOptionsMenu()
            }
        }

        mDrawerLayout.addDrawerListener(mDrawerToggle)
        // Needs setSupportActionBar to have run first; onCreate calls it before
        // setupNavigationDrawer, and swapping that order would make this throw.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // logInBtn and logOutBtn must already be assigned, which onCreate does before calling
        // this.
        logInBtn.setOnClickListener { startGoogleSignIn() }
        logOutBtn.setOnClickListener {
            // The account is cleared only once sign-out completes, and the account observer in
            // onCreate then swaps the buttons.
            mGoogleSignInClient.signOut().addOnCompleteListener(this) { userViewModel.account = null }
        }
        footerView.findViewById<View>(R.id.action_rate).setOnClickListener {
            FavoritesStore.openStore(applicationContext)
        }

        footerView.findViewById<View>(R.id.action_privacy_policy).setOnClickListener {
            FavoritesStore.openPrivacyPolicy(this)
        }
    }

    /**
     * Hides the action bar's own title and writes into the toolbar's custom TextView instead.
     * Titles longer than 10 characters get 15sp and shorter ones 22sp; for example, "SETTINGS"
     * with 8 characters gets 22sp, while an 11-character title gets 15sp. A new click listener is
     * set on each call, so the tap count starts over whenever the title changes.
     */
    private fun setToolbarTitle(title: String) {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbar_title).apply {
            text = title
            val textSize = if (title.length > 10) 15f else 22f
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            setOnClickListener(DeviceIdClickListener())
        }
    }

    // Shows the messaging token on the third tap of the toolbar title
    inner class DeviceIdClickListener : View.OnClickListener {
        /**
         * The first two taps raise this to 2, and any tap after that opens the dialog. It is reset
         * only after a non-null token is shown, so until then every further tap asks for the token
         * again.
         */
        private var clickCounter = 0
        override fun onClick(v: View) {
            if (clickCounter < 2) {
                clickCounter++
            } else {
                val builder = AlertDialog.Builder(this@MainActivity)
                builder.setTitle("Device Id")
                // The token arrives asynchronously, so the dialog is built and shown inside the
                // success listener.
                val task = FirebaseMessaging.getInstance().token
                task.addOnSuccessListener { token ->
                    if (token != null) {
                        builder.setMessage(token)
                        builder.setPositiveButton("Copy") { _, _ ->
                            val clipboard =
                                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("Device id", token)
                            clipboard.setPrimaryClip(clip)
                        }
                        builder.show()
                        clickCounter = 0
                    }
                }
            }
        }
    }

    /**
     * Every group shows the same category list as children, because getChildrenCount ignores the
     * group index. getGroup and getChild return placeholder objects, and all ids are 0 with
     * hasStableIds false.
     */
    inner class DrawerAdapter(private val items: ArrayList<String>) :
        BaseExpandableListAdapter() {
        private val categories = mutableListOf<Category>()
        fun addCategories(cat: List<Category>) {
            categories.addAll(cat)
        }
        fun clearCategories() = categories.clear()
        override fun getGroup(groupPosition: Int): Any = Any()
        override fun getChild(groupPosition: Int, childPosition: Int): Any = Any()
        override fun getGroupId(groupPosition: Int): Long = 0
        override fun getChildId(groupPosition: Int, childPosition: Int): Long = 0
        override fun hasStableIds(): Boolean = false

        /**
         * The group row is inflated once and reused; no data is bound to it.
         */
        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            viewParent: ViewGroup,
        ): View = convertView ?: LayoutInflater.from(applicationContext)
            .inflate(R.layout.group_item_layout, null)

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            val view = convertView ?: LayoutInflater.from(baseContext)
                .inflate(R.layout.sub_drawer_item_layout, parent, false)

            // childPosition is always below categories.size, since that size is what
            // getChildrenCount reports.
            val category = categories[childPosition]
            val categoryName = view.findViewById<TextView>(R.id.cat_name)
            val countView = view.findViewById<TextView>(R.id.count)
            categoryName.text = category.name
            // A size of 12 shows "12", while a size of 0 or less leaves the count empty.
            countView.text =
                category.size.takeIf { it > 0 }?.toString().orEmpty()

            return view
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
        override fun getGroupCount(): Int = items.size
        override fun getChildrenCount(groupPosition: Int): Int = categories.size
    }

    /**
     * Starts a category load and shows the no-internet dialog only if the load fails while the
     * activity is not finishing. The dialog cannot be cancelled. OK calls this method again, which
     * retries the load and shows the dialog again on another failure, and Exit finishes the
     * activity.
     */
    private fun showStartupDialog() {
        val builder = AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(getString(R.string.no_internet))
            .setMessage(getString(R.string.check_network_connection))
            .setPositiveButton(getString(android.R.string.ok)) { _, _ -> showStartupDialog() }
            .setNegativeButton(getString(R.string.action_exit)) { _, _ -> finish() }

        lifecycleScope.launch {
            val success = categoryViewModel.loadCategories()
            if (!success && !isFinishing) {
                builder.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the video directory item is handled here, and it opens the settings destination; every
     * other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_video_dir -> {
                val navHostFragment =
                    supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                navHostFragment.navController.navigate(R.id.settingsFragment)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The result comes back to onActivityResult under request code 422.
     */
    private fun pickVideo() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/*"
        startActivityForResult(Intent.createChooser(intent, "Select Video"), 422)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        logInBtn = findViewById(R.id.log_in_btn)
        logOutBtn = findViewById(R.id.log_out_btn)

        mDrawerLayout = findViewById(R.id.drawer_layout)
        expandableListView = findViewById(R.id.left_drawer)

        loadingScreen = findViewById(R.id.loading_screen)
        // The loading screen is later hidden by the ad manager callbacks or by the consent
        // callback when ads may not be requested.
        loadingScreen.visibility = if (sLoadingDone.get()) View.VISIBLE else View.GONE

        googleMobileAdsConsentManager =
            GoogleMobileAdsConsentManager.getInstance(applicationContext)
        // Consent may be gathered after onCreate returns. Without permission to request ads, no ad
        // manager callback will hide the loading screen, so it is hidden here.
        googleMobileAdsConsentManager.gatherConsent(this) { consentError ->
            if (consentError != null) {
                Log.w(
                    TAG, String.format(
                        "%s: %s",
                        consentError.errorCode,
                        consentError.message
                    )
                )
            }
            if (googleMobileAdsConsentManager.canRequestAds()) {
                initializeMobileAds()
            } else {
                loadingScreen.visibility = View.GONE
            }
        }

        // If ads can already be requested, initialization starts at once; the adsInitialized guard
        // then turns the consent callback's own call into a no-op.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAds()
        }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        setupNavigationDrawer(navController)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The startup load runs when the view model holds no categories or when sLoadingDone is
        // set.
        if (categoryViewModel.getCategoriesLive().value.isNullOrEmpty() || sLoadingDone.get())
            showStartupDialog()

        FirebaseMessaging.getInstance().subscribeToTopic("anime")

        // Every new category list from the view model refills the drawer.
        categoryViewModel.getCategoriesLive().observe(this) { categories ->
            setDrawerItems(categories)
        }

        // This also assigns mGoogleSignInClient, which the login and logout listeners read; those
        // listeners can only fire after onCreate returns.
        startSilentSignIn()

        val appBarConfiguration =
            AppBarConfiguration.Builder(
                navController.graph
            )
                .setOpenableLayout(mDrawerLayout)
                .setFallbackOnNavigateUpListener {
                    // Returning false reports that up-navigation at the top of the graph was not
                    // handled.
                    false
                }
                .build()

        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)

        toolbar.setNavigationOnClickListener {
            val currentDestination = navController.currentDestination
            // From galleryFragment the navigation button targets homeFragment directly. Other
            // destinations fall back to super.onSupportNavigateUp() when NavigationUI.navigateUp
            // returns false.
            if (currentDestination != null && currentDestination.id == R.id.galleryFragment) {
                navController.popBackStack(
                    R.id.homeFragment,
                    false
                )
            } else if (!NavigationUI.navigateUp(navController, appBarConfiguration)) super.onSupportNavigateUp()
        }

        // Keeps the toolbar and the drawer selection in step with the destination. Settings and
        // home uncheck the selected category, gallery checks it, and full-screen destinations hide
        // the toolbar. Destinations not listed leave the toolbar as it was. Each check or uncheck
        // through setDrawerItemChecked also closes the drawer.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.settingsFragment -> {
                    val category = categoryViewModel.getSelectedCategory()
                    category?.let { setDrawerItemChecked(it.position, false) }
                    toolbar.visibility = View.VISIBLE
                    setToolbarTitle(getString(R.string.action_settings))
                }

                R.id.galleryFragment -> {
                    categoryViewModel.getSelectedCategory()?.let {
                        setDrawerItemChecked(it.position)
                        // Locale.ROOT keeps uppercasing independent of the device language, which
                        // matters for letters such as the Turkish dotted i.
                        setToolbarTitle(it.name.uppercase(Locale.ROOT))
                    }
                    toolbar.visibility = View.VISIBLE
                }

                R.id.homeFragment -> {
                    categoryViewModel.getSelectedCategory()?.let {
                        setDrawerItemChecked(it.position, false)
                    }
                    toolbar.visibility = View.VISIBLE
                    setToolbarTitle(getString(R.string.explore))
                }

                R.id.imageViewFragment,
                R.id.displayVideoFragment,
                R.id.slideshowFragment,
                R.id.cropActivity -> {
                    toolbar.visibility = View.GONE
                }
            }
        }

        val accountLive = userViewModel.accountLive
        // A null account shows only the login button; any other value shows only the logout
        // button.
        accountLive.observe(this) { account: GoogleSignInAccount? ->
            if (account == null) {
                logInBtn.visibility = View.VISIBLE
                logOutBtn.visibility = View.GONE
            } else {
                logInBtn.visibility = View.GONE
                logOutBtn.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        sLoadingDone.set(true)
        super.onDestroy()
    }

    /**
     * Builds the client with default sign-in options and tries to restore an earlier sign-in
     * without any UI. Success goes through handleSignInAccount, and failure clears the account.
     */
    private fun startSilentSignIn() {
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions)
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                handleSignInAccount(task)
            } else {
                userViewModel.account = null
            }
        }
    }

    /**
     * getResult rethrows a failed task's ApiException, which is caught below. It is shared by
     * silent sign-in and the interactive result with code 355.
     */
    private fun handleSignInAccount(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account =
                completedTask.getResult(ApiException::class.java)
            userViewModel.account = account
        } catch (e: ApiException) {
            // Sign-in failed; the current account is left unchanged
        }
    }

    /**
     * Returns true only when read permission is already granted. Otherwise it requests read and
     * write permission, first showing an explanation dialog when the system asks for one, and
     * returns false. The answer arrives in onRequestPermissionsResult under code 513.
     */
    private fun checkStoragePermission(): Boolean {
        val context = applicationContext
        return if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setCancelable(true)
                alertBuilder.setTitle(context.getString(R.string.permission_necessary))
                alertBuilder.setIcon(R.drawable.ic_warning_white_24dp)
                alertBuilder.setMessage(context.getString(R.string.storage_permission_needed))
                alertBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), 513
                    )
                }
                alertBuilder.create().show()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 513
                )
            }
            false
        } else true
    }

    /**
     * The request codes match their senders: 422 from pickVideo, 582 from applyLiveWallpaper and
     * 355 from startGoogleSignIn.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            422 -> {
                if (data != null) {
                    selectedVideoUri = data.data
                    // Thanks to short-circuiting, permission is checked, and maybe requested, only
                    // when a URI was actually picked.
                    if (selectedVideoUri != null && checkStoragePermission()) {
                        applyLiveWallpaper(selectedVideoUri)
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }

            // Only an OK result from the live wallpaper screen replaces the current file; any
            // other result leaves it unchanged.
            582 -> if (resultCode == RESULT_OK) try {
                val tempFile = FavoritesStore.getCurrentTempLiveWallFile(applicationContext)
                val targetFile = FavoritesStore.getCurrentLiveWallFile(
                    applicationContext, false
                )
                // The picked video goes to a temp file first. It is copied over the current live
                // wallpaper file only after the wallpaper was set there, with overwrite enabled.
                tempFile.copyTo(targetFile, true)
                Toast.makeText(
                    applicationContext,
                    getString(R.string.setting_live_wall_ok),
                    Toast.LENGTH_SHORT
                ).show()
                // The interstitial is shown only after the wallpaper was set successfully.
                showInterstitialAd()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(applicationContext, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show()
            }

            355 -> {
                val task =
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInAccount(task)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Copies the picked video into the temp live wallpaper file and resets the stored GIF_SPEED
     * preference to 1.0. It then opens the system screen for choosing a live wallpaper, preset to
     * GIFWallpaperService, under code 582. Nothing runs when the URI is null.
     */
    private fun applyLiveWallpaper(videoUri: Uri?) {
        if (videoUri == null) return
        val context = applicationContext
        val targetFile = FavoritesStore.getCurrentTempLiveWallFile(context)
        try {
            FavoritesStore.copyToFile(context, videoUri, targetFile)
        } catch (e: IOException) {
            // A failed copy is shown, and the wallpaper screen does not open.
            e.printStackTrace()
            Toast.makeText(context, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show()
            return
        }
        context.getSharedPreferences(
            "ANIME_WALLPAPERS_PREFS",
            Context.MODE_PRIVATE
        ).edit { putFloat("GIF_SPEED", 1.0f) }
        // These strings are the values of WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER and
        // EXTRA_LIVE_WALLPAPER_COMPONENT.
        val intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
        intent.putExtra(
            "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
            ComponentName(context, GIFWallpaperService::class.java)
        )
        startActivityForResult(intent, 582)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Only the first result is checked, which is the read permission; grant results of
        // [GRANTED, DENIED] still apply the wallpaper.
        if (requestCode == 513) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                applyLiveWallpaper(selectedVideoUri)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The interactive sign-in result comes back under code 355.
     */
    private fun startGoogleSignIn() {
        val intent = mGoogleSignInClient.signInIntent
        startActivityForResult(intent, 355)
    }

    /**
     * Does nothing while an ad is held. After a failed load, it tries again after 3000 ms on the
     * main looper with the attempt count raised by one. Attempts 0, 1 and 2 each schedule a retry
     * and attempt 3 does not, so at most four requests are made in a row.
     */
    private fun loadRewardedAd(attempt: Int = 0) {
        if (rewardedAd != null) return
        val adLoadCallback =
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(loadedAd: RewardedAd) {
                    rewardedAd = loadedAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                    if (attempt < 3) {
                        Handler(Looper.getMainLooper())
                            .postDelayed({ loadRewardedAd(attempt + 1) }, 3000)
                    }
                }
            }
        RewardedAd.load(
            this,
            getString(R.string.reward_ups_ad_id),
            buildAdRequest(),
            adLoadCallback
        )
    }

    /**
     * With no interstitial loaded, this only starts a load, and nothing is shown now. After a
     * shown ad is dismissed or fails to show, the field is cleared and a new ad is loaded.
     */
    fun showInterstitialAd() {
        interstitialAd?.let { ad ->
            ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    loadInterstitialAd()
                }

                override fun onAdShowedFullScreenContent() {
                }
            })
            // The show waits until the activity is resumed and reads the field again, in case the
            // ad was cleared while it waited.
            lifecycleScope.launchWhenResumed {
                interstitialAd?.show(this@MainActivity)
            }
        } ?: loadInterstitialAd()
    }

    /**
     * Uses the same rule as loadRewardedAd: it returns while an ad is held and makes at most four
     * requests, 3000 ms apart, after failures.
     */
    private fun loadInterstitialAd(attempt: Int = 0) {
        if (interstitialAd != null) return
        val request = buildAdRequest()
        InterstitialAd.load(
            this,
            getString(R.string.interstitial_ad_id),
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    if (attempt < 3) {
                        Handler(Looper.getMainLooper())
                            .postDelayed(
                                { loadInterstitialAd(attempt + 1) },
                                3000
                            )
                    }
                }
            })
    }

    /**
     * Every ad load in this class uses a plain request with no extras.
     */
    private fun buildAdRequest() =
        AdRequest.Builder()
            .build()
}
