/*
 * Shows an on-screen number pad that builds a digit string and reports a count back to the host
 * activity. onCreateView inflates the layout and routes all of its buttons to onClick, which edits
 * inputValue. Each assignment to inputValue goes through its setter, which redraws the result
 * field and vibrates. Cancel and Enter pass the outcome to the host through
 * OnNumPadFinishListener, which onAttach picks up only when the host implements it. The hardware
 * and editMode flags are never changed here; they are set from outside and handed back unchanged
 * in the callback.
 */
package ru.eldato.barcodescanner.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.eldato.barcodescanner.R

/**
 * Use the [NumPad.newInstance] factory method to
 * create an instance of this fragment.
 */
class NumPad : Fragment(), View.OnClickListener {
    var hardware: Boolean = false
    var editMode: Boolean = false

    var inputValue: String = ""
        set(value) {
            field = value
            // The result view is looked up through the activity rather than this fragment's view,
            // so when it cannot be found there the new value is stored but not shown.
            val resultNums: TextView? = activity?.findViewById(R.id.numpadResult)
            // Values of ten or more characters are kept but not drawn. For example, "123456789" is
            // displayed, while typing one more digit leaves those nine digits on screen.
            if (value.length < 10) {
                resultNums?.text = field
            }
            vibrate()
        }

    private var mListener: OnNumPadFinishListener? = null

    private fun vibrate() {
        // With no attached context the vibrator is null and both vibrate calls are skipped.
        val vibrator: Vibrator? = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(50)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.numpadBackspace -> {
                // remove one char
                inputValue = inputValue.dropLast(1)
            }
            // Cancel always reports a count of 0 with editMode false, whatever editMode holds.
            R.id.numpadCancel -> {
                vibrate()
                mListener?.onNumPadFinish(0, false, hardware)
            }
            R.id.numpadEnter -> {
                // Enter reports only text that parses as an Int. An empty string, or a number past
                // the Int range such as "99999999999", is ignored with no feedback.
                val value: Int? = inputValue.toIntOrNull()
                if (value != null) {
                    vibrate()
                    if (inputValue.isNotEmpty()) mListener?.onNumPadFinish(value, editMode,hardware)
                }
            }
            R.id.numpadUp -> {
                // Empty or unparsable text counts as 0 here, so "" becomes "1" and "5" becomes
                // "6".
                val intVal = if (inputValue.isNotEmpty()) {
                    inputValue.toIntOrNull() ?: 0
                } else {
                    0
                }
                inputValue = (intVal + 1).toString()
            }
            R.id.numpadDown -> {
                // Down never goes below zero. An empty string maps to 0 and fails the check, so it
                // stays "". Unparsable text yields null and is left as it is.
                val intVal: Int? = if (inputValue.isNotEmpty()) {
                    inputValue.toIntOrNull()
                } else {
                    0
                }
                if (intVal != null && intVal > 0) {
                    inputValue = (intVal - 1).toString()
                }
            }
            else -> {
                // digit button: append its text
                inputValue += (view as TextView).text
            }
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(): NumPad {
            return NumPad()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without a listener host, Cancel and Enter still vibrate but report nothing.
        if (context is OnNumPadFinishListener) {
            mListener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.numpad, container, false)

        val num1: TextView = view.findViewById(R.id.numpad1)
        val num2: TextView = view.findViewById(R.id.numpad2)
        val num3: TextView = view.findViewById(R.id.numpad3)
        val num4: TextView = view.findViewById(R.id.numpad4)
        val num5: TextView = view.findViewById(R.id.numpad5)
        val num6: TextView = view.findViewById(R.id.numpad6)
        val num7: TextView = view.findViewById(R.id.numpad7)
        val num8: TextView = view.findViewById(R.id.numpad8)
        val num9: TextView = view.findViewById(R.id.numpad9)
        val num0: TextView = view.findViewById(R.id.numpad0)
        val num00: TextView = view.findViewById(R.id.numpad00)
        val back: ImageView = view.findViewById(R.id.numpadBackspace)
        val cancel: ImageView = view.findViewById(R.id.numpadCancel)
        val enter: ImageView = view.findViewById(R.id.numpadEnter)
        val up: ImageView = view.findViewById(R.id.numpadUp)
        val down: ImageView = view.findViewById(R.id.numpadDown)
        val result: TextView = view.findViewById(R.id.numpadResult)
        num1.setOnClickListener(this)
        num2.setOnClickListener(this)
        num3.setOnClickListener(this)
        num4.setOnClickListener(this)
        num5.setOnClickListener(this)
        num6.setOnClickListener(this)
        num7.setOnClickListener(this)
        num8.setOnClickListener(this)
        num9.setOnClickListener(this)
        num0.setOnClickListener(this)
        num00.setOnClickListener(this)
        back.setOnClickListener(this)
        cancel.setOnClickListener(this)
        enter.setOnClickListener(this)
        up.setOnClickListener(this)
        down.setOnClickListener(this)
        // Shows any value assigned before the view existed, without the setter's ten-character
        // limit.
        result.text = inputValue

        return view
    }

    interface OnNumPadFinishListener {
        /**
         * count is the parsed input on Enter and 0 on Cancel.
         */
        fun onNumPadFinish(count: Int, editMode: Boolean, hardware: Boolean)
    }
}
