/*
 * Collects the weight entered for a scanned item and returns it to the calling activity as a
 * result. The launching intent fills the view model's item data, quantity and hardware flag. Each
 * edit of the weight field goes to the view model, whose netto-weight LiveData drives the status
 * text and whether the done button is enabled. Confirming by the done button, the keyboard's done
 * action or the full-weight button sends barcode, quantity, weight and hardware flag back with
 * RESULT_OK and finishes.
 */
package ru.eldato.barcodescanner.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import ru.eldato.barcodescanner.R

class WeightControlActivity : AppCompatActivity() {
    private val viewModel: WeightControlViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weight_control)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Item data must be set before the text listener is attached, because the view model's
        // weight setter reads masterData. Clearing and refilling the field here runs before that
        // listener exists, so it does not recompute the netto weight.
        intent.also { intent ->
            viewModel.masterData = MasterData(
                intent.getStringExtra("barcode") ?: "",
                intent.getStringExtra("name") ?: "",
                intent.getStringExtra("advanced_name"),
                intent.getStringExtra("unit"),
                intent.getBooleanExtra("serial", false),
                intent.getBooleanExtra("weightControl", true),
                intent.getStringExtra("weightUnit"),
                intent.getIntExtra("weightTare", 0),
                intent.getIntExtra("weightFull", 0)
            )
            viewModel.quantity = intent.getIntExtra("quantity", 1)
            viewModel.hardware = intent.getBooleanExtra("hardware", false)
            // The full-weight shortcut shows only for items with a positive full weight.
            findViewById<AppCompatButton>(R.id.buttonFull).visibility = if (viewModel.masterData.weightFull > 0) View.VISIBLE else View.GONE
            findViewById<TextInputEditText>(R.id.inputWeight).text?.clear()
            if (viewModel.weight != 0) {
                findViewById<TextInputEditText>(R.id.inputWeight).text?.append(viewModel.weight.toString())
            }
       }
        findViewById<TextInputEditText>(R.id.inputWeight).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Empty, non-numeric or out-of-range text yields 0, so for example "12a" sets
                // weight 0 rather than failing.
                viewModel.weight = editable.toString().run {
                    var value = 0
                    if (isNotEmpty()) toIntOrNull()?.let { value = it }
                    value
                }
            }
        })
        findViewById<TextInputEditText>(R.id.inputWeight).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    done()
                    true
                }
                else -> false
            }
        }
        viewModel.nettoWeight.observe(this) { weight ->
            showNettoWeight(weight)
        }
        // The observer is added in onCreate, and LiveData delivers only once the activity is
        // started. Until then this call shows the welcome text and a disabled done button.
        showNettoWeight(0)
        // Leaving by back or the up button therefore reports RESULT_CANCELED, since only done()
        // replaces this result.
        setResult(RESULT_CANCELED)
    }

    private fun showNettoWeight(weight: Int) {
        if (weight > 0) {
            findViewById<TextView>(R.id.nettoWeight).text = getString(
                R.string.idctWeightNetto,
                viewModel.masterData.name,
                viewModel.quantity,
                viewModel.masterData.unit,
                weight,
                viewModel.masterData.weightUnit
            )
            findViewById<AppCompatButton>(R.id.buttonDone).isEnabled = true
        } else {
            // A positive entered weight with zero netto means the gross weight did not exceed
            // quantity times tare, e.g. 80 entered for two items with tare 50.
            findViewById<TextView>(R.id.nettoWeight).text = if (viewModel.weight > 0) {
                getString(R.string.idctWeightWrong)
            } else {
                getString(
                    R.string.idctWeightWelcome,
                    viewModel.quantity,
                    viewModel.masterData.unit,
                    viewModel.masterData.name
                )
            }
            findViewById<AppCompatButton>(R.id.buttonDone).isEnabled = false
        }
    }

    private fun wrongWeight() {
        Snackbar.make(
            findViewById<AppCompatButton>(R.id.buttonDone),
            getString(R.string.errWrongWeight),
            Snackbar.LENGTH_LONG
        ).show()
    }

    private fun done(full: Boolean = false) {
        // Elvis binds tighter than the comparison, so a null LiveData value counts as 0 and is
        // rejected unless full is set.
        if (viewModel.nettoWeight.value ?: 0 > 0 || full) {
            val intent = Intent().putExtra("barcode", viewModel.masterData.barcode)
                .putExtra("quantity", viewModel.quantity)
            if (full)
                // The full result ignores the entered weight: quantity 3 with full weight 400
                // returns 1200.
                intent.putExtra("weight", viewModel.quantity * viewModel.masterData.weightFull)
            else
                intent.putExtra("weight", viewModel.nettoWeight.value)
            intent.putExtra("hardware", viewModel.hardware)
            setResult(RESULT_OK, intent)
            finish()
        } else wrongWeight()
    }

    fun onClick(v: View) {
        when (v.id) {
            // This check repeats the visibility rule from onCreate.
            R.id.buttonFull -> if (viewModel.masterData.weightFull > 0)
                done(true)

            R.id.buttonDone -> done()

            else -> { }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
