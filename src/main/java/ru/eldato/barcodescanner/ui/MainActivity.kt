/*
 * Main screen of a barcode scanner. Each scan is either sent at once through a bound Bluetooth
 * RFCOMM service or stored in a buffer held by MainViewModel, based on the "modeChange" preference
 * and on the connection state. processBarcode routes every scan, and dataCollector, askQuantity
 * and weightControl then pick serial entry, the NumPad fragment or the weight screen before the
 * view model stores a line. The buffer LiveData feeds the nested Adapter, and its swapData calls
 * displayButtons, which recomputes buttons, ads and menu items from boundBt, the buffer and
 * numPad. Binding to the billing service decides whether banner and interstitial ads are enabled.
 */
package ru.eldato.barcodescanner.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PersistableBundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.IInAppBillingService
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import ru.eldato.barcodescanner.BROADCAST_PERMISSIONS
import ru.eldato.barcodescanner.BarcodeActivity
import ru.eldato.barcodescanner.BluetoothRFCommServer
import ru.eldato.barcodescanner.INTENT_COMMAND
import ru.eldato.barcodescanner.PrefActivity
import ru.eldato.barcodescanner.R
import ru.eldato.barcodescanner.REFRESH_CONNECTION

/**
 * The first row position in the buffer list that shows an in-list ad.
 */
const val ADS_LIST_POS = 4
/**
 * After ADS_LIST_POS, an ad repeats every 20 rows, so rows 4, 24, 44 and so on carry one.
 */
const val ADS_LIST_REPEAT = 20
const val APP_PREFERENCES = "prefBarcodeScanner"
/**
 * If the summed quantities in the buffer exceed 99, repeatTransmit asks for confirmation before
 * sending.
 */
const val BT_TRANSMIT_LIMIT = 99
const val CLOUD_MASTER_KEY = "YOUR_CLOUD_MASTER_KEY"
const val DESIRED_BARCODE_FORMATS = "desiredBarcodeFormats"
const val INTERSTITIAL_ADS_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
/**
 * Equals Int.MAX_VALUE.
 */
const val MAX_QUANTITY = 2147483647
const val MODE_AUTO = "0"
const val MODE_MANUAL = "1"
const val PREF_COUNTER = "scanCounter"
const val PREF_CYCLE = "cycle"
const val PREF_LASTBARCODE = "lastbarcode"
const val PREF_SOUND = "sound"
const val SERIAL_REQUEST_CODE = 123
const val SKU_ADS_DISABLE = "com.ads.disable"
const val TIMEOUT = 90000
/**
 * When the scan counter is set to exactly 30, the in-app review flow is requested.
 */
const val TIME_TO_RATING = 30L
/**
 * Request code for WeightControlActivity results, which are handled in onActivityResult.
 */
private const val WEIGHT_REQUEST_CODE = 4685

// The prefix is stored as comma-separated decimal byte values.
fun Context.getSerialPrefix(): String {
    // Reads "serialBluetoothPrefix" from the default preferences. A missing or blank value gives
    // an empty prefix.
    val sPref = PreferenceManager.getDefaultSharedPreferences(this)
    var prefix = ""
    val prefixBytes = sPref.getString("serialBluetoothPrefix", "") ?: ""
    if (prefixBytes.isNotBlank()) {
        prefixBytes.split(",").forEach {
            try {
                // Each entry is parsed as a signed byte and appended as that char code. For
                // example "65,66" gives "AB". An entry such as "300" fails toByte, is logged and
                // skipped, so only that char is lost.
                prefix += it.trim().toByte().toInt().toChar()
            } catch (e: NumberFormatException) {
                Log.e("SerialPrefix", e.toString())
            }
        }
    }
    return prefix
}

/**
 * Gets NumPad results back through onNumPadFinish.
 */
class MainActivity : BarcodeActivity(), NumPad.OnNumPadFinishListener {

	// Bluetooth connection
	private lateinit var mServiceBt: BluetoothRFCommServer
	/**
	 * Set by mConnectionBt. Read it through boundBt, which also checks that mServiceBt has been
	 * assigned.
	 */
	private var mBoundBt: Boolean = false
	/**
	 * Non-null between the billing connection and its disconnection. adsInit queries it for
	 * purchases.
	 */
	var mServiceBilling: IInAppBillingService? = null

	// ViewModel
	private val viewModel: MainViewModel by viewModels()

	/**
	 * Set when a camera scan needs a quantity. onResume consumes it and opens the pad, and while
	 * it is set, processBarcode ignores new scans.
	 */
	private var showNumpad: Boolean = false
	/**
	 * Mirrors the last setEnableAds call. displayButtons, showInterstitialAds and the Adapter read
	 * it.
	 */
	private var enableAds = false

	// Data set editor
	private var numPad: NumPad? = null

	// ads
	var mInterstitialAd: InterstitialAd? = null

	// menu extention
	private var mMenu: Menu? = null

	/**
	 * Loads the banner only when ads are enabled and the buffer is empty. It is called from
	 * displayConnection on a connection and from swapData when the list becomes empty.
	 */
	private fun loadAd() {
		if (enableAds && bufferEmpty) {
			val adView: AdView = findViewById(R.id.adView)
			val adRequest = AdRequest.Builder().build()
			adView.loadAd(adRequest)
		}
	}

	private fun setEnableAds(status: Boolean) {
		if (status) {
			loadInterstitialAd()
			// The banner itself shows only while a device is connected; the surrounding block is
			// shown whenever ads are enabled.
			findViewById<AdView>(R.id.adView).visibility = if (!boundBt || mServiceBt.deviceConnected() == null) View.GONE else View.VISIBLE
			findViewById<LinearLayout>(R.id.adsBlock).visibility = View.VISIBLE
		}
		else {
			findViewById<AdView>(R.id.adView).visibility = View.GONE
			findViewById<LinearLayout>(R.id.adsBlock).visibility = View.GONE
		}
		// Assigned after the views change, so the next displayButtons or Adapter bind sees the new
		// state.
		enableAds = status
	}

	/**
	 * Guards every mServiceBt access. A restored mBoundBt can be true before the lateinit service
	 * has been assigned, so both are checked.
	 */
	private val boundBt: Boolean
		get() = mBoundBt && this::mServiceBt.isInitialized

	/**
	 * Stored in the APP_PREFERENCES file, not in the default preferences. The setter also swaps
	 * the icon, so it needs the layout to be set.
	 */
	private var sound: Boolean
		get() = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_SOUND, true)
		set(status) {
			getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit().run {
				putBoolean(PREF_SOUND, status)
				apply()
			}
			findViewById<ImageView>(R.id.soundButton).setImageResource(if (status) R.drawable.ic_volume_up_blue_32dp else R.drawable.ic_volume_off_gray_32dp)
		}

	/**
	 * The "askQuantity" switch from the default preferences, false when absent. It decides whether
	 * askQuantity opens the pad.
	 */
	private fun getAskQuantity(): Boolean {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("askQuantity", false)
	}

	private fun getCsvShareEnable(): Boolean {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wsEnableShare", false)
	}

	/**
	 * Returns the stored "wsUrl" only when java.net.URL accepts it. A missing value, or a value
	 * without a scheme such as "example", yields null, and the share menu items then stay hidden.
	 */
	private fun getCsvShareUrl(): String? {
		PreferenceManager.getDefaultSharedPreferences(this).getString("wsUrl", null)?.let {
			try {
				URL(it)
				return it
			}
			catch (e: Exception) { }
		}
		return null
	}

	/**
	 * Stored in APP_PREFERENCES with a default of false. The setter tints the cycle button blue or
	 * gray.
	 */
	private var cycle: Boolean
		get() = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_CYCLE, false)
		set(status) {
			getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit().run {
				putBoolean(PREF_CYCLE, status)
				apply()
			}
			findViewById<ImageView>(R.id.cycleButton).setColorFilter(
				ContextCompat.getColor(this, if(status) R.color.blueLight else R.color.grayOff)
			)
		}

	private val bufferEmpty: Boolean
		get() = viewModel.bufferIsEmpty()

	// конфигурация Bluetooth
	private val mConnectionBt: ServiceConnection = object : ServiceConnection {
		// The binder is cast to the service's local binder. The status display is refreshed only
		// if Bluetooth is already connected; otherwise later broadcasts refresh it.
		override fun onServiceConnected(className: ComponentName, service: IBinder) {
			val binder: BluetoothRFCommServer.LocalBinder = service as BluetoothRFCommServer.LocalBinder
			mServiceBt = binder.service
			mBoundBt = true
			if (mServiceBt.bluetoothConnected())
				displayConnection()
		}
		override fun onServiceDisconnected(arg0: ComponentName) {
			// Only the flag is cleared. mServiceBt keeps its last instance, but boundBt now
			// reports false.
			mBoundBt = false
		}
	}

	/**
	 * Kept in the view model so it survives recreation. The setter also updates the text view, so
	 * it must run after setContentView.
	 */
	private var lastBarcode: String
		get() = viewModel.lastBarcode
		set(value) {
			viewModel.lastBarcode = value
			findViewById<TextView>(R.id.lastBarcodeView).text = value
		}

	/**
	 * A scan counter in the default preferences, incremented once per processBarcode call.
	 */
	private var actionCounter: Long
		get() = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_COUNTER, 0)
		set(value) {
			with (PreferenceManager.getDefaultSharedPreferences(this).edit()) {

				// On reaching 30, the counter is not written right away. It is written as 30 when
				// the review flow completes, or reset to 0 when the review request fails.
				if (value == TIME_TO_RATING) {
					val manager = ReviewManagerFactory.create(this@MainActivity)
					val request = manager.requestReviewFlow()
					request.addOnCompleteListener { req ->
						if (req.isSuccessful) {
							// We got the ReviewInfo object
							val reviewInfo: ReviewInfo = req.result
							val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
							flow.addOnCompleteListener { _ ->
								// The flow has finished. The API does not indicate whether the user
								// reviewed or not, or even whether the review dialog was shown. Thus, no
								// matter the result, we continue our app flow.
								putLong(PREF_COUNTER, value)
								apply()
							}
						}
						else {
							// There was some problem, continue regardless of the result.
							putLong(PREF_COUNTER, 0)
							apply()
						}
					}
				}
				else {
					// Any other value is stored directly and committed by the apply below.
					putLong(PREF_COUNTER, value)
				}
				apply()
			}
		}

	/**
	 * Refreshes the connection display when a BROADCAST_PERMISSIONS broadcast carries the
	 * REFRESH_CONNECTION command. It is registered in onResume and unregistered in onPause.
	 */
	private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if (intent != null) {
				val extra: Bundle? = intent.extras
				val command: String? = extra?.get(INTENT_COMMAND) as String?
				if (command == REFRESH_CONNECTION) {
					displayConnection()
				}
			}
		}
	}

	/**
	 * Order matters here. The layout is set first because the sound, cycle and lastBarcode setters
	 * and the observers all look up views.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		setSupportActionBar(findViewById(R.id.toolbar))

		// ADS
		MobileAds.initialize(this)

		// Start Bluetooth service
		if (!boundBt) {
			// The service is started before binding, so it keeps running after the activity
			// unbinds. On Android O and later it starts as a foreground service.
			val serviceIntent = Intent(this, BluetoothRFCommServer::class.java)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent) else startService(serviceIntent)
			bindService(serviceIntent, mConnectionBt, Context.BIND_AUTO_CREATE)
		}

		// Start billing api
		if (mServiceBilling == null) {
			// Binds the Play Store billing service by action and package. mServiceBillingConn then
			// decides whether ads are enabled.
			val billingIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
			billingIntent.setPackage("com.android.vending")
			bindService(billingIntent, mServiceBillingConn, Context.BIND_AUTO_CREATE)
		}

		findViewById<ImageView>(R.id.soundButton).setImageResource(if (sound) R.drawable.ic_volume_up_blue_32dp else R.drawable.ic_volume_off_gray_32dp)

		findViewById<ImageView>(R.id.cycleButton).setColorFilter(
			ContextCompat.getColor(this, if(cycle) R.color.blueLight else R.color.grayOff)
		)

        findViewById<FloatingActionButton>(R.id.scanButton).setOnClickListener {
            // The scanner prompt shows the current mode line above the default status text.
            zxingPrompt = "${currentMode}\r\n${getString(R.string.zxing_msg_default_status)}"
			scan()
            // The interstitial is shown right after the camera scan is launched.
            showInterstitialAds()
        }

        findViewById<FloatingActionButton>(R.id.transmitButton).setOnClickListener {
			repeatTransmit()
        }

		findViewById<TextView>(R.id.lastBarcodeView).text = lastBarcode
		// Shows the stored names for the restored last barcode, or starts a cloud lookup when
		// there are none.
		showMasterData(viewModel.getMasterData(lastBarcode))

		findViewById<RecyclerView>(R.id.bufferList).layoutManager = LinearLayoutManager(this)
		// The adapter starts with no data. The bufferList observer fills it through swapData.
		findViewById<RecyclerView>(R.id.bufferList).adapter = Adapter(this, null)

		val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
		findViewById<RecyclerView>(R.id.bufferList).addItemDecoration(divider)

		// Kept in a field so swapData can add it back after clearing the scroll listeners.
		buttonsHideListener = ButtonsHideListener()
		findViewById<RecyclerView>(R.id.bufferList).addOnScrollListener(buttonsHideListener)

		//wait list data
		viewModel.bufferList.observe(this) {
			(findViewById<RecyclerView>(R.id.bufferList).adapter as Adapter).swapData(it)
		}

		// wait clear undo action
		viewModel.undoCleanData.observe(this) {
			// After a buffer clear, offers Undo, which calls undoClearBuffer.
			Snackbar.make(
				findViewById<LinearLayout>(R.id.bottomLayout),
				getString(R.string.msgBufferClean),
				Snackbar.LENGTH_LONG
			).setAction(getString(R.string.buttonUndo)) {
				viewModel.undoClearBuffer()
			}
				.show()
		}

		// wait delete undo action
		viewModel.undoDeleteItem.observe(this) {
			// Null values are ignored. Otherwise the removed row's name, or its barcode when it
			// has no name, appears in the Undo message.
			if (it != null) {
				val undoMsg = getString(R.string.toastRemoved, it.name ?: it.barcode)
				Snackbar.make(
					findViewById<LinearLayout>(R.id.bottomLayout),
					undoMsg,
					Snackbar.LENGTH_LONG
				).setAction(R.string.buttonUndo) {
					viewModel.undoDeleteItem()
				}
					.setActionTextColor(ResourcesCompat.getColor(resources, R.color.lastElement, null))
					.show()
			}
		}

		// wait enable ads
		viewModel.ads.observe(this) {
			// Ads stay on only if the view model allows them and adsInit finds no purchase that
			// disables them.
			setEnableAds(it && adsInit())
		}

		// wait update database status code
		viewModel.updateStatusCode.observe(this) {
			updateStatusMessage(it)
		}

		// wait upload database status code
		viewModel.uploadStatusCode.observe(this) {
			uploadStatusMessage(it)
		}

		// wait cloud master data
		viewModel.cloudMasterData.observe(this) { data ->
			if (data.barcode == lastBarcode && data.name.isNotEmpty())
				// A cloud result is shown only if it still matches the current barcode and has a
				// name, so a late answer for an earlier scan cannot overwrite the display.
				showMasterData(data)
		}

		// wait enable sharing csv file status code
		viewModel.shareToken.observe(this) { token ->
			if (token == null) {
				// A null token means sharing is not configured, so the preferences screen is
				// opened instead.
				Toast.makeText(this, R.string.msgChekWebservicePref, Toast.LENGTH_LONG).show()
				startActivity(Intent(this, PrefActivity::class.java))
			}
			else {
				// For a token "abc/def", the buffer uploads to <url>/abc/upload, while the shared
				// text is <url>/abc/def.
				val tokenId = token.split('/')[0]

				viewModel.uploadDataBase("${getCsvShareUrl()}/${tokenId}/upload")

				val sendIntent = Intent().apply {
					action = Intent.ACTION_SEND
					putExtra(Intent.EXTRA_TEXT, "${getCsvShareUrl()}/${token}")
					type = "text/plain"
				}
				startActivity(sendIntent)
			}
		}


		// read barcode link if open it
		if (intent.action == Intent.ACTION_VIEW) {
			val data: Uri? = intent.data
			// A link that opens the app is handled like a scanned QR code, lowercased and marked
			// as not coming from hardware.
			processBarcode(data.toString().lowercase(), false, "QR_CODE")
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.main_menu, menu)
		// Kept so displayButtons can toggle items. It stays null until the menu exists, and until
		// then those toggles are skipped.
		mMenu = menu
		return true
	}

	/**
	 * Called on service connection, on REFRESH_CONNECTION broadcasts, in onResume and after any
	 * failed send. It updates the status, the buffer, the buttons and the mode title.
	 */
	fun displayConnection() {
		// Отображаем статус подключения
		// и если устройство не поддерживает Bluetooth
		val con = if (boundBt) {
			mServiceBt.deviceConnected()
		} else {
			null
		}

		if (con != null) {
			findViewById<TextView>(R.id.hello).text = con
			findViewById<ImageView>(R.id.led).setImageResource(R.drawable.ic_bluetooth_connected_blue_32dp)
			loadAd()
		}
		else {
			findViewById<TextView>(R.id.hello).text = getString(R.string.noConnection)
			findViewById<ImageView>(R.id.led).setImageResource(R.drawable.ic_bluetooth_gray_32dp)
		}

		// Reloading the buffer triggers swapData, which calls displayButtons again with fresh
		// data.
		viewModel.refreshBuffer()
		displayButtons()

		// The title shows whether scans currently go straight out or into the buffer.
		this.supportActionBar?.title = currentMode
	}

	private fun displayButtons() {
		// Вывод/скрытие transmitButton
		if (boundBt && mServiceBt.deviceConnected() != null && (lastBarcode.isNotEmpty() || !bufferEmpty) && numPad == null) {
			findViewById<FloatingActionButton>(R.id.transmitButton).show()
		} else {
			findViewById<FloatingActionButton>(R.id.transmitButton).hide()
		}

		// Вывод/скрытие Ads
		findViewById<AdView>(R.id.adView).visibility = if(!enableAds || !boundBt || mServiceBt.deviceConnected() == null || numPad != null) View.GONE else View.VISIBLE

		// Вывод/скрытие scanButton
		if (!volKeysStartScan && hardwareMode == 0 && numPad == null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// The scan button needs a camera, no volume-key scanning, hardwareMode 0 and no open
			// pad.
			findViewById<FloatingActionButton>(R.id.scanButton).show()
		}
		else {
			findViewById<FloatingActionButton>(R.id.scanButton).hide()
		}

		// Вывод/скрытие TopTools
		if (hardwareMode == 0 || (volKeysStartScan && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))) {
			// Sound and cycle toggles appear in camera mode, or when volume keys start camera
			// scans.
			findViewById<ImageButton>(R.id.soundButton).visibility = View.VISIBLE
			findViewById<ImageView>(R.id.cycleButton).visibility = View.VISIBLE
		}
		else {
			findViewById<ImageButton>(R.id.soundButton).visibility = View.GONE
			findViewById<ImageView>(R.id.cycleButton).visibility = View.GONE
		}

		//индикатор bluetooth
		findViewById<LinearLayout>(R.id.btIndicator).visibility = if (boundBt && mServiceBt.adapterState()) View.VISIBLE else View.GONE

		//чекаем настройки для экспорта данных и спрячем кнопку если не настроено или буфер пуст
		val csvWebServiceSetup: Boolean = getCsvShareEnable() && getCsvShareUrl() != null && !bufferEmpty
		mMenu?.let {
			it.findItem(R.id.menuShareCSV).isVisible = csvWebServiceSetup
			it.findItem(R.id.menuShareJSON).isVisible = csvWebServiceSetup
			it.findItem(R.id.menuClear).isVisible = !bufferEmpty
		}
	}

	/**
	 * This overload runs only for activities persisted across reboots; it saves the barcode, the
	 * toggles and the binding flag.
	 */
	override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
		super.onSaveInstanceState(outState, outPersistentState)
		outState.putString("lastBarcode", lastBarcode)
		outState.putBoolean("sound", sound)
		outState.putBoolean("cycle", cycle)
		outState.putBoolean("mBoundBt", boundBt)
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		lastBarcode = savedInstanceState.getString("lastBarcode", "")
		sound = savedInstanceState.getBoolean("sound", true)
		cycle = savedInstanceState.getBoolean("cycle", false)
		// Restoring mBoundBt alone does not make boundBt true until mServiceBt has been assigned.
		mBoundBt = savedInstanceState.getBoolean("mBoundBt", false)
		showMasterData(viewModel.getMasterData(lastBarcode))
	}

	/**
	 * Removes the pad fragment if present, then restores the list (hidden when the buffer is
	 * empty) and the toolbar tools.
	 */
	private fun numpadHide() {
		if (numPad != null) {
			supportFragmentManager.beginTransaction().remove(numPad!!).commit()
			numPad = null
		}
		// The list is shown again only if the buffer has rows.
		findViewById<RecyclerView>(R.id.bufferList).visibility = if (bufferEmpty) View.GONE else View.VISIBLE
		findViewById<LinearLayout>(R.id.tools).visibility = View.VISIBLE
        displayButtons()
	}

	/**
	 * Any existing pad is removed first, so only one NumPad fragment is attached at a time.
	 */
	private fun numpadShow() {
		if (numPad != null) {
			numpadHide()
		}
		findViewById<RecyclerView>(R.id.bufferList).visibility = View.GONE
		showMasterData(viewModel.getMasterData(lastBarcode))
		numPad = NumPad.newInstance()
		// The fragment is added to the central block in place of the list.
		supportFragmentManager.beginTransaction().add(R.id.centralBlock, numPad!!).commit()
		findViewById<LinearLayout>(R.id.tools).visibility = View.GONE
		displayButtons()
		findViewById<AdView>(R.id.adView).visibility = View.GONE
	}

	// сохранение результатов редактирования буфера
	override fun onNumPadFinish(count: Int, editMode: Boolean, hardware: Boolean) {
		// The pad is hidden first, so displayButtons sees numPad as null again.
		numpadHide()
        if (editMode) {
			// In edit mode the count replaces the quantity of the last barcode's row, and the
			// weight is passed as 0.
			viewModel.editQuantity(lastBarcode, count, 0)
        }
        else {
		    // In add mode, a count of 0 stores nothing.
		    if (count != 0) {
                weightControl(viewModel.getMasterData(lastBarcode), count, hardware)
		    }
        }
		viewModel.refreshBuffer()
	}

	override fun onResume() {
		super.onResume()
		// Opens a pad that a camera scan deferred, marked as not from hardware.
		if (showNumpad) {
			showNumpad = false
			numpadShow()
			numPad?.hardware = false
		}
		val intentFilter = IntentFilter(BROADCAST_PERMISSIONS)
		// Paired with unregisterReceiver in onPause.
		registerReceiver(this.receiver, intentFilter)
		displayConnection()
		if (enableAds) findViewById<AdView>(R.id.adView).resume()
	}

	override fun onPause() {
		unregisterReceiver(this.receiver)
		if (enableAds) findViewById<AdView>(R.id.adView).pause()
		super.onPause()
	}

	override fun onDestroy() {
		// The banner is destroyed and both services are unbound before super.onDestroy.
		val adView: AdView = findViewById(R.id.adView)
		adView.destroy()
		if (boundBt) {
			unbindService(mConnectionBt)
			mBoundBt = false
		}
		if (mServiceBilling != null) unbindService(mServiceBillingConn)
		super.onDestroy()
	}

	/**
	 * Returns true (ads allowed) unless getPurchases succeeds with RESPONSE_CODE 0 and lists the
	 * disabling item. A missing billing service gives a null code, which is not 0, so the result
	 * is true; any exception also gives true.
	 */
	fun adsInit(): Boolean {
		return try {
			val getPurchases = mServiceBilling?.getPurchases(3, packageName, "inapp", null)
			val responseCode = getPurchases?.getInt("RESPONSE_CODE")
			// ads stay enabled unless the "com.ads.disable" purchase is found
			(responseCode != 0 || getPurchases?.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")?.any { it == "com.ads.disable" } != true)
		} catch (e: Exception) {
			true
		}
	}

	private var mServiceBillingConn: ServiceConnection = object : ServiceConnection {
		override fun onServiceDisconnected(name: ComponentName) {
			mServiceBilling = null
		}

		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			mServiceBilling = IInAppBillingService.Stub.asInterface(service)
			// Once billing is bound, ads are enabled only if no disabling purchase exists and the
			// view model does not report a cloud terminal.
			setEnableAds(adsInit() && !viewModel.cloudTerminal())
		}
	}

	private fun loadInterstitialAd() {
		//ads
		val adRequest = AdRequest.Builder().build()
		// Loads asynchronously. A failure clears the stored ad, and dismissing a shown ad also
		// clears it, so the next scan loads a new one.
		InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
			override fun onAdFailedToLoad(adError: LoadAdError) {
				mInterstitialAd = null
			}

			override fun onAdLoaded(interstitialAd: InterstitialAd) {
				mInterstitialAd = interstitialAd
				mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
					override fun onAdDismissedFullScreenContent() {
						mInterstitialAd = null
					}
				}
			}
		})
	}

	/**
	 * If no ad is loaded yet, a load starts, but this call can show only an ad that was already
	 * loaded; the new one shows on a later scan.
	 */
	private fun showInterstitialAds() {
		if (enableAds) {
			if (mInterstitialAd == null) {
				loadInterstitialAd()
			}
			mInterstitialAd?.show(this)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.settings -> {
				startActivity(Intent(this, PrefActivity::class.java))
				true
			}

			R.id.menuClear -> {
				val builder: AlertDialog.Builder = AlertDialog.Builder(this)
				builder.setMessage(this.getString(R.string.msgClearData))
					.setTitle(this.getString(R.string.ttlClearAll))
					.setPositiveButton(this.getString(R.string.btDelete)) {
						_, _ ->
						cleanBuffer(true)
					}
					.setNegativeButton(this.getString(R.string.btCancel)) { _, _ ->
					}
				val dialog: AlertDialog = builder.create()
				dialog.show()
				true
			}

			R.id.menuShareCSV -> {
				// The format string goes to the view model, and the share result arrives through
				// the shareToken observer.
				viewModel.shareCollectedData("csv")
				true
			}

			R.id.menuShareJSON -> {
				viewModel.shareCollectedData("upload")

				true
			}

			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Returns false when the service is unbound or the post fails. A failure refreshes the
	 * connection display, which also reloads the buffer.
	 */
	private fun dataSend(barcode: String): Boolean {
		val sendResult = if (boundBt) mServiceBt.postData(barcode) else false
		if (!sendResult) displayConnection()
		return sendResult
	}

	fun onToolbarClick(view: View) {
		when (view.id) {
			R.id.soundButton -> {
				sound = !sound
			}
			R.id.cycleButton -> {
				cycle = !cycle
			}
			R.id.copyright -> {
				try {
					// Opens the site string in a browser, or shows a snackbar if no activity can
					// handle it.
					val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mySite)))
					startActivity(intent)
				} catch (e: ActivityNotFoundException) {
					Snackbar.make(findViewById<LinearLayout>(R.id.bottomLayout), this.getString(R.string.noBrowser, this.getString(R.string.mySite)), Snackbar.LENGTH_LONG).show()
				}
			}
		}
	}

	private fun showMasterData(masterData: MasterData) {
		// A known name fills the item panel; the advanced name and unit are shown only when they
		// are non-empty.
		if (masterData.name.isNotEmpty()) {
			findViewById<TextView>(R.id.itemName).text = masterData.name
			findViewById<LinearLayout>(R.id.itemInfo).visibility = View.VISIBLE
			findViewById<TextView>(R.id.itemName).visibility = View.VISIBLE
			if (!masterData.advancedName.isNullOrEmpty()) {
				findViewById<TextView>(R.id.itemAdvancedName).text = masterData.advancedName
				findViewById<TextView>(R.id.itemAdvancedName).visibility = View.VISIBLE
			}
			else {
				findViewById<TextView>(R.id.itemAdvancedName).visibility = View.GONE
			}
			if (!masterData.unit.isNullOrEmpty()) {
				findViewById<TextView>(R.id.itemUnit).text = masterData.unit
				findViewById<TextView>(R.id.itemUnit).visibility = View.VISIBLE
			}
			else {
				findViewById<TextView>(R.id.itemUnit).visibility = View.GONE
			}
		} else {
			// With no name, the panel is INVISIBLE rather than GONE, so the layout keeps its
			// space.
			findViewById<LinearLayout>(R.id.itemInfo).visibility = View.INVISIBLE
			// Only barcodes matching the two patterns start a cloud lookup. For example,
			// 4601234567890 matches the first, while 2001234567890 matches neither, because its
			// first char is 2 and it is 13 long.
			if (masterData.barcode.matches("^[0-1|3-9](\\d{12}|\\d{7})$".toRegex()) || masterData.barcode.matches("^[0-1|6-8]\\d{11}$".toRegex())) {
				viewModel.getCloudMasterData(masterData.barcode)
			}
		}
	}

	/**
	 * Routes every scan: special QR links, then direct send or buffering according to
	 * "modeChange".
	 */
	override fun processBarcode(barcode: String, hardware: Boolean, codec: String) {
		// Scans are dropped while a deferred pad is waiting for onResume.
		if (showNumpad) return

		if (codec == "QR_CODE") {
			// A QR URL ending in "json" starts a database update and is not stored as a barcode.
			if (URLUtil.isValidUrl(barcode) && barcode.endsWith("json")) {
				Snackbar.make(findViewById<LinearLayout>(R.id.bottomLayout), getString(R.string.updateDatabase), Snackbar.LENGTH_LONG).show()
				try {
					viewModel.updateDataBase(barcode)
				} catch (e: MalformedURLException) {
					Snackbar.make(findViewById<LinearLayout>(R.id.bottomLayout), getString(R.string.wrongUpdateUrl, barcode), Snackbar.LENGTH_LONG).show()
				}
				return
			}
			// A QR link ending in "upload" asks for confirmation, then uploads the buffer to it.
			if (barcode.startsWith("http") && barcode.endsWith("upload")) {
				AlertDialog.Builder(this)
					.setMessage(barcode)
					.setTitle(getString(R.string.uploadDatabase))
					.setPositiveButton(getString(R.string.btContinue)) { _: DialogInterface, _: Int ->
						Snackbar.make(findViewById<LinearLayout>(R.id.bottomLayout), getString(R.string.uploadDatabase), Snackbar.LENGTH_LONG).show()
						viewModel.uploadDataBase(barcode)
					}
					.setNegativeButton(getString(R.string.btCancel)) { _: DialogInterface, _: Int -> }
					.create()
					.show()
				return
			}
		}

		this.lastBarcode = barcode
		val masterData = viewModel.getMasterData(barcode)
		this.showMasterData(masterData)
		// Mode "0" sends each scan directly and buffers it only if the send fails. Any other mode
		// sends directly only while the buffer is empty, so once rows are buffered, later scans go
		// to the buffer as well.
		when(PreferenceManager.getDefaultSharedPreferences(this).getString("modeChange", "0")) {
			"0" -> {
				if (dataSend(barcode)) {
					// Only camera scans restart scanning; hardware scanners need no restart.
					if (!hardware) scan(true) // рестарт сканирования
				}
				else {
					dataCollector(masterData, hardware)
				}
			}
			else -> {
				if (this.bufferEmpty) {
					if (dataSend(barcode)) {
						if (!hardware) scan(true)
					}
					else {
						dataCollector(masterData, hardware)
					}
				}
				else {
					dataCollector(masterData, hardware)
				}
			}
		}
		// Counts every scan that reaches this point, including those that get buffered. A count of
		// 30 triggers the review request.
		actionCounter+=1
	}

	/**
	 * Only weight results are handled here; other request codes, including SERIAL_REQUEST_CODE, go
	 * to super.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			WEIGHT_REQUEST_CODE -> {
				if (resultCode == RESULT_OK && data != null) {
					val barcode = data.getStringExtra("barcode")
					// Missing extras default to quantity 1, weight 0 and camera mode.
					val quantity = data.getIntExtra("quantity", 1)
					val hardware = data.getBooleanExtra("hardware", false)
					val weight = data.getIntExtra("weight", 0)
					if (!barcode.isNullOrEmpty()) {
						viewModel.putBarcode(barcode, quantity, weight)
					}
					if (!hardware) scan(true)
				}
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}

	/**
	 * Reports scanner mode only while a device is connected and either mode "0" is set or the
	 * buffer is empty, which matches processBarcode's routing.
	 */
	private val currentMode: String
		get() {
			val modeChange = PreferenceManager.getDefaultSharedPreferences(this).getString("modeChange", "0")
			if (boundBt && mServiceBt.deviceConnected() != null) {
				if (modeChange == "0" || (modeChange != "0" && bufferEmpty)) {
					return getString(R.string.modeScanner)
				}
			}
			return getString(R.string.modeDataCollector)
		}

	/**
	 * Weight-controlled items go to WeightControlActivity with their tare and full weights, and
	 * the result comes back through onActivityResult. Other items are stored with the given
	 * quantity at once.
	 */
	private fun weightControl(masterData: MasterData, quantity: Int, hardware: Boolean) {
		// QC for weight
		if (masterData.weightControl) {
			val intent = Intent(this, WeightControlActivity::class.java).apply {
				putExtra("barcode", masterData.barcode)
				putExtra("name", masterData.name)
				putExtra("advanced_name", masterData.advancedName)
				putExtra("unit", masterData.unit)
				putExtra("quantity", quantity)
				putExtra("weightControl", masterData.weightControl)
				putExtra("weightUnit", masterData.weightUnit)
				putExtra("weightTare", masterData.weightTare)
				putExtra("weightFull", masterData.weightFull)
				putExtra("hardware", hardware)
			}
			startActivityForResult(intent, WEIGHT_REQUEST_CODE)
		}
		else {
			viewModel.putBarcode(masterData.barcode, quantity)
			if (!hardware) scan(true)
		}
	}

	/**
	 * With "askQuantity" on, hardware scans open the pad now. Camera scans set showNumpad, and
	 * onResume opens the pad when the activity returns. With the switch off, the quantity is 1.
	 */
	private fun askQuantity(masterData: MasterData, hardware: Boolean) {
		if (getAskQuantity()) {
			if (hardware) {
				numpadShow()
				numPad?.hardware = true
			}
			else {
				showNumpad = true
			}
		}
		else {
			weightControl(masterData, 1, hardware)
		}
	}

	private fun dataCollector(masterData: MasterData, hardware: Boolean) {
		// Mark codes are checked first and stored through putGS1Barcode. Serial-required items go
		// next, and only then is a quantity asked for.
		if (masterData.barcode.isMarkCode()) {
			viewModel.putGS1Barcode(masterData.barcode, hardware)
			if (!hardware) scan(true) // continuous scan
		}
		else if (masterData.serialRequired) {
			val intent = Intent(this, SerialRequired::class.java).apply {
				putExtra("barcode", masterData.barcode)
				putExtra("name", masterData.name)
				putExtra("advanced_name", masterData.advancedName)
				putExtra("unit", masterData.unit)
				putExtra("sound", sound)
			}
			// The SerialRequired result reaches onActivityResult, whose else branch passes it to
			// super.
			startActivityForResult(intent, SERIAL_REQUEST_CODE)
		}
		else {
			askQuantity(masterData, hardware)
		}
	}

	/**
	 * confirm=true clears at once. The default asks first, as done after a successful upload.
	 */
	private fun cleanBuffer(confirm: Boolean = false) {
		if (confirm) {
			viewModel.clearBuffer()
		}
		else {
			AlertDialog.Builder(this)
				.setMessage(getString(R.string.msgCleanRecivedData))
				.setTitle(getString(R.string.ttlClearAll))
				.setPositiveButton(getString(R.string.btDelete)) {
					_: DialogInterface, _: Int -> viewModel.clearBuffer()
				}
				.setNegativeButton(getString(R.string.btCancel)) { _: DialogInterface, _: Int -> }
				.create()
				.show()
		}
	}

	private fun bufferTransmit() {

		fun bufferTransmitGS1() {
			viewModel.bufferList.value?.forEach {
				if (it.serial.isNullOrEmpty()) {
					// Sends one unit per pass, counting n from quantity-1 down to 0; for quantity
					// 3 that is n = 2, 1, 0. The row is deleted only after the last unit, and on a
					// failure the loop stops and the row stays.
					var n = it.quantity - 1
					while (n >= 0) {
						if (dataSend(it.barcode)) {
							if (n == 0) viewModel.deleteItem(it)
						}
						else {
							break
						}
						n--
					}
				}
				else if (it.barcode.length <= 14) {
					val composedGS1: String = if (it.gs1.isNullOrEmpty()) {
						"01${it.barcode.padStart(14, '0')}21${it.serial}"
					}
					else {
						it.gs1
					}
					var n = it.quantity - 1
					while (n >= 0) {
						if (dataSend(composedGS1)) {
							if (n == 0) viewModel.deleteItem(it)
						}
						else {
							break
						}
						n--
					}
				}
			}
		}

		fun bufferTransmitSimple(transmitSerial: Boolean = false) {
			// The prefix comes from preferences, as comma-separated byte values.
			val serialHeader = getSerialPrefix()
			viewModel.bufferList.value?.forEach { bufferListRow: BufferListRow ->
				var n = bufferListRow.quantity - 1
				while (n >= 0) {
					if (dataSend(bufferListRow.barcode)) {
						// With transmitSerial set, the prefixed serial follows every barcode unit,
						// and its send result is ignored.
						if (transmitSerial && !bufferListRow.serial.isNullOrEmpty()) dataSend("$serialHeader${bufferListRow.serial}")
						if (n == 0) viewModel.deleteItem(bufferListRow.id)
					}
					else {
						// The barcode of the failed row becomes the last barcode, so it is
						// highlighted in the list.
						lastBarcode = bufferListRow.barcode
						break
					}
					n--
				}
			}
		}

		fun bufferTransmitEmbedded() {
			val serialHeader = getSerialPrefix()
			// Sends each distinct barcode once. Then, for every row of that barcode, the prefixed
			// serial is sent quantity times; rows without a serial are deleted as soon as the
			// barcode has gone. Example: rows X/A and X/B send X, prefix+A, prefix+B.
			viewModel.bufferList.value?.groupBy { it.barcode }?.forEach { grouped ->
				if (dataSend(grouped.key)) {
					grouped.value.forEach { bufferListRow ->
						if (! bufferListRow.serial.isNullOrEmpty()) {
							var n = bufferListRow.quantity - 1
							while (n >= 0) {
								if (dataSend("${serialHeader}${bufferListRow.serial}")) {
									if (n == 0) viewModel.deleteItem(bufferListRow.id)
								}
								else {
									break
								}
								n--
							}
						}
						else {
							viewModel.deleteItem(bufferListRow.id)
						}
					}
				}
			}
		}

		// With any serials in the buffer, "serialBluetoothMode" picks the format: 0 warns and
		// sends barcodes only, 1 adds serials, 2 groups by barcode and 3 uses GS1. Other values
		// send nothing.
		val serials = viewModel.serials()
		if (serials > 0) {
			when(PreferenceManager.getDefaultSharedPreferences(this).getString("serialBluetoothMode", "0")?.toInt() ?: 0) {
				0 -> AlertDialog.Builder(this)
					.setMessage(getString(R.string.msgSerialBluetoothWarning))
					.setTitle(getString(R.string.msgWarning))
					.setPositiveButton(getString(R.string.btContinue)) { _: DialogInterface, _: Int -> bufferTransmitSimple() }
					.setNegativeButton(getString(R.string.btCancel)) { _: DialogInterface, _: Int -> }
					.create()
					.show()
				1 -> bufferTransmitSimple(true)
				2 -> bufferTransmitEmbedded()
				3 -> {
					// Finds serial rows whose barcodes are too long for bufferTransmitGS1, which
					// skips them.
					val gs1Join: List<BufferListRow>? = viewModel.bufferList.value?.filter {
						!it.serial.isNullOrEmpty() && it.barcode.length > 14
					}
					if (gs1Join.isNullOrEmpty()) {
						bufferTransmitGS1()
					}
					else {
						AlertDialog.Builder(this)
							.setMessage(getString(R.string.msgGS1Warning))
							.setTitle(getString(R.string.msgWarning))
							.setPositiveButton(getString(R.string.btContinue)) { _: DialogInterface, _: Int -> bufferTransmitGS1() }
							.setNegativeButton(getString(R.string.btCancel)) { _: DialogInterface, _: Int -> }
							.create()
							.show()
					}
				}
			}
		}
		else {
			// Without serials, barcodes are simply sent unit by unit.
			bufferTransmitSimple()
		}

	}

	/**
	 * Sums quantities across rows. For example, 60 + 50 = 110 exceeds 99, so confirmation is
	 * asked. With an empty buffer, it resends only the last barcode.
	 */
	private fun repeatTransmit() {
		var sizeOfData = 0
		val listSize = viewModel.bufferList.value?.size ?: 0
		viewModel.bufferList.value?.forEach { bufferListRow: BufferListRow ->
			sizeOfData += bufferListRow.quantity
		}
		if (listSize > 0) {
		    if (sizeOfData > BT_TRANSMIT_LIMIT) {
			    AlertDialog.Builder(this)
					.setMessage(getString(R.string.msgBigDataBt))
					.setTitle(getString(R.string.msgWarning))
					.setPositiveButton(getString(R.string.btContinue)) { _: DialogInterface, _: Int -> bufferTransmit() }
					.setNegativeButton(getString(R.string.btCancel)) { _: DialogInterface, _: Int -> }
					.create()
					.show()
			} else {
				bufferTransmit()
			}
		} else {
			dataSend(lastBarcode)
		}
	}

	private fun updateStatusMessage(statusCode: Int) {
		// 401 and 403 share a message, -1 means a timeout, and any other code is shown in a
		// generic HTTP error text.
		Snackbar.make(findViewById<LinearLayout>(R.id.bottomLayout), when (statusCode) {
			200 -> getString(R.string.msgMasterdataUpdateSucsess)
			403 -> getString(R.string.msgUpdate403)
			401 -> getString(R.string.msgUpdate403)
			404 -> getString(R.string.msgUpdate404)
			500 -> getString(R.string.msgUpdate500)
			-1 -> getString(R.string.msgUpdateTimeout)
			else -> getString(R.string.toastHttpErroe, statusCode)
		}, Snackbar.LENGTH_LONG).show()
	}

	private fun uploadStatusMessage(statusCode: Int) {
		// A successful upload does not clear silently; cleanBuffer asks for confirmation first.
		if (statusCode == 200) {
			cleanBuffer()
		}
		else {
			Snackbar.make(findViewById<LinearLayout>(R.id.bottomLayout), when (statusCode) {
				403 -> getString(R.string.msgUpload403)
				401 -> getString(R.string.msgUpload403)
				404 -> getString(R.string.msgUpload404)
				500 -> getString(R.string.msgUpload500)
				-1 -> getString(R.string.msgUpdateTimeout)
				else -> getString(R.string.toastHttpErroe, statusCode)
			}, Snackbar.LENGTH_LONG).show()
		}
	}

	/**
	 * Hides the floating buttons when scrolling down. Scrolling up shows them again under the same
	 * camera and connection checks as displayButtons, without checking for an open pad.
	 */
	inner class ButtonsHideListener : RecyclerView.OnScrollListener() {
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			super.onScrolled(recyclerView, dx, dy)

			when {
				dy > 0 -> {
					// Scroll Down
					if (findViewById<FloatingActionButton>(R.id.scanButton).isShown) {
						findViewById<FloatingActionButton>(R.id.scanButton).hide()
					}
					if (findViewById<FloatingActionButton>(R.id.transmitButton).isShown) {
						findViewById<FloatingActionButton>(R.id.transmitButton).hide()
					}
				}
				dy < 0 -> {
					// Scroll Up
					if (!findViewById<FloatingActionButton>(R.id.scanButton).isShown && !volKeysStartScan && hardwareMode == 0 && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						findViewById<FloatingActionButton>(R.id.scanButton).show()
					}
					if (!findViewById<FloatingActionButton>(R.id.transmitButton).isShown && boundBt && mServiceBt.deviceConnected() != null) {
						findViewById<FloatingActionButton>(R.id.transmitButton).show()
					}
				}
			}
		}
	}

	/**
	 * Rows without a serial open the pad in edit mode with their current quantity. Serial rows
	 * open SerialRequired to edit that one serial.
	 */
	private fun itemEdit(item: BufferListRow) {
		if (item.serial.isNullOrEmpty()) {
			lastBarcode = item.barcode
			showMasterData(viewModel.getMasterData(lastBarcode))
			numpadShow()
			// These are set after numpadShow, because it creates the new NumPad instance.
			numPad?.inputValue = item.quantity.toString()
			numPad?.editMode = true
		} else {
			//редактирование через SerialRequired связка 1 к 1
			val intent = Intent(this, SerialRequired::class.java).apply {
				putExtra("barcode", item.barcode)
				putExtra("serial", item.serial)
				putExtra("sound", sound)
			}
			startActivityForResult(intent, SERIAL_REQUEST_CODE)
		}
	}

	/**
	 * Returns true when the row was deleted, which happens at quantity 1; the caller then closes
	 * the swipe menu.
	 */
	private fun itemDec(item: BufferListRow): Boolean {
		return if (item.quantity == 1) {
			viewModel.deleteItem(item)
			true
		} else {
			viewModel.decItem(item)
			false
		}
	}

	/**
	 * Binds buffer rows with swipe actions for delete, transmit and edit. It also places in-list
	 * ads and reports empty or changed data back to the activity.
	 */
	class Adapter(private val mParentActivity: MainActivity, private var mValues: List<BufferListRow>?) : RecyclerView.Adapter<Adapter.ViewHolder>() {
		private val viewBinderHelper = ViewBinderHelper()

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
			// Lets only one row have its swipe menu open at a time.
			viewBinderHelper.setOpenOnlyOne(true)
			return ViewHolder(view)
		}

		override fun getItemCount(): Int {
			// Null data counts as zero rows.
			return if (mValues != null) mValues!!.size else 0
		}

		class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
			val itemIdView: TextView = itemView.findViewById(R.id.itemId)
			val itemNamesLayout: LinearLayout = itemView.findViewById(R.id.itemNamesLayout)
			val itemName: TextView = itemView.findViewById(R.id.itemName)
			val itemAdvancedName: TextView = itemView.findViewById(R.id.itemAdvancedName)
			val itemUnit: TextView = itemView.findViewById(R.id.itemUnit)
			val codes: LinearLayout = itemView.findViewById(R.id.codes)
			val itemBarcode: TextView = itemView.findViewById(R.id.itemBarcode)
			val serial: TextView = itemView.findViewById(R.id.serial)
			val itemQuantity: TextView = itemView.findViewById(R.id.itemQuantity)
			val iconBarcode: ImageView = itemView.findViewById(R.id.iconBarcode)
			val swipeRevealLayout: SwipeRevealLayout = itemView.findViewById(R.id.swipeRevealLayout)
			val swapDelete: ImageView = itemView.findViewById(R.id.swapDelete)
			val swapTransmit: ImageView = itemView.findViewById(R.id.swapTransmit)
			val swapEdit: ImageView = itemView.findViewById(R.id.swapEdit)
			val weightUnit: TextView = itemView.findViewById(R.id.weightUnit)
			val itemWeight: TextView = itemView.findViewById(R.id.itemWeight)
			val extraInfoLayout: TableLayout = itemView.findViewById(R.id.extraInfoLayout)
			val adView: AdView = itemView.findViewById(R.id.adViewInList)

		}

		private fun buildExtraInfoView(infoLayout: TableLayout, extraInfo: JSONArray) {
			// Converts 8dp to pixels, rounded; at density 2.0 that is 8*2 + 0.5 = 16.5, giving 16.
			val sizePx = (8*infoLayout.context.resources.displayMetrics.density + 0.5f).toInt()
			infoLayout.run {
				// Old rows are cleared first, because recycled holders keep the views from the
				// previous row.
				removeAllViews()
				for (i in 0 until extraInfo.length()) {
					val j = extraInfo.optJSONObject(i)
					val label: String? = j?.optString("info")
					val value: String? = j?.optString("value")
					// optString returns an empty string for a missing key, so entries without both
					// "info" and "value" are skipped.
					if (! label.isNullOrEmpty() && ! value.isNullOrEmpty()) {
						val row = TableRow(context).apply {
							layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
							setPadding(sizePx,0, sizePx,0)
						}

						val tvLab = TextView(context).apply {
							text = label
							// Zero width with weight 3 lets the label take the remaining row
							// width.
							layoutParams = TableRow.LayoutParams(
								0,
								TableRow.LayoutParams.WRAP_CONTENT,
								3f
							)
							textAlignment = View.TEXT_ALIGNMENT_VIEW_START
						}

						val tvVal = TextView(context).apply {
							text = value
							layoutParams = TableRow.LayoutParams(
								TableRow.LayoutParams.WRAP_CONTENT,
								TableRow.LayoutParams.WRAP_CONTENT
							)
							textAlignment = View.TEXT_ALIGNMENT_VIEW_END
						}

						row.addView(tvLab)
						row.addView(tvVal)

						infoLayout.addView(row)
					}
				}
				// The layout becomes visible even when every entry was skipped.
				visibility = View.VISIBLE
			}
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			// A position outside the null list leaves the holder unbound.
			val item = mValues?.get(position) ?: return
			val id = item.id.toString()
			// Swipe state is keyed by row id, so it follows the row across recycling.
			viewBinderHelper.bind(holder.swipeRevealLayout, id)
			holder.itemIdView.text = item.id.toString()
			holder.itemBarcode.text = item.barcode
			// selected last barcode
			if (item.barcode == mParentActivity.lastBarcode && item.serial.isNullOrEmpty()) {
				holder.swipeRevealLayout.setBackgroundColor(ResourcesCompat.getColor(mParentActivity.resources, R.color.lastElement, null))
			}
			else if (item.serial != mParentActivity.lastBarcode) {
				holder.swipeRevealLayout.setBackgroundColor(ResourcesCompat.getColor(mParentActivity.resources, R.color.zxing_transparent, null))
			}
			else
				holder.swipeRevealLayout.setBackgroundColor(ResourcesCompat.getColor(mParentActivity.resources, R.color.lastElement, null))
			// table names
			if (!item.name.isNullOrEmpty()) {
				holder.itemName.text = item.name
				holder.itemNamesLayout.visibility = View.VISIBLE
				if (!item.advancedName.isNullOrEmpty()) {
					holder.itemAdvancedName.text = item.advancedName
					holder.itemAdvancedName.visibility = View.VISIBLE
				}
				else {
					holder.itemAdvancedName.visibility = View.GONE
				}
				if (!item.unit.isNullOrEmpty()) {
					holder.itemUnit.text = item.unit
					holder.itemUnit.visibility = View.VISIBLE
				}
				else {
					holder.itemUnit.visibility = View.GONE
				}
				holder.iconBarcode.visibility = View.VISIBLE
			}
			else {
				holder.itemNamesLayout.visibility = View.GONE
				holder.iconBarcode.visibility = View.GONE
			}
			// if serial exists
			if (! item.serial.isNullOrEmpty()) {
				holder.serial.visibility = View.VISIBLE
				// Shows the getSerial() form, or the raw serial when that gives null.
				holder.serial.text = item.serial.getSerial() ?: item.serial
				holder.serial.setTextColor(ResourcesCompat.getColor(mParentActivity.resources, when {
					// When serials are available for the barcode, the serial is green if valid and
					// red if not. Otherwise it uses the dark primary color.
					serialsAvailable(mParentActivity, item.barcode) -> {
						if (serialsValid(mParentActivity, item.barcode, item.serial))
							R.color.colorGreen
						else
							R.color.colorRed
					}
					else -> R.color.colorPrimaryDark
				}, null))
			} else {
				holder.serial.visibility = View.GONE
			}
			// edit button
			holder.swapEdit.run {
				visibility = View.VISIBLE
				// Rows with a serial or weight control are not edited through the pad, so the edit
				// action is hidden.
				if (! item.serial.isNullOrEmpty() || item.weightControl) visibility = View.GONE
			}
			// quantity
			holder.itemQuantity.text = item.quantity.toString()
			// The tag lets the row click listener read the bound item.
			holder.itemView.tag = item
			// weight
			if (item.weightControl) {
				holder.weightUnit.text = item.weightUnit ?: ""
				holder.itemWeight.text = item.weight.toString()
				holder.weightUnit.visibility = View.VISIBLE
				holder.itemWeight.visibility = View.VISIBLE
			}
			else {
				holder.weightUnit.visibility = View.GONE
				holder.itemWeight.visibility = View.GONE
			}
			// extra data
			val extraInfo = item.extraInfo
			if (extraInfo != null)
				// Builds the extra info rows when present; otherwise it clears and hides the
				// table, since holders are reused.
				buildExtraInfoView(holder.extraInfoLayout, extraInfo)
			else {
				holder.extraInfoLayout.visibility = View.GONE
				holder.extraInfoLayout.removeAllViews()
			}


			holder.itemView.setOnClickListener { v ->
				val vtag = v.tag as BufferListRow
				// A row tap edits the same way as the swipe edit button.
				mParentActivity.itemEdit(vtag)
			}

			holder.swapEdit.setOnClickListener { v ->
				holder.swipeRevealLayout.close(true)
				mParentActivity.itemEdit(item)
			}

			// Ads go on rows 4, 24, 44 and so on, only while ads are enabled.
			if (mParentActivity.enableAds && position >= ADS_LIST_POS && (position-ADS_LIST_POS)%ADS_LIST_REPEAT == 0) {
				holder.adView.visibility = View.VISIBLE
				val adRequest = AdRequest.Builder().build()
				holder.adView.loadAd(adRequest)
			}
			else {
				// Any ad left in a recycled holder is destroyed.
				holder.adView.destroy()
				holder.adView.visibility = View.GONE
			}
			// Transmit is offered only while the bound service reports Bluetooth connected.
			holder.swapTransmit.visibility = if(mParentActivity.boundBt && mParentActivity.mServiceBt.bluetoothConnected()) View.VISIBLE else View.GONE
			holder.swapTransmit.setOnClickListener { v ->
				val success: Boolean = if (item.gs1.isNullOrEmpty()) {
					// Sends the barcode, then the serial if there is one. If the barcode send
					// fails, && stops it and the serial is not sent. Rows with GS1 text send only
					// that text.
					mParentActivity.dataSend(item.barcode) && (item.serial == null || mParentActivity.dataSend(item.serial))
				} else {
					mParentActivity.dataSend(item.gs1)
				}

				if (success) {
					// If the row was deleted, the menu is closed; otherwise the local quantity
					// drops by one so the holder updates at once.
					if (mParentActivity.itemDec(item)) {
						holder.swipeRevealLayout.close(true)
					} else {
						mValues!![position].quantity--
						holder.itemQuantity.text = mValues?.get(position)?.quantity.toString()
					}
				}
			}

			holder.swapDelete.setOnClickListener { _ ->
				mParentActivity.viewModel.deleteItem(item)
				holder.swipeRevealLayout.close(true)
			}
		}

		/**
		 * Replaces all data and rebinds every row. An empty list hides the view and tries the
		 * banner; otherwise the list shows unless the pad is open.
		 */
		fun swapData(newData: List<BufferListRow>?) {
			mValues = newData
			notifyDataSetChanged()
			if ((mValues?.size ?: 0) == 0) {
				mParentActivity.findViewById<RecyclerView>(R.id.bufferList).visibility = View.GONE
				mParentActivity.loadAd()
			}
			else {
				if (mParentActivity.numPad == null) mParentActivity.findViewById<RecyclerView>(R.id.bufferList).visibility = View.VISIBLE
				// Scrolls to the last row with the current barcode. clearOnScrollListeners removes
				// every listener, and only buttonsHideListener is added back.
				val lastPosition = mValues?.indexOfLast { it.barcode == mParentActivity.lastBarcode }
				if (lastPosition != null && lastPosition >= 0) {
					mParentActivity.findViewById<RecyclerView>(R.id.bufferList).clearOnScrollListeners()
					mParentActivity.findViewById<RecyclerView>(R.id.bufferList).scrollToPosition(lastPosition)
					mParentActivity.findViewById<RecyclerView>(R.id.bufferList).addOnScrollListener(mParentActivity.buttonsHideListener)
				}
			}
			// Button and menu visibility depend on whether the buffer is empty, so they are
			// recomputed after each change.
			mParentActivity.displayButtons()
		}
	}

	/**
	 * Assigned in onCreate before the bufferList observer can call swapData.
	 */
	lateinit var buttonsHideListener: ButtonsHideListener
}
