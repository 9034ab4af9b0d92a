/*
 * Shows the serial numbers scanned for one master barcode, which arrives in the intent extra
 * "barcode", and lets the user scan more or delete them with undo. SerialViewModel owns the data.
 * Its LiveData fields fill the header views and push each new serial list into SerialListAdapter
 * through swapData. Scanned codes reach the model through processBarcode, and swipe deletes go to
 * deleteItem, whose undoDelete emission raises an undo Snackbar. The two top-level functions count
 * matching rows in the serials_valid table to check a barcode or a barcode and serial pair.
 */
package ru.eldato.barcodescanner.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_serial_required.*
import org.jetbrains.anko.db.intParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import ru.eldato.barcodescanner.BarcodeActivity
import ru.eldato.barcodescanner.R
import ru.eldato.barcodescanner.database

/*
 Lists serial numbers scanned for the master item barcode.
 User able to:

 - scan serials and
 - delete serial from the list (with undo).
 */
class SerialRequired : BarcodeActivity() {

    /**
     * Kept as a field, not made inline, so the same instance can be attached again after the
     * scroll listeners are cleared in the lastSerial observer.
     */
    private lateinit var buttonsHideListener: ButtonsHideListener

    private val viewModel: SerialViewModel by viewModels()

    /**
     * Empty Intent that onCreate passes to setResult together with RESULT_CANCELED.
     */
    private val resultValue: Intent = Intent()

    // Show or hide scan buttons FAB, depending on scrolling direction
    inner class ButtonsHideListener : RecyclerView.OnScrollListener() {
        // A positive dy (list content moving up) hides the FAB and a negative dy may show it. When
        // dy is 0 nothing changes.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dy > 0) {
                if (scanButton.isShown) {
                    scanButton.hide()
                }
            }
            else if (dy < 0) {
                // Same conditions that decide the FAB's starting visibility in onCreate, so
                // scrolling never brings back a button that was hidden at start.
                if (!scanButton.isShown
                    && !volKeysStartScan
                    && hardwareMode == 0
                    && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                    scanButton.show()
            }
        }
    }

    /**
     * Keeps the activity so rows can reach its view model and its listHolder view.
     */
    class SerialListAdapter(private val activity: SerialRequired): RecyclerView.Adapter<SerialListAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val serial: TextView = itemView.findViewById(R.id.serial)
            val itemBarcode: TextView = itemView.findViewById(R.id.itemBarcode)
            val gs1layout: LinearLayout = itemView.findViewById(R.id.gs1)
            val itemId: TextView = itemView.findViewById(R.id.itemId)
            val swapDelete: ImageView = itemView.findViewById(R.id.swapDelete)
            val swipeRevealLayout: SwipeRevealLayout = itemView.findViewById(R.id.swipeRevealLayout)
            }

        /**
         * Stores each row's open or closed swipe state under the key given to bind, so recycled
         * views come back in the right state.
         */
        private val viewBinderHelper: ViewBinderHelper = ViewBinderHelper()

        private var serialList = listOf<SerialLine>()

        @SuppressLint("NotifyDataSetChanged")
        fun swapData(newData: List<SerialLine>) {
            // The whole list is replaced, with a full refresh. The listHolder view is visible only
            // while the list is empty.
            serialList = newData
            notifyDataSetChanged()
            activity.listHolder.visibility =
                if (serialList.isEmpty())
                    View.VISIBLE
                else
                    View.GONE
        }

        /**
         * Searches from the end, so the last match wins when a serial repeats. For [A, B, A],
         * searching A gives 2. Returns -1 when the serial is absent.
         */
        fun findSerialIndex(serial: String): Int {
            for(index in serialList.indices.reversed()) {
                if (serialList[index].serial == serial) return index
            }
            return -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.serial_row, parent, false)
            // Runs for every new holder and only repeats the same setting: opening one row closes
            // any other open row.
            viewBinderHelper.setOpenOnlyOne(true)
            return ViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val listItem = serialList[position]
            // The row id, as a string, is the key for the swipe state.
            viewBinderHelper.bind(holder.swipeRevealLayout, listItem.id.toString())

            holder.itemId.text = listItem.id.toString()
            holder.serial.text = listItem.serial

            // Both branches set the visibility because holders are reused. A null or empty gs1
            // hides the GS1 line.
            if (listItem.gs1.isNullOrEmpty()) {
                holder.gs1layout.visibility = View.GONE
            }
            else {
                holder.itemBarcode.text = listItem.gs1
                holder.gs1layout.visibility = View.VISIBLE
            }

            // Delete item by swipe
            holder.swapDelete.setOnClickListener {
                // Closes the revealed row with animation before handing the line to the model. The
                // list itself changes only when serialData emits again.
                holder.swipeRevealLayout.close(true)
                activity.viewModel.deleteItem(listItem)
            }

            // Highlight last added item as different color
            if (listItem.serial == activity.viewModel.lastSerial.value)
                // Compares by serial text, so every row whose serial equals lastSerial is
                // highlighted. The else branch resets the colour that a reused holder may still
                // carry.
                holder.swipeRevealLayout.setBackgroundColor(
                    ResourcesCompat.getColor(
                        activity.resources,
                        R.color.lastElement,
                        null
                    )
                )
            else
                holder.swipeRevealLayout.setBackgroundColor(
                    ResourcesCompat.getColor(
                        activity.resources,
                        R.color.zxing_transparent,
                        null
                    )
                )
        }

        override fun getItemCount(): Int = serialList.size
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_serial_required)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must exist before it is added to the list below and before the lastSerial observer
        // attaches it again.
        buttonsHideListener = ButtonsHideListener()

        listSerials.layoutManager = LinearLayoutManager(this)
        listSerials.adapter = SerialListAdapter(this)
        listSerials.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        listSerials.addOnScrollListener(buttonsHideListener)

        viewModel.masterName.observe(this) {
            itemName.text = it
        }

        viewModel.masterAdvancedName.observe(this) {
            itemAdvancedName.text = it
        }

        viewModel.masterUnit.observe(this) {
            itemUnit.text = it
        }

        // Each emission replaces the adapter's whole list.
        viewModel.serialData.observe(this) { data ->
            (listSerials.adapter as SerialListAdapter).swapData(data)
        }

        // A null value shows nothing. Each non-null value shows a Snackbar whose Undo action hands
        // the same line back to the model.
        viewModel.undoDelete.observe(this) { removedLine ->
            if (removedLine != null) {
                    Snackbar.make(
                        listSerials,
                        getString(R.string.toastRemoved, removedLine.serial),
                        Snackbar.LENGTH_LONG
                    )
                        .setAction(R.string.buttonUndo) {
                            viewModel.undo(removedLine)
                        }
                        .setActionTextColor(ResourcesCompat.getColor(resources, R.color.lastElement, null))
                        .show()
            }
        }

        // lastSerial used for highlight last added item and scroll to it
        viewModel.lastSerial.observe(this) { lastSerial ->
            if (lastSerial.isNotEmpty()) {
                // Looks in the adapter's current list. If serialData has not yet delivered the new
                // row, foundAt is -1 and no scroll happens.
                val foundAt = (listSerials.adapter as SerialListAdapter).findSerialIndex(lastSerial)
                if (foundAt >= 0) {
                    // clearOnScrollListeners removes every scroll listener around the jump, and
                    // only buttonsHideListener is added back.
                    listSerials.clearOnScrollListeners()
                    listSerials.scrollToPosition(foundAt)
                    listSerials.addOnScrollListener(buttonsHideListener)
                }
            }
        }

        // Decide show or not scan FAB on start
        scanButton.visibility =
            if (!volKeysStartScan && hardwareMode == 0
                && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
            ) FloatingActionButton.VISIBLE
            else FloatingActionButton.GONE

        // The prompt is built on each click from the "name" extra, then the scan is started.
        scanButton.setOnClickListener {
            // In some cases you need to change the hint for the promtSerial...
            zxingPrompt =
                getString(
                    R.string.promtSerial,
                    intent.getStringExtra("name")
                )

            // Call zxing activity
            scan()
        }

        // A missing extra becomes an empty string. It is set after all observers are registered.
        viewModel.masterBarcode = intent.getStringExtra("barcode") ?: ""

        // By default result is canceled
        setResult(RESULT_CANCELED, resultValue)
    }

    /**
     * The hardware and codec arguments are ignored, and every barcode goes to the model unchanged.
     */
    override fun processBarcode(barcode: String, hardware: Boolean, codec: String) {
        viewModel.processingBarcode(barcode)
    }

    /**
     * The up arrow closes the screen. Any other item returns false and is not consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> false
    }
}

// available for input serial number for barcode
fun serialsAvailable(context: Context, barcode: String) : Boolean =
    context.database.use {
        // Counts the serials_valid rows whose barcode equals the argument. The result is true when
        // there is at least one, meaning serial entry is possible for that barcode.
        select("serials_valid", "COUNT(*)")
            .whereArgs("barcode = {thisBarcode}", "thisBarcode" to barcode)
            .parseSingle(intParser) > 0
    }

// pair serial-barcode valid
fun serialsValid(context: Context, barcode: String, serial: String) : Boolean =
    context.database.use {
        // Both values must match in the same row. A serial listed only under another barcode makes
        // this false.
        select("serials_valid", "COUNT(*)")
            .whereArgs("serial = {thisSerial} AND barcode = {thisBarcode}",
                "thisSerial" to serial, "thisBarcode" to barcode)
            .parseSingle(intParser) > 0
    }
