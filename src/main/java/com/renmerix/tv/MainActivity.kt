package com.renmerix.tv

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmerix.tv.adapter.CategoryAdapter
import com.renmerix.tv.adapter.ChannelAdapter
import com.renmerix.tv.model.Channel
import com.renmerix.tv.model.EpgProgramme
import com.renmerix.tv.utils.DeviceManager
import com.renmerix.tv.utils.DpadFocusManager
import com.renmerix.tv.utils.EpgManager
import com.renmerix.tv.utils.PlayerManager
import com.renmerix.tv.utils.PlaylistManager
import com.renmerix.tv.utils.ServerConfig
import com.renmerix.tv.utils.SessionManager
import com.renmerix.tv.utils.UIManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.OkHttpClient

/**
 * Holds all screen state in fields. The channel and category lists are changed in place, because
 * the adapters are built over these same list objects and are then told to refresh through
 * updateList, updateSelection or updatePlayingUrl.
 */
class MainActivity : AppCompatActivity() {

    /**
     * onCreate creates these, except playerManager, uiManager and focusManager, which
     * setupManagers builds once the views are bound.
     */
    private lateinit var deviceManager: DeviceManager
    private lateinit var sessionManager: SessionManager
    private lateinit var playlistManager: PlaylistManager
    private lateinit var epgManager: EpgManager
    private lateinit var client: OkHttpClient
    private lateinit var playerManager: PlayerManager
    private lateinit var uiManager: UIManager
    private lateinit var focusManager: DpadFocusManager

    /**
     * initViews binds these view references. They are lateinit, so reading any of them before
     * setContentView and initViews throws.
     */
    private lateinit var uiOverlay: View
    private lateinit var masterMenu: View
    private lateinit var searchOverlay: View
    private lateinit var settingsOverlay: View
    private lateinit var loginLayout: View
    private lateinit var loadingBar: ProgressBar
    private lateinit var playerLoading: ProgressBar
    private lateinit var categoryList: RecyclerView
    private lateinit var channelList: RecyclerView
    private lateinit var searchResultList: RecyclerView
    private lateinit var searchBox: EditText
    private lateinit var volumeBar: ProgressBar
    private lateinit var brightnessBar: ProgressBar
    private lateinit var epgContainer: View
    
    private lateinit var loginHeader: View
    private lateinit var methodSelectionContainer: View
    private lateinit var xtreamFormContainer: View
    private lateinit var pinFormContainer: View
    private lateinit var userInput: EditText
    private lateinit var passInput: EditText
    private lateinit var pinInput: EditText
    private lateinit var userErrorText: TextView
    private lateinit var passErrorText: TextView
    private lateinit var pinErrorText: TextView
    private lateinit var loginBtn: Button
    private lateinit var pinLoginBtn: Button
    private lateinit var btnShowHidePass: ImageButton
    /**
     * Tracks whether the password field shows plain text. logout resets it to false, along with
     * the input type and the eye icon.
     */
    private var isPasswordVisible = false

    /**
     * Every channel from the last successful login. Search, every category filter and the zapping
     * fallback read from this list.
     */
    private val allChannels = mutableListOf<Channel>()
    /**
     * The shown category's channels, which channelAdapter displays. zapChannel steps through this
     * list whenever it is not empty.
     */
    private val filteredChannels = mutableListOf<Channel>()
    /**
     * Backing list of searchAdapter, refilled by performSearch.
     */
    private val searchResults = mutableListOf<Channel>()
    /**
     * Category names in display order. After a login the list always starts with "Favorite" and
     * "All", followed by the server's groups.
     */
    private val categories = mutableListOf<String>()
    /**
     * Ids of favorite channels, loaded from and saved to the RENMERIX_FAV preferences under the
     * key fav_ids.
     */
    private val favoriteIds = mutableSetOf<String>()
    
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var searchAdapter: ChannelAdapter
    private lateinit var categoryAdapter: CategoryAdapter

    /**
     * Name of the shown category. filterChannels compares it with the entries of categories and
     * with the special names "Favorite" and "All".
     */
    private var selectedCategory = "All"
    private var playingChannel: Channel? = null
    /**
     * Group of the playing channel. It is passed to the category adapter for highlighting, and
     * showUI uses it to reopen the overlay on that group.
     */
    private var playingChannelGroup: String? = null
    private lateinit var audioManager: AudioManager
    private lateinit var gestureDetector: GestureDetector

    /**
     * Counts back presses made while nothing is open. resetBackPress sets it back to zero two
     * seconds after the latest counted press.
     */
    private var backPressCount = 0
    private val backPressHandler = Handler(Looper.getMainLooper())
    private val resetBackPress = Runnable { backPressCount = 0 }

    // Account validity: checked against the API every 3 minutes
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Runs one account check and then reposts itself three minutes later, so the loop continues
     * until a removeCallbacks call stops it.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            sendHeartbeat()
            heartbeatHandler.postDelayed(this, 180000) // 3 minutes
        }
    }

    /**
     * Keeps the screen on during playback and ties the hardware volume to the music stream. The
     * order matters: managers that need the HTTP client come first, views are bound before the
     * managers that take them, adapters exist before the menus and search are wired, and
     * checkSession comes last because an automatic login ends in handlePlaylistSuccess, which uses
     * the adapters and views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The playlist and EPG managers share one OkHttpClient.
        client = OkHttpClient.Builder().build()
        deviceManager = DeviceManager(this)
        sessionManager = SessionManager(this)
        playlistManager = PlaylistManager(client, deviceManager)
        epgManager = EpgManager(this, client, deviceManager)

        // Favorites load before the layout because this step only reads preferences;
        // filterChannels needs them once the Favorite category is opened.
        loadFavorites()
        setContentView(R.layout.activity_main)
        goFullScreen()

        initViews()
        setupManagers()
        setupRecyclerViews()
        setupMasterMenu()
        setupSettingsNavigation()
        setupSearch()
        checkSession()
    }

    /**
     * With a stored session, shows the login layout in its loading state (header and method
     * buttons hidden, progress bar visible) and signs in again silently with isAuto set to true.
     * An unknown login method, or no session at all, leads to the method selection screen.
     */
    private fun checkSession() {
        if (sessionManager.hasSession()) {
            loginLayout.visibility = View.VISIBLE
            loginHeader.visibility = View.GONE
            methodSelectionContainer.visibility = View.GONE
            loadingBar.visibility = View.VISIBLE
            when (sessionManager.getLoginMethod()) {
                // The !! calls assume that a stored XTREAM session holds a username and password,
                // and that a PIN session holds a PIN.
                SessionManager.LoginMethod.XTREAM -> performXtreamLogin(sessionManager.getUsername()!!, sessionManager.getPassword()!!, true)
                SessionManager.LoginMethod.PIN -> performPinLogin(sessionManager.getPin()!!, true)
                else -> showLoginMethodSelection()
            }
        } else {
            showLoginMethodSelection()
        }
    }

    /**
     * Resets the login layout to the method choice: both forms and the progress bar are hidden,
     * the subtitle is reset, and focus goes to the Xtream button so the remote has a starting
     * point.
     */
    private fun showLoginMethodSelection() {
        loginLayout.visibility = View.VISIBLE
        loginHeader.visibility = View.VISIBLE
        methodSelectionContainer.visibility = View.VISIBLE
        xtreamFormContainer.visibility = View.GONE
        pinFormContainer.visibility = View.GONE
        loadingBar.visibility = View.GONE
        findViewById<TextView>(R.id.loginSubtitle).text = getString(R.string.choose_signin_method)
        findViewById<View>(R.id.btnXtreamLogin).requestFocus()
    }

    private fun setupManagers() {
        playerManager = PlayerManager(this, playerLoading)
        playerManager.attachViews(findViewById(R.id.videoView), findViewById(R.id.ijkVideoView))
        uiManager = UIManager(uiOverlay, categoryList, channelList)
        setupGestures()

        uiOverlay.setOnClickListener { uiManager.hideUI() }
        // DpadFocusManager receives lambdas to hide and show the overlay, to step one category
        // forward or back, and to read the selected category's index, plus the search result list
        // and the search box.
        focusManager = DpadFocusManager(categoryList, channelList, uiOverlay,
            { uiManager.hideUI() }, { showUI() }, { moveCategory(1) }, { moveCategory(-1) },
            { categories.indexOf(selectedCategory) }, searchResultList, searchBox)
    }

    /**
     * Steps the selected category by direction, clamped to the ends of the list. Example with
     * categories [Favorite, All, News] and All selected: -1 gives index 0, Favorite; a further -1
     * clamps to 0, equals the current index and returns without work. If selectedCategory is not
     * in the list, indexOf gives -1, so +1 lands on index 0.
     */
    private fun moveCategory(direction: Int) {
        if (categories.isEmpty()) return
        val currentIndex = categories.indexOf(selectedCategory)
        val newIndex = (currentIndex + direction).coerceIn(0, categories.size - 1)
        if (newIndex == currentIndex) return
        selectedCategory = categories[newIndex]
        // force is true because selectedCategory already holds the new name, so without it the
        // same-category guard in filterChannels would skip the refilter.
        filterChannels(selectedCategory, true)
        categoryAdapter.updateSelection(selectedCategory, playingChannelGroup)
        categoryList.smoothScrollToPosition(newIndex)
    }

    /**
     * Stops the account check while the activity is not in the foreground; onResume restarts it.
     */
    override fun onPause() { 
        super.onPause()
        heartbeatHandler.removeCallbacks(heartbeat)
        playerManager.pausePlayer() 
    }

    /**
     * Reapplies immersive mode, since the system bars may have returned while the activity was
     * away, and rebuilds the gesture detector. With a session, the heartbeat runs at once instead
     * of after three minutes, and removeCallbacks first keeps only one loop queued.
     */
    override fun onResume() {
        super.onResume()
        goFullScreen()
        playerManager.resumePlayer()
        setupGestures()
        if (sessionManager.hasSession()) {
            heartbeatHandler.removeCallbacks(heartbeat)
            heartbeatHandler.post(heartbeat) // Immediate reliability check
        }
    }

    /**
     * Clears every pending message on both handlers before releasing the managers, so no heartbeat
     * or back-press reset runs after the activity is gone.
     */
    override fun onDestroy() {
        heartbeatHandler.removeCallbacksAndMessages(null)
        playlistManager.cancelAllRequests()
        epgManager.cancelAllRequests()
        backPressHandler.removeCallbacksAndMessages(null)
        uiManager.release()
        playerManager.release()
        super.onDestroy()
    }

    /**
     * Skips the check while no session exists or while the login screen is up, which includes an
     * automatic login still in progress after onResume. The loop keeps running either way, because
     * heartbeat reposts itself regardless.
     */
    private fun sendHeartbeat() {
        if (!sessionManager.hasSession() || loginLayout.visibility == View.VISIBLE) return
        
        // Reliability check for account validity
        val user = sessionManager.getUsername()
        val pass = sessionManager.getPassword()
        // Sends the username, password and PIN together; for a session of one method, the other
        // values are whatever SessionManager returns for them.
        playlistManager.heartbeat(ServerConfig.DEFAULT_SERVER_URL, user, pass, sessionManager.getPin()) { success, message ->
            if (!success && message != null) {
                // Only a permanent authentication failure ends the session. Success, or any other
                // error, leaves playback alone, and the next check runs three minutes later.
                if (playlistManager.isPermanentAuthenticationFailure(message)) {
                    if (!isFinishing && !isDestroyed) {
                        // Stops playback, wipes the stored session, halts the loop and returns to
                        // the method screen, showing the server message as a toast.
                        runOnUiThread {
                            playerManager.stop()
                            sessionManager.clear()
                            heartbeatHandler.removeCallbacks(heartbeat)
                            setLoginFormEnabled(true)
                            showLoginMethodSelection()
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars. The layout flags let content
     * draw behind the bars, so the layout stays put when they briefly reappear.
     */
    private fun goFullScreen() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Binds the views and wires the login screen. The two method buttons open their forms, the
     * submit buttons validate input, text watchers clear or show errors while typing, and the
     * show/hide button switches the password field's input type.
     */
    private fun initViews() {
        uiOverlay = findViewById(R.id.uiOverlay)
        masterMenu = findViewById(R.id.masterMenu)
        searchOverlay = findViewById(R.id.searchOverlay)
        settingsOverlay = findViewById(R.id.settingsOverlay)
        loginLayout = findViewById(R.id.loginLayout)
        loadingBar = findViewById(R.id.loadingBar)
        playerLoading = findViewById(R.id.playerLoading)
        categoryList = findViewById(R.id.categoryList)
        channelList = findViewById(R.id.channelList)
        searchResultList = findViewById(R.id.searchResultList)
        searchBox = findViewById(R.id.searchBox)
        volumeBar = findViewById(R.id.volumeBar)
        brightnessBar = findViewById(R.id.brightnessBar)
        epgContainer = findViewById(R.id.epgContainer)

        loginHeader = findViewById(R.id.loginHeader)
        methodSelectionContainer = findViewById(R.id.methodSelectionContainer)
        xtreamFormContainer = findViewById(R.id.xtreamFormContainer)
        pinFormContainer = findViewById(R.id.pinFormContainer)
        userInput = findViewById(R.id.userInput)
        passInput = findViewById(R.id.passInput)
        pinInput = findViewById(R.id.pinInput)
        userErrorText = findViewById(R.id.userErrorText)
        passErrorText = findViewById(R.id.passErrorText)
        pinErrorText = findViewById(R.id.pinErrorText)
        loginBtn = findViewById(R.id.loginBtn)
        pinLoginBtn = findViewById(R.id.pinLoginBtn)
        btnShowHidePass = findViewById(R.id.btnShowHidePass)

        findViewById<View>(R.id.btnXtreamLogin).setOnClickListener {
            loginHeader.visibility = View.GONE
            methodSelectionContainer.visibility = View.GONE
            xtreamFormContainer.visibility = View.VISIBLE
            findViewById<TextView>(R.id.loginSubtitle).text = getString(R.string.xtream_login_title)
            userInput.requestFocus()
        }

        findViewById<View>(R.id.btnPinLogin).setOnClickListener {
            loginHeader.visibility = View.GONE
            methodSelectionContainer.visibility = View.GONE
            pinFormContainer.visibility = View.VISIBLE
            findViewById<TextView>(R.id.loginSubtitle).text = getString(R.string.signin_with_pin)
            pinInput.requestFocus()
        }

        // Checks both fields so both errors can show at once, and moves focus to the first empty
        // one. Example: an empty username and an empty password show two errors with focus on the
        // username; an empty password alone focuses the password field.
        loginBtn.setOnClickListener {
            val u = userInput.text.toString().trim()
            val p = passInput.text.toString().trim()
            var hasError = false
            if (u.isEmpty()) { 
                userErrorText.text = getString(R.string.error_empty_username)
                userErrorText.visibility = View.VISIBLE
                hasError = true
                userInput.requestFocus() 
            }
            if (p.isEmpty()) { 
                passErrorText.text = getString(R.string.error_empty_password)
                passErrorText.visibility = View.VISIBLE
                if (!hasError) passInput.requestFocus() 
                hasError = true
            }
            if (!hasError) performXtreamLogin(u, p)
        }

        // Submits only a PIN of exactly ten digits 0 to 9 after trimming; otherwise nothing
        // happens, matching the enabled state the watcher sets on the button.
        pinLoginBtn.setOnClickListener {
            val pin = pinInput.text.toString().trim()
            if (pin.length == 10 && pin.matches(Regex("^[0-9]{10}$"))) {
                performPinLogin(pin)
            }
        }

        userInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                userErrorText.visibility = View.GONE
            }
        })

        passInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                passErrorText.visibility = View.GONE
            }
        })

        // The PIN button starts disabled and half transparent until the watcher sees a valid PIN.
        pinLoginBtn.isEnabled = false
        pinLoginBtn.alpha = 0.5f

        pinInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The error line shows for 1 to 9 characters and is hidden for an empty field or
                // for 10 or more. INVISIBLE keeps the line's space, so the layout does not jump.
                // Example: "12345" shows the error with the button disabled; "0123456789" hides
                // the error and enables the button.
                val input = s?.toString()?.trim() ?: ""
                val isValid = input.length == 10 && input.matches(Regex("^[0-9]{10}$"))
                pinLoginBtn.isEnabled = isValid
                pinLoginBtn.alpha = if (isValid) 1.0f else 0.5f
                pinErrorText.visibility = View.INVISIBLE
                if (input.length in 1..9) {
                    pinErrorText.visibility = View.VISIBLE
                }
            }
        })

        // The keyboard's Done key submits only when the button is enabled; otherwise returning
        // false leaves the action unhandled.
        pinInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && pinLoginBtn.isEnabled) {
                pinLoginBtn.performClick()
                true
            } else false
        }

        // Switching between the visible and hidden password variations also flips the eye icon and
        // its content description, which accessibility services read.
        btnShowHidePass.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                passInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnShowHidePass.setImageResource(R.drawable.ic_eye_off)
                btnShowHidePass.contentDescription = getString(R.string.desc_hide_password)
            } else {
                passInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnShowHidePass.setImageResource(R.drawable.ic_eye)
                btnShowHidePass.contentDescription = getString(R.string.desc_show_password)
            }
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            passInput.setSelection(passInput.text.length)
        }

        findViewById<View>(R.id.btnBackFromXtream).setOnClickListener { showLoginMethodSelection() }
        findViewById<View>(R.id.btnBackFromPin).setOnClickListener { showLoginMethodSelection() }

        val mainRoot = findViewById<View>(R.id.mainRoot)
        // Tapping the root toggles the overlay. Making the root unfocusable keeps D-pad focus on
        // real controls, and dispatchKeyEvent still recovers if focus does land on the root.
        mainRoot.setOnClickListener { uiManager.toggleUI { showUI() } }
        mainRoot.isFocusable = false
        mainRoot.isFocusableInTouchMode = false
    }

    /**
     * Disables every login control while a request runs and restores them afterwards; the button
     * labels switch to the signing-in text and the progress bar follows. On re-enabling, the PIN
     * button comes back only if the field holds exactly ten digits.
     */
    private fun setLoginFormEnabled(enabled: Boolean) {
        userInput.isEnabled = enabled
        passInput.isEnabled = enabled
        btnShowHidePass.isEnabled = enabled
        loginBtn.isEnabled = enabled
        loginBtn.text = getString(if (enabled) R.string.action_signin else R.string.action_signing_in)

        pinInput.isEnabled = enabled
        val isPinValid = pinInput.text.toString().matches(Regex("^[0-9]{10}$"))
        pinLoginBtn.isEnabled = enabled && isPinValid
        pinLoginBtn.alpha = if (pinLoginBtn.isEnabled) 1.0f else 0.5f
        pinLoginBtn.text = getString(if (enabled) R.string.action_continue else R.string.action_signing_in)

        findViewById<View>(R.id.btnBackFromXtream).isEnabled = enabled
        findViewById<View>(R.id.btnBackFromPin).isEnabled = enabled

        loadingBar.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    /**
     * isAuto marks a silent re-login started by checkSession; it changes only how errors are
     * reported.
     */
    private fun performXtreamLogin(user: String, pass: String, isAuto: Boolean = false) {
        // Calls cancelAllRequests first so that only this login's request is meant to be
        // outstanding, then locks the form and hides the keyboard before fetching from the fixed
        // default server.
        playlistManager.cancelAllRequests()
        setLoginFormEnabled(false)
        hideKeyboard()
        playlistManager.fetchXtreamData(ServerConfig.DEFAULT_SERVER_URL, user, pass, object : PlaylistManager.PlaylistCallback {
            override fun onSuccess(channels: List<Channel>, cats: List<String>, epgUrl: String?) {
                // Results that arrive while the activity is finishing or destroyed are dropped.
                if (isFinishing || isDestroyed) return
                // The session is written only after the server has returned channels, so rejected
                // credentials are not stored by this path.
                sessionManager.saveXtreamSession(ServerConfig.DEFAULT_SERVER_URL, user, pass)
                handlePlaylistSuccess(channels, cats, epgUrl)
            }
            override fun onError(message: String) {
                if (isFinishing || isDestroyed) return
                // runOnUiThread keeps the view changes on the main thread, whatever thread
                // delivers the callback.
                runOnUiThread {
                    setLoginFormEnabled(true)
                    // Manual attempts get a plain toast. Automatic ones go to
                    // handleAutomaticLoginFailure, which decides between clearing the session and
                    // offering a retry.
                    if (isAuto) {
                        handleAutomaticLoginFailure(message)
                    } else {
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Follows the same flow as performXtreamLogin, but signs in with the PIN alone and saves a PIN
     * session on success.
     */
    private fun performPinLogin(pin: String, isAuto: Boolean = false) {
        playlistManager.cancelAllRequests()
        setLoginFormEnabled(false)
        hideKeyboard()
        playlistManager.loginWithPin(pin, object : PlaylistManager.PlaylistCallback {
            override fun onSuccess(channels: List<Channel>, cats: List<String>, epgUrl: String?) {
                if (isFinishing || isDestroyed) return
                sessionManager.savePinSession(pin)
                handlePlaylistSuccess(channels, cats, epgUrl)
            }
            override fun onError(message: String) {
                if (isFinishing || isDestroyed) return
                runOnUiThread {
                    setLoginFormEnabled(true)
                    if (isAuto) {
                        handleAutomaticLoginFailure(message)
                    } else {
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Runs on the main thread because it rebuilds adapter data and views. A positive expiry from
     * the last fetch is stored; zero or less keeps whatever SessionManager already held. The
     * heartbeat is rescheduled three minutes out, since this login has just confirmed the account.
     */
    private fun handlePlaylistSuccess(channels: List<Channel>, cats: List<String>, epgUrl: String?) {
        runOnUiThread {
            if (playlistManager.lastAccountExpiryEpochSeconds > 0) {
                sessionManager.setAccountExpiryEpochSeconds(playlistManager.lastAccountExpiryEpochSeconds)
            }
            updateAccountValidity()
            heartbeatHandler.removeCallbacks(heartbeat)
            heartbeatHandler.postDelayed(heartbeat, 180000) // 3 minutes
            
            allChannels.clear()
            allChannels.addAll(channels)
            categories.clear()
            // Favorite and All always come first, so moveCategory reaches them by stepping left
            // from the server groups, and filterChannels matches them by name.
            categories.add("Favorite")
            categories.add("All")
            categories.addAll(cats)
            // filteredChannels is not refilled here; it keeps its old contents until
            // filterChannels runs, for example from showUI, and until then zapChannel falls back
            // to allChannels if it is empty.
            categoryAdapter.updateList(categories, selectedCategory, playingChannelGroup)
            loginLayout.visibility = View.GONE
            loadingBar.visibility = View.GONE
            // Resumes the channel played last, matched by URL, or else the first channel; an empty
            // list plays nothing. Passing true as dismiss keeps the overlay hidden.
            val lastUrl = sessionManager.getLastChannelUrl()
            val lastChan = allChannels.find { it.url == lastUrl }
            if (lastChan != null) playChannel(lastChan, true)
            else if (allChannels.isNotEmpty()) playChannel(allChannels[0], true)
            // Fetches the XMLTV guide only when the server supplied a URL. The callback does
            // nothing, so the shown EPG is not redrawn when the fetch completes.
            if (epgUrl != null) epgManager.fetchXmltv(epgUrl) { }
        }
    }

    /**
     * Hides the soft keyboard for the view that has focus; with no focused view, nothing is done.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = currentFocus
        if (focusedView != null) imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
    }

    /**
     * Gives the four menu entries a focus highlight for remote navigation; background resource 0
     * removes it when focus leaves.
     */
    private fun setupMasterMenu() {
        val items = listOf(R.id.btnAllLayout, R.id.btnSearchLayout, R.id.btnSettingsLayout, R.id.btnExitLayout)
        items.forEach { id ->
            val item = findViewById<View>(id)
            item.isFocusable = true
            item.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundResource(if (hasFocus) R.drawable.list_item_focused else 0)
            }
        }
        findViewById<View>(R.id.btnAllLayout).setOnClickListener { masterMenu.visibility = View.GONE }
        // Opening search clears the old query and results and passes the playing channel's URL to
        // the now empty list.
        findViewById<View>(R.id.btnSearchLayout).setOnClickListener {
            masterMenu.visibility = View.GONE
            searchOverlay.visibility = View.VISIBLE
            searchBox.requestFocus()
            searchBox.setText("")
            searchResults.clear()
            searchAdapter.updateList(emptyList(), playingChannel?.url)
        }
        findViewById<View>(R.id.btnSettingsLayout).setOnClickListener {
            masterMenu.visibility = View.GONE
            settingsOverlay.visibility = View.VISIBLE
            findViewById<View>(R.id.checkAutoStart).requestFocus()
        }
        // finishAffinity closes this activity together with those below it in the task.
        findViewById<View>(R.id.btnExitLayout).setOnClickListener { finishAffinity() }
    }

    private fun setupSearch() {
        // A search result plays without dismissing the channel overlay and then closes the search
        // panel; the third callback opens the favorite dialog, as in the channel list.
        searchAdapter = ChannelAdapter(searchResults, playingChannel?.url,
            { _ -> },
            { channel -> playChannel(channel, false); searchOverlay.visibility = View.GONE },
            { channel -> showFavoriteDialog(channel) })
        searchResultList.layoutManager = LinearLayoutManager(this)
        searchResultList.adapter = searchAdapter
        // The search runs only on the keyboard's search action, not on every keystroke.
        searchBox.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(searchBox.text.toString())
                hideKeyboard()
                true
            } else false
        }
    }

    /**
     * Matches a case-insensitive substring of channel names; an empty query gives no results.
     * Example: "bbc" matches "BBC One" and "Sky BBC".
     */
    private fun performSearch(query: String) {
        searchResults.clear()
        if (query.isNotEmpty()) {
            searchResults.addAll(allChannels.filter { it.name.contains(query, ignoreCase = true) })
        }
        searchAdapter.updateList(searchResults, playingChannel?.url)
    }

    /**
     * Wires the settings panel. The account validity line is filled now from the stored expiry,
     * and again after each login.
     */
    private fun setupSettingsNavigation() {
        val btnClose = findViewById<Button>(R.id.btnSettingsClose)
        val checkAutoStart = findViewById<CheckBox>(R.id.checkAutoStart)
        val btnRefresh = findViewById<TextView>(R.id.btnRefresh)
        val btnReset = findViewById<TextView>(R.id.btnReset)
        val spinnerAspect = findViewById<Spinner>(R.id.aspectSpinner)
        updateAccountValidity()
        checkAutoStart.isChecked = sessionManager.getAutoStart()
        checkAutoStart.setOnCheckedChangeListener { _, isChecked -> sessionManager.setAutoStart(isChecked) }
        // Closing settings returns to the master menu with focus on its Settings entry.
        btnClose.setOnClickListener { settingsOverlay.visibility = View.GONE; masterMenu.visibility = View.VISIBLE; findViewById<View>(R.id.btnSettingsLayout).requestFocus() }
        btnReset.setOnClickListener { logout() }
        // Refresh reruns checkSession, which signs in again from the stored session or shows the
        // method screen when none exists.
        btnRefresh.setOnClickListener { checkSession(); settingsOverlay.visibility = View.GONE }
        // The spinner position, 0 to 2 in this order, is passed straight to
        // playerManager.setResizeMode.
        val aspects = arrayOf("Auto (Fit)", "Stretch (Full)", "Zoom")
        spinnerAspect.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, aspects)
        spinnerAspect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { playerManager.setResizeMode(position) }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupRecyclerViews() {
        // The channel list's first callback only shows the overlay, the second plays without
        // dismissing it, and the third opens the favorite dialog.
        channelAdapter = ChannelAdapter(filteredChannels, playingChannel?.url,
            { _ -> uiManager.showUI { } },
            { channel -> playChannel(channel, false) },
            { channel -> showFavoriteDialog(channel) })
        channelList.layoutManager = LinearLayoutManager(this)
        channelList.adapter = channelAdapter
        // Categories scroll horizontally. The first category callback filters the channels for
        // that category; the second moves focus to channel 0.
        categoryAdapter = CategoryAdapter(categories, selectedCategory, playingChannelGroup,
            { category, _ -> filterChannels(category) }, { _ -> uiManager.focusChannel(0) })
        categoryList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        categoryList.adapter = categoryAdapter
    }

    /**
     * Rebuilds filteredChannels for a category, unless that category is already selected and force
     * is false. Favorite keeps channels whose id is in favoriteIds, All copies every channel, and
     * any other name matches the channel group ignoring case, so category "News" keeps a channel
     * with group "news". filteredChannels is replaced in place before the adapters are told.
     */
    private fun filterChannels(category: String, force: Boolean = false) {
        if (selectedCategory == category && !force) return
        selectedCategory = category
        val filtered = when {
            category == "Favorite" -> allChannels.filter { favoriteIds.contains(it.id) }
            category == "All" -> allChannels.toList()
            else -> allChannels.filter { it.group.equals(category, ignoreCase = true) }
        }
        filteredChannels.clear()
        filteredChannels.addAll(filtered)
        channelAdapter.updateList(filteredChannels, playingChannel?.url)
        categoryAdapter.updateSelection(selectedCategory, playingChannelGroup)
    }

    /**
     * Replaces favoriteIds with the saved set; a missing key gives an empty set.
     */
    private fun loadFavorites() {
        val prefs = getSharedPreferences("RENMERIX_FAV", MODE_PRIVATE)
        favoriteIds.clear()
        prefs.getStringSet("fav_ids", setOf())?.let { favoriteIds.addAll(it) }
    }

    /**
     * apply writes the preferences in the background; the in-memory favoriteIds stays the copy the
     * screen reads.
     */
    private fun saveFavorites() { getSharedPreferences("RENMERIX_FAV", MODE_PRIVATE).edit().putStringSet("fav_ids", favoriteIds).apply() }

    /**
     * The dialog toggles the channel's membership, and its message says which way, based on the
     * state read before the dialog opens.
     */
    private fun showFavoriteDialog(channel: Channel) {
        val isFav = favoriteIds.contains(channel.id)
        AlertDialog.Builder(this).setTitle("Favorite").setMessage("${channel.name}\n${if (isFav) "Delete from favorite?" else "Add to favorite?"}")
            .setPositiveButton("OK") { _, _ ->
                if (isFav) favoriteIds.remove(channel.id) else favoriteIds.add(channel.id)
                saveFavorites()
                // Only the Favorite view needs a refilter, since the other categories do not
                // depend on favoriteIds.
                if (selectedCategory == "Favorite") filterChannels("Favorite", true)
            }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Choosing the channel already playing while the overlay is open just closes the overlay.
     * Otherwise it records the channel and its URL for the next login, starts playback, refreshes
     * the playing mark in both channel adapters and the category highlight, and looks up the EPG.
     * With dismiss set to false the overlay stays as it is.
     */
    private fun playChannel(channel: Channel, dismiss: Boolean = true) {
        if (playingChannel?.id == channel.id && uiOverlay.visibility == View.VISIBLE) { uiManager.hideUI(); return }
        playingChannel = channel
        sessionManager.setLastChannelUrl(channel.url)
        playingChannelGroup = channel.group
        playerManager.play(channel)
        categoryAdapter.updateSelection(selectedCategory, playingChannelGroup)
        channelAdapter.updatePlayingUrl(channel.url)
        searchAdapter.updatePlayingUrl(channel.url)
        updateEpg(channel)
        if (dismiss) uiManager.hideUI()
    }

    /**
     * Hides the EPG box first, so a previous channel's programme does not linger. Guide data is
     * looked up by epgChannelId, falling back to tvgId. If nothing is found and the session is
     * Xtream, a short EPG is requested with the stream id, so "xtream:1234" becomes "1234".
     */
    private fun updateEpg(channel: Channel) {
        epgContainer.visibility = View.GONE
        val programs = epgManager.getProgramsForChannel(channel.epgChannelId ?: channel.tvgId)
        if (programs.isNotEmpty()) displayEpg(programs)
        else if (sessionManager.getLoginMethod() == SessionManager.LoginMethod.XTREAM) {
            // Shows the reply only if this channel is still playing, so a slow reply for an
            // earlier channel does not overwrite the current one.
            epgManager.fetchShortEpg(ServerConfig.DEFAULT_SERVER_URL, sessionManager.getUsername()!!, sessionManager.getPassword()!!, channel.id.removePrefix("xtream:")) { shortProgs ->
                runOnUiThread { if (shortProgs.isNotEmpty() && playingChannel?.id == channel.id) displayEpg(shortProgs) }
            }
        }
    }

    /**
     * Times are epoch milliseconds, compared with the current clock. The current programme
     * satisfies start <= now < stop; the next one is the earliest that starts at or after now.
     * Example at 10:30 with entries for 10:00-11:00 and 11:00-12:00: the first is current and the
     * second is next. With no current programme the box stays hidden, even if a next one exists.
     */
    private fun displayEpg(programs: List<EpgProgramme>) {
        val titleText = findViewById<TextView>(R.id.currentProgramTitle)
        val timeText = findViewById<TextView>(R.id.currentProgramTime)
        val nextText = findViewById<TextView>(R.id.nextProgramTitle)
        val now = System.currentTimeMillis()
        val current = programs.find { it.start <= now && it.stop > now }
        val next = programs.filter { it.start >= now }.minByOrNull { it.start }
        
        if (current != null) {
            epgContainer.visibility = View.VISIBLE
            titleText.text = current.title
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            timeText.text = getString(
                R.string.epg_time_range,
                sdf.format(Date(current.start)),
                sdf.format(Date(current.stop))
            )
            if (next != null) {
                nextText.visibility = View.VISIBLE
                nextText.text = getString(
                    R.string.epg_next,
                    next.title,
                    sdf.format(Date(next.start))
                )
            } else {
                nextText.visibility = View.GONE
            }
        }
    }

    /**
     * Cancels requests, clears the stored session and stops playback before resetting every
     * overlay and the login form, including password visibility, so the method screen appears with
     * empty fields.
     */
    private fun logout() {
        playlistManager.cancelAllRequests()
        sessionManager.clear()
        playerManager.stop()
        uiManager.hideUI()
        settingsOverlay.visibility = View.GONE
        masterMenu.visibility = View.GONE
        userInput.setText("")
        passInput.setText("")
        pinInput.setText("")
        clearLoginErrors()
        isPasswordVisible = false
        passInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        btnShowHidePass.setImageResource(R.drawable.ic_eye)
        btnShowHidePass.contentDescription = getString(R.string.desc_show_password)
        setLoginFormEnabled(true)
        showLoginMethodSelection()
    }

    /**
     * The PIN error uses INVISIBLE, like the PIN watcher, so its space stays reserved.
     */
    private fun clearLoginErrors() {
        userErrorText.visibility = View.GONE
        passErrorText.visibility = View.GONE
        pinErrorText.visibility = View.INVISIBLE
    }

    /**
     * After a failed silent login, a permanent authentication failure wipes the session and the
     * fields and returns to the method screen. Any other error keeps the session and opens the
     * matching form, prefilled from the session, with focus on the submit button so one press
     * retries; the server message is shown under a retry notice.
     */
    private fun handleAutomaticLoginFailure(message: String) {
        if (playlistManager.isPermanentAuthenticationFailure(message)) {
            sessionManager.clear()
            userInput.setText("")
            passInput.setText("")
            pinInput.setText("")
            clearLoginErrors()
            setLoginFormEnabled(true)
            showLoginMethodSelection()
            Toast.makeText(this, R.string.saved_session_invalid, Toast.LENGTH_LONG).show()
            return
        }

        clearLoginErrors()
        setLoginFormEnabled(true)
        loginLayout.visibility = View.VISIBLE
        loginHeader.visibility = View.GONE
        methodSelectionContainer.visibility = View.GONE
        when (sessionManager.getLoginMethod()) {
            SessionManager.LoginMethod.XTREAM -> {
                xtreamFormContainer.visibility = View.VISIBLE
                pinFormContainer.visibility = View.GONE
                userInput.setText(sessionManager.getUsername() ?: "")
                passInput.setText(sessionManager.getPassword() ?: "")
                loginBtn.requestFocus()
            }
            SessionManager.LoginMethod.PIN -> {
                xtreamFormContainer.visibility = View.GONE
                pinFormContainer.visibility = View.VISIBLE
                pinInput.setText(sessionManager.getPin() ?: "")
                pinLoginBtn.requestFocus()
            }
            else -> showLoginMethodSelection()
        }
        Toast.makeText(this, getString(R.string.saved_session_retry) + "\n" + message, Toast.LENGTH_LONG).show()
    }

    /**
     * The view lookup may return null, and then nothing is shown. The expiry is stored in seconds
     * and multiplied by 1000 for Date, so 90 becomes 90000 ms; zero or less shows the unknown
     * text.
     */
    private fun updateAccountValidity() {
        val accountValidityText = findViewById<TextView>(R.id.accountValidityText) ?: return
        val expiry = sessionManager.getAccountExpiryEpochSeconds()
        accountValidityText.text = if (expiry > 0L) {
            val formatted = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                .format(Date(expiry * 1000L))
            getString(R.string.account_valid_until, formatted)
        } else {
            getString(R.string.account_validity_unknown)
        }
    }

    /**
     * Runs on every onResume as well as at setup, and each run resets sensitivityAccumulator to
     * zero. A single tap closes whatever overlay is open, or else opens the channel overlay. A
     * drag on the left half of the screen sets the window brightness; a drag on the right half
     * steps the media volume.
     */
    private fun setupGestures() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val videoView = findViewById<View>(R.id.videoView)
        // A local variable captured by the listener, so a partial volume drag carries across
        // onScroll calls until a step fires.
        var sensitivityAccumulator = 0f
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (uiOverlay.visibility == View.VISIBLE || masterMenu.visibility == View.VISIBLE ||
                    searchOverlay.visibility == View.VISIBLE || settingsOverlay.visibility == View.VISIBLE) {
                    hideAllUI(); return true
                }
                showUI(); return true
            }
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (e1 == null) return false
                val screenHeight = resources.displayMetrics.heightPixels
                val screenWidth = resources.displayMetrics.widthPixels
                if (e1.x < screenWidth / 2) {
                    brightnessBar.visibility = View.VISIBLE; volumeBar.visibility = View.GONE
                    val windowParams = window.attributes
                    // A negative screenBrightness means no override is set, so the drag starts
                    // from 0.5. distanceY is positive when the finger moves up, which raises the
                    // value. Example on a screen 1080 px tall: 36 px up adds 36 / 1080 × 1.5 =
                    // 0.05, and the result stays within 0.01 to 1.0.
                    var current = if (windowParams.screenBrightness < 0) 0.5f else windowParams.screenBrightness
                    current = (current + (distanceY / screenHeight) * 1.5f).coerceIn(0.01f, 1.0f)
                    windowParams.screenBrightness = current
                    window.attributes = windowParams
                    brightnessBar.progress = (current * 100).toInt()
                    // Each scroll event posts its own hide 1.5 seconds later; none of the earlier
                    // posts is cancelled.
                    brightnessBar.postDelayed({ brightnessBar.visibility = View.GONE }, 1500)
                } else {
                    volumeBar.visibility = View.VISIBLE; brightnessBar.visibility = View.GONE
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    sensitivityAccumulator += distanceY
                    // The volume moves one step once the drag passes screenHeight / (2 × max)
                    // pixels, and then the accumulator resets. Example: a 1080 px screen with a
                    // maximum of 15 gives 36 px per step, so a full-height drag spans about 30
                    // steps.
                    if (Math.abs(sensitivityAccumulator) > (screenHeight / (max * 2f))) {
                        val delta = if (sensitivityAccumulator > 0) 1 else -1
                        val newV = (cur + delta).coerceIn(0, max)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newV, 0)
                        // Shows the volume as an integer percent of the maximum: 5 of 15 shows 33.
                        volumeBar.progress = (newV * 100 / max)
                        sensitivityAccumulator = 0f
                    }
                    volumeBar.postDelayed({ volumeBar.visibility = View.GONE }, 1500)
                }
                return true
            }
        })
        // Consumes every touch event on the video view and feeds it to the detector; calling
        // performClick on ACTION_UP keeps accessibility click handling working.
        videoView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) v.performClick()
            gestureDetector.onTouchEvent(event); true
        }
    }

    /**
     * Hides the channel overlay and the three panels in one call.
     */
    private fun hideAllUI() { uiManager.hideUI(); masterMenu.visibility = View.GONE; searchOverlay.visibility = View.GONE; settingsOverlay.visibility = View.GONE }

    /**
     * Opens the overlay on the playing channel's group, or on All when nothing plays, refiltered
     * with force so the list is current. Focus waits for channelList's next message so the rows
     * exist; it lands on the playing row, or on the selected category when that channel is not in
     * the list (index -1 clamps to 0).
     */
    internal fun showUI() {
        filterChannels(playingChannelGroup ?: "All", true)
        uiOverlay.visibility = View.VISIBLE
        channelList.post {
            val idx = filteredChannels.indexOfFirst { it.url == playingChannel?.url }
            if (idx != -1) focusManager.focusChannelItem(idx)
            else uiManager.focusCategory(categories.indexOf(selectedCategory).coerceAtLeast(0))
        }
    }

    /**
     * Runs before onKeyDown. On the login screen, a key press while focus is lost, on the root, or
     * (on the method screen) off both method buttons is consumed and moves focus to a sensible
     * control: Right picks the PIN button and other keys the Xtream button, while in a form focus
     * goes to the first input; Center or Enter also clicks that control. Outside the login screen,
     * menu and settings, DpadFocusManager may consume the key first.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Focus on the login screen is lost or sits outside the expected controls
        val isFocusedRoot = methodSelectionContainer.visibility == View.VISIBLE && 
            currentFocus?.id != R.id.btnXtreamLogin && currentFocus?.id != R.id.btnPinLogin
        
        val isFocusedXtream = xtreamFormContainer.visibility == View.VISIBLE && currentFocus?.id == R.id.mainRoot
        val isFocusedPin = pinFormContainer.visibility == View.VISIBLE && currentFocus?.id == R.id.mainRoot

        if (event.action == KeyEvent.ACTION_DOWN) {
            if (loginLayout.visibility == View.VISIBLE && (currentFocus == null || isFocusedRoot || isFocusedXtream || isFocusedPin)) {
                val target: View = when {
                    methodSelectionContainer.visibility == View.VISIBLE && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> findViewById<View>(R.id.btnPinLogin)
                    methodSelectionContainer.visibility == View.VISIBLE -> findViewById<View>(R.id.btnXtreamLogin)
                    xtreamFormContainer.visibility == View.VISIBLE -> userInput
                    else -> pinInput
                }
                target.requestFocus()
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) { target.performClick() }
                return true
            }
        }
        if (loginLayout.visibility != View.VISIBLE && masterMenu.visibility != View.VISIBLE && settingsOverlay.visibility != View.VISIBLE) {
            if (focusManager.handleKeyEvent(event.keyCode, event)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * When the window regains focus on the login screen with focus nowhere, on the root, or on a
     * ScrollView, focus returns to the first control of the visible section.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && loginLayout.visibility == View.VISIBLE) {
            if (currentFocus == null || currentFocus?.id == R.id.mainRoot || currentFocus is ScrollView) {
                if (methodSelectionContainer.visibility == View.VISIBLE) {
                    findViewById<View>(R.id.btnXtreamLogin).requestFocus()
                } else if (xtreamFormContainer.visibility == View.VISIBLE) {
                    userInput.requestFocus()
                } else if (pinFormContainer.visibility == View.VISIBLE) {
                    pinInput.requestFocus()
                }
            }
        }
    }

    /**
     * Volume and media keys are handled first, in every state, and are always consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event == null) return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); return true }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); return true }
            KeyEvent.KEYCODE_VOLUME_MUTE -> { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { playerManager.togglePlayPause(); return true }
            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> { playerManager.pause(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { playerManager.play(); return true }
        }
        // Back in a login form returns to the method screen; at the method screen it falls through
        // to the general back handling below.
        if (loginLayout.visibility == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK) {
            if (methodSelectionContainer.visibility != View.VISIBLE) { showLoginMethodSelection(); return true }
        }
        // With nothing open, Center or Enter opens the channel overlay.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && uiOverlay.visibility == View.GONE && masterMenu.visibility == View.GONE && searchOverlay.visibility == View.GONE && settingsOverlay.visibility == View.GONE) {
            showUI(); return true
        }
        // With nothing open and the user signed in, Up and Down zap through the channels. Left and
        // Right open the overlay, then 80 ms later step the category and focus its first channel,
        // after the focus step that showUI posts.
        if (uiOverlay.visibility == View.GONE && masterMenu.visibility == View.GONE && searchOverlay.visibility == View.GONE && settingsOverlay.visibility == View.GONE && loginLayout.visibility != View.VISIBLE) {
            // Channel up zaps to the previous channel and channel down to the next, the same as
            // DPAD up and down when no overlay is open.
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { zapChannel(-1); return true }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { zapChannel(1); return true }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { zapChannel(-1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { zapChannel(1); return true }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> { showUI(); channelList.postDelayed({ if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) moveCategory(-1) else moveCategory(1); focusManager.focusChannelItem(0) }, 80); return true }
            }
        }
        // Back closes the innermost open layer: search or settings return to the master menu, the
        // menu closes, or the overlay hides. With nothing open, each press is counted and opens
        // the menu, and the counter resets 2 s after the last counted press. Since a press while
        // the menu is open only closes it, exiting takes five presses: count 1, close, count 2,
        // close, count 3 exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            when {
                searchOverlay.visibility == View.VISIBLE -> { searchOverlay.visibility = View.GONE; masterMenu.visibility = View.VISIBLE; findViewById<View>(R.id.btnSearchLayout).requestFocus() }
                settingsOverlay.visibility == View.VISIBLE -> { settingsOverlay.visibility = View.GONE; masterMenu.visibility = View.VISIBLE; findViewById<View>(R.id.btnSettingsLayout).requestFocus() }
                masterMenu.visibility == View.VISIBLE -> { masterMenu.visibility = View.GONE }
                uiOverlay.visibility == View.VISIBLE -> uiManager.hideUI()
                else -> { 
                    backPressCount++
                    if (backPressCount >= 3) finishAffinity()
                    else { backPressHandler.removeCallbacks(resetBackPress); backPressHandler.postDelayed(resetBackPress, 2000); masterMenu.visibility = View.VISIBLE; findViewById<View>(R.id.btnAllLayout).requestFocus() } 
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Zaps within the shown category, or within all channels if that list is empty. An unknown
     * playing channel counts as index 0, and the index wraps. Example with 5 channels: from index
     * 0, -1 gives -1 floorMod 5 = 4, the last channel; from index 4, +1 gives 0.
     */
    private fun zapChannel(dir: Int) {
        val list = if (filteredChannels.isNotEmpty()) filteredChannels else allChannels
        if (list.isEmpty()) return
        val idx = list.indexOfFirst { it.id == playingChannel?.id }
        playChannel(list[((if (idx >= 0) idx else 0) + dir).floorMod(list.size)])
    }

    /**
     * Unlike %, returns a value from 0 up to other - 1 for negative input: (-1 % 5 + 5) % 5 = 4.
     * zapChannel calls it only with a non-empty list size, so other is positive.
     */
    private fun Int.floorMod(other: Int) = ((this % other) + other) % other
}
