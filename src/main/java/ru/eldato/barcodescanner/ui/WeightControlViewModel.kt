/*
 * Holds the item data, quantity and hardware flag for the weight screen, and turns each entered
 * gross weight into a netto weight published through LiveData.
 */
package ru.eldato.barcodescanner.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.math.max
import kotlin.math.min

class WeightControlViewModel: ViewModel() {
    lateinit var masterData: MasterData
    var quantity = 1
    var hardware = false

    private val _nettoWeight = MutableLiveData<Int>()
    val nettoWeight: LiveData<Int> = _nettoWeight

    // Netto weight is gross minus tare, capped at the full weight when one is set
    var weight: Int = 0
        set(value) {
            field = value
            // Example: tare 50, quantity 2, full 500 and weight 1300 give netto 1200, capped to
            // 1000; any weight up to 100 gives 0.
            val netto = max(0, value - quantity * masterData.weightTare)
            val fullWeight = quantity * masterData.weightFull
            if (fullWeight > 0)
                _nettoWeight.postValue(min(netto, fullWeight))
            else
                _nettoWeight.postValue(netto)
        }
}
